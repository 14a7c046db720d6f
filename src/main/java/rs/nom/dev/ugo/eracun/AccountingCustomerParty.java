/*
 * Holds the buyer's identity and address for an e-invoice as seven immutable strings that the
 * constructor sets once. isValid reports whether every one of them is filled in.
 */
package rs.nom.dev.ugo.eracun;

/**
 * Primatelj e-računa (UBL cac:AccountingCustomerParty)
 */
public class AccountingCustomerParty {

    private final String oib;
    private final String vat;
    private final String name;
    private final String street;
    private final String city;
    private final String postalCode;
    private final String country;

    public AccountingCustomerParty(String oib, String vat, String name, String street, String city,
            String postalCode, String country) {
        this.oib = oib;
        this.vat = vat;
        this.name = name;
        this.street = street;
        this.city = city;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getOib() {
        return oib;
    }

    /**
     * PDV broj s prefiksom države (npr. HR12345678901)
     */
    public String getVat() {
        return vat;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Sva polja primatelja su obavezna
     */
    public boolean isValid() {
        // Stops at the first blank field. A null or whitespace-only value in any of the seven
        // fields, for example a country of "  ", makes the whole party invalid.
        return notEmpty(oib) && notEmpty(vat) && notEmpty(name) && notEmpty(street)
                && notEmpty(city) && notEmpty(postalCode) && notEmpty(country);
    }

    /**
     * Null counts as empty, and the trim means a value made only of spaces counts as missing.
     */
    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
