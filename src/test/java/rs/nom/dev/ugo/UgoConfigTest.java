package rs.nom.dev.ugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VendorServer;

/**
 * Local and global settings, and the licence check against the refusing licence server.
 */
public class UgoConfigTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void localSettingsAreWrittenToTheConfigFile() throws Exception {
        assertEquals("1", UgoConfig.read("kasa.broj"));
        UgoConfig.write("kasa.broj", "7");
        assertEquals(Integer.valueOf(7), new UgoConfiguration(UgoConfig.CONFIG_FILE).readInt("kasa.broj"));
        assertEquals(TestDb.name(), new UgoConfiguration(UgoConfig.CONFIG_FILE).read("db.name"));
    }

    @Test
    public void globalSettingsAreReadAndWrittenInTheSettingsTable() {
        UgoConfig.loadGlobals();
        assertEquals("POS1", UgoConfig.readGlobal("general.placeid"));
        assertNull(UgoConfig.readIntGlobal("general.no_such_setting"));

        // A row changed by another register is read once it is loaded again.
        Base.exec("UPDATE settings SET value = ' 12 ' WHERE name = 'general.max_discount'");
        UgoConfig.loadGlobals();
        assertEquals(Integer.valueOf(12), UgoConfig.readIntGlobal("general.max_discount"));

        // A setting without a row gets one.
        UgoConfig.writeGlobal("general.discount", "yes");
        assertTrue(UgoConfig.readBoolGlobal("general.discount"));
        assertEquals("yes", Base.firstCell("SELECT value FROM settings WHERE name = 'general.discount'"));
        UgoConfig.writeGlobal("general.discount", "0");
        assertFalse(UgoConfig.readBoolGlobal("general.discount"));
    }

    @Test
    public void licenceServerRefusalLeavesTheProgramUnlicensed() throws Exception {
        VendorServer vendorServer = new VendorServer(0);
        vendorServer.start();
        Thread dialogCloser = closeDialogs();
        try {
            String server = "http://127.0.0.1:" + vendorServer.getPort();
            // the server's own refusal, and a positive answer of another of its paths
            for (String base : new String[] { server, server + "/x/primke_unos.php?primka=%7B%7D&z=" }) {
                UgoConfig.writeGlobal("licence.synchro.url.1", base);
                UgoConfig.loadGlobals();
                UgoConfig.provera(1);
                assertFalse(base, UgoConfig.licence);
                assertTrue(UgoConfig.red);
                assertFalse(UgoConfig.yellow);
            }
        } finally {
            dialogCloser.interrupt();
            vendorServer.stop();
        }
    }

    /**
     * Closes the messages the licence check shows, as a user would.
     */
    private static Thread closeDialogs() {
        Thread closer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        return closer;
    }
}
