/*
 * Backs an editable table of per-deliverer prices for either products not flagged is_prilog or
 * articles, chosen by the class passed to the constructor. loadData reads the rows, the active
 * deliverers and every DelivererPrice into a nested map keyed by product_id and then deliverer_id,
 * and getValueAt reads from that map. setValueAt writes straight to the database, commits, and
 * reloads everything before telling the table to redraw.
 */
package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.DelivererPrice;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.util.Language;

public class DeliveryPricesModel extends AbstractTableModel {

    private List<Model> products = new ArrayList<>();
    private List<Deliverer> deliverers;
    /**
     * All stored prices, kept so setValueAt can find the existing record behind a cell.
     */
    private List<DelivererPrice> pricesDB;
    /**
     * Maps product_id to a map of deliverer_id to price; it is rebuilt from pricesDB on every
     * loadData call.
     */
    private HashMap<Integer, HashMap<Integer, BigDecimal>> prices;
    private Class<?> cls;

    public DeliveryPricesModel(Class<? extends Model> cls) throws Exception{
        // Only Product and Article are accepted, because loadData and the price column use queries
        // and fields specific to those two classes.
        if (cls != Product.class && cls != Article.class) {
            throw new IllegalArgumentException("Invalid class. Valid classes are Product and Article");
        }
        this.cls = cls;
        loadData();
    }

    private void loadData() {
        prices = new HashMap<Integer, HashMap<Integer, BigDecimal>>();

        // Article rows are matched against the same product_id column of DelivererPrice as
        // products are.
        if (cls == Product.class) {
           products = Product.find("is_prilog=?", false).orderBy("name");
        } else if (cls == Article.class) {
            products = Article.findAll().orderBy("name");
        }

        deliverers = Deliverer.find("is_active=?", true).orderBy("name");
        pricesDB = DelivererPrice.findAll();

        // If two records share a product and deliverer pair, the later one overwrites the earlier
        // one in the map.
        for (DelivererPrice p : pricesDB) {
            if (!prices.containsKey(p.getInteger("product_id"))) {
                prices.put(p.getInteger("product_id"), new HashMap<Integer, BigDecimal>());
            }
            prices.get(p.getInteger("product_id")).put(p.getInteger("deliverer_id"), p.getBigDecimal("price"));
        }
    }

    @Override
    public int getRowCount() {
        return products.size();
    }

    @Override
    public int getColumnCount() {
        return deliverers.size() + 2; // +2 for product name and original price
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return String.class;
        }
        return BigDecimal.class;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return Language.get("Normativ");
        } else if (column == 1) {
            return Language.get("Cijena");
        }
        // Deliverer columns start at index 2. With three active deliverers there are 5 columns,
        // and column 4 shows deliverers.get(2).
        return deliverers.get(column - 2).getString("name");
    }


    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
       return columnIndex >= 2;
    }
    


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        if (columnIndex == 0) {
            return products.get(rowIndex).getString("name");
        }

        if (columnIndex == 1) {
            if (cls == Product.class) {
                return products.get(rowIndex).getBigDecimal("price");
            } else if (cls == Article.class) {
                return products.get(rowIndex).getBigDecimal("price_sell");
            }
        }
        
        // Returns an empty string when the row has no prices at all, but null when it has prices
        // only for other deliverers.
        if (prices.containsKey(products.get(rowIndex).getId())) {
            return prices.get(products.get(rowIndex).getId()).get(deliverers.get(columnIndex - 2).getId());
        }
        
        return "";
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // JTable only edits columns 2 and up, as isCellEditable allows, so columnIndex - 2 is a
        // valid deliverer index here.
        Object productID = products.get(rowIndex).getId();
        Object delivererID = deliverers.get(columnIndex - 2).getId();
        
        boolean found = false;
        for (DelivererPrice dp : pricesDB) {
            if (dp.getInteger("product_id").equals(productID) && dp.getInteger("deliverer_id").equals(delivererID)) {
                // A null value deletes the stored price. Any other value must parse as a
                // BigDecimal from its toString form, such as "12.50", or a NumberFormatException
                // is thrown before anything is saved.
                if (aValue == null) {
                    dp.delete();
                } else {
                    dp.setBigDecimal("price", new BigDecimal(aValue.toString()));
                    dp.saveIt();
                }
                found = true;
                break;
            }
        }
        
        // No stored price for this pair yet, so a new row is created unless the cell was cleared.
        if (!found && aValue != null) {
            DelivererPrice dpNew = new DelivererPrice();
            dpNew.setInteger("product_id", productID);
            dpNew.setInteger("deliverer_id", delivererID);
            dpNew.setBigDecimal("price", new BigDecimal(aValue.toString()));
            dpNew.saveIt();
        }
        
        // The change is committed, and then all data is reloaded so that pricesDB and the map
        // match the database before the whole table redraws.
        Base.commitTransaction();
        loadData();
        this.fireTableDataChanged();
    }
}
