/*
 * Static helpers that show modal Swing dialogs with enlarged fonts and custom JButton options.
 * Because the options are components, JOptionPane does not close the dialog on a click, so each
 * button gets a listener that hides and disposes it. The show overloads route through
 * showOptionDialog, which offers OK and Cancel; Cancel also sets the shared static
 * UgoDesktopView.isPorukaNapojnicaVelika flag. The two message texts are built once when the class
 * loads, from Language.get and the global servis_info setting.
 */
package rs.nom.dev.ugo.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktopView;

public class MsgBox {

    //Greske fiskalizacije
    public static String DIGITAL_CERTIFICATE_ERROR = "<html>" + Language.get("Problem sa digitalnim certifikatom !!!") 
            + "<br><br>" + Language.get("Molimo Vas da ne nastavljate s radom !!!") + "<br><br>" 
            + Language.get("Nazovite HITNO servis:") + "<br/>"  
            + UgoConfig.readGlobal("general.servis_info") + "<br></html>";
    /**
     * Like the field above, this text is assembled once at class load, so later changes to
     * language or configuration do not show up in it.
     */
    public static String WEAK_CONNECTION_WARNING = "<html>" + Language.get("Veza sa Poreznom upravom nije uspostavljena ili je slaba") + "<br></html>";
    
    /**
     * Shared by every dialog here, so all buttons are 150 by 50 with 18pt text.
     */
    private static void setButtonSize(JButton button) {
        Dimension size = new Dimension(150, 50);
        button.setPreferredSize(size);
        button.setFont(new Font("Arial", Font.PLAIN, 18)); // Make the button text bigger
    }

    // Function for info messages with large fonts
    private static void showOptionDialog(String message, int messageType) {
        JLabel lbl = new JLabel(message);
        lbl.setFont(new Font("Arial", Font.BOLD, 18));
        lbl.setHorizontalAlignment(SwingConstants.CENTER);  // Horizontal centering

        // Custom buttons
        JButton okButton = new JButton("OK");
        setButtonSize(okButton);
        JButton cancelButton = new JButton("Cancel");
        setButtonSize(cancelButton);

        Object[] options = {okButton, cancelButton};
        // The options array replaces the buttons YES_NO_OPTION would create, and okButton is the
        // initial value.
        JOptionPane optionPane = new JOptionPane(lbl, messageType, JOptionPane.YES_NO_OPTION, null, options, options[0]);
        // A null parent centres the dialog on screen; the title is the fixed word Message and is
        // not translated.
        JDialog dialog = optionPane.createDialog(null, "Message");

        // Add action listeners to buttons
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        // Cancel differs from OK only by setting the shared flag; closing the window from its
        // title bar leaves the flag as it was.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {                
                dialog.setVisible(false);
                UgoDesktopView.isPorukaNapojnicaVelika = true;
                dialog.dispose();
            }
        });
        // Blocks until a button or the window closes it, because the pane's dialog is modal.
        dialog.setVisible(true);
    }
    
    /**
     * The given dispatcher is removed while the dialog is open and added back after it returns, so
     * its global key handling does not act on keys meant for the dialog; null skips both steps.
     */
    public static void show(String msg, KeyEventDispatcher dispi) {
        if (dispi != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);        
        showOptionDialog(msg, JOptionPane.INFORMATION_MESSAGE);
        if (dispi != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }
    
    /**
     * Same as the two-argument form, but lets the caller choose the message type and icon.
     */
    public static void show(String msg, KeyEventDispatcher dispi, int messageType){
        if (dispi != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        
        showOptionDialog(msg, messageType);

        if (dispi != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    // Function for warning messages with large fonts
    public static void showLargeWarningMessage(String message) {
        // Shown in 40pt bold dark yellow; any HTML in message is rendered by the label.
        JLabel label = new JLabel(message);
        label.setFont(new Font("Arial", Font.BOLD, 40));
        label.setForeground(new Color(184, 134, 11)); // Dark yellow

        // Custom button
        JButton okButton = new JButton("OK");
        setButtonSize(okButton);
        // A single OK button with DEFAULT_OPTION; unlike showOptionDialog there is no Cancel and
        // no flag change.
        JOptionPane optionPane = new JOptionPane(label, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{okButton}, okButton);
        JDialog dialog = optionPane.createDialog(null, Language.get("Upozorenje"));

        // Add action listener to button
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }
    
    public static void showNaknadnaNapojnicaRokIstekao() {
        // The div fixes the width at 640px so the long text wraps instead of widening the dialog;
        // unlike the other texts, it is not passed through Language.get.
        String message = "<html><div style='width:640px; text-align:center;'>Naknadna fiskalizacija napojnice nije moguća. Zakonski rok od 48 sati (dva dana) od izdavanja računa je istekao, te podatak o napojnici više nije moguće dostaviti u Sustav za fiskalizaciju za ovaj račun.</div></html>";
        JLabel label = new JLabel(message);
        label.setFont(new Font("Arial", Font.BOLD, 24));
        label.setForeground(new Color(184, 134, 11)); // Dark yellow

        // Custom button
        JButton okButton = new JButton("OK");
        setButtonSize(okButton);
        JOptionPane optionPane = new JOptionPane(label, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{okButton}, okButton);
        JDialog dialog = optionPane.createDialog(null, Language.get("Upozorenje"));

        // Add action listener to button
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }

    // Function for error messages with large fonts
    public static void showLargeErrorMessage(String message) {
        // Same layout as showLargeWarningMessage, but in red with the error icon and a translated
        // error title.
        JLabel label = new JLabel(message);
        label.setFont(new Font("Arial", Font.BOLD, 40));
        label.setForeground(Color.RED);

        // Custom button
        JButton okButton = new JButton("OK");
        setButtonSize(okButton);
        JOptionPane optionPane = new JOptionPane(label, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{okButton}, okButton);
        JDialog dialog = optionPane.createDialog(null, Language.get("Greska"));

        // Add action listener to button
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }
    
}
