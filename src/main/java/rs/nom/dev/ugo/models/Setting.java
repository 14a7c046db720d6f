package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A global setting (see UgoConfig.readGlobal).
 */
public class Setting extends Model {
}
