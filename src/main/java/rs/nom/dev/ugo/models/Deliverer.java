package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A delivery service.
 */
public class Deliverer extends Model {
}
