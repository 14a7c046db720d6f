/*
 * A room of tables whose text form is its name column.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A room of tables.
 */
public class TableGroup extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
