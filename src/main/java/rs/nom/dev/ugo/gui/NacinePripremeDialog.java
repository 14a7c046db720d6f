/*
 * Lets the user list, add, rename and delete ways of preparing. They are stored as NacinPripreme
 * rows and shown by name in a one-column table. The table model reads the nacinePripreme field
 * directly, so every change follows the same order: save or delete, commit, then reload, which
 * fetches the list again and tells the table to redraw. Insert, F5 and Escape click the add, edit
 * and close buttons; Delete has no key.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.NacinPripreme;
import rs.nom.dev.ugo.util.Language;

/**
 * Ways of preparing an ordered item, which the order details dialog offers for each line.
 */
public class NacinePripremeDialog extends JDialog {

    /**
     * Sorted by name. The selected view row is used directly as an index into this list, which
     * holds only while the table has no row sorter.
     */
    List<NacinPripreme> nacinePripreme;

    JTable jTableNacinePripreme = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Novi način pripreme") + " (INS)");
    JButton jButtonEdit = new JButton(Language.get("Izmjena (F5)"));
    JButton jButtonDelete = new JButton(Language.get("Izbriši"));
    JButton jButtonClose = new JButton(Language.get("Izlaz (Esc)"));

    public NacinePripremeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Način pripreme"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        nacinePripreme = NacinPripreme.findAll().orderBy("name");
        jTableNacinePripreme.setModel(new NacinePripremeModel());
        jTableNacinePripreme.setRowHeight(jTableNacinePripreme.getRowHeight() + 10);
        jTableNacinePripreme.setFillsViewportHeight(true);

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formNacinPripreme(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableNacinePripreme.getSelectedRow();
                // Edit does nothing when no row is selected. Otherwise the selected record is
                // passed on to be renamed.
                if (selected >= 0) {
                    formNacinPripreme(nacinePripreme.get(selected));
                }
            }
        });

        jButtonDelete.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableNacinePripreme.getSelectedRow();
                // The confirm prompt shows the name being deleted as its title. Answering No, or
                // closing the prompt, leaves the record in place.
                if (selected >= 0 && JOptionPane.showConfirmDialog(null, Language.get("Da li ste sigurni?"),
                        nacinePripreme.get(selected).getString("name"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    nacinePripreme.get(selected).delete();
                    // The delete is committed at once and the list reloaded, so the table stops
                    // showing the deleted row.
                    Base.commitTransaction();
                    reload();
                }
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        bindKey(KeyEvent.VK_INSERT, jButtonAdd);
        bindKey(KeyEvent.VK_F5, jButtonEdit);
        bindKey(KeyEvent.VK_ESCAPE, jButtonClose);

        FormButtons.style(jButtonAdd, new Color(92, 151, 70));
        FormButtons.style(jButtonEdit, new Color(253, 153, 0));
        FormButtons.style(jButtonDelete, new Color(204, 51, 51));
        FormButtons.style(jButtonClose, new Color(255, 72, 0));

        JPanel buttons = new JPanel();
        buttons.setBackground(new Color(245, 244, 231));
        buttons.add(jButtonAdd);
        buttons.add(jButtonEdit);
        buttons.add(jButtonDelete);
        buttons.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(jTableNacinePripreme), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes each key work whatever component holds focus inside the dialog.
     */
    private void bindKey(int keyCode, final JButton button) {
        getRootPane().registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                button.doClick();
            }
        }, KeyStroke.getKeyStroke(keyCode, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * The list is fetched again rather than patched, so a new or renamed entry takes its place in
     * name order.
     */
    private void reload() {
        nacinePripreme = NacinPripreme.findAll().orderBy("name");
        ((NacinePripremeModel) jTableNacinePripreme.getModel()).fireTableDataChanged();
    }

    /**
     * Adds a way of preparing (np null) or renames np. A blank name saves nothing.
     */
    private void formNacinPripreme(NacinPripreme np) {
        // Empty for a new entry, or filled with the current name for a rename.
        JTextField txtName = new JTextField();
        if (np != null) {
            txtName.setText(np.getString("name"));
        }
        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 20));
        pp.add(new JLabel(Language.get("Naziv")));
        pp.add(txtName);

        // With a null parent, the prompt is centred on the screen rather than over this dialog.
        if (JOptionPane.showOptionDialog(null, pp, Language.get(np == null ? "Novi način pripreme" : "Način pripreme"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            // The name is trimmed before both the check and the save. A name of only spaces is
            // rejected, and " Rare " is stored as "Rare".
            if ("".equals(txtName.getText().trim())) {
                JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A null np means a new record, so saveIt inserts it. Otherwise saveIt updates the
            // existing row.
            if (np == null) {
                np = new NacinPripreme();
            }
            np.setString("name", txtName.getText().trim());
            np.saveIt();
            Base.commitTransaction();
            reload();
        }
    }

    /**
     * One column of names read from the current list, so reload only has to fire a data change.
     */
    class NacinePripremeModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return nacinePripreme.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            return Language.get("Način pripreme");
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return nacinePripreme.get(rowIndex).getString("name");
        }
    }
}
