/*
 * Shows the login window that opens the retail till. On OK it looks up the user whose passkey
 * matches the typed code. If the sales table has rows, it reads the date of the sale with the
 * highest id and refuses to log in while the system clock is earlier than that date. Otherwise it
 * logs the login, opens a maximized UgoRetail window for that user and disposes this frame. The
 * exit button can first run deferred fiscalization of the sales returned by Sale.getNonFiscalized,
 * then ends the JVM, and every way out removes the key dispatcher hlp.dispi.
 */
package rs.nom.dev.ugo.gui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

public class LoginMP extends FrameView {

    /**
     * Reset to false on each OK press and set true only on the paths that open the retail window.
     */
    public boolean successful = false;
    private LoginHLP hlp;
    Application sfa;
    /**
     * Records whether the sales table was empty at the last OK press, which picks the branch that
     * skips the clock check.
     */
    Boolean noSales = false;

    public LoginMP(Application sfa) throws IOException {
        super(sfa);
        this.sfa = sfa;
        getFrame().setTitle(Language.get("Login") + UgoConfig.MALO_VER);
        getFrame().setResizable(false);
        getFrame().setSize(900, 700);
        getFrame().setLocationRelativeTo(null);
        // Closing from the title bar disposes only this frame, and the windowClosing listener at
        // the end removes the key dispatcher.
        getFrame().setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        hlp = new LoginHLP();
        getFrame().add(hlp.setup(null, true));
        this.hlp.ok.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                User user = null;
                successful = false;
                // With an empty code no query runs, so user stays null and the wrong-code branch
                // runs.
                if (Utils.exists(hlp.password)) {
                    user = User.findFirst("passkey=?", hlp.password);
                }
                if (user == null) {
                    MsgBox.show(Language.get("Pogrešan kod"), hlp.dispi);
                    // Clears both the typed code and its masked display so the next attempt starts
                    // from an empty field.
                    hlp.password = "";
                    hlp.hidden = "";
                    hlp.passShow.setText(hlp.hidden);
                } else {
                    Date timeStamp = new Date();
                    Base.openTransaction();
                    // One query returns the row count and the highest id, so the newest sale is
                    // taken as the one with the largest id, not the latest date.
                    List<Map> listFirstSale = Base.findAll("select count(*) as cnt, MAX(id) as maxid from sales");
                    // This pattern must match the text form of the sale's date column, or parsing
                    // fails.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateFromDB = null;
                    String dstr = null;
                    if ((Long) listFirstSale.get(0).get("cnt") > 0) {
                        noSales = false;
                        dstr = Sale.findById(listFirstSale.get(0).get("maxid")).get("date").toString();
                        try {
                            dateFromDB = formatter.parse(dstr);
                        } catch (ParseException ex) {
                            Logger.getLogger(LoginMP.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        //nema racuna
                        noSales = true;
                    }
                    Base.commitTransaction();
                    if (!noSales) {
                        // A clock earlier than the newest sale's time blocks login: the
                        // date-change button is clicked in code and successful stays false.
                        if (dateFromDB != null && timeStamp.before(dateFromDB)) {
                            JOptionPane.showMessageDialog(getFrame(), Language.get("Molimo Vas promijente datum i vrijeme!"), Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                            hlp.changeDate.doClick();
                        } else {
                            // Removing the dispatcher before hiding the frame stops keystrokes
                            // from still reaching the login keypad.
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
                            getFrame().setVisible(false);
                            successful = true;
                            // The new-year check runs only when Maloprodaja.restricted is false
                            // and only on this branch, not when there are no sales.
                            if(!Maloprodaja.restricted)   {
                                UgoConfig.newYearCheck(user);
                            }
                            Log.login(user);
                            UgoRetail ur = new UgoRetail((SingleFrameApplication) sfa, user);
                            ur.getFrame().setVisible(true);
                            ur.getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
                            ur.fokusirajBarCode();
                            // The login frame is disposed only after the retail window is shown,
                            // maximized and focused on its barcode field.
                            getFrame().dispose();
                            ur.getFrame().setVisible(true);
                        }
                    } else {
                        // With no sales there is no date to compare, so the clock and new-year
                        // checks are both skipped.
                        Log.login(user);
                        UgoRetail ur = new UgoRetail((SingleFrameApplication) sfa, user);
                        ur.getFrame().setVisible(true);
                        ur.getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
                        ur.fokusirajBarCode();
                        getFrame().setVisible(false);
                        successful = true;
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
                        getFrame().dispose();
                        ur.getFrame().setVisible(true);
                    }
                }
            }
        });
        hlp.exit.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Asks about fiscalization only when at least one non-fiscalized sale exists; with
                // none, it exits at once.
                List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
                if (nonFiscalizedSales.size() > 0) {
                    int reply = JOptionPane.showConfirmDialog(null, Language.get("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?"), Language.get("Nefiskalizirani racuni"), JOptionPane.YES_NO_OPTION);
                    if (reply == JOptionPane.YES_OPTION) {
                        // run() is called on this thread, so System.exit follows only after it
                        // returns.
                        new NaknadnaFiskalizacijaService(null, true).run();
                    }
                }
                System.exit(0);
            }
        });

        this.getFrame().addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                // Covers the title-bar close, which goes through neither the OK nor the exit
                // handler.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(hlp.dispi);
            }
        });
    }
}
