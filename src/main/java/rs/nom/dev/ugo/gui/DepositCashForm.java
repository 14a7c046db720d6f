/*
 * Edits one global setting, the cash deposit amount, in a small dialog whose text field is
 * prefilled from general.polog_blagajne. OK is also the default button, so Enter triggers it; it
 * parses the text as a decimal, rounds it to two places and writes it back through UgoConfig
 * before closing. Text that does not parse shows an error and leaves the dialog open with the text
 * unchanged. Exit closes without writing.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * The opening cash float of the register (general.polog_blagajne), which the daily reports print.
 */
public class DepositCashForm extends JDialog {

    JTextField jTextAmount = new JTextField();
    JButton jButtonOk = new JButton(Language.get("OK"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public DepositCashForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Polog blagajne"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Shows the stored string exactly as read; it is validated only when OK is pressed.
        jTextAmount.setText(UgoConfig.readGlobal("general.polog_blagajne"));
        jTextAmount.setFont(new Font("Arial", Font.PLAIN, 24));

        JPanel mainPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 30, 20));
        mainPanel.setBackground(new Color(245, 244, 231));
        // The currency string is trimmed before it is wrapped in parentheses after the label text.
        JLabel jLabelAmount = new JLabel(Language.get("Polog blagajne") + " (" + Utils.valuta().trim() + ")");
        jLabelAmount.setFont(new Font("Arial", Font.PLAIN, 18));
        mainPanel.add(jLabelAmount);
        mainPanel.add(jTextAmount);

        jButtonOk.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                BigDecimal amount;
                try {
                    // A comma is turned into a point, so "150,5" and "150.5" both parse. An empty
                    // field, letters, or grouped input such as "1.500,00" (which becomes
                    // "1.500.00") throw NumberFormatException.
                    amount = new BigDecimal(jTextAmount.getText().trim().replace(',', '.'));
                } catch (NumberFormatException ex) {
                    // The parent is null, so the message is centred on the screen rather than on
                    // this dialog.
                    JOptionPane.showMessageDialog(null, Language.get("Koristiti samo cifre i tačku! Pokusajte ponovo!"),
                            Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Rounded HALF_UP to two places, so 150.5 is stored as "150.50" and 12.345 as
                // "12.35". toPlainString keeps very large or very small amounts out of exponent
                // notation.
                UgoConfig.writeGlobal("general.polog_blagajne", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
                dispose();
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        jButtonOk.setBackground(new Color(92, 151, 70));
        jButtonOk.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonOk.setForeground(Color.WHITE);
        jButtonOk.setPreferredSize(new Dimension(120, 50));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(120, 50));
        // Pressing Enter anywhere in the dialog fires the OK action.
        getRootPane().setDefaultButton(jButtonOk);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonOk);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setSize(500, 220);
        setLocationRelativeTo(parent);
    }
}
