/*
 * Stand-in for the vendor's web server (licence/partner server, web reports, open tables, web
 * receivings, updates). It answers on 127.0.0.1, by default on port 8085. Its licence check
 * refuses every company: the program it answers stays unlicensed. Everything else it answers
 * from what it was sent or holds: report and open-table uploads are decrypted with the password
 * each company set through pass.php and kept to be read back (report.php, open_tables.php);
 * receivings entered through primke_unos.php are handed to primke.php; updates are the files of
 * its updates folder (ugo_<version>.jar with its notes in ugo_<version>.txt, backoffice_<version>.zip)
 * and can_update.txt there lists the OIBs allowed to update.
 */
package standins;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

    public static final int DEFAULT_PORT = 8085;

    /**
     * Form fields that name the sender of an upload; every other field is encrypted data.
     */
    private static final List<String> PLAIN_FIELDS = List.of("oib", "place_id", "program_type", "date");

    private final HttpServer server;
    private final File updatesFolder;

    /**
     * Passwords as pass.php got them (Base64 of the UTF-8 password), by channel and company.
     */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /**
     * Decrypted daily reports by channel, company and date; open tables by channel and company.
     */
    private final Map<String, JSONObject> reports = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> openTables = new ConcurrentHashMap<>();
    /**
     * Receivings entered on the web and not yet taken, by company, each under its id.
     */
    private final Map<String, Map<String, JSONObject>> webReceivings = new ConcurrentHashMap<>();
    private int lastReceivingId = 0;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public VendorServer(int port) throws IOException {
        this(port, new File("updates"));
    }

    /**
     * @param updatesFolder where the update files and can_update.txt are
     */
    public VendorServer(int port, File updatesFolder) throws IOException {
        this.updatesFolder = updatesFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Hands each request to the handler of its path. The web report paths work under any folder
     * (the channel), e.g. /webreports/submit.php and /izvjestaji/submit.php.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String channel = path.substring(0, path.lastIndexOf('/') + 1);
            Map<String, String> params = params(exchange);
            if (path.endsWith("/index.php/partner/checkMB")) {
                checkMB(exchange);
            } else if (path.endsWith("/service.php")) {
                service(exchange, params);
            } else if (path.endsWith("/action.php")) {
                updates(exchange, params);
            } else if (path.endsWith("/pass.php")) {
                passwords.put(channel + company(params), params.getOrDefault("pass", ""));
                answer(exchange, 200, "OK");
            } else if (path.endsWith("/submit.php")) {
                submit(exchange, channel, params);
            } else if (path.endsWith("/report.php")) {
                JSONObject report = reports.get(channel + company(params) + "|" + params.get("date"));
                answer(exchange, report == null ? 404 : 200, report == null ? "" : report.toString());
            } else if (path.endsWith("/open_tables.php")) {
                JSONArray tables = openTables.get(channel + company(params));
                answer(exchange, tables == null ? 404 : 200, tables == null ? "" : tables.toString());
            } else if (path.endsWith("/primke_unos.php")) {
                answer(exchange, 200, enterReceiving(params));
            } else if (path.endsWith("/primke.php")) {
                receivings(exchange, channel, params);
            } else {
                answer(exchange, 404, "");
            }
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * The licence check: the number of days the company's licence has left. There is no
     * licence here, so it is always 0.
     */
    private void checkMB(HttpExchange exchange) throws IOException {
        answer(exchange, 200, "0");
    }

    /**
     * can_update answers 1 for the OIBs listed in can_update.txt and 0 for others;
     * write_to_error writes the message to the console.
     */
    private void service(HttpExchange exchange, Map<String, String> params) throws IOException {
        String action = params.getOrDefault("action", "");
        String oib = params.getOrDefault("mb", "");
        if ("can_update".equals(action)) {
            File list = new File(updatesFolder, "can_update.txt");
            boolean allowed = list.isFile() && Files.readAllLines(list.toPath()).stream().anyMatch(line -> line.trim().equals(oib));
            answer(exchange, 200, allowed ? "1" : "0");
        } else if ("write_to_error".equals(action)) {
            System.out.println("Error from " + oib + ": " + params.getOrDefault("message", ""));
            answer(exchange, 200, "OK");
        } else {
            answer(exchange, 404, "");
        }
    }

    /**
     * get_active_version names the newest jar of the updates folder (and the newest back office
     * zip, if any) with their MD5; download sends that file. With no jar there is no version.
     */
    private void updates(HttpExchange exchange, Map<String, String> params) throws Exception {
        File jar = newest(Pattern.compile(".*_(\\d+)\\.jar"));
        File backoffice = newest(Pattern.compile("backoffice_([\\d.]+)\\.zip"));
        String action = params.getOrDefault("action", "");
        if ("get_active_version".equals(action) && jar != null) {
            JSONObject version = new JSONObject();
            version.put("jar", Integer.parseInt(versionOf(jar)));
            version.put("jar_hash", md5(jar));
            if (backoffice != null) {
                version.put("backoffice", versionOf(backoffice));
                version.put("backoffice_hash", md5(backoffice));
            }
            answer(exchange, 200, version.toString());
        } else if ("versions".equals(action)) {
            // each jar's version, with the notes of ugo_<version>.txt beside it
            JSONArray versions = new JSONArray();
            File[] files = updatesFolder.listFiles((dir, name) -> name.matches(".*_\\d+\\.jar"));
            for (File file : files == null ? new File[0] : files) {
                File notes = new File(updatesFolder, file.getName().replaceAll("\\.jar$", ".txt"));
                versions.put(new JSONObject().put("verzija", Integer.parseInt(versionOf(file)))
                        .put("opis", notes.isFile() ? Files.readString(notes.toPath()).trim() : ""));
            }
            answer(exchange, 200, new JSONObject().put("verzije", versions).toString());
        } else if ("download".equals(action)) {
            File file = "backoffice".equals(params.get("what")) ? backoffice : "jar".equals(params.get("what")) ? jar : null;
            if (file == null) {
                answer(exchange, 404, "");
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            answer(exchange, 404, "");
        }
    }

    private File newest(Pattern name) {
        File newest = null;
        File[] files = updatesFolder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = name.matcher(file.getName());
            if (m.matches() && (newest == null || compareVersions(m.group(1), versionOf(newest)) > 0)) {
                newest = file;
            }
        }
        return newest;
    }

    private static String versionOf(File file) {
        Matcher m = Pattern.compile("_([\\d.]+)\\.(jar|zip)$").matcher(file.getName());
        return m.find() ? m.group(1) : "0";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A daily report or the open tables of a company whose password is known: each encrypted
     * field is decrypted and kept (as JSON when it is JSON). A report replaces the one sent
     * earlier for its day.
     */
    private void submit(HttpExchange exchange, String channel, Map<String, String> params) throws Exception {
        String company = company(params);
        String key = passwords.get(channel + company);
        if (key == null) {
            answer(exchange, 403, "No password set for this company");
            return;
        }
        if (params.containsKey("open_tables")) {
            openTables.put(channel + company, new JSONArray(decrypt(params.get("open_tables"), key)));
            answer(exchange, 200, "OK");
            return;
        }
        JSONObject report = new JSONObject();
        for (Map.Entry<String, String> field : params.entrySet()) {
            if (PLAIN_FIELDS.contains(field.getKey())) {
                report.put(field.getKey(), field.getValue());
            } else {
                String text = decrypt(field.getValue(), key);
                report.put(field.getKey(), text.startsWith("{") ? new JSONObject(text)
                        : text.startsWith("[") ? new JSONArray(text) : text);
            }
        }
        reports.put(channel + company + "|" + params.get("date"), report);
        answer(exchange, 200, "OK");
    }

    /**
     * A receiving entered on the web for a company (form fields oib, place_id, program_type and
     * primka, the receiving as JSON); answers its id.
     */
    private synchronized String enterReceiving(Map<String, String> params) {
        JSONObject primka = new JSONObject(params.get("primka"));
        String id = String.valueOf(++lastReceivingId);
        primka.put("id", id);
        webReceivings.computeIfAbsent(company(params), k -> new LinkedHashMap<>()).put(id, primka);
        return id;
    }

    /**
     * With the company's password: the receivings not yet taken, or, with received (ids
     * separated by commas), their removal.
     */
    private synchronized void receivings(HttpExchange exchange, String channel, Map<String, String> params) throws IOException {
        String key = passwords.get(channel + company(params));
        if (key == null || !key.equals(params.get("pass"))) {
            answer(exchange, 403, "Wrong password");
            return;
        }
        Map<String, JSONObject> held = webReceivings.computeIfAbsent(company(params), k -> new LinkedHashMap<>());
        if (params.containsKey("received")) {
            for (String id : params.get("received").split(",")) {
                held.remove(id.trim());
            }
            answer(exchange, 200, "OK");
        } else {
            answer(exchange, 200, new JSONArray(held.values()).toString());
        }
    }

    private static String company(Map<String, String> params) {
        return params.get("oib") + "|" + params.get("place_id") + "|" + params.get("program_type");
    }

    /**
     * The inverse of the program's Utils.encrypt: AES-256-CBC, the key the SHA-256 of the key
     * text, the first 16 bytes of the Base64-decoded text the IV.
     */
    static String decrypt(String encrypted, String key) throws Exception {
        byte[] message = Base64.getDecoder().decode(encrypted);
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(message, 0, 16));
        return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * The query's parameters and, for a POST, the form fields of its body.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Arguments: the port (default 8085) and the updates folder (default ./updates).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File updates = new File(args.length > 1 ? args[1] : "updates");
        VendorServer vendorServer = new VendorServer(port, updates);
        vendorServer.start();
        System.out.println("Vendor server stand-in on 127.0.0.1:" + vendorServer.getPort() + ", updates from " + updates.getAbsolutePath());
    }
}
