/*
 * Reads the product classification CSV from the classpath into an in-memory map and answers
 * lookups against it. The map is keyed by trimmed code and keeps file order. One shared instance
 * loads on first use: exists and validate both call load, which returns at once after a successful
 * load. A failed load records its error and leaves the loaded flag false, so the next call tries
 * again. validate returns null for a known code and a readable message otherwise.
 */
package rs.nom.dev.ugo.eracun;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Učitava KPD klasifikaciju (šifra;kategorija;naziv) iz resursa /kpd/KPD.csv
 */
public class KPDLoader {

    private static final String RESOURCE = "/kpd/KPD.csv";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * object.
     */
    private static KPDLoader instance;

    private final Map<String, KPDStavka> stavke = new LinkedHashMap<>();
    private boolean loaded = false;
    private String loadError;

    private KPDLoader() {
    }

    public static synchronized KPDLoader getInstance() {
        if (instance == null) {
            instance = new KPDLoader();
        }
        return instance;
    }

    /**
     * Učitava klasifikaciju (samo prvi put)
     *
     * @return true ako je klasifikacija učitana
     */
    public synchronized boolean load() {
        if (loaded) {
            return true;
        }
        // Clears data left from an earlier failed attempt before reading again.
        stavke.clear();
        loadError = null;
        try (InputStream is = KPDLoader.class.getResourceAsStream(RESOURCE)) {
            if (is == null) {
                loadError = "Nije pronađena KPD klasifikacija (" + RESOURCE + ")";
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            // The first row is a header and is read only to be skipped.
            String line = reader.readLine(); // zaglavlje
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // A limit of 3 keeps any further semicolons inside the name field; rows with fewer
                // than three fields are skipped.
                String[] parts = line.split(";", 3);
                if (parts.length < 3) {
                    continue;
                }
                String sifra = parts[0].trim();
                // For a duplicate code, the later row replaces the value, while the entry keeps
                // the position of the first occurrence.
                stavke.put(sifra, new KPDStavka(sifra, parts[1].trim(), parts[2].trim()));
            }
            loaded = true;
            System.out.println("KPD - Učitano " + stavke.size() + " šifri");
            return true;
        } catch (Exception e) {
            // loaded stays false here, so the next exists or validate call retries the whole read.
            loadError = e.getMessage();
            return false;
        }
    }

    public synchronized List<KPDStavka> getAll() {
        // Returns a new list, so callers cannot change the loaded map through it.
        return new ArrayList<>(stavke.values());
    }

    public String getLoadError() {
        return loadError;
    }

    public synchronized boolean exists(String sifra) {
        if (sifra == null || !load()) {
            return false;
        }
        // The code is trimmed the same way as the keys, so " 01.11 " matches "01.11".
        return stavke.containsKey(sifra.trim());
    }

    /**
     * Provjerava KPD šifru
     *
     * @return null ako šifra postoji u klasifikaciji, inače opis greške
     */
    public String validate(String kpd) {
        if (kpd == null || kpd.trim().isEmpty()) {
            return "KPD šifra nije unesena";
        }
        if (!load()) {
            return "KPD klasifikacija nije učitana: " + loadError;
        }
        // Calls load again, which returns at once because the previous check already loaded the
        // data.
        if (!exists(kpd)) {
            return "KPD šifra '" + kpd.trim() + "' ne postoji u KPD klasifikaciji";
        }
        return null;
    }
}
