package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A line of a non-fiscal slip (NS).
 */
public class ControlNsDetails extends Model {
}
