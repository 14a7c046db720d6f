package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A product of the menu, made of articles (product_items).
 */
public class Product extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
