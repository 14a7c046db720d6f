/*
 * Pulls receivings entered on the web into the local database. sync asks primke.php for its JSON
 * array through post, saves each entry with save inside its own transaction, and then calls post
 * again with the comma-joined ids that committed. A receiving that fails is rolled back and left
 * out of the confirmation while the others go on. A failure of the request itself ends the run
 * with false. The work runs on the calling thread's JDBC connection, and one is opened only when
 * none is attached.
 */
package rs.nom.dev.ugo.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.ReceivingForm;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.models.TaxGroup;

/**
 * Receivings (primke) entered on the web come into this register when the global
 * webprimke.enabled is on. The web reports server of the izvjestaji channel hands out, at
 * primke.php, the receivings it holds for this company as a JSON array; each becomes an unposted
 * receiving with its items, to be checked and posted from the receivings list, and the ids taken
 * are confirmed so that they are not handed out again.
 */
public class RemoteSync {

    private RemoteSync() {
    }

    /**
     * Runs on the caller's thread before the receivings open; it never throws.
     *
     * @return true when the web was asked and whatever it held was taken
     */
    public static boolean sync() {
        // Returns false without any network traffic when web receivings are off, or when the
        // system property application.offline is yes in any letter case.
        if (!UgoConfig.readBoolGlobal("webprimke.enabled")) {
            return false;
        }
        if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
            return false;
        }
        // opened records whether this call attached the connection, so the finally block closes
        // only that one and leaves a caller's connection open.
        boolean opened = false;
        try {
            if (!Base.hasConnection()) {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                opened = true;
            }
            // The first post has no received field, so it is the request for the held receivings.
            // A body that is not a JSON array throws here and ends the run with false before
            // anything is saved.
            JSONArray primke = new JSONArray(post(null));
            List<String> taken = new ArrayList<>();
            for (int i = 0; i < primke.length(); i++) {
                JSONObject primka = primke.getJSONObject(i);
                // Each receiving gets a transaction of its own. save writes the header before the
                // items, so an unknown article or a bad number midway also rolls back the header,
                // and that id is not added to taken.
                Base.openTransaction();
                try {
                    save(primka);
                    Base.commitTransaction();
                    taken.add(primka.get("id").toString());
                } catch (Exception e) {
                    Base.rollbackTransaction();
                    System.out.println("[RemoteSync] Primka " + primka.opt("id") + " nije preuzeta: " + e.getMessage());
                }
            }
            // The confirmation goes only when something committed: ids 12 and 15 are sent as
            // received=12,15. A run that took nothing sends no second request.
            if (!taken.isEmpty()) {
                post(String.join(",", taken));
            }
            System.out.println("[RemoteSync] Preuzeto primki: " + taken.size());
            return true;
        } catch (Exception e) {
            System.out.println("[RemoteSync] GRESKA: " + e.getMessage());
            return false;
        } finally {
            if (opened) {
                Base.close();
            }
        }
    }

    /**
     * Asks primke.php for the receivings held, or, with the ids taken, confirms them.
     */
    private static String post(String received) throws Exception {
        String password = UgoConfig.readGlobal("webreports.izvjestaji.password");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("oib", UgoConfig.readGlobal("general.oib")));
        params.add(new BasicNameValuePair("place_id", UgoConfig.readGlobal("general.placeid")));
        params.add(new BasicNameValuePair("program_type", (UgoConfig.isUgo ? 1 : 2) + ""));
        // The password goes as pass.php got it when it was set.
        params.add(new BasicNameValuePair("pass", Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8)).trim()));
        // Without received the call only fetches. With it, the same credentials go along with the
        // ids to confirm.
        if (received != null) {
            params.add(new BasicNameValuePair("received", received));
        }
        HttpPost httpPost = new HttpPost(UgoConfig.webReportsIzvjestajiURL + "primke.php");
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        // The client and the response are closed after every call, and LaxRedirectStrategy lets
        // the POST follow redirects as well.
        try (CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
                CloseableHttpResponse response = httpclient.execute(httpPost)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status other than 200 throws with the body in the message, and sync prints that
            // message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
            }
            return body;
        }
    }

    /**
     * One receiving of the web: a primka numbered as the receiving form numbers it, its supplier
     * found by OIB, and items priced as the receiving item form prices them.
     */
    private static void save(JSONObject primka) throws Exception {
        Receiving r = new Receiving();
        r.setTimestamp("date", new Date());
        r.setInteger("type", 0);
        // broj_primka comes from the receiving form's own counter, while number keeps the document
        // number sent from the web.
        r.setString("broj_primka", ReceivingForm.findMaxP1(0));
        r.setString("number", primka.optString("number"));
        if (primka.has("document_date")) {
            r.setTimestamp("document_date", new SimpleDateFormat("yyyy-MM-dd").parse(primka.getString("document_date")));
        }
        Supplier supplier = Supplier.findFirst("oib = ?", primka.optString("supplier_oib"));
        if (supplier != null) {
            r.setInteger("supplier_id", supplier.getId());
        }
        r.setString("note", primka.optString("note"));
        r.setString("created_by", "web");
        r.setTimestamp("created", new Date());
        r.setBoolean("canceled", 0);
        r.setBoolean("posted", 0);
        // The header is saved first so that r.getId() exists for the items' receiving_id. The
        // totals are written by the second saveIt at the end.
        r.saveIt();

        BigDecimal priceBuyTotal = BigDecimal.ZERO;
        BigDecimal priceSellTotal = BigDecimal.ZERO;
        JSONArray items = primka.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // article_id takes precedence, and the barcode is used only when article_id is absent.
            // Finding neither throws, which rolls back the whole receiving.
            Article article = item.has("article_id") ? Article.findById(item.getInt("article_id"))
                    : Article.findFirst("barcode = ?", item.optString("barcode"));
            if (article == null) {
                throw new IllegalArgumentException("nepoznat artikal " + item);
            }
            // Values are read through toString, so both JSON numbers and numeric strings parse. A
            // missing amount or price throws and rolls back the receiving.
            BigDecimal amount = new BigDecimal(item.get("amount").toString());
            BigDecimal priceBuy = new BigDecimal(item.get("price_buy").toString());
            BigDecimal priceSell = new BigDecimal(item.get("price_sell").toString());
            BigDecimal discount = new BigDecimal(item.opt("discount") == null ? "0" : item.get("discount").toString());
            // net is the fraction left after the percent discount, at four decimals: a discount of
            // 10 gives 1 - 0.1000 = 0.9000, so an amount of 3 at price_buy 5 stores price 13.5000.
            BigDecimal net = BigDecimal.ONE.subtract(discount.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));

            ReceivingItem ri = new ReceivingItem();
            ri.setInteger("receiving_id", r.getId());
            ri.setInteger("article_id", article.getId());
            ri.setBigDecimal("amount", amount);
            ri.setBigDecimal("price", net.multiply(priceBuy).multiply(amount));
            ri.setBigDecimal("price_buy", priceBuy);
            ri.setBigDecimal("price_sell", priceSell);
            ri.setBigDecimal("discount", discount);
            ri.setBigDecimal("price_sell_ukup", priceSell.multiply(amount));
            // Tax rates come from the article's tax group. Without a group, tax_1 and tax_2 stay
            // unset on the item.
            TaxGroup taxGroup = TaxGroup.findById(article.getInteger("tax_group_id"));
            if (taxGroup != null) {
                ri.setBigDecimal("tax_1", taxGroup.getBigDecimal("tax_1"));
                ri.setBigDecimal("tax_2", taxGroup.getBigDecimal("tax_2"));
            }
            ri.setBigDecimal("feedback_compensation", article.getBigDecimal("feedback_compensation"));
            ri.setBigDecimal("koef_troska", BigDecimal.ONE);
            ri.saveIt();

            // The header totals add the same discounted buy value that is stored as the item
            // price, plus the undiscounted sell value.
            priceBuyTotal = priceBuyTotal.add(amount.multiply(priceBuy).multiply(net));
            priceSellTotal = priceSellTotal.add(amount.multiply(priceSell));
        }
        r.setBigDecimal("price_buy", priceBuyTotal);
        r.setBigDecimal("price_sell", priceSellTotal);
        r.saveIt();
    }
}
