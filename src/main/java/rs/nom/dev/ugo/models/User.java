package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * An operator. user_level_id: 10 admin, 20 owner, 30 waiter or cashier.
 */
public class User extends Model {

    /**
     * Level of the temporary user that Utils.getTempUser makes; no stored user has it.
     */
    public static final int TEMP_USER_LEVEL = 99;

    /**
     * True for admins and owners (levels below 30).
     */
    public boolean isAdminOrGazda() {
        Integer level = getInteger("user_level_id");
        return level != null && level < 30;
    }

    public boolean isTempUser() {
        Integer level = getInteger("user_level_id");
        return level != null && level == TEMP_USER_LEVEL;
    }

    @Override
    public String toString() {
        return getString("username");
    }
}
