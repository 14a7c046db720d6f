package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A receipt.
 */
public class Sale extends Model {
}
