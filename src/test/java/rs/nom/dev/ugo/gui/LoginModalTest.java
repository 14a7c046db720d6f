/*
 * Opens the login modal over a register that was built on the event thread, clicks one digit
 * button per passkey character and then OK. The admin passkey closes the dialog, marks it
 * successful and puts the same user on the register. A wrong passkey brings up a "Pogrešan kod"
 * message, after which the dialog stays unsuccessful, its passShow label is empty, and the back
 * button closes it. Both tests share one register and one database opened on both threads.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.all;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;

/**
 * The passkey pad (LoginHLP) in the login over the register: the operator's passkey logs in, a
 * wrong one is refused and cleared.
 */
public class LoginModalTest {

    /**
     * Shared by both tests, and the first successful login changes its user.
     */
    private static Kasa kasa;

    @BeforeClass
    public static void setUp() throws Exception {
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        // The database is opened only after the window exists, so the connection opened on the
        // event thread lasts for the whole class.
        GuiTest.openDb();
        // Built on the event thread, where the forms use it.
        kasa = onEdt(() -> new Kasa(1));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    /**
     * Returns right after OK is handled and does not wait for the outcome, so each caller waits
     * for what it expects.
     */
    private static LoginModal typeIn(String passkey) throws Exception {
        LoginModal login = show(onEdt(() -> new LoginModal(null, kasa)));
        for (char c : passkey.toCharArray()) {
            click(login, String.valueOf(c));
        }
        click(login, "OK");
        return login;
    }

    @Test
    public void thePasskeyOfAnOperatorLogsHimIn() throws Exception {
        LoginModal login = typeIn("1234");
        // The result is read only once the dialog has closed.
        waitFor(() -> !onEdt(login::isShowing));
        assertTrue(login.successful);
        assertEquals("Administrator", login.getUser().getString("full_name"));
        assertEquals(login.getUser().getId(), kasa.getUser().getId());
    }

    @Test
    public void aWrongPasskeyIsRefusedAndCleared() throws Exception {
        LoginModal login = typeIn("999");
        JOptionPane refused = optionPane();
        // Here the message is a JLabel rather than a String, so it is cast instead of going
        // through GuiTest.message.
        assertEquals("Pogrešan kod", ((JLabel) refused.getMessage()).getText());
        answer(refused, JOptionPane.OK_OPTION);
        assertFalse(login.successful);
        String shown = null;
        // The last label named passShow wins, and if no label has that name, shown stays null and
        // the assertion fails.
        for (JLabel label : all(login, JLabel.class)) {
            if ("passShow".equals(label.getName())) {
                shown = label.getText();
            }
        }
        assertEquals("", shown);
        // The back button's text is HTML and is matched exactly.
        click(login, "<html><center>Nazad <br/>na stol</center></html>");
        waitFor(() -> !onEdt(login::isShowing));
    }
}
