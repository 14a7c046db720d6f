/*
 * Lets the user pick the order-table background colour with a Swing colour chooser. The chooser
 * starts from the stored setting, or from white when none is stored. Save writes the chosen colour
 * as a decimal RGB number through UgoConfig and closes the dialog. Exit closes it without writing.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;

/**
 * Background colour of the order table, kept in general.table_orders_background_color as a packed
 * RGB number (16777215 is white), which the caller reads back after the dialog closes.
 */
public class BackgroundColorDialog extends JDialog {

    JColorChooser colorChooser = new JColorChooser();
    JButton jButtonSave = new JButton(Language.get("Snimi"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public BackgroundColorDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Pozadinska boja narudzbe"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Integer current = UgoConfig.readIntGlobal("general.table_orders_background_color");
        // new Color(int) ignores the top byte, so the stored value always gives an opaque colour.
        colorChooser.setColor(new Color(current == null ? 0xFFFFFF : current));

        jButtonSave.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // getRGB carries alpha in its top byte, and the mask keeps only red, green and
                // blue. For example, opaque red is -65536 from getRGB, becomes 16711680 after the
                // mask, and is written as the text "16711680".
                UgoConfig.writeGlobal("general.table_orders_background_color", "" + (colorChooser.getColor().getRGB() & 0xFFFFFF));
                dispose();
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        jButtonSave.setBackground(new Color(92, 151, 70));
        jButtonSave.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonSave.setForeground(Color.WHITE);
        jButtonSave.setPreferredSize(new Dimension(120, 50));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(120, 50));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));
        // Exit is added before Save, so it sits to the left of Save in the panel's default centred
        // flow layout.
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonSave);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(colorChooser, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the dialog to fit the chooser and the buttons before centring it on the parent.
        pack();
        setLocationRelativeTo(parent);
    }
}
