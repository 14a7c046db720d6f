package rs.nom.dev.ugo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.util.Utils;
import standins.VendorServer;

/**
 * The day's report and the open tables reach the web reports stand-in, which reads them with
 * the password the register set there; receivings entered there come into the register.
 */
public class WebReportsTest {

    private static VendorServer vendorServer;
    private static String reportsUrl;
    private static String company;
    private static Product product;

    @BeforeClass
    public static void setUp() throws Exception {
        // A register runs under the Croatian locale, which writes numbers with a decimal comma.
        Locale.setDefault(new Locale("hr", "HR"));
        TestDb.open();
        vendorServer = new VendorServer(0);
        vendorServer.start();
        // The URL is built from getPort() only after start(), so it holds whatever port the server
        // actually took.
        reportsUrl = "http://127.0.0.1:" + vendorServer.getPort() + "/izvjestaji/";
        UgoConfig.writeGlobal("webreports.izvjestaji.url", reportsUrl);
        UgoConfig.writeGlobal("webreports.izvjestaji.enabled", "yes");
        UgoConfig.loadGlobals();
        company = "oib=" + UgoConfig.readGlobal("general.oib") + "&place_id=" + UgoConfig.readGlobal("general.placeid") + "&program_type=1";
        new Kasa(1);

        // The password menu: the server learns the new password, then the register keeps it.
        WebReportsTimerTask.changePassword("Tajna-1", 1);
        UgoConfig.writeGlobal("webreports.izvjestaji.password", "Tajna-1");

        // The product is committed before any test runs, so every test finds it stored.
        Base.openTransaction();
        product = new Product();
        product.set("name", "Kava", "price", new BigDecimal("2.50"), "tax_group_id", 1);
        product.saveIt();
        Base.commitTransaction();
    }

    @AfterClass
    public static void tearDown() {
        // The server is stopped before the database closes, the reverse of the order setUp opened
        // them in.
        vendorServer.stop();
        TestDb.close();
    }

    @Test
    public void theDaysReportIsReadByTheServerWithTheNewPassword() throws Exception {
        // One timestamp serves the sale, its item and the control row, so all three fall on the
        // day the report is later asked for.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Base.openTransaction();
        Sale sale = new Sale();
        // The sale price of 7.50 is the item's 3 × 2.50.
        sale.set("number", "1-POS1-1", "date", now, "price", new BigDecimal("7.50"), "payment_type_id", 1, "user_id", 1);
        sale.saveIt();
        new SaleItem().set("sale_id", sale.getId(), "product_id", product.getId(), "amount", 3, "base_price", new BigDecimal("2.50"),
                "price", new BigDecimal("7.50"), "tax_1", 25, "date", now).saveIt();
        new ControlNs().set("user_id", 1, "table_id", 1, "price", new BigDecimal("12.50"), "created", now).saveIt();
        Base.commitTransaction();

        // The assertions follow at once, so the test relies on run(false) having sent the report
        // by the time it returns.
        new WebReportsTimerTask(1, WebReportsTimerTask.CHANNEL_IZVJESTAJI).run(false);

        JSONObject report = new JSONObject(Utils.getURLContent(reportsUrl + "report.php?" + company + "&date="
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        JSONObject sold = report.getJSONArray("sales_report").getJSONObject(0);
        assertEquals("1-POS1-1", sold.getString("number"));
        assertEquals("Kava", sold.getJSONArray("items").getJSONObject(0).getString("name"));
        // The normativ amount of 3 is the quantity sold on the one item.
        assertEquals(3, report.getJSONArray("normativ_report").getJSONObject(0).getDouble("amount"), 0.001);
        // The sale stored with payment_type_id 1 is expected under the "gotovina" group, with its
        // 7.50.
        assertEquals(7.5, report.getJSONObject("daily_report_groups").getJSONArray("gotovina").getJSONObject(0).getDouble("group_price"), 0.001);
        // Although setUp makes hr-HR, with its decimal comma, the default locale, the control
        // total of 12.50 is expected as the string "12.5", with a point.
        assertEquals("12.5", report.getString("ns_total"));
    }

    @Test
    public void theOpenTablesAreSynced() throws Exception {
        Base.openTransaction();
        Order order = Order.getOrderForTable(Table.findById(2));
        // Two units at 2.50 make one line worth 5.0, which is what num_items and total_price are
        // checked against below.
        order.placeOrderWithPrice(product.getInteger("id"), new BigDecimal("2"), new BigDecimal("2.50"));
        Base.commitTransaction();

        // The send itself, behind the licence check of scheduleSync, on a thread of its own as
        // the sync runs.
        Method send = WebOpenTablesSync.class.getDeclaredMethod("sendSnapshot");
        // invoke(null) works only because sendSnapshot is static, and setAccessible lets the call
        // go through whatever its access level.
        send.setAccessible(true);
        Thread sync = new Thread(() -> {
            try {
                send.invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sync.start();
        // join() holds the assertions until the send has finished.
        sync.join();

        JSONArray tables = new JSONArray(Utils.getURLContent(reportsUrl + "open_tables.php?" + company));
        // Exactly one open table is expected, since only table 2 gets an order in this class.
        assertEquals(1, tables.length());
        JSONObject table = tables.getJSONObject(0);
        assertEquals(2, table.getInt("table_id"));
        assertEquals("Sala", table.getString("sala"));
        assertEquals(1, table.getInt("num_items"));
        assertEquals(5.0, table.getDouble("total_price"), 0.001);
    }

    @Test
    public void receivingsEnteredOnTheWebComeIntoTheRegisterOnce() throws Exception {
        Base.openTransaction();
        // The receiving sent below refers to this article only by its barcode 3850001.
        new Article().set("name", "Mlijeko", "barcode", "3850001", "tax_group_id", 2, "price_sell", new BigDecimal("1.20")).saveIt();
        Base.commitTransaction();
        JSONObject primka = new JSONObject().put("number", "R-7").put("document_date", "2026-01-05")
                .put("items", new JSONArray().put(new JSONObject().put("barcode", "3850001").put("amount", 10)
                        .put("price_buy", "0.80").put("price_sell", "1.20")));
        // The receiving travels as URL-encoded JSON in the query string.
        Utils.getURLContent(reportsUrl + "primke_unos.php?" + company + "&primka=" + URLEncoder.encode(primka.toString(), StandardCharsets.UTF_8));
        UgoConfig.writeGlobal("webprimke.enabled", "yes");

        assertTrue(RemoteSync.sync());
        // The second sync also succeeds, but the single Receiving counted below shows it added
        // nothing new.
        assertTrue(RemoteSync.sync());

        assertEquals(1, Receiving.count().intValue());
        Receiving receiving = Receiving.findFirst("number = ?", "R-7");
        // The receiving number is expected to end in "/000001".
        assertTrue(receiving.getString("broj_primka").endsWith("/000001"));
        // The buying total is 10 × 0.80 = 8.00.
        assertEquals(0, new BigDecimal("8.00").compareTo(receiving.getBigDecimal("price_buy")));
        ReceivingItem item = ReceivingItem.findFirst("receiving_id = ?", receiving.getId());
        // Tax group 2 of the article gives the item a tax_1 of 13.
        assertEquals(0, new BigDecimal("13").compareTo(item.getBigDecimal("tax_1")));
        // The selling total is 10 × 1.20 = 12.00.
        assertEquals(0, new BigDecimal("12.00").compareTo(item.getBigDecimal("price_sell_ukup")));
    }

    @Test
    public void theYearIsSentBackUntilItHasBeenSent() {
        // Going by these two cases, shouldRunRetroactive is true while the flag reads "no" and
        // false once it reads "yes".
        UgoConfig.writeGlobal("webreports.izvjestaji.retroactive_sent", "no");
        assertTrue(WebReportsTimerTask.CHANNEL_IZVJESTAJI.shouldRunRetroactive());
        // runRetroactive writes yes once the year is sent
        UgoConfig.writeGlobal("webreports.izvjestaji.retroactive_sent", "yes");
        assertFalse(WebReportsTimerTask.CHANNEL_IZVJESTAJI.shouldRunRetroactive());
    }
}
