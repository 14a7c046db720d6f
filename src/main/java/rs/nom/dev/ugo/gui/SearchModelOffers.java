/*
 * Loads every offer once, when the model is built, and serves them as a six-column Swing table
 * model. The list is ordered newest date first, and within a date the higher id comes first.
 * getValueAt computes each cell on demand from the offer at that row. The customer column looks up
 * the customer by customer_id on every call. Within this class only the constructor fills the
 * list, so the table shows the rows read at that moment.
 */
package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Offer;
import rs.nom.dev.ugo.util.Language;

public class SearchModelOffers extends AbstractTableModel
{
    public List<Offer> offers;

    public SearchModelOffers() {
        reloadSales();
    }

    private void reloadSales() {
        // The second sort key decides order between offers that share a date, so the one with the
        // higher id is listed first.
        offers = Offer.findAll().orderBy("date desc, id desc");
    }

    @Override
    public int getRowCount() {
        return offers.size();
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

    /**
     * The order of these names must match the cases in getValueAt, and the count must match the
     * fixed 6 in getColumnCount. The entries at positions 0, 3, 4 and 5 are used as written; the
     * others go through Language.get.
     */
    private String[] tableModelColumnNames = {"RB", Language.get("Kupac"), Language.get("Datum"), "Br. Ponude", 
        "Status", "IZDR"};

    @Override
    public String getColumnName(int col) {
        return  tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // This is a 1-based display position, not the offer id: row 0 shows 1 and row 4
                // shows 5.
                return rowIndex + 1;
            case 1:
                return Customer.findById(offers.get(rowIndex).getInteger("customer_id")).getString("name");
            case 2:
                return offers.get(rowIndex).getDate("date");
            case 3:
                return offers.get(rowIndex).getString("number");
            case 4:
                // A null status is shown as an empty string rather than null.
                return offers.get(rowIndex).getString("status") != null ? offers.get(rowIndex).getString("status") : "";     
            
            case 5:
                String izdr = offers.get(rowIndex).getString("izdan_racun");
                // The flag counts as set when it is stored as "1" or as "true" in any letter case.
                // For example, "TRUE" gives "Da", while "0", "yes" or null give "Ne".
                return ("1".equals(izdr)||"true".equalsIgnoreCase(izdr)) ? "Da" : "Ne";
        }
        // Any column index outside 0 to 5 falls through to an empty string.
        return "";
    }
}
