package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.util.Language;

/**
 * Every deliverer, by name, with its active flag. Only active deliverers are offered for delivery
 * and get a price column, so switching the flag here takes one in or out; each change is saved at
 * once.
 */
public class DeliverersModel extends AbstractTableModel {

    private List<Deliverer> deliverers;

    public DeliverersModel() {
        deliverers = Deliverer.findAll().orderBy("name");
    }

    @Override
    public int getRowCount() {
        return deliverers.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? Language.get("Naziv") : Language.get("Aktivan");
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? String.class : Boolean.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return deliverers.get(rowIndex).getString("name");
        }
        return deliverers.get(rowIndex).getBoolean("is_active");
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Deliverer d = deliverers.get(rowIndex);
        if (columnIndex == 0) {
            // A blank name is not stored.
            if (aValue == null || "".equals(aValue.toString().trim())) {
                return;
            }
            d.setString("name", aValue.toString().trim());
        } else {
            d.setBoolean("is_active", aValue);
        }
        d.saveIt();
        Base.commitTransaction();
        fireTableCellUpdated(rowIndex, columnIndex);
    }
}
