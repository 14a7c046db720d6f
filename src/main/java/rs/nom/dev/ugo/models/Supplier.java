/*
 * A supplier row from the database, shown as its display column.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A supplier.
 */
public class Supplier extends Model {

    @Override
    public String toString() {
        return getString("display");
    }
}
