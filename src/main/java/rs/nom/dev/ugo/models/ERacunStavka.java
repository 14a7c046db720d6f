package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/**
 * Stavka poslanog e-računa (product_id u ugostiteljstvu, article_id u maloprodaji)
 */
@Table("eracun_stavke")
public class ERacunStavka extends Model {
}
