/*
 * Lists the customers that a caller-supplied condition selects, as a five-column Swing table. The
 * constructor runs the query once and keeps the rows in the public list. Row count, headers and
 * cell values are then all served from that list and the localized header array, without going
 * back to the database.
 */
package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.util.Language;

/**
 * Table model of the customers matching a condition (the WHERE part, its ordering included) that
 * FirmSupplierSearch builds. Rows are read once, when the model is built.
 */
public class SearchModelCustomer extends AbstractTableModel {

    public List<Customer> customers;

    private String[] tableModelColumnNames = {
        Language.get("Naziv"), Language.get("OIB"), Language.get("Adresa"), Language.get("Grad"), Language.get("Tip kupca")
    };

    public SearchModelCustomer(String criteria) {
        // The criteria string is appended after WHERE exactly as given, so it must be a complete,
        // non-empty condition that may carry its own ORDER BY.
        customers = Customer.findBySQL("SELECT * FROM customers WHERE " + criteria);
    }

    @Override
    public int getRowCount() {
        return customers.size();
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
        Customer c = customers.get(rowIndex);
        // Cases follow the header array order, so index 4 is the customer type; any index past 4
        // yields an empty string rather than an exception.
        switch (columnIndex) {
            case 0:
                return c.getString("name");
            case 1:
                return c.getString("oib");
            case 2:
                return c.getString("address");
            case 3:
                return c.getString("city");
            case 4:
                return c.getString("tip_kupca");
            default:
                return "";
        }
    }
}
