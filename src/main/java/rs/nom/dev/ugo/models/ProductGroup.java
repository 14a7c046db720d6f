package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A group of products (a tab of the menu).
 */
public class ProductGroup extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
