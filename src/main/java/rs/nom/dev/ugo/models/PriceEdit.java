package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A time-bound price list: its naziv names the product price column it uses.
 */
public class PriceEdit extends Model {

    @Override
    public String toString() {
        return getString("naziv");
    }
}
