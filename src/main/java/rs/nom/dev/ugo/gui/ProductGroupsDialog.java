/*
 * Shows the product groups in a one-column table, sorted by name, and lets the user add or rename
 * one. The groups list is read by the table model and indexed by the selected row in the edit
 * handler. formProductGroup saves, commits, refetches the list and fires a data change. Insert, F5
 * and Escape are bound across the dialog to its three buttons.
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

import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * Touch groups: the product groups the main window shows as tabs. The caller reloads the groups
 * and rebuilds the tabs after the dialog closes.
 */
public class ProductGroupsDialog extends JDialog {

    /**
     * Sorted by name and refetched after every save, so a renamed group can move to another row.
     */
    List<ProductGroup> groups;

    JTable jTableProductGroups = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Nova grupa (INS)"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena (F5)"));
    JButton jButtonClose = new JButton(Language.get("Izlaz (Esc)"));

    public ProductGroupsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Grupe proizvoda"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        groups = ProductGroup.findAll().orderBy("name");
        jTableProductGroups.setModel(new ProductGroupsModel());
        jTableProductGroups.setRowHeight(jTableProductGroups.getRowHeight() + 10);
        jTableProductGroups.setFillsViewportHeight(true);

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formProductGroup(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableProductGroups.getSelectedRow();
                if (selected >= 0) {
                    formProductGroup(groups.get(selected));
                }
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        // Key labels in the button texts match these bindings: INS adds, F5 edits, Esc exits.
        bindKey(KeyEvent.VK_INSERT, jButtonAdd);
        bindKey(KeyEvent.VK_F5, jButtonEdit);
        bindKey(KeyEvent.VK_ESCAPE, jButtonClose);

        FormButtons.style(jButtonAdd, new Color(92, 151, 70));
        FormButtons.style(jButtonEdit, new Color(253, 153, 0));
        FormButtons.style(jButtonClose, new Color(255, 72, 0));

        JPanel buttons = new JPanel();
        buttons.setBackground(new Color(245, 244, 231));
        buttons.add(jButtonAdd);
        buttons.add(jButtonEdit);
        buttons.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(jTableProductGroups), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the key work wherever focus sits in the dialog. doClick() runs
     * the button's listener just as a mouse click would.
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
     * Adds a group (pg null) or renames pg. A blank name saves nothing.
     */
    private void formProductGroup(ProductGroup pg) {
        JTextField txtName = new JTextField();
        if (pg != null) {
            txtName.setText(pg.getString("name"));
        }
        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 20));
        pp.add(new JLabel(Language.get("Naziv grupe")));
        pp.add(txtName);

        // Shown once, not in a loop. A blank name shows an error and returns, so the user must
        // open the form again.
        if (JOptionPane.showOptionDialog(null, pp, Language.get("Grupa proizvoda"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            if ("".equals(txtName.getText().trim())) {
                JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A new group is created only once the name passed the check.
            if (pg == null) {
                pg = new ProductGroup();
            }
            pg.setString("name", txtName.getText().trim());
            pg.saveIt();
            Base.commitTransaction();
            // Refetched in name order so the table shows the saved name in its sorted place.
            groups = ProductGroup.findAll().orderBy("name");
            ((ProductGroupsModel) jTableProductGroups.getModel()).fireTableDataChanged();
        }
    }

    /**
     * Row i is groups.get(i), read on each call, so replacing the list and firing a change
     * refreshes the table.
     */
    class ProductGroupsModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return groups.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            // There is one column, so the index is ignored.
            return Language.get("Naziv grupe");
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return groups.get(rowIndex).getString("name");
        }
    }
}
