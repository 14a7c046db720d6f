package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * An offer to a customer.
 */
public class Offer extends Model {
}
