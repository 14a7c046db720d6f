package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * An article of the store (retail item and ingredient of products).
 */
public class Article extends Model {
}
