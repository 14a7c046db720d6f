package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.javalite.activejdbc.Base;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;

/**
 * The start-up path of UgoDesktop.main up to the Login window: the progress window closes itself,
 * the licence stays refused, tables this computer left open are released, the register's tables
 * are loaded and its print server answers. Then the seed operator logs in to the main window of a
 * register that has no touch groups yet.
 */
public class UgoDesktopStartTest {

    @Test
    public void startsUpToLoginAndTheMainWindow() throws Exception {
        JFrame login = DesktopSession.startToLogin("UPDATE tables SET opened = 1 WHERE id = 2");

        assertTrue(login.getTitle().startsWith("Login - 1 - "));
        assertFalse(UgoConfig.licence);
        assertTrue(UgoConfig.red);
        DesktopSession.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return false;
                }
            }
            return true;
        }, "the progress window to close");
        assertEquals(4, Kasa.allTables.size());
        assertEquals(0, ((Number) Base.firstCell("SELECT opened FROM tables WHERE id = 2")).intValue());
        try (Socket printServer = new Socket("127.0.0.1", UgoConfig.readInt("print_server.pos_tcpport"))) {
            assertTrue(printServer.isConnected());
        }
        JFrame main = DesktopSession.login(login, "1234");
        assertEquals(0, DesktopSession.find(main, JTabbedPane.class, "tabsProductCategories").getTabCount());
    }
}
