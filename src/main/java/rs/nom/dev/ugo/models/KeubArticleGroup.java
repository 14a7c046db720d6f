package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A KEUB group of articles (articles.keubarticle_group_id).
 */
public class KeubArticleGroup extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
