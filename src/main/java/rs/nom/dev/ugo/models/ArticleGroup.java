/*
 * Article group record whose text form is its name column.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A group of articles.
 */
public class ArticleGroup extends Model {

    @Override
    public String toString() {
        return getString("name");
    }
}
