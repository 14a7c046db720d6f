/*
 * Runs end-to-end tests of the UgoShadow HTTP server. setUp opens the test database, starts a
 * virtual printer and an HTTPS FiscalServer whose keystore comes from a script, commits global
 * settings and one product, then starts UgoShadow on a free port in a daemon thread. It waits
 * until that port accepts connections. Each test sends JSON through request and post, then checks
 * the database and the printer's output file. The static fields are set once in setUp and shared
 * by both tests, which use tables 1 and 2 so that their orders stay apart.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.print.VirtualPrinter;
import standins.FiscalServer;

/**
 * A handheld waiter logs in to the shadow server over HTTP, orders on a table and sends the
 * order to the kitchen, whose printer (a print server) prints it.
 */
public class UgoShadowTest {

    /**
     * Started in setUp and stopped in tearDown; its chosen port goes into fiskal.url.
     */
    private static FiscalServer fiscal;
    /**
     * Every post goes to this base URL, which is fixed once the shadow's port is picked.
     */
    private static String shadowUrl;
    /**
     * The one product both tests order; its id is sent in productAction requests.
     */
    private static Product product;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        // The directory is created before db.backuppath points at it.
        new File("backup").mkdirs();
        UgoConfig.write("db.backuppath", "backup");
        VirtualPrinter.start();
        // A non-zero exit from the script aborts setup before FiscalServer tries to load
        // fiskal.jks.
        if (new ProcessBuilder("bash", new File(TestDb.projectRoot(), "scripts/fiskal-keystore.sh").getPath(), ".").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("fiskal-keystore.sh failed");
        }
        // Port 0 lets the server bind any free port, which port() reports back for the URL.
        fiscal = FiscalServer.start(0, "fiskal.jks", "KEYSTORE_PASSWORD".toCharArray());
        // Settings and the product are committed together before the shadow server starts.
        Base.openTransaction();
        UgoConfig.writeGlobal("fiskal.url", "https://127.0.0.1:" + fiscal.port() + "/FiskalizacijaService");
        // A restaurant with handhelds: many tables, the plan shown on demand, so the shadow's own
        // view holds none of them open.
        UgoConfig.writeGlobal("general.allorder_enabled", "yes");
        UgoConfig.writeGlobal("kasa.vise_stolova", "yes");
        UgoConfig.writeGlobal("table_auto_show", "yes");
        // Points printer 1, the product's printer_id, at the print server's POS port so kitchen
        // orders reach it.
        Base.exec("UPDATE printers SET port = ? WHERE id = 1", UgoConfig.read("print_server.pos_tcpport"));
        ProductGroup soups = new ProductGroup();
        soups.set("name", "Juhe").saveIt();
        product = new Product();
        product.set("name", "Juha od rajcice", "name_long", "Juha od rajcice", "description", "Juha od rajcice",
                "price", new BigDecimal("4.00"), "tax_group_id", 1, "printer_id", 1, "product_group_id", soups.getId(),
                "touch_button_color", 0x28547D, "touch_button_font_color", 0xFFFFFF);
        product.saveIt();
        Base.commitTransaction();

        int port = TestDb.freePort();
        shadowUrl = "http://127.0.0.1:" + port + "/";
        final int shadowPort = port;
        // The server is built inside its own thread, so setUp goes on to the wait loop; the daemon
        // flag keeps the thread from holding the JVM open.
        Thread shadow = new Thread(() -> new UgoShadow(shadowPort, null, null), "UgoShadow");
        shadow.setDaemon(true);
        shadow.start();
        // Up to 600 tries 100 ms apart, about 60 seconds in all; the first successful connect
        // returns from setUp.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the shadow server did not start");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        fiscal.stop();
        TestDb.close();
    }

    @Test
    public void aHandheldOrderLandsOnTheTableAndIsPrintedInTheKitchen() throws Exception {
        // An empty deviceIdentifier at login makes the reply carry the identifier later requests
        // use.
        JSONObject waiter = post(200, new JSONObject().put("action", "LoginAction")
                .put("data", new JSONObject().put("deviceIdentifier", "").put("sifra", "1234")));
        // Table ids are the table number, a semicolon and the device identifier, e.g. "1;"
        // followed by that identifier.
        String tableId = "1;" + waiter.getString("deviceIdentifier");
        // the device is found again by the identifier the login gave it
        assertEquals(waiter.getInt("oznakaUredjaja"), post(200, request("findDeviceIdentifikator",
                new JSONObject().put("deviceIdentifier", waiter.getString("deviceIdentifier")))).getInt("oznakaUredjaja"));

        // Ordering one product on an empty table leaves exactly one entry in stavki.
        JSONObject table = post(200, request("productAction", new JSONObject().put("table_id", tableId).put("product_id", product.getId())));
        assertEquals(1, table.getJSONArray("stavki").length());
        // Tables 1 and 2 are both returned, in that order; only the first holds the item.
        JSONArray tables = post(200, request("getTablesMore", new JSONObject().put("table_ids", new JSONArray().put(1).put(2))))
                .getJSONArray("tables");
        assertEquals(2, tables.length());
        assertEquals(1, tables.getJSONObject(0).getJSONArray("stavki").length());
        // NNAction sends the table's order to the kitchen, which is checked below through
        // amount_sent and the printer output.
        post(200, request("NNAction", new JSONObject().put("table_id", tableId)));

        Base.openTransaction();
        Order order = Order.getOrderForTable(Table.findById(1));
        order.refreshItems();
        Base.commitTransaction();
        assertEquals(1, order.orders.size());
        SaleItem item = order.orders.get(0);
        assertEquals(product.getId().toString(), item.get("product_id").toString());
        // compareTo ignores scale, so an amount of 1.00 still counts as 1.
        assertEquals(0, BigDecimal.ONE.compareTo(item.getBigDecimal("amount_sent")));
        String printed = "";
        // Printing arrives asynchronously, so the file is polled up to 50 times at 100 ms (about 5
        // seconds); a missing file counts as empty.
        for (int i = 0; i < 50 && !printed.contains("Juha od rajcice"); i++) {
            Thread.sleep(100);
            printed = VirtualPrinter.OUTPUT.exists() ? new String(Files.readAllBytes(VirtualPrinter.OUTPUT.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(printed, printed.contains("Juha od rajcice"));

        // A passkey nobody has is refused.
        assertEquals("Neovlasteni korisnik, pogresna sifra", post(401, new JSONObject().put("action", "getInit")
                .put("user", "0000").put("data", new JSONObject())).getString("message"));
    }

    @Test
    public void otherPaymentGivesAFiscalizedReceipt() throws Exception {
        // Table 2 keeps this sale apart from the order the other test leaves on table 1.
        String tableId = "2;" + post(200, new JSONObject().put("action", "LoginAction")
                .put("data", new JSONObject().put("deviceIdentifier", "").put("sifra", "1234"))).getString("deviceIdentifier");
        post(200, request("productAction", new JSONObject().put("table_id", tableId).put("product_id", product.getId())));
        post(200, request("RacunAction", new JSONObject().put("table_id", tableId).put("payment_type", "OTHER")));
        Base.openTransaction();
        // 4.00 is one portion at the product's price.
        Object jir = Base.firstCell("SELECT jir FROM sales WHERE payment_type_id = 8 AND price = 4.00");
        Base.commitTransaction();
        // The assertion asks only that the jir column was filled.
        assertNotNull(jir);
    }

    /**
     * Wraps data with the action name and passkey "1234", the same passkey used at login.
     */
    private static JSONObject request(String action, JSONObject data) {
        return new JSONObject().put("action", action).put("user", "1234").put("data", data);
    }

    /**
     * A fresh client per call is closed with the response; the status check shows the body on
     * failure, and a non-JSON body makes the parse throw.
     */
    private static JSONObject post(int status, JSONObject body) throws Exception {
        HttpPost post = new HttpPost(shadowUrl);
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            assertEquals(answer, status, response.getStatusLine().getStatusCode());
            return new JSONObject(answer);
        }
    }

}
