/*
 * Immutable value for one classification entry holding a code, a category and a name. The loader
 * builds it from trimmed CSV fields and keys its map by the code.
 */
package rs.nom.dev.ugo.eracun;

/**
 * Jedna šifra KPD klasifikacije (Klasifikacija proizvoda po djelatnostima)
 */
public class KPDStavka {

    private final String sifra;
    private final String kategorija;
    private final String naziv;

    public KPDStavka(String sifra, String kategorija, String naziv) {
        this.sifra = sifra;
        this.kategorija = kategorija;
        this.naziv = naziv;
    }

    public String getSifra() {
        return sifra;
    }

    public String getKategorija() {
        return kategorija;
    }

    public String getNaziv() {
        return naziv;
    }
}
