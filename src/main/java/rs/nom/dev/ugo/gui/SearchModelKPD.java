package rs.nom.dev.ugo.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * KPD Search Model for Products
 */
public class SearchModelKPD extends AbstractTableModel {

    /**
     * Rows are fixed at construction. A new search needs a new model.
     */
    public List<Product> products = new ArrayList<>();

    private String[] tableModelColumnNames = {
        Language.get("Grupa"),
        Language.get("Naziv"),
        Language.get("Cijena"),
        "KPD",
        "KPD Dostava"
    };

    /**
     * Search products by KPD
     * @param criteria Search text, matched as a substring
     * @param searchByKpdDostava If true, search by kpdDostava field instead of kpd
     */
    public SearchModelKPD(String criteria, boolean searchByKpdDostava) {
        // criteria must not be null. It is lower-cased to match LOWER(...) in the queries, so
        // matching ignores case. A '%' or '_' typed by the user acts as a LIKE wildcard.
        criteria = criteria.toLowerCase().trim();
        
        List<Product> allProducts;
        if (criteria.isEmpty()) {
            // Show all products
            allProducts = Product.findAll().orderBy("product_group_id ASC, name ASC");
        } else {
            // Search by KPD or KPD Dostava
            if (searchByKpdDostava) {
                allProducts = Product.where("LOWER(kpdDostava) LIKE ?", "%" + criteria + "%")
                                   .orderBy("product_group_id ASC, name ASC");
            } else {
                allProducts = Product.where("LOWER(kpd) LIKE ?", "%" + criteria + "%")
                                   .orderBy("product_group_id ASC, name ASC");
            }
        }

        // Filter out products with is_prilog=true
        for (Product p : allProducts) {
            // The is_prilog filter is applied in Java after the query, so row indices refer to
            // this filtered list, not the query result.
            if (!p.getBoolean("is_prilog")) {
                products.add(p);
            }
        }
    }

    /**
     * Searches by kpd field
     */
    public SearchModelKPD(String criteria) {
        this(criteria, false);
    }

    @Override
    public int getRowCount() {
        return products.size();
    }

    @Override
    public int getColumnCount() {
        // This must match the length of tableModelColumnNames, which getColumnName indexes
        // directly.
        return 5; // Group, Name, Price, KPD, KPD Dostava
    }

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Product p = products.get(rowIndex);

        switch (columnIndex) {
            case 0: // Group
                // Each call runs a findById, and JTable calls getValueAt whenever the cell is
                // painted.
                ProductGroup pg = ProductGroup.findById(p.getInteger("product_group_id"));
                return pg != null ? pg.getString("name") : "";
            case 1: // Name
                return p.getString("name");
            case 2: // Price
                // A null price is shown as "0.00".
                return p.getBigDecimal("price") != null ? p.getBigDecimal("price").toString() : "0.00";
            case 3: // KPD
                return p.getString("kpd") != null ? p.getString("kpd") : "";
            case 4: // KPD Dostava
                return p.getString("kpdDostava") != null ? p.getString("kpdDostava") : "";
        }

        return "";
    }

    /**
     * Get Product object at specific row index
     */
    public Product getProductAt(int rowIndex) {
        // An out-of-range index returns null instead of throwing, so callers must check for null.
        if (rowIndex >= 0 && rowIndex < products.size()) {
            return products.get(rowIndex);
        }
        return null;
    }
}
