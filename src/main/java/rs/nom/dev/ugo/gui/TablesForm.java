/*
 * Lists the plan's tables in a JTable bound to SearchModelTableItems, whose tables list is read by
 * index by the colour renderer and by the Edit and Delete handlers. Add and Edit both go through
 * formTable, which collects values in a modal option dialog, writes them to a new or existing
 * Table record, commits and reloads. Delete asks for confirmation, deletes, commits and reloads.
 * reload asks the model to read its tables again and fires a data change, so the grid shows the
 * stored rows.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * Tables of the plan, listed through SearchModelTableItems: name, group, colour, position, size,
 * angle and shape (type 0 square, 1 round), as UTable builds a table's plan entry from them.
 */
public class TablesForm extends JDialog {

    /**
     * Index of the colour column in the column model; it must match the model's column order or
     * another column gets the colour.
     */
    private static final int COLOR_COLUMN = 5;

    /**
     * The model's tables list is reread by reload, so indexes taken before a reload may point at
     * other records after it.
     */
    SearchModelTableItems model = new SearchModelTableItems();

    JTable jTableTables = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Dodaj"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena"));
    JButton jButtonDelete = new JButton(Language.get("Izbriši"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public TablesForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Stolovi"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        jTableTables.setModel(model);
        jTableTables.setRowHeight(jTableTables.getRowHeight() + 10);
        jTableTables.setFillsViewportHeight(true);
        // The model leaves the "Boja" column empty; the cell is painted in the table's colour.
        jTableTables.getColumnModel().getColumn(COLOR_COLUMN).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The super call sets the selection colours, text and border first; the background
                // set afterwards overrides them, so the colour cell keeps the table's colour even
                // when its row is selected.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Integer color = model.tables.get(table.convertRowIndexToModel(row)).getInteger("color");
                // The stored value is a 24-bit RGB int, and new Color(int) reads it as fully
                // opaque; a null colour falls back to the grid's own background.
                setBackground(color == null ? table.getBackground() : new Color(color));
                return this;
            }
        });

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formTable(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // With no selection getSelectedRow returns -1 and nothing happens.
                int selected = jTableTables.getSelectedRow();
                if (selected >= 0) {
                    formTable(model.tables.get(selected));
                }
            }
        });

        jButtonDelete.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableTables.getSelectedRow();
                if (selected < 0) {
                    return;
                }
                // The selected row indexes straight into the model's list to find the record to
                // delete.
                Table t = model.tables.get(selected);
                if (JOptionPane.showConfirmDialog(null, Language.get("Da li ste sigurni?"), t.getString("name"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    t.delete();
                    // The commit comes before reload so the reread list no longer contains the
                    // deleted row.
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
        getContentPane().add(new JScrollPane(jTableTables), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(800, 500);
        setLocationRelativeTo(parent);
    }

    private void reload() {
        // Without the fire, the JTable would keep its cached row count and redraw stale rows.
        model.reloadTables();
        model.fireTableDataChanged();
    }

    /**
     * Adds a table (t null) or edits t. A name and whole numbers are needed; the form is shown
     * again until they are there or Cancel is pressed.
     */
    private void formTable(Table t) {
        // When adding, these starting values stand: position 0,0, size 80 by 80, angle 0, square,
        // sort 0 and a grey colour.
        JTextField txtName = new JTextField();
        JComboBox<TableGroup> cmbGroup = new JComboBox<TableGroup>();
        final JButton btnColor = new JButton(Language.get("Odaberi boju"));
        JTextField txtX = new JTextField("0");
        JTextField txtY = new JTextField("0");
        JTextField txtWidth = new JTextField("80");
        JTextField txtHeight = new JTextField("80");
        JTextField txtAngle = new JTextField("0");
        JComboBox<String> cmbType = new JComboBox<String>(new String[]{Language.get("Kvadratni"), Language.get("Kruzni")});
        JTextField txtSort = new JTextField("0");
        btnColor.setBackground(new Color(192, 192, 192));

        // Groups are read fresh on every call. JComboBox selects the first item added to an empty
        // box, so a new table starts in the first group, and the selection is null only when no
        // groups exist.
        for (TableGroup g : TableGroup.<TableGroup>findAll()) {
            cmbGroup.addItem(g);
            // A table with a null table_group_id matches no group, so the first group stays
            // selected.
            if (t != null && g.getLongId().equals(t.getLong("table_group_id"))) {
                cmbGroup.setSelectedItem(g);
            }
        }
        if (t != null) {
            txtName.setText(t.getString("name"));
            if (t.getInteger("color") != null) {
                btnColor.setBackground(new Color(t.getInteger("color")));
            }
            txtX.setText(t.getString("position_x"));
            txtY.setText(t.getString("position_y"));
            txtWidth.setText(t.getString("width"));
            txtHeight.setText(t.getString("height"));
            txtAngle.setText(t.getString("angle"));
            // Type 0 selects square; every other stored value is shown as round.
            cmbType.setSelectedIndex(t.getInteger("type") == 0 ? 0 : 1);
            txtSort.setText(t.getString("allorder_sort"));
        }
        btnColor.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // showDialog returns null on Cancel, which keeps the previously chosen colour.
                Color c = JColorChooser.showDialog(null, Language.get("Odaberi boju"), btnColor.getBackground());
                if (c != null) {
                    btnColor.setBackground(c);
                }
            }
        });

        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 10));
        pp.add(new JLabel(Language.get("Naziv")));
        pp.add(txtName);
        pp.add(new JLabel(Language.get("Grupa")));
        pp.add(cmbGroup);
        pp.add(new JLabel(Language.get("Boja")));
        pp.add(btnColor);
        pp.add(new JLabel(Language.get("Pozicija X")));
        pp.add(txtX);
        pp.add(new JLabel(Language.get("Pozicija Y")));
        pp.add(txtY);
        pp.add(new JLabel(Language.get("Sirina")));
        pp.add(txtWidth);
        pp.add(new JLabel(Language.get("Visina")));
        pp.add(txtHeight);
        pp.add(new JLabel(Language.get("Agol")));
        pp.add(txtAngle);
        pp.add(new JLabel(Language.get("Tip")));
        pp.add(cmbType);
        pp.add(new JLabel(Language.get("AllOrder sort")));
        pp.add(txtSort);

        // The same panel is shown on every pass, so after an error message the fields still hold
        // what was typed. The loop ends on Cancel or the close box, or through the return after a
        // successful save.
        while (JOptionPane.showOptionDialog(null, pp, Language.get("Stol"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            if ("".equals(txtName.getText().trim())) {
                JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // numbers is filled in the order of numberFields: x, y, width, height, angle, sort, so
            // numbers[4] is the angle and numbers[5] the sort.
            int[] numbers = new int[6];
            JTextField[] numberFields = {txtX, txtY, txtWidth, txtHeight, txtAngle, txtSort};
            try {
                // The first field that is not a whole number, for example "12.5" or an empty
                // field, throws; all parsed values are dropped and the form is shown again with
                // nothing written.
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = Integer.parseInt(numberFields[i].getText().trim());
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(null, Language.get("Pogrešan unos"), "", JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // The record is only created once every value has passed, so a cancelled or failed add
            // leaves no row behind.
            if (t == null) {
                t = new Table();
            }
            t.setString("name", txtName.getText().trim());
            t.set("table_group_id", cmbGroup.getSelectedItem() == null ? null : ((TableGroup) cmbGroup.getSelectedItem()).getId());
            // The mask drops the alpha byte: an opaque red has getRGB() 0xFFFF0000, which is
            // -65536, and it is stored as 0xFF0000, which is 16711680. The renderer reads this
            // back as opaque.
            t.setInteger("color", btnColor.getBackground().getRGB() & 0xFFFFFF);
            t.setInteger("position_x", numbers[0]);
            t.setInteger("position_y", numbers[1]);
            t.setInteger("width", numbers[2]);
            t.setInteger("height", numbers[3]);
            t.setInteger("angle", numbers[4]);
            // The combo box's order makes index 0 square and 1 round, the same values read back
            // when editing.
            t.setInteger("type", cmbType.getSelectedIndex());
            t.setInteger("allorder_sort", numbers[5]);
            t.saveIt();
            // The commit and reload run before return, so the grid shows the saved values as soon
            // as the form closes.
            Base.commitTransaction();
            reload();
            return;
        }
    }
}
