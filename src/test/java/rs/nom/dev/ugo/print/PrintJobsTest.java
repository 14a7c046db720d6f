/*
 * Sends each print job through the program's print client and reads back what the printer got.
 * Most tests use VirtualPrinter, whose output file is deleted before every test so documents(1)
 * returns only that test's job. The sale and kitchen tests build data with FiscalTest's order
 * helper and the Kasa model. The serial test runs a second print server on a socat pty pair and
 * compares its bytes with those the VIRTUAL device wrote for the same receipt.
 */
package rs.nom.dev.ugo.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.SimpleDateFormat;

import org.javalite.activejdbc.Base;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.UgoConfiguration;
import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.models.FiscalTest;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.umodels.UTable;

/**
 * The restaurant's print jobs, through the print server to its VIRTUAL device or to a serial
 * port: the receipt of a sale, a kitchen ticket, the cash drawer and the QR code test.
 */
public class PrintJobsTest extends FiscalTest {

    @BeforeClass
    public static void startPrinter() throws Exception {
        VirtualPrinter.start();
        // Sets the long name that the receipt line shows.
        product.set("name_long", "Kava s mlijekom").saveIt();
    }

    @Before
    public void clearPrinterOutput() {
        VirtualPrinter.OUTPUT.delete();
    }

    @Test
    public void aSalesReceiptIsPrintedWithItsJirAndQrCode() throws Exception {
        // 2 units at 2.50 make 5.00, the total checked below.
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
        // The QR text carries the kod, the sale time as yyyyMMdd_HHmm, and the total in cents, so
        // 5.00 becomes izn=500.
        assertEquals("https://porezna.gov.hr/rn?zki=" + sale.getString("kod") + "&datv="
                + new SimpleDateFormat("yyyyMMdd_HHmm").format(sale.getDate("date")) + "&izn=500",
                VirtualPrinter.readQrCode(printed));
        // cut at the end, no drawer (kasa.ladica off)
        assertTrue(text.endsWith(new String(VirtualPrinter.CUTTER, VirtualPrinter.IBM852)));
        assertEquals(-1, VirtualPrinter.indexOf(printed, VirtualPrinter.DRAWER));
    }

    @Test
    public void theDrawerCommandOpensTheDrawer() throws Exception {
        // This command alone makes the printer get exactly the drawer bytes.
        UgoPrintClient.sendToPrint("@@O\n");
        assertArrayEquals(VirtualPrinter.DRAWER, VirtualPrinter.documents(1).get(0));
    }

    @Test
    public void theQrTestPrintsTheCodeThenCuts() throws Exception {
        UgoPrintClient.printQRCode("@@QR3qr_testCaffe Bar ONE\n@@C");

        byte[] printed = VirtualPrinter.documents(1).get(0);
        // readQrCode rebuilds the printed image and decodes it back to the code's text.
        assertEquals("Caffe Bar ONE", VirtualPrinter.readQrCode(printed));
        // the letters of the code's text are no commands: no drawer, and one cut, at the end
        assertEquals(-1, VirtualPrinter.indexOf(printed, VirtualPrinter.DRAWER));
        // The cut is found only at the end: its first index equals the length minus its own
        // length.
        assertEquals(printed.length - VirtualPrinter.CUTTER.length, VirtualPrinter.indexOf(printed, VirtualPrinter.CUTTER));
    }

    @Test
    public void aKitchenTicketComesOutOfThePrintServerFormatted() throws Exception {
        Base.openTransaction();
        // Printer 1 is pointed at the VIRTUAL print server's port, so kitchen tickets for products
        // of printer 1 arrive there.
        Printer printer = Printer.findById(1);
        printer.set("port", UgoConfig.readInt("print_server.pos_tcpport")).saveIt();
        ProductGroup group = new ProductGroup();
        group.set("name", "Hrana").saveIt();
        Product soup = new Product();
        // The soup belongs to printer 1, and its description is what the ticket prints.
        soup.set("name", "Juha", "name_long", "Juha od rajcice", "description", "Juha rajcica", "price", new BigDecimal("4.00"),
                "tax_group_id", 2, "product_group_id", group.getId(), "printer_id", 1, "is_visible", 1).saveIt();
        Base.commitTransaction();
        Kasa kasa = new Kasa(1);
        kasa.setUser(user);
        UTable table = Kasa.allTables.get(2);
        // Two soups on the table, not yet sent.
        table.placeOrder(soup.getInteger("id"), new BigDecimal("2"));

        // the NAR button: what is not yet sent, to each product's printer, without prices
        UgoDesktopView.sendPrintersHelpFunc("Ana", table.model.getString("name"), table.makeOrderMap(false, null, true), true, true);

        String ticket = new String(VirtualPrinter.documents(1).get(0), VirtualPrinter.IBM852);
        String normal = new String(VirtualPrinter.NORMAL, VirtualPrinter.IBM852);
        // No command markers may reach the paper; the server turns them into bytes.
        assertFalse(ticket, ticket.contains("@@"));
        // Each header line starts with the normal font: the table name "2", the operator label,
        // then the waiter's name.
        assertTrue(ticket, ticket.contains(normal + "2\n" + normal + "Operater: \n" + normal + "Ana\n"));
        // The description with its quantity x2.00, without prices.
        assertTrue(ticket, ticket.contains(" Juha rajcica           x2.00        \n"));
        assertTrue(ticket, ticket.endsWith(new String(VirtualPrinter.CUTTER, VirtualPrinter.IBM852)));
    }

    @Test
    public void aReceiptPrintsToASerialPort() throws Exception {
        // the printer's serial line: a pty pair of socat, the print server on one end (a name RXTX
        // lists through gnu.io.rxtx.SerialPorts), the paper at the other
        File device = new File("/tmp/" + TestDb.name() + "_ttyV0");
        File paper = new File("/tmp/" + TestDb.name() + "_ttyV1");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + paper).start();
        // Waits up to 100 × 50 ms = 5 s for socat to create both links.
        for (int i = 0; i < 100 && !(device.exists() && paper.exists()); i++) {
            Thread.sleep(50);
        }
        System.setProperty("gnu.io.rxtx.SerialPorts", device.getPath());
        // The second server gets its own configuration with the pty and a fresh port, so
        // VirtualPrinter's settings stay in place for sendToPrint.
        UgoConfiguration conf = new UgoConfiguration(UgoConfig.CONFIG_FILE);
        conf.writeNoStore("print_server.pos_device", device.getPath());
        int port = TestDb.freePort();
        conf.writeNoStore("print_server.pos_tcpport", String.valueOf(port));
        Thread server = new Thread(new UgoPrintServer(conf));
        server.setDaemon(true);
        server.start();
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        // One receipt string, sent once to each server, so the bytes can be compared.
        String receipt = AsciiDocMaker.getCheckString(id, false);

        // Waits up to 5 s for the second server to accept connections.
        for (int i = 0; i < 100 && !listens(port); i++) {
            Thread.sleep(50);
        }
        // The paper end is opened before anything is printed, so no bytes are missed.
        try (FileInputStream in = new FileInputStream(paper)) {
            // The VIRTUAL device's copy gives the expected bytes.
            UgoPrintClient.sendToPrint(receipt);
            UgoPrintClient.print(receipt, "127.0.0.1", port);
            // the server goes on: the drawer after the receipt
            UgoPrintClient.print("@@O\n", "127.0.0.1", port);
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            byte[] expected = VirtualPrinter.documents(1).get(0);
            byte[] buffer = new byte[4096];
            // Reads for up to 200 × 50 ms = 10 s until the receipt and the drawer bytes have
            // arrived. Asking only for what available() reports keeps read from blocking.
            for (int i = 0; i < 200 && printed.size() < expected.length + VirtualPrinter.DRAWER.length; i++) {
                Thread.sleep(50);
                printed.write(buffer, 0, in.read(buffer, 0, Math.min(in.available(), buffer.length)));
            }
            // the same bytes as the VIRTUAL printer got, then the drawer's
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(expected);
            both.write(VirtualPrinter.DRAWER);
            assertArrayEquals(both.toByteArray(), printed.toByteArray());
        } finally {
            // socat is stopped even when an assertion fails.
            socat.destroy();
        }
    }

    /**
     * True as soon as a connection to the port succeeds; the probe socket is closed at once.
     */
    private static boolean listens(int port) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }
}
