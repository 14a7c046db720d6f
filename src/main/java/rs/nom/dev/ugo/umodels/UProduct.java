package rs.nom.dev.ugo.umodels;

import rs.nom.dev.ugo.models.Product;

/**
 * A product of the menu as the register keeps it (Kasa.allProducts).
 */
public class UProduct {

    public Product model = null;

    public UProduct(Product p) {
        model = p;
    }
}
