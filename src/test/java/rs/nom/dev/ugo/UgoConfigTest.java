/*
 * Runs UgoConfig's licence check, provera(1), against a local VendorServer using a freshly made
 * test database. The check must leave licence false, red set and yellow clear. Two base URLs are
 * tried in turn, and each one is written as a global setting before the check. A daemon thread
 * disposes of any dialog the check shows, so the test doesn't wait on a user.
 */
package rs.nom.dev.ugo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VendorServer;

/**
 * The licence check against the refusing licence server.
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
    public void licenceServerRefusalLeavesTheProgramUnlicensed() throws Exception {
        // Port 0 lets the server take any free port, and the test reads that port back through
        // getPort.
        VendorServer vendorServer = new VendorServer(0);
        vendorServer.start();
        Thread dialogCloser = closeDialogs();
        try {
            String server = "http://127.0.0.1:" + vendorServer.getPort();
            // the server's own refusal, and a positive answer of another of its paths
            for (String base : new String[] { server, server + "/x/primke_unos.php?primka=%7B%7D&z=" }) {
                // The URL is written and the globals are reloaded before each check, so provera
                // sees the new base.
                UgoConfig.writeGlobal("licence.synchro.url.1", base);
                UgoConfig.loadGlobals();
                UgoConfig.provera(1);
                assertFalse(base, UgoConfig.licence);
                assertTrue(UgoConfig.red);
                assertFalse(UgoConfig.yellow);
            }
        } finally {
            // Interrupting the closer ends its loop, both when it is checking windows and when it
            // is asleep.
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
                        // dispose is handed to the Swing event thread through invokeLater, instead
                        // of being called from the closer thread.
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
