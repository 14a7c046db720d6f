/*
 * Modal dialog that asks for a passkey and resolves it to a User, either by the passkey column or
 * by the temporary-user code from Utils. On success it can assign the user to the register it was
 * given, stores the user for getUser, sets successful and disposes itself. Because the dialog is
 * modal, a caller reads successful and getUser after its setVisible(true) call returns.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

public class LoginModal extends JDialog {

    public boolean successful = false;
    private LoginHLP hlp;
    /**
     * Stays null unless a code is accepted, so getUser returns null after the dialog is closed
     * with backToTable.
     */
    private User u;

    public User getUser() {
        return u;
    }

    public LoginModal(java.awt.Frame parent, final Kasa kasak) throws IOException {
        super(parent, true);
        if (kasak == null) {
            setTitle(Language.get("Login - ") + UgoConfig.UGO_VER);
        } else {
            // When a register is given, the title also shows the number read from comp.broj.
            setTitle(Language.get("Login - ") + UgoConfig.readInt("comp.broj") + " - " + UgoConfig.UGO_VER);
        }
        setResizable(false);

        setResizable(false);
        setSize(500, 700);
        // The title-bar close does nothing, so the dialog closes only through OK or backToTable.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        u = null;

        hlp = new LoginHLP();
        add(hlp.setup(kasak, false));

        this.hlp.ok.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                successful = false;
                // The query runs even for an empty code, and the temporary-user check below can
                // replace its result.
                User user = User.findFirst("passkey=?", hlp.password);
                // A code equal to the temporary-user code always yields the temporary user, even
                // if a stored user has the same passkey.
                if (Utils.sifraZaTempUser().equals(hlp.password)) {   //sifra privremenog korisnika
                    user = Utils.getTempUser();
                }
                if (user == null) {
                    MsgBox.show(Language.get("Pogrešan kod"), hlp.dispi);
                    hlp.password = "";
                    hlp.hidden = "";
                    hlp.passShow.setText(hlp.hidden);
                } else {
                    // With no register, only u and successful are set, and hlp.kasa and hlp.ime
                    // stay as they were.
                    if (kasak != null) {
                        hlp.kasa.setUser(user);
                        if (hlp.kasa.getUser() != null) {
                            hlp.ime = hlp.kasa.getUser().getString("full_name");
                        }
                    }
                    successful = true;
                    u = user;
                    setVisible(false);
                    Log.login(user);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
                    dispose();
                }
            }
        });
        // Leaves without a user: successful keeps its false value and u stays null.
        this.hlp.backToTable.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
                dispose();
            }
        });
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
            }
        });
    }
}
