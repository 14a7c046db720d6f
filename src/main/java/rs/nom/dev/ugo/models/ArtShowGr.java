package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A display group of articles (articles.prikaz_group_id).
 */
public class ArtShowGr extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
