package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A line of a retail sale.
 */
public class RetailItem extends Model {
}
