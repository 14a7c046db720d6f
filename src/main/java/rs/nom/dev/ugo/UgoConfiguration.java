/*
 * Program settings are resolved in two layers: values from a local properties file override a
 * static map of defaults that is built once when the class loads. The constructor loads the file,
 * but skips it in demo mode. The read, readBool and readInt methods look up the file value first
 * and fall back to the default. The write method stores the whole in-memory set back to the same
 * file, while writeNoStore changes memory only. The defaults map is static and shared, and each
 * constructor call rewrites two of its entries, so the last instance built decides them.
 */
package rs.nom.dev.ugo;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import rs.nom.dev.ugo.gui.Maloprodaja;
import rs.nom.dev.ugo.gui.UgoDesktop;
import rs.nom.dev.ugo.util.Utils;

/**
 * Konfiguraciona klasa program
 */
public class UgoConfiguration {

    /**
     * properties
     */
    private Properties properties = new Properties();

    /**
     * Podrazumevane vrednosti konfiguracije
     */
    private static final Map<String, String> defaults = new HashMap<String, String>();

    /**
     * Putanja do lokalnog konfiguracionog fajla
     */
    private String localConfigFile;

    static {
        defaults.put("kasa.broj", "1");
        defaults.put("print_client.pos_host", "localhost");
        defaults.put("print_client.pos_tcpport", "4321");
        defaults.put("print_server.pos_device", "LPT1");
        defaults.put("print_server.pos_tcpport", "4321");
        defaults.put("db.host", "localhost");
        defaults.put("db.name", "ugo");
        defaults.put("db.user", "root");
        defaults.put("db.pass", "");
        defaults.put("web.host", "127.0.0.1");
        defaults.put("network.route_probe", "127.0.0.1");
        // The year is taken once at class load, so a process that keeps running past New Year
        // keeps the old log name unless the file sets kasa.xml_log.
        defaults.put("kasa.xml_log", "xml_log_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt");
        defaults.put("kasa.glavna", "yes");
        defaults.put("update.client_enabled", "yes");
        defaults.put("db.backuppath", "c:\\temp\\");
        defaults.put("lang", "hr");
        defaults.put("certificate.use_original", "no");
        defaults.put("printer.prints_latin2", "no");
        defaults.put("izdaje_racun", "yes");
        defaults.put("comp.broj", "1");
        defaults.put("debug_mode", "no");
        defaults.put("demo_mode", "no");
        defaults.put("button_width", "126");
        defaults.put("button_height_large", "80");
        defaults.put("button_height_small", "43");
        defaults.put("divider_location", "250");
        // The allorder printer defaults start as copies of the print_client defaults, and the
        // constructor later replaces them with the effective print_client values.
        defaults.put("print_client_allorder.pos_host", defaults.get("print_client.pos_host"));
        defaults.put("print_client_allorder.pos_tcpport", defaults.get("print_client.pos_tcpport"));
        defaults.put("print_client_allorder.pos_host", defaults.get("print_client.pos_host"));
        defaults.put("print_client_allorder.pos_host", defaults.get("print_client.pos_host"));
        defaults.put("print_client_allorder.pos_host", defaults.get("print_client.pos_host"));
        defaults.put("print_client_allorder.pos_host", defaults.get("print_client.pos_host"));
        defaults.put("printer.qr_code", "no");
        defaults.put("kr", "1");
        defaults.put("printer.columns", "42");
        // This block reads the demo_mode default, which is set to "no" a few lines above, so it
        // only runs when that default is "yes"; a demo_mode entry in the file has no effect here.
        if ("yes".equals(defaults.get("demo_mode"))) {
            defaults.put("print_server.pos_device", "VIRTUAL");
            defaults.put("db.host", "203.0.113.10");
            defaults.put("db.name", "demo_db");
            defaults.put("db.user", "demo_user");
            defaults.put("db.pass", "DB_PASSWORD_PLACEHOLDER");
            defaults.put("lang", "cz");
            defaults.put("certificate.use_original", "yes");
            defaults.put("certificate.filename", "keys/demo_certificate.p12");
            defaults.put("certificate.password", "CERT_PASSWORD_PLACEHOLDER");
        }
        // The MySQL binary path defaults to a fixed folder on Windows and to an empty string
        // elsewhere.
        if (Utils.isWindows()) {
            defaults.put("db.mysqlpath", "c:\\wamp\\bin\\mysql\\mysql5.5.24\\bin\\");
        } else {
            defaults.put("db.mysqlpath", "");
        }
    }

    /**
     * Kostruktor
     *
     * param localConfigFile konfiguracija koja se prosledjuje
     */
    public UgoConfiguration(String localConfigFile) {
        this.localConfigFile = localConfigFile;

        // The properties are still empty at this point, so this reads only the demo_mode default;
        // in demo mode every read falls back to the defaults.
        if (readBool("demo_mode")) {
            return;
        }

        // Any failure while opening or parsing the file replaces whatever was partly loaded with
        // an empty set, so only the defaults remain.
        try {
            // load local configuration
            FileReader reader = new FileReader(localConfigFile);
            try {
                properties.load(reader);
            } finally {
                reader.close();
            }

            // A database name held in a GUI static field overrides the file; if both fields are
            // set, the Maloprodaja name wins because it is applied second.
            if (UgoDesktop.db_name != null) {
                properties.put("db.name", UgoDesktop.db_name);
                UgoConfig.staraBaza = UgoDesktop.db_name;
            }
            if (Maloprodaja.db_name != null) {
                properties.put("db.name", Maloprodaja.db_name);
                UgoConfig.staraBaza = Maloprodaja.db_name;
            }

            defaults.put("print_client_allorder.pos_host", read("print_client.pos_host"));
            defaults.put("print_client_allorder.pos_tcpport", read("print_client.pos_tcpport"));

        } catch (Exception ex) {
            properties = new Properties();
        }
    }

    /**
     * Metoda koja uzima vrednost iz konfiguracionog fajla za prosledjeni kljuc
     *
     * _key kljuc
     *
     * return vrednost iz konfiguracije ili podrazumevana vrednost
     *
     */
    public String read(String key) {
        // An unknown key with no default returns null.
        return properties.getProperty(key, defaults.get(key));
    }

    /**
     * Metoda koja proverava da li je neka vrednost true ili false
     *
     * _key kljuc
     *
     * @return true ili false
     */
    public boolean readBool(String key) {
        String string = read(key);

        // Only "1" (exact) or true, yes or on (any case) give true, so "Yes" is true, while "no",
        // "2" or a missing key give false.
        if (string == null) {
            return false;
        } else if ("1".equals(string) || string.equalsIgnoreCase("true")
                || string.equalsIgnoreCase("yes") || string.equalsIgnoreCase("on")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Metoda koja vraca vrednost kao int
     *
     * _key kljuc, npr. comp.broj
     *
     * @return ceo broj koji se nalazi u konfiguracionom fajlu
     */
    public Integer readInt(String key) {
        String string = read(key);

        try {
            // A null value also throws NumberFormatException, so a missing key returns null just
            // as "abc" does; "42" returns 42.
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Metoda koja setuje vrednosti za zadati kljuc
     *
     * _key kljuc
     * _value nova vrednost
     *
     * IOException ako se ne moze upisati u fajl
     */
    public void write(String key, String value) throws IOException {
        // The value is set in memory first, so it is readable even in demo mode, where nothing is
        // written to the file.
        properties.setProperty(key, value);

        if (readBool("demo_mode")) {
            return;
        }

        Properties tmp = new Properties() {

            /**
             * Metoda koja vraca kljuceve sortirane po redu
             *
             * return sortirani kljucevi
             */
            @Override
            public synchronized Enumeration<Object> keys() {
                // The keys are returned in natural sorted order, from a TreeSet snapshot of the
                // key set.
                return Collections.enumeration(new TreeSet<Object>(super.keySet()));
            }
        };
        tmp.putAll(properties);
        // FileWriter truncates the file, and only the loaded or written properties are stored,
        // never the defaults.
        FileWriter tmpFW = new FileWriter(localConfigFile);
        tmp.store(tmpFW, null);
        tmpFW.close();
    }

    /**
     * Metoda koja postavlja property i ne piše u fajl
     *
     * _key kljuc
     * _value nova vrednost
     */
    public void writeNoStore(String key, String value) {
        // This value stays in memory only until the next write, which stores every property, so it
        // is persisted then too.
        properties.setProperty(key, value);
    }
}
