package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A table of the restaurant.
 */
public class Table extends Model {
}
