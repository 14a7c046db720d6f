package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A line of an offer.
 */
public class OfferItem extends Model {
}
