package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * The price of a product (an article in retail) at one delivery service.
 */
public class DelivererPrice extends Model {
}
