package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/**
 * A way of preparing an ordered item.
 */
@Table("nacine_pripreme")
public class NacinPripreme extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
