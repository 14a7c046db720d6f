/*
 * Edits the business premises settings in one dialog. The constructor reads each global setting
 * into a text field stored in fields. It lays the fields out as label and field pairs and wires
 * the two buttons. Save checks the OIB field first, and only then writes every field back in the
 * map's order. Close, or the window's close button, drops whatever was typed.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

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
 * Data of the business premises: the firm's OIB, the premises mark that receipt numbers carry,
 * the address, municipality and working hours, kept in the global settings.
 */
public class OfficeSettingsForm extends JDialog {

    /**
     * Setting name of each field, in the order the form shows them.
     */
    private final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();

    JButton jButtonSave = new JButton(Language.get("Snimi"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public OfficeSettingsForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Podaci poslovnog prostora"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // These names are both the keys read from and written to the global settings and the keys
        // the addRow calls below look fields up by, so each name used below must appear in this
        // list.
        for (String name : new String[]{"general.oib", "general.placeid", "general.street", "general.str_num",
                "general.str_num_dodatak", "general.post", "general.resort", "general.opcina", "general.radno_vrijeme"}) {
            // Each field starts with the stored value, so Save also rewrites unchanged settings,
            // with their text trimmed.
            JTextField field = new JTextField(UgoConfig.readGlobal(name));
            field.setFont(new Font("Arial", Font.PLAIN, 16));
            fields.put(name, field);
        }

        // Zero rows and two columns let the grid grow one row per pair of cells, label on the left
        // and component on the right; the eight addRow calls give eight rows.
        JPanel mainPanel = new JPanel(new GridLayout(0, 2, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(new Color(245, 244, 231));
        addRow(mainPanel, "OIB", fields.get("general.oib"));
        addRow(mainPanel, "Oznaka posl. prostora", fields.get("general.placeid"));
        addRow(mainPanel, "Ulica", fields.get("general.street"));
        // The house number and its addition share one grid cell through this nested panel, so the
        // outer grid keeps exactly two cells per row.
        JPanel number = new JPanel(new GridLayout(1, 2, 10, 0));
        number.setOpaque(false);
        number.add(fields.get("general.str_num"));
        number.add(fields.get("general.str_num_dodatak"));
        addRow(mainPanel, "Broj i dodatak kućnom br.", number);
        addRow(mainPanel, "Broj pošte", fields.get("general.post"));
        addRow(mainPanel, "Naselje", fields.get("general.resort"));
        addRow(mainPanel, "Općina", fields.get("general.opcina"));
        addRow(mainPanel, "Radno vrijeme", fields.get("general.radno_vrijeme"));

        jButtonSave.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The OIB is trimmed before Utils.isValidOIB checks it; when the check fails
                // nothing is written and the dialog stays open for correction.
                if (!Utils.isValidOIB(fields.get("general.oib").getText().trim())) {
                    JOptionPane.showMessageDialog(null, Language.get("OIB nije validan!"), Language.get("OIB"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    // Settings are written one at a time in form order; if one write throws, those
                    // before it stay written and the dialog stays open with the error text.
                    for (Map.Entry<String, JTextField> field : fields.entrySet()) {
                        UgoConfig.writeGlobal(field.getKey(), field.getValue().getText().trim());
                    }
                    JOptionPane.showMessageDialog(null, Language.get("Podaci uspešno poslani!"));
                    // The dialog closes only after every write returned without an exception.
                    dispose();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, Language.get("Desila se greska kod office settings form") + ": " + ex.getMessage(),
                            Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                }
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
        // Close is added before Save, so the default flow layout shows Close on the left.
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonSave);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setSize(650, 500);
        setLocationRelativeTo(parent);
    }

    /**
     * Translates the label through Language and adds it, then the component, filling one row of
     * the two-column grid; calls must come in this label-then-component order.
     */
    private void addRow(JPanel panel, String label, java.awt.Component field) {
        JLabel jLabel = new JLabel(Language.get(label));
        jLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.add(jLabel);
        panel.add(field);
    }
}
