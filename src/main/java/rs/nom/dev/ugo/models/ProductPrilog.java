package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A side dish (a product with is_prilog) allowed with a product.
 */
public class ProductPrilog extends Model {
}
