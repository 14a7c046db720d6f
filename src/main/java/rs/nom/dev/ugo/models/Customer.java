package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A customer (firm or loyalty card holder).
 */
public class Customer extends Model {
}
