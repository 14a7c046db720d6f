package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;

/**
 * The passkey pad (LoginHLP) in the login over the register: the operator's passkey logs in, a
 * wrong one is refused and cleared.
 */
public class LoginModalTest {

    private static Kasa kasa;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        kasa = new Kasa(1);
        GuiTest.openOnEventThread();
        GuiTest.answerMessages(JOptionPane.OK_OPTION);
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    private static LoginModal typeAndLogIn(String passkey) throws Exception {
        LoginModal login = new LoginModal(null, kasa);
        GuiTest.whenShown(LoginModal.class, d -> {
            for (char c : passkey.toCharArray()) {
                GuiTest.button(d, String.valueOf(c)).doClick();
            }
            GuiTest.button(d, "ok").doClick();
            if (d.isShowing()) {
                GuiTest.button(d, "backToTable").doClick();
            }
        });
        login.setVisible(true);
        return login;
    }

    @Test
    public void thePasskeyOfAnOperatorLogsHimIn() throws Exception {
        LoginModal login = typeAndLogIn("1234");
        assertTrue(login.successful);
        assertEquals("Administrator", login.getUser().getString("full_name"));
        assertEquals(login.getUser().getId(), kasa.getUser().getId());
    }

    @Test
    public void aWrongPasskeyIsRefusedAndCleared() throws Exception {
        LoginModal login = typeAndLogIn("999");
        assertFalse(login.successful);
        assertTrue(GuiTest.messages.toString().contains("Pogrešan kod"));
        assertEquals("", passShow(login));
    }

    private static String passShow(LoginModal login) throws Exception {
        final String[] text = {null};
        SwingUtilities.invokeAndWait(() -> text[0] = ((JLabel) GuiTest.named(login, "passShow")).getText());
        return text[0];
    }
}
