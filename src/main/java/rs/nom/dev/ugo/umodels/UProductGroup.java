package rs.nom.dev.ugo.umodels;

import java.util.ArrayList;
import java.util.List;

import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;

/**
 * A group of products (a tab of the menu) with its products, read once and kept until
 * clearProducts.
 */
public class UProductGroup {

    public ProductGroup model = null;

    private List<Product> products = null;

    public UProductGroup(ProductGroup g) {
        model = g;
    }

    public void clearProducts() {
        products = null;
    }

    /**
     * The group's products; callers may sort the list.
     */
    public List<Product> getProducts() {
        if (products == null) {
            products = new ArrayList<Product>(Product.<Product>find("product_group_id = ?", model.getId()));
        }
        return products;
    }
}
