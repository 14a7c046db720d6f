package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A stock document: receipt of goods, write-off, return, transfer or inventory.
 */
public class Receiving extends Model {
}
