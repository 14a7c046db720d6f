package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.javalite.activejdbc.Base;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.AccountingCustomerParty;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.eracun.ERacunTestSite;
import rs.nom.dev.ugo.eracun.PostERacunProvider;
import rs.nom.dev.ugo.eracun.UBLXmlBuilder;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * The dashboard lists today's outgoing and incoming e-invoices from the provider and writes their
 * statuses and amounts to the local rows; it marks the selected outgoing one paid, rejects the
 * selected incoming one, and makes the PDF of the selected one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ERacunDashboardDialogTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> dialog.dispose());
        ERacunTestSite.close();
    }

    /**
     * The ids and invoice number below, along with the dialog and its two tables, are set once by
     * sendBothAndOpen in a_ and read by b_ and c_.
     */
    static String sentId;
    static String sentNumber;
    static String incomingId;
    static ERacunDashboardDialog dialog;
    static JTable outbox;
    static JTable inbox;

    /**
     * One invoice we send to the customer, and one the customer's company sends to us, on the
     * provider stand-in; then the dashboard, once it lists both.
     */
    static void sendBothAndOpen() throws Exception {
        int product = ERacunTestSite.product("Menu", "20.00", 1, "56.10.11");
        Order order = Order.findById(1);
        order.placeOrder(product, BigDecimal.ONE);
        // The outgoing invoice carries one Menu at 20.00 and is sent to the test customer; its
        // document id and invoice number are kept for later checks.
        ERacunResponse sent = ERacunService.getInstance().sendERacunFromOrder(order, ERacunTestSite.customer());
        assertTrue(sent.getMessage(), sent.isSuccess());
        sentId = sent.getDocumentId();
        sentNumber = sent.getBrRacuna();

        String supplier = ERacunTestSite.CUSTOMER_OIB;
        // To make an invoice issued by the customer's company, the company VAT and F2 name are
        // switched to the supplier while the XML is built.
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR" + supplier);
        UgoConfig.writeGlobal("eracun.naziv_frime_F2", "Dobavljač d.o.o.");
        Order other = Order.findById(2);
        other.placeOrder(product, new BigDecimal("2"));
        String incoming = UBLXmlBuilder.generateUBLXmlFromOrder(other, new Date(), new AccountingCustomerParty(
                ERacunTestSite.COMPANY_OIB, "HR" + ERacunTestSite.COMPANY_OIB, "Ugo d.o.o.", "Ilica 1", "Zagreb", "10000", "HR"),
                null, null, null, null);
        // The settings are restored right after building, so the dashboard and later tests see our
        // own company again.
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR" + ERacunTestSite.COMPANY_OIB);
        UgoConfig.writeGlobal("eracun.naziv_frime_F2", "Ugo d.o.o.");
        incomingId = new PostERacunProvider(ERacunTestSite.url(), ERacunTestSite.KEY, "HR" + supplier)
                .sendDocumentWithoutSale(incoming).getDocumentId();

        SwingUtilities.invokeAndWait(() -> dialog = new ERacunDashboardDialog(null));
        // The first table found is taken as the outbox and the second as the inbox.
        List<JTable> tables = GuiTest.all(dialog.getContentPane(), JTable.class);
        outbox = tables.get(0);
        inbox = tables.get(1);
        // The dashboard fills its tables asynchronously. This waits up to 30 seconds for both to
        // have rows and then continues either way, leaving the assertions in a_ to report an empty
        // table.
        long deadline = System.currentTimeMillis() + 30000;
        while ((outbox.getRowCount() == 0 || inbox.getRowCount() == 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    @Test
    public void a_outboxAndInboxListTodaysDocuments() throws Exception {
        sendBothAndOpen();
        assertEquals(1, outbox.getRowCount());
        assertEquals(sentId, outbox.getValueAt(0, 0));
        assertEquals("Kupac d.o.o.", outbox.getValueAt(0, 2));
        assertEquals("FISCALIZATION:OK", outbox.getValueAt(0, 5));
        // Column 6 holds the document title, built as "Račun - " followed by the invoice number
        // returned when it was sent.
        assertEquals("Račun - " + sentNumber, outbox.getValueAt(0, 6));
        assertEquals(1, inbox.getRowCount());
        assertEquals("Dobavljač d.o.o.", inbox.getValueAt(0, 2));
        // The incoming amount is 2 × 20.00 = 40.00; the decimal separator may be a dot or a comma
        // depending on locale formatting.
        assertTrue(String.valueOf(inbox.getValueAt(0, 3)).matches("40[.,]00 EUR"));

        // Loading the dashboard also updates the local row: the external status comes from the
        // provider, and the amount is the single 20.00 item.
        ERacun row = ERacun.findByDocumentId(sentId);
        assertEquals("FISCALIZATION:OK", row.getString("external_status"));
        assertEquals("OK", row.getString("internal_status"));
        assertEquals(0, new BigDecimal("20.00").compareTo(row.getBigDecimal("iznos")));
    }

    @Test
    public void b_selectedInvoicesAreMarkedPaidAndRejectedAtTheProvider() throws Exception {
        GuiTest.onEdt(() -> outbox.setRowSelectionInterval(0, 0));
        // Marking paid first asks for a yes/no confirmation and then shows a result message; each
        // pane is answered in turn.
        GuiTest.click(dialog, "✅ Označi plaćeno");
        GuiTest.answer(GuiTest.optionPane(), JOptionPane.YES_OPTION);
        JOptionPane paid = GuiTest.optionPane();
        assertTrue(GuiTest.message(paid), GuiTest.message(paid).contains("označen kao plaćen"));
        GuiTest.answer(paid, JOptionPane.OK_OPTION);
        // The payment is confirmed at the provider: the reporting statuses for the sent document
        // now hold only the payment report.
        assertEquals("[FISCALIZATION_PAYMENT_REPORT:OK]", ERacunTestSite.provider().getAllReportingStatuses(sentId).toString());

        GuiTest.onEdt(() -> inbox.setRowSelectionInterval(0, 0));
        GuiTest.click(dialog, "❌ Odbij račun");
        JDialog reject = GuiTest.window(JDialog.class);
        // Index 3 of the reject dialog's combo box is chosen; the test only needs a selection in
        // place before confirming.
        GuiTest.onEdt(() -> GuiTest.find(reject, JComboBox.class, null).setSelectedIndex(3));
        GuiTest.click(reject, "Odbij račun");
        JOptionPane rejected = GuiTest.optionPane();
        assertTrue(GuiTest.message(rejected), GuiTest.message(rejected).contains("uspješno odbijen"));
        GuiTest.answer(rejected, JOptionPane.OK_OPTION);
        assertEquals("[FISCALIZATION_REJECTION_REPORT:OK]", ERacunTestSite.provider().getAllReportingStatuses(incomingId).toString());
    }

    @Test
    public void c_pdfIsTheSelectedInvoice() throws Exception {
        File pdf = new File("dashboard_racun.pdf");
        // Any earlier file is removed so the PDF read below must be the one just written.
        pdf.delete();
        GuiTest.onEdt(() -> outbox.setRowSelectionInterval(0, 0));
        GuiTest.click(dialog, "📄 Preuzmi Račun");
        // The file chooser opens asynchronously; chooser() scans all showing windows for it on the
        // event thread.
        GuiTest.waitFor(() -> GuiTest.onEdt(() -> chooser() != null));
        GuiTest.onEdt(() -> {
            chooser().setSelectedFile(pdf.getAbsoluteFile());
            chooser().approveSelection();
        });
        // After saving, the dashboard shows a message pane, and it is closed before the file is
        // read.
        GuiTest.answer(GuiTest.optionPane(), JOptionPane.OK_OPTION);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains(sentNumber) && text.contains("Kupac d.o.o."));
        }
    }

    @Test
    public void d_theItemsOfAnIzdatnicaAreExportedAsXml() throws Exception {
        // The order, product and customer are committed in one transaction so that the dialog's
        // work on the event thread sees them.
        Base.openTransaction();
        Order order = Order.findById(3);
        order.placeOrder(ERacunTestSite.product("Pita", "3.00", 1, "10.71.11"), BigDecimal.ONE);
        List<SaleItem> items = order.getAll(SaleItem.class);
        Customer kupac = new Customer();
        kupac.set("name", "Kupac d.o.o.", "oib", ERacunTestSite.CUSTOMER_OIB, "address", "Riva 2", "city", "Split", "zip", "21000");
        kupac.saveIt();
        Base.commitTransaction();
        ERacunStavkeDialog stavke = GuiTest.show(GuiTest.onEdt(() -> {
            // The event thread may have no ActiveJDBC connection of its own, so one is opened from
            // the pool before the dialog loads data.
            if (!Base.hasConnection()) {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
            }
            ERacunStavkeDialog d = new ERacunStavkeDialog(null, null);
            // Order 3 carries one Pita at 3.00 with KPD 10.71.11; the exported XML must name it in
            // a cbc:Name element.
            d.loadFromSaleItems(items);
            d.setSelectedCustomer(kupac);
            return d;
        }));
        File xml = new File("izdatnica.xml");
        GuiTest.click(stavke, "💾 Izvezi XML");
        GuiTest.waitFor(() -> GuiTest.onEdt(() -> chooser() != null));
        GuiTest.onEdt(() -> {
            chooser().setSelectedFile(xml.getAbsoluteFile());
            chooser().approveSelection();
        });
        // (the message of the export, whatever other window is still open)
        GuiTest.waitFor(() -> GuiTest.onEdt(() -> {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? GuiTest.find((Container) window, JOptionPane.class, null) : null;
                if (pane != null && GuiTest.message(pane).startsWith("XML uspješno izvezen")) {
                    pane.setValue(JOptionPane.OK_OPTION);
                    return true;
                }
            }
            return false;
        }));
        GuiTest.onEdt(stavke::dispose);
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<cbc:Name>Pita</cbc:Name>"));
    }

    /**
     * Returns the file chooser of the first showing window that contains one, or null while none
     * is open yet.
     */
    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            JFileChooser found = window.isShowing() ? GuiTest.find((Container) window, JFileChooser.class, null) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
