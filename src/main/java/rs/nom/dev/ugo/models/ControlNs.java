package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * The header of a non-fiscal slip (NS); its price is stored negated.
 */
public class ControlNs extends Model {
}
