/*
 * Sets up a fiscalization test class once, before its tests: a fresh test database, the keystore
 * built by the project script, SSL system properties that point at it, a running fiscal server
 * whose address is stored as fiskal.url, emptied logs, and one product that the tests sell.
 * Subclasses fill table 1 through order and sell it with Sale. They can stop the server and start
 * it again through startServer. closeDialogs starts a background thread that disposes message
 * dialogs so services that open them can finish.
 */
package rs.nom.dev.ugo.models;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Signer;
import standins.FiscalServer;

/**
 * What the fiscalization tests share: a fresh database, fiskal.jks made by the start script, the
 * JSSE settings the program makes at start, the tax authority's stand-in on a free port (HTTPS) as
 * fiskal.url, and the logs opened as at start.
 */
public abstract class FiscalTest {

    /**
     * Static so the setup and the static helpers share it; startServer replaces it on each
     * restart.
     */
    protected static FiscalServer server;
    protected static User user;
    protected static Product product;
    /** Texts of the message dialogs closed by closeDialogs. */
    protected static final List<String> closedDialogTexts = new ArrayList<String>();

    @BeforeClass
    public static void setUpFiscal() throws Exception {
        TestDb.open();
        // The script writes fiskal.jks into the working folder ('.'), the file the SSL properties
        // below name; inheritIO sends its output to the test log.
        Process p = new ProcessBuilder("bash", new File(TestDb.projectRoot(), "scripts/fiskal-keystore.sh").getPath(), ".")
                .inheritIO().start();
        // A non-zero exit stops the whole class before any test runs without a keystore.
        if (p.waitFor() != 0) throw new IllegalStateException("fiskal-keystore.sh failed");
        // The one file is used as both trust store and key store, so the program trusts the
        // server's certificate and finds its own key in the same place.
        System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
        System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
        System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        // Turns the offline switch off, so sales go to the fiscal server.
        System.setProperty("application.offline", "no");
        startServer();
        // the logs belong to the database just made
        for (String log : new String[] { "xml_log", "jir_log", "stavke_log" }) {
            // Deleting a file that is missing just returns false, so a first run works as well.
            new File("C:/temp/" + log + "_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt").delete();
        }
        // The backup folder exists before its path is written to the config.
        new File("backup").mkdirs();
        UgoConfig.write("db.backuppath", "backup");
        // The XML log is opened only after its old file was deleted above, so it starts empty for
        // this database.
        Signer.initLog(UgoConfig.read("kasa.xml_log"));

        // User 1 comes from the fresh database; the product saved next, at 2.50 in tax group 1, is
        // the one order places.
        user = User.findById(1);
        product = new Product();
        product.set("name", "Kava", "price", new BigDecimal("2.50"), "tax_group_id", 1);
        product.saveIt();
    }

    @AfterClass
    public static void tearDownFiscal() {
        // The server is stopped before the database is closed.
        server.stop();
        TestDb.close();
    }

    protected static void startServer() throws Exception {
        // Port 0 lets the server pick a free port. Its port() goes into fiskal.url, committed in
        // its own transaction, so after each restart the program reads the new address.
        server = FiscalServer.start(0, "fiskal.jks", "KEYSTORE_PASSWORD".toCharArray());
        Base.openTransaction();
        UgoConfig.writeGlobal("fiskal.url", "https://127.0.0.1:" + server.port() + "/FiskalizacijaService");
        Base.commitTransaction();
    }

    /** Puts quantities of the product on table 1 and returns its order with the open lines. */
    protected static Order order(String... amounts) {
        // The order is read and filled in one transaction, committed before returning so that
        // Sale.sell sees the lines.
        Base.openTransaction();
        Order order = Order.getOrderForTable(Table.findById(1));
        order.refreshItems();
        // Each amount is one placeOrderWithPrice call at the product's price, so order("2", "1")
        // adds two lines worth 5.00 and 2.50.
        for (String amount : amounts) {
            order.placeOrderWithPrice(product.getInteger("id"), new BigDecimal(amount), product.getBigDecimal("price"));
        }
        Base.commitTransaction();
        return order;
    }

    /** Closes every message dialog that opens from now on, keeping its texts. */
    protected static void closeDialogs() {
        // Polls every 200 ms and checks the windows on the Swing thread through invokeAndWait.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            // Only shown dialogs that have a title are closed; the two
                            // late-fiscalization service windows are excluded so a running
                            // service's own window is left open.
                            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle() != null
                                    && !(w instanceof rs.nom.dev.ugo.services.NaknadnaFiskalizacijaNapojniceService)
                                    && !(w instanceof rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService)) {
                                // The texts are collected before dispose removes the dialog.
                                collect(w, closedDialogTexts);
                                w.dispose();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception, an interrupt included, ends the polling thread.
                    return;
                }
            }
        });
        // A daemon thread, so the endless loop does not keep the JVM alive; once started it keeps
        // closing dialogs for the rest of the run.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Walks the component tree depth-first and adds each JLabel's text. A JLabel is also a
     * Container, so its children are searched as well.
     */
    private static void collect(java.awt.Container c, List<String> texts) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel) texts.add(((JLabel) child).getText());
            if (child instanceof java.awt.Container) collect((java.awt.Container) child, texts);
        }
    }
}
