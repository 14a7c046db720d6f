package rs.nom.dev.ugo.models;

import java.util.Date;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

import rs.nom.dev.ugo.UgoConfig;

/**
 * A copy of a text sent to a printer (receipt or order), kept while the global
 * general.log_racun_narudzbe is on.
 */
@Table("log_racun_narudzbe")
public class LogRacunNarudzba extends Model {

    public static void log(String msg) {
        if (!UgoConfig.readBoolGlobal("general.log_racun_narudzbe")) {
            return;
        }
        LogRacunNarudzba entry = new LogRacunNarudzba();
        entry.setTimestamp("created", new Date());
        entry.setInteger("compbroj", UgoConfig.readInt("comp.broj"));
        entry.setString("poruka", msg);
        entry.saveIt();
    }
}
