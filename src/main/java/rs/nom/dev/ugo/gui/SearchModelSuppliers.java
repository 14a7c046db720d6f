/*
 * Shows the suppliers that a caller-supplied condition selects, in a five-column Swing table. The
 * rows are loaded in the constructor and kept in the public list. Every later table call reads
 * that list or the localized headers and runs no new query.
 */
package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.util.Language;

/**
 * Table model of the suppliers matching a condition (the WHERE part, its ordering included) that
 * FirmSupplierSearch builds. Rows are read once, when the model is built.
 */
public class SearchModelSuppliers extends AbstractTableModel {

    public List<Supplier> suppliers;

    private String[] tableModelColumnNames = {
        Language.get("Naziv"), Language.get("OIB"), Language.get("Adresa"), Language.get("Grad"), Language.get("Telefon")
    };

    public SearchModelSuppliers(String criteria) {
        // The condition is placed after WHERE unchanged, so the caller supplies a whole clause,
        // optionally ending with an ORDER BY.
        suppliers = Supplier.findBySQL("SELECT * FROM suppliers WHERE " + criteria);
    }

    @Override
    public int getRowCount() {
        return suppliers.size();
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Supplier s = suppliers.get(rowIndex);
        // Column positions match the header array, so position 4 is the phone. Positions beyond 4
        // fall through to an empty string.
        switch (columnIndex) {
            case 0:
                return s.getString("name");
            case 1:
                return s.getString("oib");
            case 2:
                return s.getString("address");
            case 3:
                return s.getString("city");
            case 4:
                return s.getString("phone");
            default:
                return "";
        }
    }
}
