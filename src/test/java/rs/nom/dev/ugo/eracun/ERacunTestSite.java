package rs.nom.dev.ugo.eracun;

import java.math.BigDecimal;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Product;
import standins.ERacunServer;

/**
 * A test database with the company data an e-invoice needs and the provider stand-in on a free
 * port, the e-invoice settings pointing at it.
 */
public final class ERacunTestSite {

    public static final String KEY = "test-eracun-key";
    public static final String COMPANY_OIB = "94577403194";
    public static final String CUSTOMER_OIB = "69435151530";

    /**
     * Set by open and read by url and close; it stays null until open has run.
     */
    public static ERacunServer server;

    private ERacunTestSite() {
    }

    /**
     * Retail chooses the retail variant of the test database; otherwise the default one is opened.
     */
    public static void open(boolean retail) throws Exception {
        if (retail) {
            TestDb.openRetail();
        } else {
            TestDb.open();
        }
        server = new ERacunServer(0, KEY);
        server.start();
        UgoConfig.writeGlobal("general.eracun.enabled", "yes");
        UgoConfig.writeGlobal("general.eracun.api_url", url());
        UgoConfig.writeGlobal("general.eracun.api_key", KEY);
        // The VAT setting is the company OIB with the HR prefix, the same form that provider()
        // passes to the client.
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR" + COMPANY_OIB);
        UgoConfig.writeGlobal("general.oib", COMPANY_OIB);
        UgoConfig.writeGlobal("eracun.naziv_frime_F2", "Ugo d.o.o.");
        UgoConfig.writeGlobal("general.street", "Ilica");
        UgoConfig.writeGlobal("general.str_num", "1");
        UgoConfig.writeGlobal("general.post", "10000");
        UgoConfig.writeGlobal("general.resort", "Zagreb");
        UgoConfig.writeGlobal("general.iban", "HR1210010051863000160");
    }

    public static void close() {
        server.stop();
        TestDb.close();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public static PostERacunProvider provider() {
        return new PostERacunProvider(url(), KEY, "HR" + COMPANY_OIB);
    }

    /**
     * The buyer is addressed by the customer OIB, and its VAT number is that OIB with the HR
     * prefix.
     */
    public static AccountingCustomerParty customer() {
        return new AccountingCustomerParty(CUSTOMER_OIB, "HR" + CUSTOMER_OIB, "Kupac d.o.o.", "Riva 2", "Split",
                "21000", "HR");
    }

    /** A restaurant product with the KPD code and tax group (1 = 25%, 2 = 13%) given. */
    public static int product(String name, String price, int taxGroup, String kpd) {
        // Saves the product as visible, with name and long name alike, and returns the database id
        // it was given.
        Product p = new Product();
        p.set("name", name, "name_long", name, "price", new BigDecimal(price), "tax_group_id", taxGroup, "kpd", kpd,
                "is_visible", 1);
        p.saveIt();
        return p.getInteger("id");
    }
}
