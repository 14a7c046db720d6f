package rs.nom.dev.ugo.models;

import java.util.HashMap;

import org.javalite.activejdbc.Model;

/**
 * A course of a meal (ids 1 to 4).
 */
public class Slijed extends Model {

    /**
     * Every course, keyed by its id.
     */
    public static HashMap<Integer, Slijed> readAll() {
        HashMap<Integer, Slijed> all = new HashMap<Integer, Slijed>();
        for (Slijed s : Slijed.<Slijed>findAll()) {
            all.put(s.getInteger("id"), s);
        }
        return all;
    }
}
