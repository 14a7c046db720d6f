package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A tax group: VAT (tax_1) and consumption tax (tax_2) in percent.
 */
public class TaxGroup extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
