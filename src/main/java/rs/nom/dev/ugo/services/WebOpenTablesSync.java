/*
 * Sends a snapshot of the currently open tables to the web reports endpoint, either shortly after
 * activity or once a minute. scheduleSync and startPeriodic both check the same gates: reports
 * enabled, main-register flag, licence, and not offline. Both then hand off to sendSnapshot on a
 * background thread. sendSnapshot opens its own database connection on that thread and builds a
 * JSON array from one aggregate query. It encrypts the array with a key derived from the
 * configured password and posts it as a form. The state shared between calls is the pending
 * debounce future and the periodic timer, both touched only inside the synchronized public
 * methods.
 */
package rs.nom.dev.ugo.services;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Utils;

/**
 * Šalje snapshot trenutno otvorenih stolova na web izvještaje.
 *
 * scheduleSync() koristi debounce od 4 s da se više poziva
 * u kratkom roku spoje u jedan HTTP request.
 */
public class WebOpenTablesSync {

    /**
     * Sent unchanged as the program_type form field of every post.
     */
    private static final int PROGRAM_TYPE = 1;
    /**
     * Quiet period after the last scheduleSync call before a snapshot is actually sent.
     */
    private static final long DEBOUNCE_MS = 4_000L;

    /** Periodic batch timer period (60s) */
    private static final long PERIODIC_MS = 60_000L;

    /**
     * A single daemon thread, so debounced sends run one after another and never keep the JVM
     * alive on their own.
     */
    private static final ScheduledExecutorService SCHED = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WebOpenTablesSync");
        t.setDaemon(true);
        return t;
    });

    /**
     * Future of the most recently scheduled debounced send; read and replaced only inside
     * synchronized scheduleSync.
     */
    private static ScheduledFuture<?> pending;
    /**
     * Stays null until startPeriodic runs and is never reset, so the periodic send can start only
     * once per JVM.
     */
    private static Timer periodicTimer;

    private WebOpenTablesSync() {}

    private static boolean enabled() {
        return UgoConfig.readBoolGlobal("webreports.izvjestaji.enabled");
    }

    private static String url() {
        return UgoConfig.webReportsIzvjestajiURL;
    }

    /**
     * Zakazuje debounced slanje otvorenih stolova. Novi poziv unutar 4 s
     * otkazuje prethodno zakazano slanje. Samo zakazuje, slanje radi u pozadini.
     */
    public static synchronized void scheduleSync() {
        // When any gate fails the call returns silently, and a send that is already pending is
        // left untouched.
        if (!enabled() || !UgoConfig.readBool("kasa.glavna") || !UgoConfig.licence) return;
        if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) return;
        // cancel(false) drops a send that has not started yet but does not interrupt one already
        // running; for example, calls at 0 s, 1 s and 2 s produce a single send at about 6 s.
        if (pending != null && !pending.isDone()) {
            pending.cancel(false);
        }
        pending = SCHED.schedule(WebOpenTablesSync::sendSnapshot, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a periodic timer that sends open tables every PERIODIC_MS.
     * Does nothing if the timer is already running.
     */
    public static synchronized void startPeriodic() {
        if (periodicTimer != null) return;
        // Daemon timer, so it does not block JVM shutdown.
        periodicTimer = new Timer("WebOpenTablesSync-periodic", true);
        // First run comes after 60 s, then every 60 s at a fixed rate.
        periodicTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The gates are re-read on every tick, so a configuration change takes effect
                // without restarting the timer.
                if (!enabled() || !UgoConfig.readBool("kasa.glavna") || !UgoConfig.licence) return;
                if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) return;
                sendSnapshot();
            }
        }, PERIODIC_MS, PERIODIC_MS);
    }

    private static void sendSnapshot() {
        // Otvori vlastitu konekciju — ovaj thread je odvojen od event-dispatcher-a.
        boolean opened = false;
        try {
            // Re-checked here because the setting may have changed during the debounce delay.
            if (!enabled()) return;
            // ActiveJDBC binds this connection to the current thread; opened makes the finally
            // block close it only if the open succeeded.
            Base.open(DBConnectionPool.INSTANCE.connectionPool);
            opened = true;
            JSONArray tables = buildOpenTablesJson();
            String password = UgoConfig.readGlobal("webreports.izvjestaji.password");
            // The encryption key is the Base64 of the password's UTF-8 bytes; a missing password
            // throws here and is logged by the catch below.
            String encryptionKey = Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8)).trim();
            String payload = Utils.encrypt(tables.toString(), encryptionKey);

            // LaxRedirectStrategy lets the client follow redirects for POST as well.
            try (CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build()) {
            HttpPost httpPost = new HttpPost(url() + "submit.php");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("oib", UgoConfig.readGlobal("general.oib")));
            params.add(new BasicNameValuePair("place_id", UgoConfig.readGlobal("general.placeid")));
            params.add(new BasicNameValuePair("program_type", PROGRAM_TYPE + ""));
            params.add(new BasicNameValuePair("open_tables", payload));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
            // The body is read and discarded so the response is fully consumed; the status code is
            // not checked, so any HTTP response counts as delivered.
            EntityUtils.toString(response.getEntity());
            }
            }
            System.out.println("[WebOpenTables] Poslano stolova: " + tables.length());
        } catch (Exception e) {
            // Every failure ends here with a log line only; there is no retry, and the next
            // scheduleSync or periodic tick sends a fresh snapshot.
            System.out.println("[WebOpenTables] GRESKA: " + e.getMessage());
        } finally {
            if (opened) {
                try { Base.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Item filters sit in the JOIN condition rather than WHERE, so a table whose items are all
     * paid, cancelled, zero-amount or assigned to a person still appears with num_items 0 instead
     * of vanishing. HAVING then keeps only tables with at least one open item or a non-zero opened
     * value.
     */
    private static JSONArray buildOpenTablesJson() throws JSONException {
        String sql = "SELECT" +
                " t.id AS table_id," +
                " t.name AS table_name," +
                " tg.name AS sala," +
                " t.opened AS opened_by," +
                " MAX(o.is_NS) AS is_ns," +
                " COUNT(si.id) AS num_items," +
                " COALESCE(SUM(si.price), 0) AS total_price" +
                " FROM tables t" +
                " LEFT JOIN table_groups tg ON tg.id = t.table_group_id" +
                " LEFT JOIN orders o ON o.table_id = t.id" +
                " LEFT JOIN sale_items si ON si.order_id = o.id" +
                "        AND si.sale_id IS NULL AND si.canceled_by IS NULL" +
                "        AND si.amount > 0 AND si.osoba_id IS NULL" +
                " GROUP BY t.id, t.name, tg.name, t.opened" +
                " HAVING COUNT(si.id) > 0 OR t.opened > 0" +
                " ORDER BY tg.name, t.name";

        JSONArray arr = new JSONArray();
        // Each row is a column-alias-to-value map; the value types depend on the JDBC driver,
        // hence the conversions below.
        List<Map> rows = Base.findAll(sql);
        for (Map row : rows) {
            JSONObject o = new JSONObject();
            o.put("table_id", toInt(row.get("table_id")));
            o.put("table_name", Utils.notNull((String) row.get("table_name")));
            o.put("sala", Utils.notNull((String) row.get("sala")));
            o.put("opened_by", toInt(row.get("opened_by")));
            o.put("num_items", toInt(row.get("num_items")));
            Object tp = row.get("total_price");
            // A BigDecimal total becomes a double, any other non-null value is parsed from its
            // text, and null gives 0.0.
            o.put("total_price", tp instanceof BigDecimal ? ((BigDecimal) tp).doubleValue() : (tp != null ? Double.parseDouble(tp.toString()) : 0.0));
            // MAX over the table's orders, so a single order with is_NS above zero marks the whole
            // table.
            o.put("is_ns", toInt(row.get("is_ns")) > 0);
            arr.put(o);
        }
        return arr;
    }

    /**
     * Converts loosely to int: null gives 0, a Number is truncated with intValue, and text is
     * parsed, with 0 on failure (for example "12" gives 12 and "1.5" gives 0).
     */
    private static int toInt(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(v.toString()); } catch (Exception e) { return 0; }
    }
}
