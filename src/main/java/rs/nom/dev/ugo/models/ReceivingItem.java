package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A line of a stock document.
 */
public class ReceivingItem extends Model {
}
