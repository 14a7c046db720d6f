/*
 * Lists the tax groups, ordered by id, in a JTable whose TaxGroupsModel reads the shared taxGroups
 * field on every call. Add creates and commits an empty-named group and opens TaxItemForm with its
 * id; Edit opens TaxItemForm with the selected record. Both forms are modal, so reload runs only
 * after they close. reload replaces the list with a fresh query and fires a data change so the
 * grid shows the new rows. The Kasa given to the constructor is only passed on to TaxItemForm.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Region;

/**
 * List of the tax groups. Adding and editing go through TaxItemForm, and the list is read again
 * when it closes.
 */
public class TaxForm extends JDialog {

    /**
     * Replaced as a whole by reload rather than changed in place; row i of the grid is element i
     * of this list.
     */
    List<TaxGroup> taxGroups;
    Kasa kasa;

    JTable jTableTaxes = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Dodaj"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public TaxForm(Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        setTitle(Language.get("Porezi"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Ordering by id fixes the row order, so the selected row index matches the element passed
        // to TaxItemForm.
        taxGroups = TaxGroup.findAll().orderBy("id");
        jTableTaxes.setModel(new TaxGroupsModel());
        jTableTaxes.setRowHeight(jTableTaxes.getRowHeight() + 10);
        jTableTaxes.setFillsViewportHeight(true);

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // TaxItemForm in add mode loads the row by id on OK and deletes it on Exit, so the
                // row is made first. Its name must not be null: the duplicate check reads it.
                TaxGroup tg = new TaxGroup();
                tg.setString("name", "");
                tg.saveIt();
                Base.commitTransaction();
                TaxItemForm tif = new TaxItemForm(null, true, tg.getInteger("id"), TaxForm.this.kasa);
                // The form is modal, so setVisible blocks until it closes, and reload then sees
                // the row whether it was filled in or deleted.
                tif.setVisible(true);
                reload();
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableTaxes.getSelectedRow();
                // With no selection getSelectedRow returns -1 and nothing opens.
                if (selected >= 0) {
                    // Edit passes the loaded record itself, while Add passes only the new row's
                    // id.
                    TaxItemForm tif = new TaxItemForm(taxGroups.get(selected), null, true, TaxForm.this.kasa);
                    tif.setVisible(true);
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
        FormButtons.style(jButtonClose, new Color(255, 72, 0));

        JPanel buttons = new JPanel();
        buttons.setBackground(new Color(245, 244, 231));
        buttons.add(jButtonAdd);
        buttons.add(jButtonEdit);
        buttons.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(jTableTaxes), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(parent);
    }

    private void reload() {
        // A fresh query picks up rows added, changed or deleted by TaxItemForm; the fire makes the
        // JTable reread the row count and the values.
        taxGroups = TaxGroup.findAll().orderBy("id");
        ((TaxGroupsModel) jTableTaxes.getModel()).fireTableDataChanged();
    }

    /**
     * Name and VAT, and the consumption tax only in the Croatian region, as TaxItemForm shows them.
     */
    class TaxGroupsModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return taxGroups.size();
        }

        @Override
        public int getColumnCount() {
            // The third column exists only for Region.HR, so the default branches below, the
            // consumption header and tax_2, are reached only in that region.
            return Region.HR.equals(UgoConfig.REGION) ? 3 : 2;
        }

        @Override
        public String getColumnName(int column) {
            // Column 2 falls to the default branch; no other index is asked for because
            // getColumnCount is at most 3.
            switch (column) {
                case 0:
                    return Language.get("Naziv");
                case 1:
                    return Language.get("PDV");
                default:
                    return Language.get("Potrošnja");
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            TaxGroup tg = taxGroups.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return tg.getString("name");
                case 1:
                    return tg.getBigDecimal("tax_1");
                default:
                    return tg.getBigDecimal("tax_2");
            }
        }
    }
}
