/*
 * Shows the login window of a sales register desktop application. It is a fixed-size frame hosting
 * a LoginHLP panel, whose OK button turns the entered code into a User, either through a "passkey"
 * database lookup or by matching the temporary-user code from Utils. After a successful login it
 * reads the sales table's row count and highest id inside a transaction. If sales exist, it
 * compares the system clock with the newest sale's date before opening UgoDesktopView and
 * disposing this frame. Closing or minimizing the window only brings up an information dialog, so
 * the window controls never dismiss it.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

public class Login extends FrameView {

    /**
     * Reset to false on every OK press and set to true once the register holds a user, even when
     * the date check then keeps the desktop closed.
     */
    public boolean successful;
    /**
     * Panel helper whose fields (password, hidden, passShow, dispi, kasa, changeDate, ime) the OK
     * handler both reads and writes.
     */
    private LoginHLP hlp;

    /**
     * True when the sales table is empty, which selects the branch that opens the desktop without
     * the date comparison or the new-year check.
     */
    Boolean noSales = false;

    /**
     * Base64 text decoded once, when the frame is built, into the icon shown in the close and
     * minimize dialogs.
     */
    private static final String BASE64_IMAGE =
            "iVBORw0KGgoAAAANSUhEUgAAAHgAAABRCAYAAAAZx2IsAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAfOSURBVHhe7Z35b1RVFMf9GzRx+0GknX2mnZl2OtMW2lI2FUqhuFDKWvalUCgUCi0tbSlQ2rIXWZRfjBr9QQMmkJhgoonG8IMxRuMS3BITMYomrlE0x3MmGbjvnYOUgsm9L/eHzy+d73vNzOedc+998+a9u+5+KAkW72IFexwr2OM4BN/vS8MTC1ZCZ98ADJ86bTGI3v4DMGfx2qxD1ek1wfTCls4+aO/qhpl1dVBdXQ2VlZUWA6iqqoIZtbXQ1tEJHbv6HZKvCabKJbnjx4+3GAxJpkpmgjv7BqEGj4Ly8nKLwTz62LRsu2aCqY+PGzcOSktLLQZTVlaWdSkKzmQyFg9wQ8HpdNriAW4ouKSkxOIBRMFHTz4LqVTK4gHIJRN85MQzYthiHuSSCT58/BQUFxdbPAC5ZIIPPX1SDFvMg1wywQePnYCioiKLByCXTPCB4eOQTCYtHoBcMsH7jz4thi3mQS6Z4KEjxyCRSFg8ALlkggcPD0M8Hrd4AHLJBA8cOiqGLeZBLpngfQePQGFhocUDkEsmuP/AYTFsMQ9yyQTv3X8ICgoKLB6AXDLBe4YOQiwWs3gAcskE7x48IIa9QAJ5MRWFX8qi8Fk6BgvjUTHnFcglE9w3sB+i0agn2Z2MAqDcHFcyUUgIOa9ALpngXfuGxLAXOIPVqwomZhTIWS9ALpng3v5BiEQiRpLBN/VqcQQuZSLQnuCvvyYInoWC1UxJNJLdx3upCDTFndubBrlkgnv2Dohh3ZkQi8An6cg1cX+VRSCNstTMSAQPKW38H4Tauvq6SZBLJrh7zz4Ih8NGkcY3o8olfkPBRa7cWaxMNUPMxANDzQxg5bsz3VjJasYUyCUTvHN3vxjWlQhyIRV2CPkTaS7k2ZEITkTCcLHEmbtaGoH6Aue+TIBccsF9ZgnuwOpSZZDcJkEuMRLBRBJ5x9XOv8YOQfLdWZ0hl0xw1669EAqFjCAVDsH3WF2qiDaUK2UJSXBtVM4n8AP6qMSZHUrceN86Qi6Z4M7ePWJYR/bEna35TZz5SrkctyKYmB4JZSdrueyVUlw3o3gpqyPkkgne0bMbgsGgEXyujJXUmqvDci6HJHgGSpSyOZ4vch5Emwr+O68T5JIJ7ujuE8O6MQ3FqB/8eZQn5VRGI/gRPGjU/Ej+jy6QSya4fecuCAQC2tNT6BS8PhYUcypnXNVI1KBAKauiLsF+xDYtZXSEXDLB27t6xbBuvJB0yioPyjmV0Qp2t+mK0M230QFyyQRv6+wBv9+vPW8UX//Qf8aqkjJuXkk6q554NBQQsyq9rm7xePjm2+gAuWSC23Z0i2HduIgz5twH/g1OtqSMmy6cIKmivsvgrFvIuWl1bdcYDYo53SCXTPDWjp3g8/m0522lgn9Kh8WMmyC+6dOJEFxOR+H94hA8HvKLOTc9Bc6JVgNWsJTTDXLJBG9p7xLDunHONS7GUJ6UuxMcizsruAbbupTTDXLJBLdu7xTDunE07qyqkVbjaFDH+7+R//NgupOQSyZ487YdkJ+frz3Lw36H4COFQTF3u8SQ35XToR/i2C/ldIRcMsGbtnaIYd1I4BH6R+a64C9wrRrAv0nZ26ElGrj2P4hh7BxSTkfIJRPcsqUd8vLyjOCsa9nThjKk3GgJIl+VXG/PdAHAVH++mNURcskEb2zdLoZ15LGALzsm5gR8i8ullO/OCRh0zZ7PJYNiTlfIJRO8YfM2GDt2rDG8nHBKeBdn1wEhd6s0hnxwFdfJuf3St0oTfXliVlfIJRPcvKlNDOtKWX4e/OC6XOf1ohBE8+T8SCC5dHZM3eeJwoCY1RlyyQSvb9kqhnWmIZif/bpQFfIxjp1T/bdWcVT5QwUBR+USbxWHwIctT9pGZ8glE7xu4xYxrDsdOMGiSZAqhsbnl3DWSxMjaZscEZTXEvHDl65OQFxKhSGOXULaTnfIJRPctKFVDJvA6rAPfi11nuHKQcuo53C8HowFoBVl7oz6YRjXzhewnavrXBWq3IShcglyyQSvbd4shk1heiAfPlWWNqOBrqI8jmOuiW1ZhVwywWvWbxLDJuFDtmOFXhZa7n9BLf58URCqDZst3whyyQSvXtcihk0kjBXYjG2b1q9XXBOnHDROf4DjLLXrm43VpkEumeBVTRvFsBco8+XDbJxxz0cacCn0CM6yQ7exnNIdcskEr1y7QTyvaTEPcskEr1jTLH71ZDEPcskEL1+9Xrz8w2Ie5JIJXrZqnXiFnsU8yCUTvHRlk/gzCIt5kEsmeMmKteIv1SzmQS6Z4Mbla8Rfi1vMg1wywYuXrRZvyWMxD3LJBC9aukq8a5rFPMglE7xwyUrxvocW8yCXTPCCxhXirWkt5kEumeD5i5eLt4e3mAe5ZILnLVomPqLFYh7kkgluWLhUfA6exTzIJRM8d8ES8VGlFvMgl0xw/bzG7MOFLeZDLpngOfMWZ58AbjEfcskEPzV3EVRWVkJFRYXFcMglE1wzqx4mTZ4CVVVVFoOZOGky1M6eywVnKqfBzLonYcKECRaDqZ31BJRVT+eC781LwfSZc7KSJ0+ZKm5s0RfqviR3Rl09uizmgon7UPK4iTVQWzcXnqxfaDGI2tkNUDG5NutQdeoQTNwzpgge8Kfh4Wg5+AorLAYwNlYOD6Kze8Y4XRJMsMVLJOFfMT2+RrDl9O0AAAAASUVORK5CYII=";

    /**
     * Shared by both the windowClosing dialog and the minimize dialog.
     */
    ImageIcon icon = new ImageIcon(Base64.decodeBase64(BASE64_IMAGE));

    public Login(Application app, Kasa kasak) throws IOException {
        super(app);
        // Globals must be loaded before the title is built, because the title reads comp.broj
        // through UgoConfig.
        UgoConfig.loadGlobals();
        setFrame(new javax.swing.JFrame(Language.get("Login - ") + UgoConfig.readInt("comp.broj") + " - " + UgoConfig.UGO_VER));

        getFrame().setResizable(false);
        getFrame().setSize(900, 700);
        getFrame().setLocationRelativeTo(null);

        // With DO_NOTHING_ON_CLOSE, the close button only triggers the windowClosing dialog below
        // and the frame stays open.
        getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        hlp = new LoginHLP();
        // The component returned by setup is placed in the frame, and hlp's fields are then shared
        // with the handler below.
        getFrame().add(hlp.setup(kasak, true));

        hlp.ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                successful = false;
                User user = null;
                // A null or empty code skips the database query entirely.
                if (hlp.password != null && !("".equals(hlp.password))) {
                    user = (User) User.findFirst("passkey = ?", hlp.password);
                }
                // Checked after the lookup, so a match with the temporary-user code replaces any
                // user found by passkey. A null password simply fails equals.
                if (Utils.sifraZaTempUser().equals(hlp.password)) {
                    user = Utils.getTempUser();
                }
                // On failure, both the real and the masked input are cleared and the display is
                // refreshed, so the next attempt starts from nothing.
                if (user == null) {
                    MsgBox.show(Language.get("Pogrešan kod"), hlp.dispi);
                    hlp.password = "";
                    hlp.hidden = "";
                    hlp.passShow.setText(hlp.hidden);
                } else {
                    // The user is stored on the register first, and the rest of the flow reads it
                    // back from there, so if getUser returns null the handler does nothing more.
                    hlp.kasa.setUser(user);
                    getFrame().setVisible(false);
                    if (hlp.kasa.getUser() != null) {
                        successful = true;
                        hlp.ime = hlp.kasa.getUser().getString("full_name");

                        // The clock is sampled before the database work, and this value is what
                        // gets compared with the newest sale's date.
                        Date timeStamp = new Date();

                        Base.openTransaction();
                        // The single result row carries cnt (read as a Long) and maxid, which is
                        // used to load the newest sale.
                        List<Map> listFirstSale = Base.findAll("select count(*) as cnt, MAX(id) as maxid from sales");

                        // The sale's date string must match this pattern. If parsing fails, the
                        // error is logged, dateFromDB stays null, and the desktop is allowed to
                        // open.
                        java.text.DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dateFromDB = null;
                        String dstr = null;

                        if (((Long) listFirstSale.get(0).get("cnt")) > 0) {

                            noSales = false;

                            // The newest sale is chosen by the highest id, not by the latest date.
                            dstr = Sale.findById(listFirstSale.get(0).get("maxid")).get("date").toString();

                            try {
                                dateFromDB = formatter.parse(dstr);
                            } catch (ParseException ex) {
                                Logger.getLogger(Login.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        } else {

                            noSales = true;

                        }
                        // The transaction covers both the count query and the findById lookup.
                        Base.commitTransaction();

                        if (noSales == false) {
                            // The desktop opens only when the system clock is at or after the
                            // newest sale's date, or when that date could not be parsed. Otherwise
                            // the date-change action is fired and the user stays unresolved to the
                            // desktop.
                            if (dateFromDB != null && timeStamp.before(dateFromDB)) {
                                //Ako je nevažeći timestamp
                                JOptionPane.showMessageDialog(getFrame(), Language.get("Molimo Vas promijente datum i vrijeme!"),
                                        Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                                // Fires the panel's date-change action as if the button were
                                // pressed, while the login frame is already hidden.
                                hlp.changeDate.doClick();
                            } else {
                                // Stops the login panel's key dispatcher from receiving keystrokes
                                // once the desktop takes over.
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
                                getFrame().setVisible(false);

                                // The new-year check runs only when UgoDesktop.restricted is
                                // false, and only in this branch where sales exist.
                                if (UgoDesktop.restricted == false) {
                                    UgoConfig.newYearCheck(user);
                                }
                                Log.login(user);
                                // Receives the application cast to SingleFrameApplication, the
                                // same register, and the user's full name.
                                UgoDesktopView udv = new UgoDesktopView((SingleFrameApplication) app, kasak, hlp.ime);
                                udv.getFrame().setVisible(true);
                                // The size is set before maximizing, so 1600x880 becomes the
                                // restored size of the desktop frame.
                                udv.getFrame().setSize(1600, 880);
                                udv.getFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
                                getFrame().dispose();

                            }
                        } else if (noSales == true) {
                            // On an empty sales table, this branch logs the login and opens the
                            // desktop straight away, then removes the key dispatcher after the
                            // desktop is shown.
                            Log.login(user);
                            UgoDesktopView udv = new UgoDesktopView((SingleFrameApplication) app, kasak, hlp.ime);
                            udv.getFrame().setVisible(true);
                            udv.getFrame().setSize(1600, 880);
                            udv.getFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);

                            getFrame().dispose();

                        }
                    }
                }
            }
        });

        // Only shows the dialog. Because of DO_NOTHING_ON_CLOSE, the frame stays open afterwards.
        getFrame().addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                JOptionPane.showMessageDialog(getFrame(),
                        new JLabel("Koristite za zatvaranje aplikacije.", icon, JLabel.LEFT),
                        "Informacija",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });

        getFrame().addWindowStateListener(new java.awt.event.WindowStateListener() {
            @Override
            public void windowStateChanged(java.awt.event.WindowEvent e) {
                // A bit-mask test, because the new state can combine flags. For example, ICONIFIED
                // together with MAXIMIZED_BOTH still counts as minimized.
                if ((e.getNewState() & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
                    // Restored to normal before the dialog so the modal message appears over a
                    // visible frame.
                    getFrame().setState(java.awt.Frame.NORMAL);
                    JOptionPane.showMessageDialog(getFrame(),
                            new JLabel("Koristite za zatvaranje aplikacije.", icon, JLabel.LEFT),
                            "Informacija",
                            JOptionPane.INFORMATION_MESSAGE);
                    // Set to normal again after the dialog closes, in case the state changed while
                    // it was open.
                    getFrame().setState(java.awt.Frame.NORMAL);
                }
            }
        });

    }

}
