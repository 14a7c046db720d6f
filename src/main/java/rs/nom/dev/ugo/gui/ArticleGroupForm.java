/*
 * Shows a small dialog with one name field for creating an article group or renaming an existing
 * one, and saves it through the ActiveJDBC model inside a transaction. The constructor fills the
 * field from the given group, if there is one. It wires OK to spremi and Exit to dispose. The
 * dialog closes on OK only when spremi reports success, so a refused or failed save leaves it open
 * for another try.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * A group of articles: a new one, or one opened from ArticleGroupsReview for a new name.
 */
public class ArticleGroupForm extends JDialog {

    /**
     * Null for a new group until spremi creates the model on the first save and keeps it here, so
     * a second save in the same dialog works on that same object.
     */
    private ArticleGroup group;
    private final JTextField jTextName = new JTextField();
    private final JButton ok = new JButton(Language.get("OK"));
    private final JButton exit = new JButton(Language.get("Izlaz"));

    public ArticleGroupForm(java.awt.Frame parent, boolean modal) {
        this(null, parent, modal);
    }

    public ArticleGroupForm(ArticleGroup group, java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        this.group = group;
        setTitle(Language.get(group == null ? "Dodavanje nove grupe artikla" : "Ažuriranje grupe artikla"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(new Color(245, 244, 231));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(new JLabel(Language.get("Naziv grupe")), BorderLayout.NORTH);
        jTextName.setFont(new Font("Arial", Font.PLAIN, 18));
        if (group != null) {
            // The field is prefilled with the stored name, so a rename starts from the current
            // text.
            jTextName.setText(group.getString("name"));
        }
        panel.add(jTextName, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setOpaque(false);
        ok.setBackground(new Color(92, 151, 70));
        exit.setBackground(new Color(255, 72, 0));
        for (JButton b : new JButton[]{ok, exit}) {
            b.setForeground(Color.WHITE);
            b.setFont(new Font("Arial", Font.PLAIN, 18));
            buttons.add(b);
        }
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        // Enter in the name field triggers OK, since the field itself has no action listener.
        getRootPane().setDefaultButton(ok);

        ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (spremi(jTextName.getText())) {
                    dispose();
                }
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        setSize(420, 180);
        setLocationRelativeTo(null);
    }

    /**
     * Stores the name; an empty one is refused.
     */
    boolean spremi(String name) {
        // A name made only of spaces counts as empty, because it is checked after trim.
        if (!Utils.exists(name) || name.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, Language.get("Polje ne sme biti prazno!"), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (group == null) {
            group = new ArticleGroup();
        }
        Base.openTransaction();
        try {
            // The stored name is trimmed, so "  Drinks " is saved as "Drinks".
            group.set("name", name.trim());
            group.saveIt();
            Base.commitTransaction();
        } catch (RuntimeException ex) {
            // On failure the transaction is undone and the exception message is shown, and
            // returning false keeps the dialog open.
            Base.rollbackTransaction();
            JOptionPane.showMessageDialog(this, ex.getMessage(), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
