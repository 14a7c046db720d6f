package rs.nom.dev.ugo.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.javalite.activejdbc.Base;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.models.FiscalTest;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.umodels.UTable;

/**
 * The restaurant's print jobs, through the print server to its VIRTUAL device: the receipt of a
 * sale, a kitchen ticket, the cash drawer and the QR code test.
 */
public class PrintJobsTest extends FiscalTest {

    @BeforeClass
    public static void startPrinter() throws Exception {
        VirtualPrinter.start();
        product.set("name_long", "Kava s mlijekom").saveIt();
    }

    @Before
    public void clearPrinterOutput() {
        VirtualPrinter.OUTPUT.delete();
    }

    @Test
    public void aSalesReceiptIsPrintedWithItsJirAndQrCode() throws Exception {
        long id = Sale.sell(order("2"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        Sale sale = Sale.findById(id);

        UgoPrintClient.sendToPrint(AsciiDocMaker.getCheckString(id, false));

        byte[] printed = VirtualPrinter.documents(1).get(0);
        String text = new String(printed, VirtualPrinter.IBM852);
        assertTrue(text, text.contains("Racun br: " + sale.getString("number")));
        assertTrue(text, text.contains("JIR:" + sale.getString("jir")));
        assertTrue(text, text.contains("Kava s mlijekom      2.000    2.50    5.00\n"));
        // the total in large letters, then back to normal
        String large = new String(VirtualPrinter.LARGE, VirtualPrinter.IBM852);
        String normal = new String(VirtualPrinter.NORMAL, VirtualPrinter.IBM852);
        assertTrue(text, text.contains(large + "UKUPNO EUR:      5.00\n" + normal));
        assertEquals("https://porezna.gov.hr/rn?zki=" + sale.getString("kod") + "&datv="
                + new SimpleDateFormat("yyyyMMdd_HHmm").format(sale.getDate("date")) + "&izn=500",
                VirtualPrinter.readQrCode(printed));
        // cut at the end, no drawer (kasa.ladica off)
        assertTrue(text.endsWith(new String(VirtualPrinter.CUTTER, VirtualPrinter.IBM852)));
        assertEquals(-1, VirtualPrinter.indexOf(printed, VirtualPrinter.DRAWER));
    }

    @Test
    public void theDrawerCommandOpensTheDrawer() throws Exception {
        UgoPrintClient.sendToPrint("@@O\n");
        assertArrayEquals(VirtualPrinter.DRAWER, VirtualPrinter.documents(1).get(0));
    }

    @Test
    public void theQrTestPrintsTheCodeThenCuts() throws Exception {
        UgoPrintClient.printQRCode("@@QR3qr_testCaffe Bar ONE\n@@C");

        byte[] printed = VirtualPrinter.documents(1).get(0);
        assertEquals("Caffe Bar ONE", VirtualPrinter.readQrCode(printed));
        // the letters of the code's text are no commands: no drawer, and one cut, at the end
        assertEquals(-1, VirtualPrinter.indexOf(printed, VirtualPrinter.DRAWER));
        assertEquals(printed.length - VirtualPrinter.CUTTER.length, VirtualPrinter.indexOf(printed, VirtualPrinter.CUTTER));
    }

    @Test
    public void aKitchenTicketComesOutOfThePrintServerFormatted() throws Exception {
        Base.openTransaction();
        Printer printer = Printer.findById(1);
        printer.set("port", UgoConfig.readInt("print_server.pos_tcpport")).saveIt();
        ProductGroup group = new ProductGroup();
        group.set("name", "Hrana").saveIt();
        Product soup = new Product();
        soup.set("name", "Juha", "name_long", "Juha od rajcice", "description", "Juha rajcica", "price", new BigDecimal("4.00"),
                "tax_group_id", 2, "product_group_id", group.getId(), "printer_id", 1, "is_visible", 1).saveIt();
        Base.commitTransaction();
        Kasa kasa = new Kasa(1);
        kasa.setUser(user);
        UTable table = Kasa.allTables.get(2);
        table.placeOrder(soup.getInteger("id"), new BigDecimal("2"));

        // the NAR button: what is not yet sent, to each product's printer, without prices
        UgoDesktopView.sendPrintersHelpFunc("Ana", table.model.getString("name"), table.makeOrderMap(false, null, true), true, true);

        String ticket = new String(VirtualPrinter.documents(1).get(0), VirtualPrinter.IBM852);
        String normal = new String(VirtualPrinter.NORMAL, VirtualPrinter.IBM852);
        assertFalse(ticket, ticket.contains("@@"));
        assertTrue(ticket, ticket.contains(normal + "2\n" + normal + "Operater: \n" + normal + "Ana\n"));
        assertTrue(ticket, ticket.contains(" Juha rajcica           x2.00        \n"));
        assertTrue(ticket, ticket.endsWith(new String(VirtualPrinter.CUTTER, VirtualPrinter.IBM852)));
    }
}
