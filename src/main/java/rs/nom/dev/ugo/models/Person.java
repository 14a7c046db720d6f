package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/**
 * One of a customer's people, to whom goods are issued on an izdatnica.
 */
@Table("persons")
public class Person extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
