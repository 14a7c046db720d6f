/*
 * Exposes the items of one receiving, chosen by receiving_id at construction, as a table model.
 * The stored fields are amount, price_buy, discount, koef_troska and price_sell. getValueAt shows
 * some of them directly and derives the discounted unit cost and the line total from them.
 * setReceivingItemsId writes a new receiving id into every loaded item, saves each one and tells
 * the table to redraw.
 */
package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.util.Language;

public class SearchModelReceivingItems extends AbstractTableModel
{
    public List<ReceivingItem> receivingItems;

    public SearchModelReceivingItems(int receiving_id) {
        reloadReceivingItems(receiving_id);
    }

    private void reloadReceivingItems(int receiving_id) {
        // The id is concatenated into the condition. Passing 0 therefore loads the items whose
        // receiving_id is 0, which setReceivingItemsId can later move to a real receiving.
        receivingItems = ReceivingItem.find("receiving_id=" + receiving_id);
    }

    @Override
    public int getRowCount() {
        return receivingItems.size();
    }

    @Override
    public int getColumnCount() {
        // The column count follows the array length, so a new name here also needs a case in
        // getValueAt.
        return tableModelColumnNames.length;
    }

    private String[] tableModelColumnNames = {
      Language.get("Artikal"), Language.get("Kolicina"), Language.get("Nabavna cijena dobavljača"),
      Language.get("Rabat"), Language.get("NC-R+TR"), Language.get("Ukupno nabavna cijena"), Language.get("Prodajna cijena")
    };

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ReceivingItem ri = receivingItems.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return Article.findById(receivingItems.get(rowIndex).getInteger("article_id")).getString("name");
            case 1:
                // The amount is rounded half up to two decimals: 1.005 becomes 1.01 and 2.344
                // becomes 2.34.
                return receivingItems.get(rowIndex).getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            case 2:
                return receivingItems.get(rowIndex).getBigDecimal("price_buy");
            case 3:
                return receivingItems.get(rowIndex).getBigDecimal("discount");
            case 4:
                // The discount is a percentage. With price_buy 100 and discount 10, this gives 100
                // × (1 − 0.10) = 90.00, and koef_troska 1.05 then gives 94.50. The result is
                // returned as text formatted to two decimals, not as a number.
                BigDecimal ncr = ri.getBigDecimal("price_buy").
                        multiply((BigDecimal.ONE.subtract(ri.getBigDecimal("discount").divide(new BigDecimal(100))))).
                        setScale(2, RoundingMode.HALF_UP);
                // discounted purchase price times the cost coefficient
                ncr = ncr.multiply(ri.getBigDecimal("koef_troska"));
                return String.format("%.2f", ncr);
            case 5:
                // The line total is amount × price_buy × (1 − discount/100), without koef_troska.
                // For example, 3 × 100 × 0.90 gives 270.00.
                BigDecimal d = BigDecimal.ONE.subtract(ri.getBigDecimal("discount").divide(new BigDecimal(100)));
                return ri.getBigDecimal("amount").multiply(ri.getBigDecimal("price_buy")).multiply(d).setScale(2, RoundingMode.HALF_UP);
            case 6:
                return receivingItems.get(rowIndex).getBigDecimal("price_sell");
        }
        return "";
    }

    /**
     * An id of 0 is ignored and nothing is saved. Otherwise each item is saved one at a time, and
     * the in-memory list keeps the same rows.
     */
    public void setReceivingItemsId(int id) {
        if (id != 0) {
           for (ReceivingItem r : receivingItems) {
               r.setInteger("receiving_id", id);
               r.saveIt();
           }
           fireTableDataChanged();
        }
    }
}
