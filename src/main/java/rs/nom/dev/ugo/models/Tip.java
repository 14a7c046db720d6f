package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A tip (napojnica) given with a receipt.
 */
public class Tip extends Model {
}
