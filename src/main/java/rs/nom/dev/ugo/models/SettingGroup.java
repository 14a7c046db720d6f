package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A group of global settings, one tab of the settings dialog.
 */
public class SettingGroup extends Model {
}
