package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.AccountingCustomerParty;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.eracun.ERacunTestSite;
import rs.nom.dev.ugo.eracun.PostERacunProvider;
import rs.nom.dev.ugo.eracun.UBLXmlBuilder;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.Order;

/**
 * The dashboard lists today's outgoing and incoming e-invoices from the provider and writes their
 * statuses and amounts to the local rows.
 */
public class ERacunDashboardDialogTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
    }

    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void outboxAndInboxListTodaysDocuments() throws Exception {
        int product = ERacunTestSite.product("Menu", "20.00", 1, "56.10.11");
        Order order = Order.findById(1);
        order.placeOrder(product, BigDecimal.ONE);
        ERacunResponse sent = ERacunService.getInstance().sendERacunFromOrder(order, ERacunTestSite.customer());
        assertTrue(sent.getMessage(), sent.isSuccess());

        // An invoice the customer's company sends to us
        String supplier = ERacunTestSite.CUSTOMER_OIB;
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR" + supplier);
        UgoConfig.writeGlobal("eracun.naziv_frime_F2", "Dobavljač d.o.o.");
        Order other = Order.findById(2);
        other.placeOrder(product, new BigDecimal("2"));
        String incoming = UBLXmlBuilder.generateUBLXmlFromOrder(other, new Date(), new AccountingCustomerParty(
                ERacunTestSite.COMPANY_OIB, "HR" + ERacunTestSite.COMPANY_OIB, "Ugo d.o.o.", "Ilica 1", "Zagreb", "10000", "HR"),
                null, null, null, null);
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR" + ERacunTestSite.COMPANY_OIB);
        UgoConfig.writeGlobal("eracun.naziv_frime_F2", "Ugo d.o.o.");
        assertTrue(new PostERacunProvider(ERacunTestSite.url(), ERacunTestSite.KEY, "HR" + supplier)
                .sendDocumentWithoutSale(incoming).isSuccess());

        ERacunDashboardDialog[] dialog = new ERacunDashboardDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new ERacunDashboardDialog(null));
        List<JTable> tables = new ArrayList<>();
        collect(dialog[0].getContentPane(), tables);
        JTable outbox = tables.get(0);
        JTable inbox = tables.get(1);
        long deadline = System.currentTimeMillis() + 30000;
        while ((outbox.getRowCount() == 0 || inbox.getRowCount() == 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        SwingUtilities.invokeAndWait(() -> dialog[0].dispose());

        assertEquals(1, outbox.getRowCount());
        assertEquals(sent.getDocumentId(), outbox.getValueAt(0, 0));
        assertEquals("Kupac d.o.o.", outbox.getValueAt(0, 2));
        assertEquals("FISCALIZATION:OK", outbox.getValueAt(0, 5));
        assertEquals("Račun - " + sent.getBrRacuna(), outbox.getValueAt(0, 6));
        assertEquals(1, inbox.getRowCount());
        assertEquals("Dobavljač d.o.o.", inbox.getValueAt(0, 2));
        assertTrue(String.valueOf(inbox.getValueAt(0, 3)).matches("40[.,]00 EUR"));

        ERacun row = ERacun.findByDocumentId(sent.getDocumentId());
        assertEquals("FISCALIZATION:OK", row.getString("external_status"));
        assertEquals("OK", row.getString("internal_status"));
        assertEquals(0, new BigDecimal("20.00").compareTo(row.getBigDecimal("iznos")));
    }

    private static void collect(Container container, List<JTable> tables) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTable) {
                tables.add((JTable) c);
            } else if (c instanceof Container) {
                collect((Container) c, tables);
            }
        }
    }
}
