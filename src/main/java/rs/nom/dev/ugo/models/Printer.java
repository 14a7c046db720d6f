package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A printer for kitchen and bar tickets.
 */
public class Printer extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
