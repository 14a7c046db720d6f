package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * An article with its amount in a product (normative).
 */
public class ProductItem extends Model {
}
