/*
 * Sends a register's daily sales reports to a web reports server by HTTP POST, separately for each
 * of two channels. Each task holds a one-day window (from/to, set to today by the constructor) and
 * a Channel that fixes the target URL and the globals for the on/off switch, the password and the
 * backfill marker. run(boolean) builds JSON from SQL queries, and for programType 1 also from the
 * in-memory open tables. It encrypts each part with the Base64 of the channel password through
 * Utils.encrypt and posts the form to submit.php. startChannel schedules the recurring task and
 * may start runRetroactive, which reuses one task to send each day from January 1 through
 * yesterday, while sendNow posts once on a background thread.
 */
package rs.nom.dev.ugo.services;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Utils;

public class WebReportsTimerTask extends TimerTask {
    /**
     * The inclusive day window used by every query and by the posted date; public because
     * runRetroactive moves it day by day and run() rolls it forward to the current day.
     */
    public Date from;
    public Date to;
    public int programType; //1-kafic,2-retail
    /**
     * Set at construction and never changed; it fixes the server URL and the config keys read on
     * every send.
     */
    private Channel channel;

    /**
     * Formats from/to into the SQL text at second precision, so the milliseconds the constructor
     * leaves in both dates never reach a query. SimpleDateFormat keeps mutable state, so one task
     * instance should be run by only one thread at a time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * One destination: izvjestaji picks which of two configured base URLs is used, and the three
     * keys name the globals for the switch, the password that becomes the encryption key, and the
     * backfill marker. The constructor is private, so the two constants below are the only
     * instances.
     */
    public static final class Channel {
        public final String name;
        public final String enabledKey;
        public final String passwordKey;
        public final String retroactiveKey;
        private final boolean izvjestaji;
        /**
         * When false, shouldRunRetroactive inverts the stored flag; both channels shown pass
         * false.
         */
        private final boolean retroactiveWhenYes;

        private Channel(String name, boolean izvjestaji, String enabledKey, String passwordKey, String retroactiveKey, boolean retroactiveWhenYes) {
            this.name = name;
            this.izvjestaji = izvjestaji;
            this.enabledKey = enabledKey;
            this.passwordKey = passwordKey;
            this.retroactiveKey = retroactiveKey;
            this.retroactiveWhenYes = retroactiveWhenYes;
        }

        /**
         * submit.php or pass.php is appended directly to this value, so the configured base URL
         * must end with a slash.
         */
        public String url() {
            return izvjestaji ? UgoConfig.webReportsIzvjestajiURL : UgoConfig.webReportsURL;
        }

        /**
         * True while the channel's flag is not "yes". runRetroactive writes "yes" when it
         * finishes, so each channel backfills until that happens, and not again.
         */
        public boolean shouldRunRetroactive() {
            boolean flag = UgoConfig.readBoolGlobal(retroactiveKey);
            return retroactiveWhenYes ? flag : !flag;
        }
    }

    /**
     * The two channels keep separate globals, so each can be enabled, given a password and
     * backfilled on its own.
     */
    public static final Channel CHANNEL_OLD = new Channel(
        "stari", false,
        "webreports.enabled",
        "webreports.password",
        "webreports.retroactive_sent", false);
    public static final Channel CHANNEL_IZVJESTAJI = new Channel(
        "izvjestaji", true,
        "webreports.izvjestaji.enabled",
        "webreports.izvjestaji.password",
        "webreports.izvjestaji.retroactive_sent", false);

    /**
     * Appends one timestamped line to a yearly file named after db.name, creating C:/temp when it
     * is missing. It is static synchronized, so the timer, backfill and sendNow threads never
     * interleave within one write. Any failure is printed to stdout and swallowed, so logging can
     * never stop a send.
     */
    private static synchronized void log(String message) {
        try {
            String fileName = "C:/temp/webreports_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt";
            File f = new File(fileName);
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                pw.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + message);
            }
        } catch (Exception logEx) {
            System.out.println("[WebReports] Ne mogu upisati u log fajl: " + logEx.getMessage());
        }
    }

    /**
     * Renders the full stack trace as text so it can go into the log file, which only takes
     * strings.
     */
    private static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The one-argument form targets CHANNEL_IZVJESTAJI, so main only ever reaches that channel.
     */
    public WebReportsTimerTask(int programType) {
        this(programType, CHANNEL_IZVJESTAJI);
    }

    /**
     * Sets the window to today, 00:00:00 through 23:59:59 in the default time zone. Only hour,
     * minute and second are reset, so both dates keep the current millisecond.
     */
    public WebReportsTimerTask(int programType, Channel channel) {
        this.programType = programType;
        this.channel = channel;
        Calendar c = Calendar.getInstance();		
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        this.from = c.getTime();		
        // The same Calendar is reused, so to falls on the same calendar day as from.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        this.to = c.getTime();
    }

    /**
     * Opens the connection itself, hence run(false). The register's tables are loaded as the
     * program loads them, since the report carries the total on the open tables.
     */
    public static void main(String[] args){
        Base.open(DBConnectionPool.INSTANCE.connectionPool);
        UgoConfig.loadGlobals(true);
        new Kasa(UgoConfig.readInt("kasa.broj"));
        WebReportsTimerTask wrtt = new WebReportsTimerTask(1);
        wrtt.run(false);
        Base.close();
    }

    /**
     * Each channel gets its own enabled check and its own thread, so a disabled channel is skipped
     * without affecting the other.
     */
    public static void sendNow(final int programType) {
        // Instantno slanje na OBA kanala
        sendNow(programType, CHANNEL_OLD);
        sendNow(programType, CHANNEL_IZVJESTAJI);
    }

    /**
     * Returns at once and sends on a new thread after a 2 s pause. The enabled flag is checked
     * here to avoid starting a thread, and run(boolean) checks it again, so a flag turned off
     * during the pause still stops the send.
     */
    public static void sendNow(final int programType, final Channel channel) {
        // Provjera prije pokretanja niti
        if (!UgoConfig.readBoolGlobal(channel.enabledKey)) {
            log("[WebReports] sendNow PRESKOCENO (kanal " + channel.name + "): " + channel.enabledKey + " nije 'yes'");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Kratka pauza prije slanja
                try {
                    Thread.sleep(2000);
                    WebReportsTimerTask task = new WebReportsTimerTask(programType, channel);
                    // run(true) opens and closes an ActiveJDBC connection bound to this new
                    // thread, because connections opened by the caller are bound to the caller's
                    // thread.
                    task.run(true);
                    System.out.println("[WebReports] Instant slanje zavrseno (kanal " + channel.name + ").");
                    log("[WebReports] Instant slanje zavrseno (kanal " + channel.name + ").");
                } catch (Exception e) {
                    System.err.println("[WebReports] Greska kod instant slanja (kanal " + channel.name + "): " + e.getMessage());
                    log("[WebReports] GRESKA kod instant slanja (kanal " + channel.name + "): " + e.getClass().getName() + ": " + e.getMessage());
                    log(stackTraceToString(e));
                }
            }
        }.start();
    }

    /**
     * Backfills only CHANNEL_IZVJESTAJI.
     */
    public static void runRetroactive(int programType) {
        runRetroactive(programType, CHANNEL_IZVJESTAJI);
    }

    /**
     * Runs on its own thread with one connection opened for the whole loop, which is why each day
     * is sent with run(false). One task instance is reused, and only its from/to move.
     */
    public static void runRetroactive(final int programType, final Channel channel) {
        new Thread() {
            @Override
            public void run() {
                final WebReportsTimerTask task = new WebReportsTimerTask(programType, channel);
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                // Starts at January 1 of the current year and keeps the current time of day; the
                // loop resets the time before each use.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.MONTH, 0); //Prvi januar
                Calendar currentCal = Calendar.getInstance();
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                // Trace: c starts on January 1, and after each send it sits at the next day's
                // 23:59:59. The next day is sent only while that instant is before today's
                // midnight, so the last day sent is yesterday and today is left to the timer. On
                // January 1 the first test fails and nothing is sent, yet the flag is still
                // written.
                while(c.before(currentCal)){
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    task.from = c.getTime();
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);
                    task.to = c.getTime();
                    // Advancing here, before the send, is what makes the loop test look at the end
                    // of the following day.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    task.run(false);
                }
                // Written only after the loop ends, so if the thread dies earlier, the next
                // startChannel backfills again from January 1. A day whose send failed is only
                // logged, and the flag is still set.
                UgoConfig.writeGlobal(channel.retroactiveKey, "yes");
                Base.close();
            }
        }.start();
    }

    /**
     * Logs the channel's full state first, including the raw enabled value, so the log file shows
     * why a channel did or did not start.
     */
    public static void startChannel(int programType, Channel channel, boolean restricted) {
        boolean enabled = UgoConfig.readBoolGlobal(channel.enabledKey);
        String statusMsg = "[WebReports] Kanal '" + channel.name + "': restricted=" + restricted + ", licence=" + UgoConfig.licence
                + ", enabled=" + enabled + " (raw='" + UgoConfig.readGlobal(channel.enabledKey) + "')"
                + ", kasa.glavna=" + UgoConfig.readBool("kasa.glavna")
                + ", retroactive_sent=" + UgoConfig.readBoolGlobal(channel.retroactiveKey)
                + ", url='" + channel.url() + "'";
        System.out.println(statusMsg);
        log(statusMsg);
        // All four must hold: not restricted, a licence, the channel's enabled global, and
        // kasa.glavna for this register. Otherwise nothing is scheduled and no backfill starts.
        if (!restricted && UgoConfig.licence && enabled && UgoConfig.readBool("kasa.glavna")){
            System.out.println("[WebReports] Kanal '" + channel.name + "' OK -> pokrecem timer (i retroaktivno ako treba).");
            log("[WebReports] Kanal '" + channel.name + "' OK -> pokrecem timer (i retroaktivno ako treba).");
            // The backfill thread and the timer thread run concurrently, each with its own
            // connection. The period of 919000 ms is 15 min 19 s. Once a tick finds the task's day
            // over, it sends that day a last time and moves from/to to the current day. Each
            // call creates a new Timer thread.
            try {
                // The flag is read once here, and a running backfill sets it only when it
                // finishes, so a second startChannel during that time starts a second backfill.
                if (channel.shouldRunRetroactive()) {
                    runRetroactive(programType, channel);
                }
                //Prvo slanje odmah, zatim svakih ~15 minuta
                new Timer().scheduleAtFixedRate(new WebReportsTimerTask(programType, channel), 0, 919000);
            } catch (Exception eex) {
                eex.printStackTrace();
                log("[WebReports] GRESKA kod pokretanja kanala '" + channel.name + "': " + eex.getClass().getName() + ": " + eex.getMessage());
                log(stackTraceToString(eex));
            }
        } else {
            System.out.println("[WebReports] Kanal '" + channel.name + "' se NE pokrece.");
            log("[WebReports] Kanal '" + channel.name + "' se NE pokrece.");
        }
    }

    /**
     * On a tick past the end of the window, this sends twice: first the old day, then the new one.
     * Each send goes through run(true) with its own connection.
     */
    @Override
    public void run() {
        if (new Date().after(to)) {
            run(true);
            // A throwaway task is built only to reuse the constructor's calculation of today's
            // window.
            WebReportsTimerTask today = new WebReportsTimerTask(programType, channel);
            from = today.from;
            to = today.to;
        }
        run(true);
    }

    /**
     * Gathers and posts the report for the day in from/to. With openConnection false, the caller
     * must already hold an ActiveJDBC connection on this thread, as main and runRetroactive do.
     */
    public void run(boolean openConnection) {
        String reportsUrl = channel.url();
        // Both skip checks run before a connection is opened, so a skipped send touches neither
        // the database nor the network. The enabled global is re-read on every call, so turning it
        // off silences a running timer without cancelling it.
        if("yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
            log("[WebReports] PRESKOCENO (kanal " + channel.name + "): application.offline=yes");
            return;
        }
        if (!UgoConfig.readBoolGlobal(channel.enabledKey)) {
            log("[WebReports] PRESKOCENO (kanal " + channel.name + "): " + channel.enabledKey + " nije 'yes'");
            return;
        }
        if(openConnection) {
            Base.open(DBConnectionPool.INSTANCE.connectionPool);
        }
        try{
            String startMsg = "[WebReports] START slanje (kanal " + channel.name + ") za " + new SimpleDateFormat("yyyy-MM-dd").format(from) + " -> " + reportsUrl;
            System.out.println(startMsg);
            log(startMsg);
            // The password global, encoded as UTF-8 and then Base64, is the key passed to
            // Utils.encrypt for every report field; the password itself is not posted here.
            String encryptionKey=Base64.encodeBase64String(UgoConfig.readGlobal(channel.passwordKey).getBytes(StandardCharsets.UTF_8)).trim();
            try (CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build()) {
            // A new client is built per send and closed by try-with-resources. LaxRedirectStrategy
            // lets a redirect answering this POST be followed.
            HttpPost httpPost = new HttpPost(reportsUrl + "submit.php");
            List <NameValuePair> urlParameters = new ArrayList<>();
            // oib, place_id, program_type and date go as plain form fields; only the report bodies
            // are encrypted.
            urlParameters.add(new BasicNameValuePair("oib", UgoConfig.readGlobal("general.oib")));
            urlParameters.add(new BasicNameValuePair("place_id", UgoConfig.readGlobal("general.placeid")));
            urlParameters.add(new BasicNameValuePair("program_type", programType+""));
            urlParameters.add(new BasicNameValuePair("date", new SimpleDateFormat("yyyy-MM-dd").format(from)));
            String dailyReportEncrypted="", dailyReportRekapitulacijaEncrypted="", articlesReportEncrypted="", normativReportEncrypted="";
            // programType 1 sends the hospitality set and 2 the retail set; any other value posts
            // only the four plain fields. Reports are built and encrypted one after another, so an
            // exception in any getter aborts the whole post for that run.
            switch (programType){
                case 1:
                    dailyReportEncrypted=Utils.encrypt(getDailyReport().toString(),encryptionKey);
                    normativReportEncrypted=Utils.encrypt(getNormativReport().toString(),encryptionKey);
                    urlParameters.add(new BasicNameValuePair("daily_report_groups",dailyReportEncrypted));
                    urlParameters.add(new BasicNameValuePair("normativ_report",normativReportEncrypted));
                    urlParameters.add(new BasicNameValuePair("ns_total",Utils.encrypt(getNSTotal().toString(),encryptionKey)));
                    urlParameters.add(new BasicNameValuePair("naruceno_u_kuhinji_total",Utils.encrypt(getNarucenoUKuhinjiTotal().toString(),encryptionKey)));
                    urlParameters.add(new BasicNameValuePair("naruceno_u_kuhinji_total_price_doc",Utils.encrypt(getNarucenoUKuhinjiTotalPriceDoc().toString(),encryptionKey)));
                    // The open-tables total comes from memory rather than from the window, so a
                    // backfilled day carries the total at the moment of sending.
                    urlParameters.add(new BasicNameValuePair("otvoreni_stolovi_total",Utils.encrypt(getOtvoreniStoloviTotal().toString(),encryptionKey)));
                    urlParameters.add(new BasicNameValuePair("sales_report",Utils.encrypt(getSalesReport().toString(),encryptionKey)));
                    break;
                case 2:
                    //Kreiranje dnevnih izvještaja
                    dailyReportEncrypted=Utils.encrypt(getDailyReportRetail().toString(),encryptionKey);
                    dailyReportRekapitulacijaEncrypted=Utils.encrypt(getPorezRekapitRetail().toString(),encryptionKey);
                    articlesReportEncrypted=Utils.encrypt(getArticlesReport().toString(),encryptionKey);
                    urlParameters.add(new BasicNameValuePair("daily_report_groups",dailyReportEncrypted));
                    urlParameters.add(new BasicNameValuePair("daily_report_rekapitulacija",dailyReportRekapitulacijaEncrypted));
                    urlParameters.add(new BasicNameValuePair("articles_report",articlesReportEncrypted));
                    urlParameters.add(new BasicNameValuePair("sales_report",Utils.encrypt(getSalesReportRetail().toString(),encryptionKey)));
                    break;
            }
            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
            try (CloseableHttpResponse response=httpclient.execute(httpPost)) {
            // The status code and body are only logged, whatever the status; the next timer tick
            // is the next attempt.
            int statusCode = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity());
            String okMsg = "[WebReports] Server odgovorio (kanal " + channel.name + ", HTTP " + statusCode + "): " + result.trim();
            System.out.println(okMsg);
            log(okMsg);
            }
            }
        }catch(Exception eex){
            // Catches everything from building the reports to the HTTP exchange, so a failed day
            // is logged and the caller's loop or timer keeps running.
            String errMsg = "[WebReports] GRESKA (kanal " + channel.name + ", url=" + reportsUrl + "): " + eex.getClass().getName() + ": " + eex.getMessage();
            System.out.println(errMsg);
            eex.printStackTrace();
            log(errMsg);
            log(stackTraceToString(eex));
        }
        // Also reached after the catch, so a connection opened above is closed even when the send
        // threw an Exception.
        if(openConnection) {
            Base.close();
        }
    }

    public static void changePassword(String password, int programType) throws Exception {
        changePassword(password, programType, CHANNEL_IZVJESTAJI);
    }

    /**
     * Posts the new password, Base64-encoded but not encrypted, to pass.php. Unlike run(boolean),
     * it needs no database connection and lets every exception reach the caller; in debug_mode the
     * channel URL is replaced by a localhost one.
     */
    public static void changePassword(String password, int programType, Channel channel) throws Exception {
        String reportsUrl = channel.url();
        if(UgoConfig.readBool("debug_mode")){
            reportsUrl = "http://localhost/webreporti/";
        }
        String passB64=Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8)).trim();
        try (CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build()) {
        HttpPost httpPost = new HttpPost(reportsUrl + "pass.php");
        List <NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("oib", UgoConfig.readGlobal("general.oib")));
        urlParameters.add(new BasicNameValuePair("place_id", UgoConfig.readGlobal("general.placeid")));
        urlParameters.add(new BasicNameValuePair("program_type", programType+""));
        urlParameters.add(new BasicNameValuePair("pass", passB64));
        httpPost.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
        try (CloseableHttpResponse response=httpclient.execute(httpPost)) {
        // The body is read and discarded; consuming the entity releases the connection before the
        // client closes.
        EntityUtils.toString(response.getEntity());
        }
        }
    }

    /**
     * Parses a fixed-width text report into one JSON array per payment section, keyed by the
     * trimmed heading line. Lines are trimmed first, so columns count from the first non-blank
     * character.
     */
    private JSONObject getDailyReportGroups(String report) throws JSONException {
        String[] lines = report.split("\n");
        JSONObject naciniPlacanja = new JSONObject();
        JSONArray details = new JSONArray();

        // skipLines counts the lines still to drop after a section heading or a --- separator.
        int skipLines = 0;
        String key=null;
        boolean inReadPart=false;

        for(String s : lines){
            s = s.trim();
            if ("".equals(s) || s.startsWith("===")) {
                continue;
            }
            // The totals marker ends parsing and stores the open section. A section without rows
            // is never added, and if the marker is missing, the last section is lost.
            if(s.startsWith("U K U P N O")){
                if(key != null && details.length() > 0){
                    naciniPlacanja.put(key, details);
                }
                break;
            }
            if(skipLines > 0){
                skipLines--;
                continue;
            }
            // These four prefixes start a section, and the heading's full text becomes the key.
            // Two identical headings therefore write to the same key, and the later one wins.
            if(s.startsWith("Gotovinski promet (nov") || s.startsWith("Virmanski Transakcijski ra") || s.startsWith("Gotovinski (Karti") || s.startsWith("Ostalo")){
                if(key != null && details.length() > 0){
                    naciniPlacanja.put(key, details);
                }
                inReadPart=true;
                key=s;
                details=new JSONArray();
                skipLines=2;
                continue;
            }
            // Inside a section, a --- line is skipped together with the next two lines.
            if(inReadPart && s.startsWith("---")){
                skipLines=2;
                continue;
            }
            if(inReadPart){
                JSONObject tmp=new JSONObject();
                // Columns are 0-9 group_name, 11-19 pdv, 21-28 pnp and 30 onward ukupno, with
                // commas removed, so 1,234.50 parses as 1234.5. A row shorter than 30 characters
                // or a non-numeric column throws, and the exception leaves the method.
                tmp.put("group_name", s.substring(0,10).trim());
                tmp.put("pdv", Double.parseDouble(s.substring(11,20).replace(",","")));
                tmp.put("pnp", Double.parseDouble(s.substring(21,29).replace(",","")));
                tmp.put("ukupno", Double.parseDouble(s.substring(30).replace(",","")));
                details.put(tmp);
            }
        }

        return naciniPlacanja;
    }

    /**
     * Reads the tax recap between the totals marker and the line starting "Polog nov". Lines are
     * not trimmed here, so the fixed columns count from the start of the line.
     */
    private JSONObject getPorezRekapitulacijaParsed(String report) throws JSONException {
        String[] lines=report.split("\n");
        boolean parsingStarted=false;
        int linesToSkip=0;

        JSONObject taxes=new JSONObject();
        JSONArray detailed=new JSONArray();
        JSONObject tax=null;
        JSONObject tmp=null;

        for(String s : lines){
            if(s.startsWith("U K U P N O")){
                parsingStarted=true;
                continue;
            }
            if(s.startsWith("Polog nov")){
                break;
            }
            if(parsingStarted){
                if(linesToSkip>0) {
                    linesToSkip--;
                    continue;
                }
                // A PDV or PNP header stores the previous tax and opens the next one. The text
                // before the first colon is the name and the text after it is ukupno, so "PDV 25%:
                // 120.00" gives name "PDV 25%" and ukupno 120.0. The line after a header is
                // skipped, and a later header with the same name replaces the earlier entry.
                if (s.startsWith("PDV") || s.startsWith("PNP")){
                    if(tax!=null){
                        if(detailed.length()>0){
                            tax.put("detailed", detailed);
                        }
                        taxes.put(tax.getString("name"), tax);
                    }
                    tax=new JSONObject();
                    tax.put("name",s.split(":")[0].trim());
                    tax.put("ukupno", Double.parseDouble(s.split(":")[1].trim()));
                    detailed=new JSONArray();
                    linesToSkip=1;

                    continue;
                }
                // Only PDV sections collect detail rows; rows under a PNP header are read and
                // dropped. A row between the marker and the first header leaves tax null and
                // throws here.
                if(tax.getString("name").startsWith("PDV")){
                    tmp=new JSONObject();
                    // Detail columns are 0-12 Osnovica, 13-24 PDV and 25-36 PNP. Commas are not
                    // removed here, so a value with a thousands separator makes parsing throw.
                    tmp.put("Osnovica", Double.parseDouble(s.substring(0,13)));
                    tmp.put("PDV", Double.parseDouble(s.substring(13,25)));
                    tmp.put("PNP", Double.parseDouble(s.substring(25,37)));
                    detailed.put(tmp);
                }
            }
        }
        // Stores the last open tax, since inside the loop only a following header stores one.
        if(tax!=null){
            if(detailed.length()>0){
                tax.put("detailed", detailed);
            }
            taxes.put(tax.getString("name"), tax);
        }

        return taxes;
    }

    /**
     * Reads rows between the header starting "Naziv           Koli" and the next === line. Lines
     * are trimmed, with columns 0-15 naziv, 16-23 kolicina, 24-31 cena and 32 onward ukupno.
     */
    private JSONArray getNormativReport(String report) throws JSONException {
        String[] lines=report.split("\n");
        boolean parsingStarted=false;

        JSONArray result=new JSONArray();
        JSONObject tmp=null;

        for(String s : lines){
            s=s.trim();
            if("".equals(s)) continue;
            if(s.startsWith("Naziv           Koli")){
                parsingStarted=true;
                continue;
            }
            if(parsingStarted){
                // Blank lines inside the table were already skipped above, so only a === line ends
                // it.
                if(s.startsWith("===")) break;
                tmp=new JSONObject();
                tmp.put("naziv", s.substring(0,16).trim());
                tmp.put("kolicina", Double.parseDouble(s.substring(16,24)));
                tmp.put("cena", Double.parseDouble(s.substring(24,32)));
                tmp.put("ukupno", Double.parseDouble(s.substring(32)));
                result.put(tmp);
            }
        }

        return result;
    }

    /**
     * Like getDailyReportGroups, but parsing starts after the DATUM line, which also skips one
     * more line, and ends at the first === after it. The retail columns differ, each section's
     * rows are wrapped as {"groups": [...]}, and a second pass adds povratna_naknada.
     */
    private JSONObject getDailyReportGroupsRetail(String report) throws JSONException {
        String[] lines=report.split("\n");
        boolean parsingStarted=false;
        boolean inReadPart=false;
        int linesToSkip=0;

        JSONObject naciniPlacanja=new JSONObject();
        JSONArray details=new JSONArray();
        String key=null;

        for(String s : lines){
            s = s.trim();
            if("".equals(s)){
                continue;
            }
            if(s.startsWith("DATUM")){
                parsingStarted=true;
                linesToSkip=1;
                continue;
            }
            if(parsingStarted){
                // Lines before DATUM are ignored entirely, so an earlier === does not stop the
                // scan; the section open here is stored before leaving.
                if(s.startsWith("===")){
                    if(key != null && details.length() > 0){
                        naciniPlacanja.put(key, details);
                    }
                    break;
                }
                if(linesToSkip>0){
                    linesToSkip--;
                    continue;
                }
                if(s.startsWith("Gotovinski promet (nov") || s.startsWith("Virmanski Transakcijski ra") || s.startsWith("Gotovinski (Karti") || s.startsWith("Ostalo")){
                    if(key != null && details.length() > 0){
                        naciniPlacanja.put(key, details);
                    }
                    inReadPart=true;
                    key=s;
                    details=new JSONArray();
                    linesToSkip=2;
                    continue;
                }
                if(inReadPart && s.startsWith("---")){
                    // Here a --- line skips itself and three more lines, one more than after a
                    // heading.
                    linesToSkip=3;
                    continue;
                }
                if(inReadPart){
                    JSONObject tmp=new JSONObject();
                    // Columns are 0-16 opis, 18-25 pdv and 27 onward ukupno. Commas are removed
                    // first, so 1,250.00 parses as 1250.0.
                    tmp.put("opis", s.substring(0,17).trim());
                    tmp.put("pdv", Double.parseDouble(s.substring(18,26).replace(",","")));
                    tmp.put("ukupno", Double.parseDouble(s.substring(27).replace(",","")));
                    details.put(tmp);
                }
            }
        }
        // Each section array moves under a "groups" key so that povratna_naknada can sit beside it
        // in the same object.
        JSONObject res=new JSONObject();

        Iterator<String> iter=naciniPlacanja.keys();
        while(iter.hasNext()){
            String kk=iter.next();
            JSONObject tmp=new JSONObject();
            tmp.put("groups", naciniPlacanja.get(kk));
            res.put(kk, tmp);
        }

        // The second pass works on untrimmed lines, so a heading counts only if it starts at
        // column 0, and its text must equal the trimmed key for the lookup to find an object.
        // optJSONObject returns null for a null key or for a section that had no rows, so such
        // lines are ignored. The value is read from column 29 onward.
        key=null;
        for(String s : lines){
            if(s.startsWith("Gotovinski promet (nov") || s.startsWith("Virmanski Transakcijski ra") || s.startsWith("Gotovinski (Karti") || s.startsWith("Ostalo")){
                key=s;
            }
            if(s.startsWith("Od toga povratna naknada") && res.optJSONObject(key)!=null){
                ((JSONObject)res.get(key)).put("povratna_naknada", Double.parseDouble(s.substring(29)));
            }
        }

        return res;
    }

    /**
     * Reads tax totals after the totals marker, from trimmed lines. A PDV line opens an entry
     * keyed by its first 10 characters, with ukupno from column 12; any other line sets
     * povratna_naknada from column 18 on the current entry, overwriting an earlier value.
     */
    private JSONObject getPorezRekapitulacijaRetail(String report) throws JSONException {
        String[] lines=report.split("\n");
        boolean parsingStarted=false;

        JSONObject taxes=new JSONObject();
        JSONObject tmp=null;
        String key=null;

        for(String s : lines){
            s = s.trim();
            if("".equals(s)) {
                continue;
            }
            if(s.startsWith("U K U P N O")){
                parsingStarted=true;
                continue;
            }
            // This check comes before the parsingStarted test, so the line ends the scan even
            // before the marker. Its value from column 29 goes in as ukupno_povn, next to the tax
            // entries.
            if(s.startsWith("UK POVRATNA NAKNADA")){
                taxes.put("ukupno_povn", Double.parseDouble(s.substring(29)));
                break;
            }
            if(parsingStarted){
                if(s.startsWith("PDV")){
                    if(tmp!=null){
                        taxes.put(key, tmp);
                    }
                    key=s.substring(0,10);
                    tmp=new JSONObject();
                    tmp.put("ukupno", Double.parseDouble(s.substring(12)));
                }else{
                    // A non-PDV line after the marker but before the first PDV line leaves tmp
                    // null and throws here.
                    tmp.put("povratna_naknada", Double.parseDouble(s.substring(18)));
                }
            }
        }

        // Stores the last entry, since inside the loop only the next PDV line stores one.
        if(tmp!=null){
            taxes.put(key, tmp);
        }

        return taxes;
    }

    /**
     * Builds one array per payment type, each row being one tax group with its gross total and its
     * pdv and pnp shares. The same SQL runs four times with payment_types.type bound to 2 for
     * gotovina, 4 for virmanski, 1 for kartice and 3 for ostalo.
     */
    private JSONObject getDailyReport() throws JSONException {
        JSONObject result=new JSONObject();

        // pdv and pnp are taken out of the gross price as price*tax/(100+tax_1+tax_2). For
        // example, price 128 with tax_1 25 and tax_2 3 gives pdv 128*25/128 = 25 and pnp 128*3/128
        // = 3. The window goes into the SQL as text and is inclusive at both ends.
        String sql = "SELECT payment_types.name as payment_type_name, tax_groups.name AS tgname, SUM(sale_items.price) AS group_price, "+
                "SUM(sale_items.price*sale_items.tax_1/(100+sale_items.tax_1+sale_items.tax_2)) as pdv,"+
                "SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_1+sale_items.tax_2)) as pnp "+
                "FROM sale_items "+
                "LEFT JOIN sales ON sale_items.sale_id=sales.id "+
                "LEFT JOIN products ON sale_items.product_id=products.id "+
                "LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id "+
                "LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id "+
                "WHERE payment_types.type=?  AND sales.date >='"+sdf.format(from)+"' AND sales.date <='"+sdf.format(to)+"' "+
                "GROUP BY payment_types.id,products.tax_group_id "+
                "ORDER BY products.tax_group_id, products.name;";

        // HashMap order only decides the order in which the four keys are put, which does not
        // change a JSON object keyed by name.
        HashMap<String,List<Map>> mapa=new HashMap<>();
        mapa.put("gotovina", Base.findAll(sql,2));
        mapa.put("virmanski", Base.findAll(sql,4));
        mapa.put("kartice", Base.findAll(sql,1));
        mapa.put("ostalo", Base.findAll(sql,3));

        for(String t:mapa.keySet()){
            JSONArray details=new JSONArray();
            for(Map x:mapa.get(t)){
                // A row is kept when it has a tax group name or a nonzero total, so an unnamed
                // group is still sent if it carried money. Each row map becomes a JSON object
                // keyed by its column aliases.
                if(Utils.exists((String)x.get("tgname")) || ((BigDecimal)x.get("group_price")).compareTo(BigDecimal.ZERO)!=0) details.put(new JSONObject(x));
            }
            result.put(t, details);
        }

        return result;
    }

    /**
     * Returns one row per product and per price factor base_price*(100-discount_percent), so a
     * product sold at two discounts yields two rows. price is the average unit price: 3 units
     * totalling 7.50 give 2.50.
     */
    public JSONArray getNormativReport() {
        JSONArray result=new JSONArray();
        String sql="SELECT p.name, SUM(si.amount) as amount, SUM(si.price)/SUM(si.amount) as price, SUM(si.price) as total_price  FROM sale_items si INNER JOIN products p on si.product_id=p.id INNER JOIN tax_groups t on p.tax_group_id=t.id INNER JOIN sales s on si.sale_id=s.id "+
            " WHERE 1  AND s.date >='"+sdf.format(from)+"' AND s.date <='"+sdf.format(to) +"' "+
            " GROUP BY p.id,si.base_price*(100-si.discount_percent) ";

        List<Map> mapa=Base.findAll(sql);
        for(Map x:mapa){
            if(Utils.exists((String)x.get("name")) && ((BigDecimal)x.get("total_price")).compareTo(BigDecimal.ZERO)!=0){
                BigDecimal price = (BigDecimal) x.get("price");
                // Rows without a name or with a zero total are dropped above; a row whose average
                // price came back null is dropped here.
                if (price == null) {
                    continue;
                }
                result.put(new JSONObject(x));
            }
        }
        return result;
    }

    /**
     * Returns the number after "UKUPNO NARUDZBI:", a decimal comma (the report is formatted in
     * the default locale, hr_HR on a register) read as a point, or 0 when the line is missing. A
     * value that does not parse throws.
     */
    private Double getNSTotal() {
        String report = AsciiDocMaker.makeOrderControl(from, to, false);
        String[] temp = report.split("\n");

        for(String s:temp){
            if(s.startsWith("UKUPNO NARUDZBI:")){
                s = s.replace("UKUPNO NARUDZBI:", "");
                return Double.parseDouble(s.replace(",", "."));
            }
        }

        return 0d;
    }

    /**
     * Sums amount*price over kitchen rows in the window. SUM over no rows gives null, which
     * becomes 0, and the cell is parsed through toString, so any numeric type the driver returns
     * works.
     */
    private Double getNarucenoUKuhinjiTotal(){
        String sql="SELECT SUM(amount*price) AS total FROM kitchen WHERE date>='"+sdf.format(from)+"' AND date<='"+sdf.format(to)+"'";
        Object res=Base.firstCell(sql);
        if(res==null){
            return 0d;
        }
        return Double.parseDouble(res.toString());
    }

    /**
     * Same as getNarucenoUKuhinjiTotal, but sums the price_doc column.
     */
    private Double getNarucenoUKuhinjiTotalPriceDoc(){
        String sql="SELECT SUM(price_doc) AS total FROM kitchen WHERE date>='"+sdf.format(from)+"' AND date<='"+sdf.format(to)+"'";
        Object res=Base.firstCell(sql);
        if(res==null){
            return 0d;
        }
        return Double.parseDouble(res.toString());
    }

    /**
     * Adds getPrice of every table Kasa currently holds and ignores from/to. It therefore needs
     * Kasa loaded, as main does, and reflects the moment of sending.
     */
    private Double getOtvoreniStoloviTotal() {
        java.math.BigDecimal total=java.math.BigDecimal.ZERO;
        for(UTable ut: Kasa.allTables.values()){
            total=total.add(ut.getPrice());
        }
        return total.doubleValue();
    }

    /**
     * Retail counterpart of getDailyReport over retail_items and articles, with the same four
     * payment type values. pdv is taken from the price net of feedback_compensation: price 12.60,
     * compensation 0.10 and tax_1 25 give 12.50*25/125 = 2.50, and COALESCE turns an all-null sum
     * into 0.
     */
    private JSONObject getDailyReportRetail() throws JSONException {
        JSONObject result = new JSONObject();

        String sql= "SELECT payment_types.name as payment_type_name, "+
                "tax_groups.name AS tgname, SUM(retail_items.price) AS group_price, "+
                "SUM(retail_items.feedback_compensation) AS group_feedback_compensation, "+
                "COALESCE(SUM((retail_items.price - retail_items.feedback_compensation)*retail_items.tax_1/(100+retail_items.tax_1)),0) as pdv, "+
                "sales.created_by as creator "+
                "FROM retail_items "+
                "LEFT JOIN sales ON retail_items.sale_id=sales.id "+
                "LEFT JOIN articles ON retail_items.article_id=articles.id "+
                "LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id "+
                "LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id "+
                "WHERE payment_types.type=?  AND sales.date >='"+sdf.format(from)+"' AND sales.date <='"+sdf.format(to)+"' "+
                "GROUP BY payment_types.id,articles.tax_group_id "+
                "ORDER BY articles.tax_group_id, articles.name";

        HashMap<String,List<Map>> mapa=new HashMap<>();
        mapa.put("gotovina", Base.findAll(sql,2));
        mapa.put("virmanski", Base.findAll(sql,4));
        mapa.put("kartice", Base.findAll(sql,1));
        mapa.put("ostalo", Base.findAll(sql,3));

        for(String t:mapa.keySet()){
            JSONArray details=new JSONArray();
            for(Map x:mapa.get(t)){
                // Same keep rule as getDailyReport: a tax group name or a nonzero total.
                if(Utils.exists((String)x.get("tgname")) || ((BigDecimal)x.get("group_price")).compareTo(BigDecimal.ZERO)!=0) details.put(new JSONObject(x));
            }
            result.put(t, details);
        }

        return result;
    }

    /**
     * Returns one row per tax_1 rate over the whole window, with the summed feedback compensation
     * as povn. tax uses the same net-of-compensation formula as getDailyReportRetail, and every
     * row is kept.
     */
    private JSONArray getPorezRekapitRetail() throws JSONException {
        JSONArray result=new JSONArray();
        String sql = "SELECT retail_items.tax_1 as pdv, SUM(retail_items.feedback_compensation) as povn , "+
                "COALESCE(SUM((retail_items.price-retail_items.feedback_compensation)*(retail_items.tax_1)/(100+retail_items.tax_1)),0) as tax "+
                "FROM retail_items "+
                "LEFT JOIN sales ON retail_items.sale_id=sales.id "+
                "LEFT JOIN articles ON retail_items.article_id=articles.id "+
                "LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id "+
                "WHERE sales.date >='"+sdf.format(from)+"' AND sales.date <='"+sdf.format(to)+"' "+
                "GROUP BY retail_items.tax_1 "+
                "ORDER BY articles.tax_group_id, articles.name;";
        List<Map> por=Base.findAll(sql);
        for(Map p:por){
            result.put(new JSONObject(p));
        }
        return result;
    }

    /**
     * Returns one row per article and per unit price ri.price/ri.amount, with summed amount and
     * total_price. Rows without a name or with a zero total are dropped.
     */
    private JSONArray getArticlesReport() throws JSONException {
        JSONArray result=new JSONArray();

        String sql= "select a.name as name, a.barcode as barcode, a.unit as unit, a.id as id, sum(ri.amount) as amount, (ri.price/ri.amount) as price, sum(ri.price) as total_price, ri.tax_1 as pdv, ri.price_buy as price_buyri , a.price_buy as price_buy "+
                "from sales s, retail_items ri left join articles a on ri.article_id=a.id "+
                "where s.id=ri.sale_id and 1 "+
                "AND DATE(s.date) >='"+sdf.format(from)+"' AND DATE(s.date) <='"+sdf.format(to)+"' "+
                "group by a.id,price order by a.name, a.id ";

        List<Map> mapa=Base.findAll(sql);
        for(Map x:mapa){
            if(Utils.exists((String)x.get("name")) && ((BigDecimal)x.get("total_price")).compareTo(BigDecimal.ZERO)!=0){
                result.put(new JSONObject(x));
            }
        }

        return result;
    }

    // Schema: sale_items(id, sale_id, product_id, amount, base_price, price,
    //                    discount_percent, tax_1, tax_2, comment, canceled_by)
    //         sales(id, number, date, price, payment_type_id, jir, kod, paragon,
    //               note, general_note, rounding, broj_stavka, user_id, customer_id,
    //               sale_id_storno, canceled_by)
    //         retail_items(id, sale_id, article_id, amount, amount_divider,
    //                      base_price, price, discount_percent, tax_1, tax_2, canceled_by)

    private JSONArray getSalesReport() throws JSONException {
        // Builds one JSON object per sale in the window, newest first, with payment type,
        // operator, customer, eracun status and items. Two queries run, one for sale headers and
        // one for all their items, and the items are attached in memory by sale_id instead of
        // being queried per sale.
        JSONArray result = new JSONArray();
        String dfrom = sdf.format(from);
        String dto   = sdf.format(to);

        // 1) Sve sales za period (uključujući storno/canceled)
        String sqlHeader = "SELECT s.id, s.number, s.date, s.price, s.payment_type_id, "
            + "       s.jir, s.kod, s.paragon, s.note, s.general_note, s.rounding, "
            + "       s.broj_stavka, s.canceled_by, "
            + "       sst.number AS storno_number, "
            + "       pt.name AS pt_name, pt.full_name AS pt_full_name, pt.type AS pt_type, "
            + "       u.id AS u_id, u.oib AS u_oib, u.full_name AS u_full_name, u.username AS u_username, "
            + "       c.id AS c_id, c.name AS c_name, c.oib AS c_oib, c.address AS c_address, "
            + "       c.city AS c_city, c.zip AS c_zip, c.email AS c_email, c.tip_kupca AS c_tip_kupca, "
            + "       (SELECT er.status FROM eracun er "
            + "          WHERE er.br_racuna = s.number "
            + "            AND (er.tip_poruke IS NULL OR er.tip_poruke <> 'Kopija') "
            + "          ORDER BY er.id DESC LIMIT 1) AS eracun_status "
            + "FROM sales s "
            + "LEFT JOIN payment_types pt ON pt.id = s.payment_type_id "
            + "LEFT JOIN users u          ON u.id  = s.user_id "
            + "LEFT JOIN customers c      ON c.id  = s.customer_id "
            + "LEFT JOIN sales sst        ON sst.id = s.sale_id_storno "
            + "WHERE s.date >= '" + dfrom + "' AND s.date <= '" + dto + "' "
            + "ORDER BY s.date DESC";

        // The subquery takes the status of the eracun row with the highest id for the sale's
        // number, ignoring rows whose tip_poruke is 'Kopija'; if no row matches, it yields null.
        List<Map> sales = Base.findAll(sqlHeader);
        // With no sales, the item query is skipped and an empty array is returned.
        if(sales.isEmpty()) {
            return result;
        }

        // 2) Sve sale_items za period u jednom query-ju (mapa po sale_id)
        String sqlItems = "SELECT si.id, si.sale_id, si.product_id, si.amount, si.base_price, si.price, "
            + "       si.discount_percent, si.tax_1, si.tax_2, si.comment, si.canceled_by, "
            + "       p.name AS p_name, p.unts AS p_unts "
            + "FROM sale_items si "
            + "JOIN sales s     ON s.id = si.sale_id "
            + "LEFT JOIN products p ON p.id = si.product_id "
            + "WHERE s.date >= '" + dfrom + "' AND s.date <= '" + dto + "' "
            + "ORDER BY si.sale_id, si.id";

        List<Map> allItems = Base.findAll(sqlItems);
        // Groups items by sale_id in SQL order, so each sale's items stay in id order. Items are
        // fetched by a separate query, so an item whose sale is missing from the header list is
        // never attached.
        Map<Integer, JSONArray> itemsBySaleId = new HashMap<>();
        for(Map it : allItems) {
            // sale_id is read through Number, so the driver's integer type does not matter, and it
            // matches the key built from s.id below.
            Integer saleId = ((Number) it.get("sale_id")).intValue();
            JSONArray arr = itemsBySaleId.get(saleId);
            if(arr == null) {
                arr = new JSONArray();
                itemsBySaleId.put(saleId, arr);
            }
            JSONObject item = new JSONObject();
            item.put("id", it.get("id"));
            item.put("product_id", it.get("product_id"));
            item.put("name", Utils.notNull((String) it.get("p_name")));
            item.put("unts", Utils.notNull((String) it.get("p_unts")));
            item.put("amount", it.get("amount"));
            item.put("base_price", it.get("base_price"));
            item.put("price", it.get("price"));
            item.put("discount_percent", it.get("discount_percent"));
            item.put("tax_1", it.get("tax_1"));
            item.put("tax_2", it.get("tax_2"));
            item.put("comment", Utils.notNull((String) it.get("comment")));
            // canceled is true when canceled_by holds any value; the value itself is not sent.
            item.put("canceled", it.get("canceled_by") != null);
            arr.put(item);
        }

        // 3) Sastavi finalni rezultat
        java.text.SimpleDateFormat dtFmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(Map s : sales) {
            JSONObject o = new JSONObject();
            Integer saleId = ((Number) s.get("id")).intValue();
            o.put("id", saleId);
            o.put("number", Utils.notNull((String) s.get("number")));
            // The date is cast to java.util.Date, which a JDBC Timestamp is, and formatted to the
            // second; a null date becomes an empty string.
            java.util.Date d = (java.util.Date) s.get("date");
            o.put("date", d != null ? dtFmt.format(d) : "");
            o.put("price", s.get("price"));
            o.put("payment_type_id", s.get("payment_type_id"));
            o.put("payment_type", Utils.notNull((String) s.get("pt_name")));
            o.put("payment_type_full", Utils.notNull((String) s.get("pt_full_name")));
            o.put("payment_type_mask", s.get("pt_type"));
            // storniran is true when canceled_by is set, while sale_id_storno_number carries the
            // number of the sale linked through sale_id_storno.
            o.put("storniran", s.get("canceled_by") != null);
            o.put("sale_id_storno_number", Utils.notNull((String) s.get("storno_number")));
            o.put("jir", Utils.notNull((String) s.get("jir")));
            o.put("kod", Utils.notNull((String) s.get("kod")));
            o.put("paragon", Utils.notNull((String) s.get("paragon")));
            o.put("note", Utils.notNull((String) s.get("note")));
            o.put("general_note", Utils.notNull((String) s.get("general_note")));
            o.put("rounding", s.get("rounding"));
            // broj_stavka defaults to 0 when null, unlike rounding, which is passed as it comes.
            o.put("broj_stavka", s.get("broj_stavka") != null ? s.get("broj_stavka") : 0);

            // The operator object is always present, even when no user matched and the left join
            // yields null columns.
            JSONObject op = new JSONObject();
            op.put("id", s.get("u_id"));
            op.put("oib", Utils.notNull((String) s.get("u_oib")));
            op.put("full_name", Utils.notNull((String) s.get("u_full_name")));
            op.put("username", Utils.notNull((String) s.get("u_username")));
            o.put("operator", op);

            JSONObject cu = new JSONObject();
            // customer stays an empty object when the sale has no customer, so the key is always
            // present.
            if(s.get("c_id") != null) {
                cu.put("id", s.get("c_id"));
                cu.put("name", Utils.notNull((String) s.get("c_name")));
                cu.put("oib", Utils.notNull((String) s.get("c_oib")));
                cu.put("address", Utils.notNull((String) s.get("c_address")));
                cu.put("city", Utils.notNull((String) s.get("c_city")));
                cu.put("zip", Utils.notNull((String) s.get("c_zip")));
                cu.put("email", Utils.notNull((String) s.get("c_email")));
                cu.put("tip_kupca", Utils.notNull((String) s.get("c_tip_kupca")));
            }
            o.put("customer", cu);

            String eracunStatus = (String) s.get("eracun_status");
            o.put("has_eracun", eracunStatus != null);
            // JSONObject.NULL keeps the key in the output, whereas org.json's put with a plain
            // null removes the key.
            o.put("eracun_status", eracunStatus != null ? eracunStatus : JSONObject.NULL);

            // A sale without items gets an empty array rather than a missing key.
            JSONArray items = itemsBySaleId.get(saleId);
            o.put("items", items != null ? items : new JSONArray());

            result.put(o);
        }

        return result;
    }

    /**
     * Retail version of getSalesReport, with the same header query and output shape. Items come
     * from retail_items and carry article name, barcode, unit, unts and amount_divider, but no
     * comment.
     */
    private JSONArray getSalesReportRetail() throws JSONException {
        JSONArray result = new JSONArray();
        String dfrom = sdf.format(from);
        String dto   = sdf.format(to);

        String sqlHeader = "SELECT s.id, s.number, s.date, s.price, s.payment_type_id, "
            + "       s.jir, s.kod, s.paragon, s.note, s.general_note, s.rounding, "
            + "       s.broj_stavka, s.canceled_by, "
            + "       sst.number AS storno_number, "
            + "       pt.name AS pt_name, pt.full_name AS pt_full_name, pt.type AS pt_type, "
            + "       u.id AS u_id, u.oib AS u_oib, u.full_name AS u_full_name, u.username AS u_username, "
            + "       c.id AS c_id, c.name AS c_name, c.oib AS c_oib, c.address AS c_address, "
            + "       c.city AS c_city, c.zip AS c_zip, c.email AS c_email, c.tip_kupca AS c_tip_kupca, "
            + "       (SELECT er.status FROM eracun er "
            + "          WHERE er.br_racuna = s.number "
            + "            AND (er.tip_poruke IS NULL OR er.tip_poruke <> 'Kopija') "
            + "          ORDER BY er.id DESC LIMIT 1) AS eracun_status "
            + "FROM sales s "
            + "LEFT JOIN payment_types pt ON pt.id = s.payment_type_id "
            + "LEFT JOIN users u          ON u.id  = s.user_id "
            + "LEFT JOIN customers c      ON c.id  = s.customer_id "
            + "LEFT JOIN sales sst        ON sst.id = s.sale_id_storno "
            + "WHERE s.date >= '" + dfrom + "' AND s.date <= '" + dto + "' "
            + "ORDER BY s.date DESC";

        List<Map> sales = Base.findAll(sqlHeader);
        if(sales.isEmpty()) {
            return result;
        }

        // Items are limited by joining sales over the same window, so they cover the sales the
        // header query returns.
        String sqlItems = "SELECT ri.id, ri.sale_id, ri.article_id, ri.amount, ri.amount_divider, "
            + "       ri.base_price, ri.price, ri.discount_percent, ri.tax_1, ri.tax_2, "
            + "       ri.canceled_by, "
            + "       a.name AS a_name, a.barcode AS a_barcode, a.unit AS a_unit, a.unts AS a_unts "
            + "FROM retail_items ri "
            + "JOIN sales s     ON s.id = ri.sale_id "
            + "LEFT JOIN articles a ON a.id = ri.article_id "
            + "WHERE s.date >= '" + dfrom + "' AND s.date <= '" + dto + "' "
            + "ORDER BY ri.sale_id, ri.id";

        List<Map> allItems = Base.findAll(sqlItems);
        Map<Integer, JSONArray> itemsBySaleId = new HashMap<>();
        for(Map it : allItems) {
            Integer saleId = ((Number) it.get("sale_id")).intValue();
            JSONArray arr = itemsBySaleId.get(saleId);
            if(arr == null) {
                arr = new JSONArray();
                itemsBySaleId.put(saleId, arr);
            }
            JSONObject item = new JSONObject();
            item.put("id", it.get("id"));
            item.put("article_id", it.get("article_id"));
            item.put("name", Utils.notNull((String) it.get("a_name")));
            item.put("barcode", Utils.notNull((String) it.get("a_barcode")));
            item.put("unit", Utils.notNull((String) it.get("a_unit")));
            item.put("unts", Utils.notNull((String) it.get("a_unts")));
            item.put("amount", it.get("amount"));
            item.put("amount_divider", it.get("amount_divider"));
            item.put("base_price", it.get("base_price"));
            item.put("price", it.get("price"));
            item.put("discount_percent", it.get("discount_percent"));
            item.put("tax_1", it.get("tax_1"));
            item.put("tax_2", it.get("tax_2"));
            item.put("canceled", it.get("canceled_by") != null);
            arr.put(item);
        }

        // A local formatter gives the sale dates second precision; it is separate from sdf, which
        // was only used for the window bounds.
        java.text.SimpleDateFormat dtFmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(Map s : sales) {
            JSONObject o = new JSONObject();
            Integer saleId = ((Number) s.get("id")).intValue();
            o.put("id", saleId);
            o.put("number", Utils.notNull((String) s.get("number")));
            java.util.Date d = (java.util.Date) s.get("date");
            o.put("date", d != null ? dtFmt.format(d) : "");
            o.put("price", s.get("price"));
            o.put("payment_type_id", s.get("payment_type_id"));
            o.put("payment_type", Utils.notNull((String) s.get("pt_name")));
            o.put("payment_type_full", Utils.notNull((String) s.get("pt_full_name")));
            o.put("payment_type_mask", s.get("pt_type"));
            o.put("storniran", s.get("canceled_by") != null);
            o.put("sale_id_storno_number", Utils.notNull((String) s.get("storno_number")));
            o.put("jir", Utils.notNull((String) s.get("jir")));
            o.put("kod", Utils.notNull((String) s.get("kod")));
            o.put("paragon", Utils.notNull((String) s.get("paragon")));
            o.put("note", Utils.notNull((String) s.get("note")));
            o.put("general_note", Utils.notNull((String) s.get("general_note")));
            o.put("rounding", s.get("rounding"));
            o.put("broj_stavka", s.get("broj_stavka") != null ? s.get("broj_stavka") : 0);

            JSONObject op = new JSONObject();
            op.put("id", s.get("u_id"));
            op.put("oib", Utils.notNull((String) s.get("u_oib")));
            op.put("full_name", Utils.notNull((String) s.get("u_full_name")));
            op.put("username", Utils.notNull((String) s.get("u_username")));
            o.put("operator", op);

            JSONObject cu = new JSONObject();
            // As in getSalesReport, customer fields are filled only when a customer row matched.
            if(s.get("c_id") != null) {
                cu.put("id", s.get("c_id"));
                cu.put("name", Utils.notNull((String) s.get("c_name")));
                cu.put("oib", Utils.notNull((String) s.get("c_oib")));
                cu.put("address", Utils.notNull((String) s.get("c_address")));
                cu.put("city", Utils.notNull((String) s.get("c_city")));
                cu.put("zip", Utils.notNull((String) s.get("c_zip")));
                cu.put("email", Utils.notNull((String) s.get("c_email")));
                cu.put("tip_kupca", Utils.notNull((String) s.get("c_tip_kupca")));
            }
            o.put("customer", cu);

            String eracunStatus = (String) s.get("eracun_status");
            o.put("has_eracun", eracunStatus != null);
            // JSONObject.NULL keeps eracun_status in the output even when no eracun row exists,
            // and has_eracun then reads false.
            o.put("eracun_status", eracunStatus != null ? eracunStatus : JSONObject.NULL);

            JSONArray items = itemsBySaleId.get(saleId);
            // A sale without retail items gets an empty array, so the items key is always present.
            o.put("items", items != null ? items : new JSONArray());

            result.put(o);
        }

        return result;
    }
}
