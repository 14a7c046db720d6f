package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A record of a price change of an article.
 */
public class Zopc extends Model {
}
