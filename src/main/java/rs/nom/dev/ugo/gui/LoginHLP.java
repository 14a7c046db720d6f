/*
 * Builds the passkey pad and keeps what was typed in public fields that the embedding window
 * reads. setup must run first: it resets password and hidden, lays out the title, the masked
 * display, a 4 by 3 pad and the bottom buttons, and registers a key dispatcher so that digits,
 * Backspace, Enter and, in the modal form, Escape work wherever focus is. Digit buttons and digit
 * keys both go through upisi, which grows password and hidden together. The date and exit dialogs
 * unhook the dispatcher while they are open and hook it back afterwards.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.KasaSporednaClient;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * The numeric passkey pad that Login, LoginModal and LoginMP embed. The digits typed go to
 * password and their mask to hidden, shown in passShow. The window that embeds it wires ok (and
 * backToTable in the modal form) and reads kasa; it stores the operator's name in ime.
 */
public class LoginHLP {

    /**
     * Pressing Enter on the keyboard clicks this button too, so it runs whatever listeners the
     * embedding window added.
     */
    public JButton ok;
    public JButton changeDate;
    public JButton exit;
    public JButton backToTable;
    /**
     * The digits typed so far. hidden gets one asterisk per digit, so the two strings always have
     * the same length.
     */
    public String password = "";
    public String hidden = "";
    public String ime;
    public JLabel passShow;
    /**
     * Public so it can be removed outside this class. Each call to setup creates and adds a new
     * one.
     */
    public KeyEventDispatcher dispi;
    public Kasa kasa;

    private JPanel panel;

    /**
     * Builds the pad and registers its key dispatcher. frameMode is the start window (date change
     * and exit); otherwise it is the modal login over the register, with a way back to the table.
     */
    public JComponent setup(Kasa kasa, boolean frameMode) {
        // Every setup starts from an empty passkey, even when the object is reused.
        this.kasa = kasa;
        password = "";
        hidden = "";

        panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(new Color(245, 244, 231));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 40, 15, 40));

        JPanel top = new JPanel(new GridLayout(0, 1, 5, 5));
        top.setOpaque(false);
        // The register number is added to the title only when a Kasa is given.
        JLabel title = new JLabel(Language.get("Login - Kasa") + (kasa != null ? " " + kasa.broj : ""), SwingConstants.CENTER);
        title.setFont(new Font("Arial", Font.BOLD, 22));
        top.add(title);
        JLabel prompt = new JLabel(Language.get("Unesite šifru"), SwingConstants.CENTER);
        prompt.setFont(new Font("Arial", Font.PLAIN, 18));
        top.add(prompt);
        passShow = new JLabel(hidden, SwingConstants.CENTER);
        passShow.setName("passShow");
        passShow.setOpaque(true);
        passShow.setBackground(Color.WHITE);
        passShow.setPreferredSize(new Dimension(300, 50));
        passShow.setFont(new Font("Dialog", Font.BOLD, 30));
        top.add(passShow);
        panel.add(top, BorderLayout.NORTH);

        // The twelve cells fill row by row: 1 to 9, then C, 0 and OK.
        JPanel pad = new JPanel(new GridLayout(4, 3, 6, 6));
        pad.setOpaque(false);
        for (int i = 1; i <= 9; i++) {
            pad.add(digitButton(i));
        }
        JButton clear = padButton("C", new Color(255, 153, 0));
        clear.addActionListener(e -> {
            password = "";
            hidden = "";
            passShow.setText(hidden);
        });
        pad.add(clear);
        pad.add(digitButton(0));
        ok = padButton("OK", new Color(92, 151, 70));
        ok.setName("ok");
        pad.add(ok);
        panel.add(pad, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
        bottom.setOpaque(false);
        changeDate = padButton(Language.get("Promijeni Datum"), new Color(62, 117, 167));
        changeDate.setName("changeDate");
        changeDate.setPreferredSize(new Dimension(200, 60));
        changeDate.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                promijeniDatum();
            }
        });
        exit = padButton(Language.get("Izlaz"), new Color(255, 72, 0));
        exit.setName("exit");
        exit.setPreferredSize(new Dimension(200, 60));
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                izlaz();
            }
        });
        // The html wrapper makes the <br/> in the translated text break the label over two lines.
        backToTable = padButton("<html><center>" + Language.get("Nazad <br/>na stol") + "</center></html>", new Color(255, 72, 0));
        backToTable.setName("backToTable");
        backToTable.setPreferredSize(new Dimension(200, 60));
        // Only the buttons for the current mode are added. backToTable is built in frameMode too,
        // but Escape clicks it only in the modal form.
        if (frameMode) {
            bottom.add(changeDate);
            bottom.add(exit);
        } else {
            bottom.add(backToTable);
        }
        JPanel south = new JPanel(new GridLayout(0, 1));
        south.setOpaque(false);
        south.add(bottom);
        String servisInfo = UgoConfig.readGlobal("general.servis_info");
        // The help line appears only on the start window, and only when Utils.exists accepts the
        // configured value.
        if (frameMode && Utils.exists(servisInfo)) {
            JLabel info = new JLabel(Language.get("Za pomoć nazovite:") + " " + servisInfo, SwingConstants.CENTER);
            info.setFont(new Font("Arial", Font.PLAIN, 14));
            south.add(info);
        }
        panel.add(south, BorderLayout.SOUTH);

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only presses, and only while the window holding the pad is the active one.
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                Window w = SwingUtilities.getWindowAncestor(panel);
                // The dispatcher sees key events for the whole application. This check keeps keys
                // meant for other windows away from the pad, and a pad that is not yet in a window
                // ignores all keys.
                if (w == null || w != KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) {
                    return false;
                }
                int code = e.getKeyCode();
                // Top-row and numpad digits map the same way. For example, VK_NUMPAD7 minus
                // VK_NUMPAD0 is 7, which gives the character '7'.
                if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
                    upisi((char) ('0' + code - KeyEvent.VK_0));
                } else if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
                    upisi((char) ('0' + code - KeyEvent.VK_NUMPAD0));
                } else if (code == KeyEvent.VK_BACK_SPACE) {
                    // Does nothing on empty input. Otherwise one digit and one asterisk are
                    // removed together, keeping the two lengths equal.
                    if (password.length() > 0) {
                        password = password.substring(0, password.length() - 1);
                        hidden = hidden.substring(0, hidden.length() - 1);
                        passShow.setText(hidden);
                    }
                } else if (code == KeyEvent.VK_ENTER) {
                    ok.doClick();
                } else if (code == KeyEvent.VK_ESCAPE && !frameMode) {
                    backToTable.doClick();
                } else {
                    // Unhandled keys return false so normal dispatch goes on. Handled keys are
                    // consumed and reported as done, so no component receives them as well.
                    return false;
                }
                e.consume();
                return true;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        return panel;
    }

    private void upisi(char c) {
        password += c;
        hidden += "*";
        passShow.setText(hidden);
    }

    private JButton digitButton(final int digit) {
        JButton b = padButton(String.valueOf(digit), new Color(0, 0, 0));
        b.setName(String.valueOf(digit));
        b.addActionListener(e -> upisi((char) ('0' + digit)));
        return b;
    }

    private JButton padButton(String text, Color background) {
        JButton b = new JButton(text);
        // Not focusable, so clicking a pad button does not move keyboard focus.
        b.setFocusable(false);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.BOLD, 26));
        return b;
    }

    /**
     * Sets the computer's clock to the exact time the operator types, as a secondary register does
     * from the main one.
     */
    private void promijeniDatum() {
        // Unhooked while the dialog is open, so keys typed in the date field never reach the pad.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        JSpinner spinner = new JSpinner(new SpinnerDateModel());
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd.MM.yyyy HH:mm:ss"));
        spinner.setValue(new Date());
        int option = JOptionPane.showConfirmDialog(panel, new Object[]{Language.get("Molimo upišite točno vrijeme i datum!"),
                Language.get("Točno vrijeme:"), spinner}, Language.get("Promijeni Datum"), JOptionPane.OK_CANCEL_OPTION);
        if (option == JOptionPane.OK_OPTION) {
            // The chosen time is sent as milliseconds since the epoch. Cancel, or closing the
            // dialog, changes nothing.
            KasaSporednaClient.changeTime(((Date) spinner.getValue()).getTime());
        }
        // Hooked back however the dialog was closed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    /**
     * Closes the program once the admin password is given; the shutdown hook then does the rest.
     */
    private void izlaz() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        JPasswordField passwordField = new JPasswordField(10);
        int option = JOptionPane.showConfirmDialog(panel, new Object[]{Language.get("Password za zatvaranja:"), passwordField},
                Language.get("Izlaz"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            String adminPassword = UgoConfig.readGlobal("security.admin_password");
            // If Utils.exists rejects the configured password, no input matches it and the program
            // cannot be closed from here.
            if (Utils.exists(adminPassword) && adminPassword.equals(new String(passwordField.getPassword()))) {
                System.exit(0);
            }
            // Reached only when the password is wrong. On a match, System.exit ends the process
            // before this line.
            JOptionPane.showMessageDialog(panel, Language.get("Pogresni password."), Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }
}
