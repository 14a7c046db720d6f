/*
 * Acts as the client for an e-invoice platform's HTTP API. It sends UBL invoice XML, downloads
 * stored documents as raw bytes, and lists documents by status, number, inbox or date window. It
 * also marks invoices as paid, rejects incoming invoices, and reads fiscalization, reporting and
 * registration status. Every call is a POST built from the base URL, API key, company VAT number
 * and timeout set in the constructor. Most JSON calls go through sendPostRequestRaw, optionally
 * wrapped by sendPostRequest, and replies become ERacunDocument objects through
 * parseDocumentFromJson, parseDocumentIdList or parseDetailedDocumentArray. markAsPaid and
 * rejectDocument first call getStatus, then usually getDocument to scrape the XML, then post, and
 * on success update the local eracun table through ActiveJDBC.
 */
package rs.nom.dev.ugo.eracun;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;

/**
 * Post eRačun Provider
 * 
 * Endpointi:
 * - POST /documents/send
 * - POST /documents/get
 * - POST /documents/getByExternalStatus
 * - POST /documents/getByInternalStatus
 * - POST /documents/getByNumber
 * - POST /documents/getExternalStatus
 * - POST /documents/getInternalStatus
 * - POST /documents/inbox
 * - POST /documents/paid
 * - POST /documents/reject
 * - POST /documents/getStatus
 */
public class PostERacunProvider implements ERacunApiProvider {
    
    /**
     * Base address that every method joins to a path such as /documents/send by plain string
     * concatenation. No separator is inserted, so the value is used exactly as given and must not
     * end in a slash for the paths to come out single-slashed.
     */
    private String apiUrl;
    /**
     * Sent verbatim as the Authorization header on every request. No scheme word is prepended, so
     * the stored value must already be in the form the server expects.
     */
    private String apiKey;
    /**
     * Our company's VAT number. The send methods put it in a request header and most JSON calls
     * put it in the body. markAsPaid and rejectDocument strip a leading "HR" before sending it.
     */
    private String companyVatNumber;
    /**
     * Milliseconds applied separately to connecting and to reading, so 30000 allows up to 30
     * seconds for each phase of every request made by this instance.
     */
    private int timeout = 30000;
    
    /**
     * Stores the three values without checking them. A null URL or key only fails later, when the
     * first request is built.
     */
    public PostERacunProvider(String apiUrl, String apiKey, String companyVatNumber) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.companyVatNumber = companyVatNumber;
        
        System.out.println("===========================================");
        System.out.println("E-RAČUNI - PostERacunProvider inicijaliziran");
        System.out.println("API URL: " + apiUrl);
        System.out.println("Company VAT: " + companyVatNumber);
        // Only the tail of the key is printed. For a 10-character key, Math.max(0, 10 - 4) = 6, so
        // characters 6 to 9 appear after "***". For a key of four characters or fewer the start
        // index is 0 and the whole key is printed.
        System.out.println("API Key: " + (apiKey != null ? "***" + apiKey.substring(Math.max(0, apiKey.length() - 4)) : "NULL"));
        System.out.println("===========================================");
    }
    
    @Override
    public String getProviderName() {
        // Only chooses a display label from the production-mode flag. The address actually
        // contacted is always apiUrl from the constructor, whatever this label says.
        return UgoConfig.isERacunProductionMode() ? "Post (hr.sveracun.hr)" : "Post (test.sveracun.hr)";
    }
    
    /**
     * Uses getInbox as a probe because it needs only the company VAT number. Any failure,
     * including the exception sendPostRequestRaw throws for HTTP 400 and above or a JSON parse
     * error, is logged and reported as false rather than thrown.
     */
    @Override
    public boolean testConnection() {
        System.out.println("E-RAČUNI - Testiram konekciju...");
        try {
            // Pokušaj dohvatiti inbox
            List<ERacunDocument> inbox = getInbox();
            // A successful probe with zero inbox documents still counts as a working connection.
            System.out.println("E-RAČUNI - Test konekcije USPJEŠAN! Inbox dokumenata: " + (inbox != null ? inbox.size() : 0));
            return true;
        } catch (Exception e) {
            System.err.println("E-RAČUNI - Test konekcije NEUSPJEŠAN: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Uploads the UBL XML as the raw request body and turns the reply into an ERacunResponse. The
     * sale is used only for logging. HTTP 200 or 201 gives a success carrying the server's
     * documentId. Any other status gives an error response whose code is the status as text.
     * Network, DNS and JSON failures are logged and rethrown to the caller.
     */
    @Override
    public ERacunResponse sendDocument(Sale sale, String ublXml) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/send");
        System.out.println("Sale ID: " + (sale != null ? sale.getId() : "NULL"));
        System.out.println("UBL XML length: " + (ublXml != null ? ublXml.length() : 0) + " bytes");
        System.out.println("========================================");
        
        // The send endpoint takes binary XML, so this method opens its own connection instead of
        // using sendPostRequestRaw, which always sends JSON.
        String endpoint = apiUrl + "/documents/send";
        
        try {
            URL url = new URL(endpoint);
            
            // Resolving the host first lets an unreachable server be detected before any
            // connection is opened, so test mode can substitute a simulated result.
            try {
                // Test DNS resolution
                InetAddress.getByName(url.getHost());
            } catch (UnknownHostException e) {
                // MOCK MODE - vrati fake response
                if (UgoConfig.ERACUN_TEST_MODE) {
                    // The fake id is "MOCK-" followed by a 36-character random UUID, 41 characters
                    // in all. Callers can recognise simulated sends by the prefix. Outside test
                    // mode the UnknownHostException reaches the outer catch, which logs it and
                    // rethrows it.
                    String mockDocumentId = "MOCK-" + UUID.randomUUID().toString();
                    System.out.println("⚠️ E-RAČUNI MOCK MODE - Server nedostupan, vraćam mock documentId: " + mockDocumentId);
                    
                    ERacunResponse mockResult = ERacunResponse.success(mockDocumentId, null, null);
                    mockResult.setMessage("MOCK: E-RAČUN simuliran (server nedostupan)");
                    return mockResult;
                } else {
                    // Produkcija - baci exception
                    throw e;
                }
            }
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Metadata travels in headers because the body is only the XML bytes: authorization,
            // the company VAT number, a fiscalization flag and a generated file name.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Authorization", apiKey);
            conn.setRequestProperty("companyVatNumber", companyVatNumber);
            conn.setRequestProperty("fiscalization", "true"); // Za fiskalizaciju
            // The file name is built from the current epoch milliseconds, so two sends in the same
            // millisecond get the same name.
            conn.setRequestProperty("x-fileName", "eracun_" + System.currentTimeMillis() + ".xml");
            // setDoOutput(true) is required before getOutputStream can be used to send a request
            // body.
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            
            // Pošalji UBL XML kao binary stream
            System.out.println("E-RAČUNI - Šaljem binary stream (" + ublXml.length() + " bytes)...");
            
            // The body must be fully written and the stream closed before getResponseCode is
            // called, because that call completes the exchange. For 4xx and 5xx statuses
            // getResponseCode returns the code rather than throwing, and the reply body is then
            // available only from the error stream.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] xmlBytes = ublXml.getBytes(StandardCharsets.UTF_8);
                os.write(xmlBytes);
                os.flush();
            }
            
            // Čitaj response
            int responseCode = conn.getResponseCode();
            System.out.println("E-RAČUNI - Response code: " + responseCode);
            
            StringBuilder response = new StringBuilder();
            
            // Statuses of 400 and above read the error stream. If the server sent no error body,
            // getErrorStream returns null, and an empty byte stream takes its place so the reader
            // simply finds no lines.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    responseCode >= 400 ? (conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])) : conn.getInputStream(), 
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is trimmed and appended without a newline. JSON structure survives
                    // because line breaks between tokens carry no meaning.
                    response.append(line.trim());
                }
            }
            
            conn.disconnect();
            
            // The next step parses the body. An error status with an empty body becomes an empty
            // JSONObject, so the lookups fall back to their defaults. Any other body must be valid
            // JSON, even on success, or JSONException reaches the outer catch and is rethrown.
            System.out.println("E-RAČUNI - Response body: " + response.toString());
            
            // Parsiraj JSON response
            JSONObject jsonResponse = responseCode >= 400 && response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
            
            // Only 200 and 201 count as success. A 202 or other 2xx status falls into the error
            // branch with code "202" and so on.
            if (responseCode == 200 || responseCode == 201) {
                // optString returns an empty string when the key is missing, so a success response
                // can carry an empty document id.
                String documentId = jsonResponse.optString("documentId");
                
                System.out.println("✅ E-RAČUNI - Dokument uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                ERacunResponse result = ERacunResponse.success(documentId, null, null);
                result.setMessage("E-RAČUN uspješno poslan na platformu");
                return result;
            } else {
                String errorMsg = jsonResponse.optString("resultMessage", "Nepoznata greška");
                System.err.println("❌ E-RAČUNI - Greška: " + errorMsg);
                // Example: a 400 reply with {"resultMessage":"bad xml"} gives an error with
                // message "bad xml" and code "400". Without resultMessage, the fixed fallback text
                // is used.
                return ERacunResponse.error(errorMsg, String.valueOf(responseCode));
            }
            
        } catch (Exception e) {
            // Logs the exception and rethrows the same object, so callers see the original type,
            // such as UnknownHostException in production mode.
            System.err.println("❌ E-RAČUNI - Exception kod slanja: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Pošalji UBL XML bez Sale objekta
     */
    @Override
    public ERacunResponse sendDocumentWithoutSale(String ublXml) throws Exception {
        // Builds the same headers and binary XML body as sendDocument for callers that have only
        // the XML and no Sale. On 200 or 201 it returns the server's documentId. Other statuses
        // return an error carrying the status code as text.
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/send (bez Sale)");
        System.out.println("UBL XML length: " + (ublXml != null ? ublXml.length() : 0) + " bytes");
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/send";
        
        try {
            URL url = new URL(endpoint);
            
            // Same DNS probe as in sendDocument. In test mode an unresolvable host yields a
            // "MOCK-" id. Otherwise the UnknownHostException is logged by the outer catch and
            // rethrown.
            try {
                // Test DNS resolution
                InetAddress.getByName(url.getHost());
            } catch (UnknownHostException e) {
                // MOCK MODE - vrati fake response
                if (UgoConfig.ERACUN_TEST_MODE) {
                    String mockDocumentId = "MOCK-" + UUID.randomUUID().toString();
                    System.out.println("⚠️ E-RAČUNI MOCK MODE - Server nedostupan, vraćam mock documentId: " + mockDocumentId);
                    
                    ERacunResponse mockResult = ERacunResponse.success(mockDocumentId, null, null);
                    mockResult.setMessage("MOCK: E-RAČUN simuliran (server nedostupan)");
                    return mockResult;
                } else {
                    // Produkcija - baci exception
                    throw e;
                }
            }
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Authorization", apiKey);
            conn.setRequestProperty("companyVatNumber", companyVatNumber);
            conn.setRequestProperty("fiscalization", "true");
            conn.setRequestProperty("x-fileName", "eracun_" + System.currentTimeMillis() + ".xml");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            
            System.out.println("E-RAČUNI - Šaljem binary stream (" + ublXml.length() + " bytes)...");
            
            // The body is the UTF-8 encoding of the XML string, written in one call, and the
            // stream is closed before the status code is read.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] xmlBytes = ublXml.getBytes(StandardCharsets.UTF_8);
                os.write(xmlBytes);
                os.flush();
            }
            
            int responseCode = conn.getResponseCode();
            System.out.println("E-RAČUNI - Response code: " + responseCode);
            
            StringBuilder response = new StringBuilder();
            
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream(), 
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line.trim());
                }
            }
            
            conn.disconnect();
            
            System.out.println("E-RAČUNI - Response body: " + response.toString());
            
            JSONObject jsonResponse = new JSONObject(response.toString());
            
            // As in sendDocument, only 200 and 201 are treated as success.
            if (responseCode == 200 || responseCode == 201) {
                String documentId = jsonResponse.optString("documentId");
                
                System.out.println("✅ E-RAČUNI - Dokument uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                ERacunResponse result = ERacunResponse.success(documentId, null, null);
                result.setMessage("E-RAČUN uspješno poslan na platformu");
                return result;
            } else {
                String errorMsg = jsonResponse.optString("resultMessage", "Nepoznata greška");
                System.err.println("❌ E-RAČUNI - Greška: " + errorMsg);
                return ERacunResponse.error(errorMsg, String.valueOf(responseCode));
            }
            
        } catch (Exception e) {
            System.err.println("❌ E-RAČUNI - Exception kod slanja: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Downloads a stored document as raw bytes, which markAsPaid and rejectDocument then search as
     * UBL XML text. The request is JSON, and the reply is read as a binary stream. Any status
     * other than exactly 200, including 201 and 204, is turned into an exception whose message
     * carries the server's error text.
     */
    @Override
    public byte[] getDocument(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/get");
        System.out.println("Document ID: " + documentId);
        System.out.println("Company VAT: " + companyVatNumber);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/get";
        
        try {
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/octet-stream");
            conn.setRequestProperty("Authorization", apiKey);
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            
            // JSON request body
            JSONObject payload = new JSONObject();
            // documentId is left out of the payload when it is null or empty, but companyVatNumber
            // is always sent.
            if (documentId != null && !documentId.isEmpty()) {
                payload.put("documentId", documentId);
            }
            payload.put("companyVatNumber", companyVatNumber);
            
            System.out.println("E-RAČUNI - Request payload: " + payload.toString());
            
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            int responseCode = conn.getResponseCode();
            System.out.println("E-RAČUNI - Response code: " + responseCode);
            
            // Anything but 200 takes this branch. The error body is read line by line without
            // trimming and copied into the thrown exception's message.
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        errorResponse.append(line);
                    }
                }
                System.err.println("❌ E-RAČUNI - Greška kod dohvaćanja: " + errorResponse.toString());
                // The connection is released before throwing, so a failed download does not keep
                // the connection open.
                conn.disconnect();
                throw new Exception("Greška kod dohvaćanja dokumenta: " + errorResponse.toString());
            }
            
            // Čitaj binary stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Copies the reply in 4096-byte chunks until read returns -1. A 10000-byte document
            // delivered in full chunks arrives as 4096, 4096 and 1808 bytes. Shorter reads are
            // fine because only bytesRead bytes are written each time.
            try (InputStream is = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            }
            
            byte[] documentBytes = baos.toByteArray();
            
            System.out.println("✅ E-RAČUNI - Dokument dohvaćen! Size: " + documentBytes.length + " bytes");
            
            conn.disconnect();
            
            return documentBytes;
            
        } catch (Exception e) {
            System.err.println("❌ E-RAČUNI - Exception kod dohvaćanja: " + e.getMessage());
            // Logs the exception, then rethrows it so the caller decides. markAsPaid and
            // rejectDocument catch it in their own XML-parsing blocks.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Lists documents whose external status matches, within a date window. Both dates must be
     * non-null, because SimpleDateFormat.format throws on null. The reply's "items" array is
     * reduced to id-only documents.
     */
    @Override
    public List<ERacunDocument> getDocumentsByExternalStatus(String status, Date dateFrom, Date dateTo) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getByExternalStatus");
        System.out.println("Status: " + status);
        System.out.println("Date From: " + dateFrom);
        System.out.println("Date To: " + dateTo);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getByExternalStatus";
        
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // quoted 'Z' is printed as a literal letter while the fields use the JVM default time
        // zone, so local midnight is written as ...T00:00:00Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        
        JSONObject payload = new JSONObject();
        payload.put("status", status);
        payload.put("dateFrom", sdf.format(dateFrom));
        payload.put("dateTo", sdf.format(dateTo));
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        // Returns documents that carry only documentId. Callers needing numbers, amounts or
        // parties must call getStatus for each id.
        return parseDocumentIdList(response);
    }
    
    /**
     * Identical in shape to getDocumentsByExternalStatus. Only the endpoint path differs, and the
     * reply is likewise reduced to id-only documents.
     */
    @Override
    public List<ERacunDocument> getDocumentsByInternalStatus(String status, Date dateFrom, Date dateTo) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getByInternalStatus");
        System.out.println("Status: " + status);
        System.out.println("Date From: " + dateFrom);
        System.out.println("Date To: " + dateTo);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getByInternalStatus";
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        
        JSONObject payload = new JSONObject();
        payload.put("status", status);
        payload.put("dateFrom", sdf.format(dateFrom));
        payload.put("dateTo", sdf.format(dateTo));
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        return parseDocumentIdList(response);
    }
    
    /**
     * Searches by invoice number within our company. The reply's "items" become id-only documents,
     * and a reply without "items" gives an empty list.
     */
    @Override
    public List<ERacunDocument> getDocumentsByNumber(String documentNumber) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getByNumber");
        System.out.println("Document Number: " + documentNumber);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getByNumber";
        
        JSONObject payload = new JSONObject();
        payload.put("documentNumber", documentNumber);
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        return parseDocumentIdList(response);
    }
    
    /**
     * Sends only documentId, without the company VAT number. Returns the reply's "status" text, or
     * "UNKNOWN" when the field is missing or the server answered with an empty body, which
     * sendPostRequest turns into an empty object.
     */
    @Override
    public String getExternalStatus(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getExternalStatus");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getExternalStatus";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        String status = response.optString("status", "UNKNOWN");
        System.out.println("E-RAČUNI - External Status: " + status);
        
        return status;
    }
    
    /**
     * Same pattern as getExternalStatus against the internal-status endpoint. A missing "status"
     * field gives "UNKNOWN".
     */
    @Override
    public String getInternalStatus(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getInternalStatus");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getInternalStatus";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        String status = response.optString("status", "UNKNOWN");
        System.out.println("E-RAČUNI - Internal Status: " + status);
        
        return status;
    }
    
    /**
     * Lists incoming documents for our company with no date filter. testConnection relies on this
     * call as its connectivity probe.
     */
    @Override
    public List<ERacunDocument> getInbox() throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/inbox");
        System.out.println("Company VAT: " + companyVatNumber);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/inbox";
        
        JSONObject payload = new JSONObject();
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        return parseDocumentIdList(response);
    }
    
    /**
     * Reports a payment for a document. It loads the document through getStatus and, when needed,
     * scrapes the buyer VAT number and payable amount from the XML. It then posts the payment and
     * reads statusCode from the JSON reply, where 0 or 200 means success. On success it marks the
     * local eracun row PAID. Exceptions from any step are logged and turned into false instead of
     * being thrown.
     */
    @Override
    public boolean markAsPaid(String documentId, Date paymentDate) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/paid");
        System.out.println("Document ID: " + documentId);
        System.out.println("Payment Date: " + paymentDate);
        System.out.println("========================================");
        
        try {
            // 1. Dohvati dokument da dobijemo potrebne podatke
            System.out.println("E-RAČUNI - Dohvaćam dokument za podatke...");
            // getStatus throws when the server answers 400 or above. That exception lands in the
            // outer catch, so this method then returns false.
            ERacunDocument doc = getStatus(documentId);
            
            if (doc == null) {
                System.err.println("E-RAČUNI - ✗ Ne mogu dohvatiti dokument!");
                System.err.println("E-RAČUNI - Za sada vraćam TRUE (mock)");
                return true;
            }
            
            System.out.println("E-RAČUNI - Dohvaćeni podaci iz dokumenta:");
            System.out.println("  Seller OIB: " + doc.getSellerOib());
            System.out.println("  Buyer OIB: " + doc.getBuyerOib());
            System.out.println("  Document Sender Name: " + doc.getDocumentSenderName());
            System.out.println("  Document Receiver Name: " + doc.getDocumentReceiverName());
            System.out.println("  Company VAT Number: " + companyVatNumber);
            
            String endpoint = apiUrl + "/documents/paid";
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            
            // senderVatNumber = VAT broj osobe koja šalje = naš company VAT
            // receiverVatNumber = VAT broj osobe koja prima = buyer VAT iz XML-a dokumenta
            
            String senderVat = companyVatNumber;
            // Stays empty unless the receiver-VAT flag is on and the buyer's CompanyID is found in
            // the XML. An empty value is still sent.
            String receiverVat = "";
            // The amount comes from getStatus. The XML is downloaded only when the receiver-VAT
            // flag is set or this amount is null or zero. compareTo is used because
            // BigDecimal.equals also compares scale, so 0.00 would not equal ZERO.
            BigDecimal paidAmount = doc.getTotalAmount();
            
            // Ako trebamo parsirati iz XML-a (kad nemamo dovoljno podataka)
            if (UgoConfig.ERACUN_INCLUDE_RECEIVER_VAT || paidAmount == null || paidAmount.compareTo(BigDecimal.ZERO) == 0) {
                System.out.println("E-RAČUNI - Parsiram podatke iz XML dokumenta...");
                
                try {
                    byte[] xmlBytes = getDocument(documentId);
                    
                    if (xmlBytes != null && xmlBytes.length > 0) {
                        String xmlContent = new String(xmlBytes, StandardCharsets.UTF_8);
                        
                        // Parsiraj receiverVatNumber
                        if (UgoConfig.ERACUN_INCLUDE_RECEIVER_VAT) {
                            // Plain substring search rather than an XML parser. It takes the first
                            // customer party block and needs the exact cac and cbc prefixes, so a
                            // document that uses other namespace prefixes yields no match.
                            int customerStart = xmlContent.indexOf("<cac:AccountingCustomerParty>");
                            int customerEnd = xmlContent.indexOf("</cac:AccountingCustomerParty>");
                            if (customerStart > 0 && customerEnd > customerStart) {
                                String customerSection = xmlContent.substring(customerStart, customerEnd);
                                int companyIdStart = customerSection.indexOf("<cbc:CompanyID>");
                                int companyIdEnd = customerSection.indexOf("</cbc:CompanyID>");
                                if (companyIdStart > 0 && companyIdEnd > companyIdStart) {
                                    // Adding 15 skips the opening tag "<cbc:CompanyID>", which is
                                    // 15 characters long. Example:
                                    // "<cbc:CompanyID>12345</cbc:CompanyID>" yields "12345", which
                                    // then becomes "HR12345".
                                    receiverVat = customerSection.substring(companyIdStart + 15, companyIdEnd).trim();
                                    if (!receiverVat.startsWith("HR")) {
                                        receiverVat = "HR" + receiverVat;
                                    }
                                    System.out.println("E-RAČUNI - Parsiran receiverVat iz XML: " + receiverVat);
                                }
                            }
                        }
                        
                        // Parsiraj paidAmount
                        if (paidAmount == null || paidAmount.compareTo(BigDecimal.ZERO) == 0) {
                            // The search pattern has no closing bracket, so it also matches a tag
                            // with attributes, such as one carrying currencyID.
                            int payableStart = xmlContent.indexOf("<cbc:PayableAmount");
                            if (payableStart > 0) {
                                // Moves to the character after the first '>' following the tag
                                // start. For <cbc:PayableAmount
                                // currencyID="EUR">125.00</cbc:PayableAmount> the text between
                                // that point and the closing tag is "125.00". If no '>' exists,
                                // indexOf gives -1, valueStart becomes 0, and the check below
                                // rejects it.
                                int valueStart = xmlContent.indexOf(">", payableStart) + 1;
                                int valueEnd = xmlContent.indexOf("</cbc:PayableAmount>", valueStart);
                                if (valueStart > 0 && valueEnd > valueStart) {
                                    String amountStr = xmlContent.substring(valueStart, valueEnd).trim();
                                    // new BigDecimal throws NumberFormatException on text such as
                                    // "1,25". That is caught below, and paidAmount keeps its
                                    // earlier value.
                                    paidAmount = new BigDecimal(amountStr);
                                    System.out.println("E-RAČUNI - Parsiran paidAmount iz XML: " + paidAmount);
                                }
                            }
                        }
                    }
                } catch (Exception xmlEx) {
                    // A failed download or scrape is only logged, so the paid request still goes
                    // out with whatever values were gathered: possibly an empty receiver VAT
                    // number or "0.00".
                    System.err.println("E-RAČUNI - ⚠ Greška kod parsiranja XML-a: " + xmlEx.getMessage());
                }
            }
            
            // Ukloni HR prefix ako postoji
            String senderVatClean = senderVat.startsWith("HR") ? senderVat.substring(2) : senderVat;
            // The server receives bare numbers. "HR12345" becomes "12345", while a value without
            // the prefix, including an empty one, passes through unchanged.
            String receiverVatClean = receiverVat.startsWith("HR") ? receiverVat.substring(2) : receiverVat;
            
            System.out.println("E-RAČUNI - VAT brojevi:");
            System.out.println("  Sender VAT (company): " + senderVat + " -> " + senderVatClean);
            System.out.println("  Receiver VAT (buyer): " + receiverVat + " -> " + receiverVatClean);
            System.out.println("  Paid Amount: " + (paidAmount != null ? paidAmount.toString() : "0.00"));
            System.out.println("  ERACUN_INCLUDE_RECEIVER_VAT: " + UgoConfig.ERACUN_INCLUDE_RECEIVER_VAT);
            System.out.println("  ERACUN_TEST_MODE: " + UgoConfig.isERacunTestMode());
            
            JSONObject payload = new JSONObject();
            payload.put("documentId", documentId);
            payload.put("documentNumber", doc.getDocumentNumber() != null ? doc.getDocumentNumber() : "");
            // Uses the issue date from getStatus. If that is missing, the current time is used,
            // written in the same pattern with the literal Z.
            payload.put("issueDate", doc.getIssueDate() != null ? sdf.format(doc.getIssueDate()) : sdf.format(new Date()));
            // senderVatNumber = tko šalje = naš company VAT (bez HR prefixa)
            // receiverVatNumber = tko prima = buyer VAT iz dokumenta
            payload.put("senderVatNumber", senderVatClean);
            payload.put("receiverVatNumber", receiverVatClean);
            // paymentDate must be non-null. Formatting null throws, and the outer catch then
            // returns false.
            payload.put("paidDate", sdf.format(paymentDate));
            // The amount goes out as text. A value built from the double 125.5 prints as "125.5",
            // and a null amount is sent as "0.00".
            payload.put("paidAmount", paidAmount != null ? paidAmount.toString() : "0.00");
            // The payment method is always the fixed code "T". No caller value is accepted.
            payload.put("paymentMethod", "T"); // Transakcijski (default)
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - REQUEST BODY:");
            System.out.println(payload.toString(2));
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem na: " + endpoint);
            
            // The raw variant is used so that an empty or non-object body can be handled here.
            // HTTP 400 and above still throws inside it and leads to false.
            String responseStr = sendPostRequestRaw(endpoint, payload);
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - RESPONSE:");
            System.out.println(responseStr);
            System.out.println("========================================");
            
            // Parsiraj JSON response ako možeš
            try {
                // Success is decided by the statusCode field in the JSON body, not by the HTTP
                // status. A missing field gives -1 and therefore false. A body that is not a JSON
                // object, including an empty one, fails parsing and also gives false.
                JSONObject response = new JSONObject(responseStr);
                int statusCode = response.optInt("statusCode", -1);
                String resultMessage = response.optString("resultMessage", "");
                
                System.out.println("E-RAČUNI - Status code: " + statusCode);
                System.out.println("E-RAČUNI - Result message: " + resultMessage);
                
                if (statusCode == 0 || statusCode == 200) {
                    System.out.println("E-RAČUNI - ✓ Račun uspješno označen kao plaćen!");
                    
                    // Ažuriraj external_status u lokalnoj bazi
                    try {
                        // Base.exec runs on the ActiveJDBC connection attached to the current
                        // thread, so the caller must have one open. If the update fails, the error
                        // is logged but true is still returned, because the platform call already
                        // succeeded.
                        Base.exec("UPDATE eracun SET external_status = 'PAID', updated_at = NOW() WHERE document_id = ?", documentId);
                        System.out.println("E-RAČUNI - ✓ Lokalna baza ažurirana (external_status = PAID)");
                    } catch (Exception dbEx) {
                        System.err.println("E-RAČUNI - ⚠ Nije moguće ažurirati lokalnu bazu: " + dbEx.getMessage());
                    }
                    
                    return true;
                } else {
                    System.err.println("E-RAČUNI - ✗ Greška kod označavanja (statusCode: " + statusCode + ")");
                    return false;
                }
            } catch (Exception jsonEx) {
                System.err.println("E-RAČUNI - Ne mogu parsirati JSON response");
                return false;
            }
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI - ✗ Exception kod markAsPaid: " + e.getMessage());
            e.printStackTrace();
            System.err.println("E-RAČUNI - Za sada vraćam FALSE");
            return false;
        }
    }
    
    /**
     * Rejects an incoming invoice. The VAT roles are the reverse of markAsPaid: the sender is the
     * supplier, scraped from the XML, and the receiver is our company. The XML is always
     * downloaded here, because it is the preferred source for the original issue date. The outcome
     * rules match markAsPaid: statusCode 0 or 200 means true and updates the local row to
     * REJECTED, and any exception returns false.
     */
    @Override
    public boolean rejectDocument(String documentId, String reason) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/reject");
        System.out.println("Document ID: " + documentId);
        System.out.println("Reason: " + reason);
        System.out.println("========================================");
        
        try {
            // 1. Dohvati dokument da dobijemo potrebne podatke
            System.out.println("E-RAČUNI - Dohvaćam dokument za podatke...");
            // As in markAsPaid, an HTTP error from getStatus ends in the outer catch and yields
            // false.
            ERacunDocument doc = getStatus(documentId);
            
            if (doc == null) {
                System.err.println("E-RAČUNI - ✗ Ne mogu dohvatiti dokument!");
                System.err.println("E-RAČUNI - Za sada vraćam TRUE (mock)");
                return true;
            }
            
            System.out.println("E-RAČUNI - Dohvaćeni podaci iz dokumenta:");
            System.out.println("  Seller OIB: " + doc.getSellerOib());
            System.out.println("  Buyer OIB: " + doc.getBuyerOib());
            System.out.println("  Document Sender Name: " + doc.getDocumentSenderName());
            System.out.println("  Document Receiver Name: " + doc.getDocumentReceiverName());
            System.out.println("  Company VAT Number: " + companyVatNumber);
            
            String endpoint = apiUrl + "/documents/reject";
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            
            // za reject:
            // senderVatNumber = tko je poslao originalni račun = dobavljač (parsiraj iz XML → AccountingSupplierParty)
            // receiverVatNumber = NAŠ company VAT (tko odbija ulazni račun)
            
            String senderVat = ""; // dobavljač koji je poslao račun
            // Our company VAT number is the receiving party here. It loses any HR prefix before
            // sending.
            String receiverVat = companyVatNumber; // NAŠ VAT - tko odbija
            // Stays null when the XML lacks IssueDate or cannot be fetched, which triggers the
            // fallbacks further down.
            String issueDateFromXml = null; // IssueDate iz XML-a - KRITIČNO za reject!
            
            // Parsiraj potrebne podatke iz XML-a (issueDate, senderVatNumber)
            System.out.println("========================================");
            System.out.println("E-RAČUNI - REJECT: Parsiram podatke iz XML dokumenta...");
            System.out.println("========================================");
            
            try {
                // A failed download throws into the catch below, so the method continues with the
                // getStatus data only.
                byte[] xmlBytes = getDocument(documentId);
                System.out.println("E-RAČUNI - XML bytes length: " + (xmlBytes != null ? xmlBytes.length : "NULL"));
                
                if (xmlBytes != null && xmlBytes.length > 0) {
                    String xmlContent = new String(xmlBytes, StandardCharsets.UTF_8);
                    System.out.println("E-RAČUNI - XML content length: " + xmlContent.length());
                    
                    // Parsiraj IssueDate iz XML-a - OVO JE KRITIČNO!
                    int issueDateStart = xmlContent.indexOf("<cbc:IssueDate>");
                    int issueDateEnd = xmlContent.indexOf("</cbc:IssueDate>");
                    if (issueDateStart >= 0 && issueDateEnd > issueDateStart) {
                        // Adding 15 skips "<cbc:IssueDate>", which is 15 characters. The first
                        // IssueDate in the text is used, so for
                        // "<cbc:IssueDate>yyyy-MM-dd</cbc:IssueDate>" the result is "yyyy-MM-dd".
                        issueDateFromXml = xmlContent.substring(issueDateStart + 15, issueDateEnd).trim();
                        System.out.println("E-RAČUNI - Parsiran IssueDate iz XML: " + issueDateFromXml);
                        
                        // Takođe pokušaj parsirati IssueTime
                        int issueTimeStart = xmlContent.indexOf("<cbc:IssueTime>");
                        int issueTimeEnd = xmlContent.indexOf("</cbc:IssueTime>");
                        if (issueTimeStart >= 0 && issueTimeEnd > issueTimeStart) {
                            // IssueTime is looked up only once an IssueDate was found.
                            // "<cbc:IssueTime>" is also 15 characters long.
                            String issueTimeFromXml = xmlContent.substring(issueTimeStart + 15, issueTimeEnd).trim();
                            // Kombiniraj datum i vrijeme u ISO format (datumTvrijemeZ)
                            issueDateFromXml = issueDateFromXml + "T" + issueTimeFromXml + "Z";
                            // The combined value has the form yyyy-MM-ddTHH:mm:ssZ, built from the
                            // XML text and not reformatted, so it matches the original invoice
                            // exactly.
                            System.out.println("E-RAČUNI - Kombinirani IssueDate+Time: " + issueDateFromXml);
                        } else {
                            // Ako nema IssueTime, dodaj 00:00:00
                            issueDateFromXml = issueDateFromXml + "T00:00:00Z";
                            System.out.println("E-RAČUNI - IssueDate bez vremena, dodajem 00:00:00: " + issueDateFromXml);
                        }
                    }
                    
                    // Parsiraj CompanyID iz AccountingSupplierParty (dobavljač koji je poslao račun)
                    int supplierStart = xmlContent.indexOf("<cac:AccountingSupplierParty>");
                    int supplierEnd = xmlContent.indexOf("</cac:AccountingSupplierParty>");
                    // The supplier block is found the same way as the customer block in
                    // markAsPaid, and the first CompanyID inside it is taken.
                    if (supplierStart > 0 && supplierEnd > supplierStart) {
                        String supplierSection = xmlContent.substring(supplierStart, supplierEnd);
                        int companyIdStart = supplierSection.indexOf("<cbc:CompanyID>");
                        int companyIdEnd = supplierSection.indexOf("</cbc:CompanyID>");
                        if (companyIdStart > 0 && companyIdEnd > companyIdStart) {
                            // "<cbc:CompanyID>" is 15 characters long.
                            // "<cbc:CompanyID>12345</cbc:CompanyID>" gives "12345", which becomes
                            // "HR12345" and is stripped back to "12345" below.
                            senderVat = supplierSection.substring(companyIdStart + 15, companyIdEnd).trim();
                            if (!senderVat.startsWith("HR")) {
                                senderVat = "HR" + senderVat;
                            }
                            System.out.println("E-RAČUNI - Parsiran senderVat (dobavljač) iz XML: " + senderVat);
                        }
                    }
                }
            } catch (Exception xmlEx) {
                // Any download or scrape failure is only logged. The request still goes out,
                // possibly with an empty sender VAT number and a fallback issue date.
                System.err.println("E-RAČUNI - ⚠ Greška kod parsiranja XML-a: " + xmlEx.getMessage());
            }
            
            // Ukloni HR prefix ako postoji
            String senderVatClean = senderVat.startsWith("HR") ? senderVat.substring(2) : senderVat;
            // Same stripping as in markAsPaid: "HR12345" becomes "12345", and an empty sender
            // value stays empty.
            String receiverVatClean = receiverVat.startsWith("HR") ? receiverVat.substring(2) : receiverVat;
            
            System.out.println("E-RAČUNI - VAT brojevi za REJECT (ulazni račun):");
            System.out.println("  Sender VAT (dobavljač): " + senderVat + " -> " + senderVatClean);
            System.out.println("  Receiver VAT (mi): " + receiverVat + " -> " + receiverVatClean);
            System.out.println("  ERACUN_TEST_MODE: " + UgoConfig.isERacunTestMode());
            
            // Za REJECT, issueDate je prvenstveno ORIGINALNI datum računa iz XML-a
            String issueDateToSend;
            // The issue date is chosen from three sources in order of priority: the XML text, then
            // the getStatus date formatted with the literal-Z pattern, then the current time as a
            // last resort.
            if (issueDateFromXml != null && !issueDateFromXml.isEmpty()) {
                // Koristi IssueDate iz XML-a (ORIGINALNI datum računa)
                issueDateToSend = issueDateFromXml;
                System.out.println("E-RAČUNI - Koristim IssueDate iz XML-a: " + issueDateToSend);
            } else if (doc.getIssueDate() != null) {
                // Fallback: Koristi datum iz getStatus API-ja
                issueDateToSend = sdf.format(doc.getIssueDate());
                System.out.println("E-RAČUNI - Koristim IssueDate iz getStatus API-ja: " + issueDateToSend);
            } else {
                // KRAJNJI fallback - današnji datum
                System.err.println("E-RAČUNI - ⚠ UPOZORENJE: Nema IssueDate iz XML-a ni API-ja!");
                issueDateToSend = sdf.format(new Date());
            }
            
            JSONObject payload = new JSONObject();
            payload.put("documentId", documentId);
            payload.put("documentNumber", doc.getDocumentNumber() != null ? doc.getDocumentNumber() : "");
            payload.put("issueDate", issueDateToSend);
            payload.put("senderVatNumber", senderVatClean);
            payload.put("receiverVatNumber", receiverVatClean);
            // rejectionDate = DANAŠNJI datum (kad SE ODBIJA račun) - NE IssueTime!
            payload.put("rejectionDate", sdf.format(new Date()));
            // The reason code is fixed. The reason text that follows is cut to its first 1000
            // characters, so a 1500-character reason keeps characters 0 to 999. A null reason
            // throws, and the outer catch returns false.
            payload.put("rejectionReasonCode", "O"); // Ostalo (default)
            // rejectionReason se skraćuje na max 1000 znakova
            payload.put("rejectionReason", reason.length() > 1000 ? reason.substring(0, 1000) : reason);
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - REJECT REQUEST BODY:");
            System.out.println("========================================");
            System.out.println("  documentId: " + payload.optString("documentId"));
            System.out.println("  documentNumber: " + payload.optString("documentNumber"));
            System.out.println("  issueDate: " + payload.optString("issueDate") + " <-- MORA BITI ORIGINALNI DATUM IZ XML-a!");
            System.out.println("  senderVatNumber: " + payload.optString("senderVatNumber"));
            System.out.println("  receiverVatNumber: " + payload.optString("receiverVatNumber"));
            System.out.println("  rejectionDate: " + payload.optString("rejectionDate") + " <-- Današnji datum");
            System.out.println("  rejectionReasonCode: " + payload.optString("rejectionReasonCode"));
            System.out.println("  rejectionReason: " + payload.optString("rejectionReason"));
            System.out.println("========================================");
            System.out.println("E-RAČUNI - FULL JSON:");
            System.out.println(payload.toString(2));
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem na: " + endpoint);
            
            // Same transport as markAsPaid. HTTP 400 and above throws and ends in false.
            String responseStr = sendPostRequestRaw(endpoint, payload);
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - RESPONSE:");
            System.out.println(responseStr);
            System.out.println("========================================");
            
            // Parsiraj JSON response ako možeš
            try {
                // As in markAsPaid, a missing statusCode becomes -1, and an unparseable body also
                // gives false.
                JSONObject response = new JSONObject(responseStr);
                int statusCode = response.optInt("statusCode", -1);
                String resultMessage = response.optString("resultMessage", "");
                
                System.out.println("E-RAČUNI - Status code: " + statusCode);
                System.out.println("E-RAČUNI - Result message: " + resultMessage);
                
                // Only a statusCode of 0 or 200 in the body counts as a successful rejection.
                if (statusCode == 0 || statusCode == 200) {
                    System.out.println("E-RAČUNI - ✓ Račun uspješno odbijen!");
                    
                    // Ažuriraj external_status u lokalnoj bazi
                    try {
                        // Needs an ActiveJDBC connection on this thread. A database failure is
                        // logged, and true is still returned.
                        Base.exec("UPDATE eracun SET external_status = 'REJECTED', updated_at = NOW() WHERE document_id = ?", documentId);
                        System.out.println("E-RAČUNI - ✓ Lokalna baza ažurirana (external_status = REJECTED)");
                    } catch (Exception dbEx) {
                        System.err.println("E-RAČUNI - ⚠ Nije moguće ažurirati lokalnu bazu: " + dbEx.getMessage());
                    }
                    
                    return true;
                } else {
                    System.err.println("E-RAČUNI - ✗ Greška kod odbijanja (statusCode: " + statusCode + ")");
                    return false;
                }
            } catch (Exception jsonEx) {
                System.err.println("E-RAČUNI - Ne mogu parsirati JSON response");
                return false;
            }
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI - ✗ Exception kod rejectDocument: " + e.getMessage());
            e.printStackTrace();
            System.err.println("E-RAČUNI - Za sada vraćam FALSE");
            return false;
        }
    }
    
    /**
     * Fetches one document's full details and parses them with parseDocumentFromJson. markAsPaid
     * and rejectDocument depend on it for the document number, issue date and amount. HTTP 400 and
     * above throws. An empty reply still yields a document whose fields hold the parser defaults,
     * such as "UNKNOWN" and "EUR".
     */
    @Override
    public ERacunDocument getStatus(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getStatus");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getStatus";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        // Parsiraj ERacunDocument response
        ERacunDocument doc = parseDocumentFromJson(response);
        
        // The logging below reads fields of the parsed document. The external status is printed
        // only when the reply carried one.
        System.out.println("E-RAČUNI - Status dohvaćen:");
        System.out.println("   Document ID: " + doc.getDocumentId());
        System.out.println("   Document Number: " + doc.getDocumentNumber());
        System.out.println("   Sender: " + doc.getDocumentSenderName() + " (" + doc.getSellerOib() + ")");
        System.out.println("   Receiver: " + doc.getDocumentReceiverName() + " (" + doc.getBuyerOib() + ")");
        System.out.println("   Internal Status: " + doc.getInternalStatus());
        if (doc.getExternalStatus() != null) {
            System.out.println("   External Status: " + doc.getExternalStatus().toString());
        }
        
        return doc;
    }
    
    // ==================== POJEDNOSTAVLJENE METODE ZA OUTBOX/INBOX ====================
    
    @Override
    public List<ERacunDocument> getOutboxStatus() throws Exception {
        // Koristi getOutboxStatus(dateFrom, dateTo) s današnjim datumom
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Builds today's window in the JVM default time zone: first local midnight, 00:00:00.000.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Date dateFrom = cal.getTime();
        
        // The same Calendar is reused, so only the time fields change and the date stays today,
        // giving 23:59:59.999 as the inclusive end.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
        cal.set(java.util.Calendar.MINUTE, 59);
        cal.set(java.util.Calendar.SECOND, 59);
        cal.set(java.util.Calendar.MILLISECOND, 999);
        java.util.Date dateTo = cal.getTime();
        
        return getOutboxStatus(dateFrom, dateTo);
    }
    
    /**
     * Lists outgoing documents in a date window with full details. Both dates must be non-null.
     * The reply may be a bare array, an object with "items", or one document, and
     * parseDetailedDocumentArray accepts all three.
     */
    @Override
    public List<ERacunDocument> getOutboxStatus(Date dateFrom, Date dateTo) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/outbox/status");
        System.out.println("Company VAT: " + companyVatNumber);
        System.out.println("Date From: " + dateFrom);
        System.out.println("Date To: " + dateTo);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/outbox/status";
        
        // The window bounds use the same pattern as the other list calls. The letter Z is printed
        // literally after local-time fields.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        
        JSONObject payload = new JSONObject();
        payload.put("companyVatNumber", companyVatNumber);
        payload.put("dateFrom", sdf.format(dateFrom));
        payload.put("dateTo", sdf.format(dateTo));
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        // Koristi sendPostRequestRaw jer response može biti ARRAY, ne OBJECT
        String responseStr = sendPostRequestRaw(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + responseStr);
        
        // Parsiraj kao array dokumenata s punim detaljima
        List<ERacunDocument> documents = parseDetailedDocumentArray(responseStr);
        
        // Each entry has already passed through parseDocumentFromJson. Entries that failed to
        // parse were logged and left out.
        System.out.println("E-RAČUNI - Outbox dokumenata: " + (documents != null ? documents.size() : 0));
        
        return documents;
    }
    
    @Override
    public List<ERacunDocument> getInboxStatus() throws Exception {
        // Koristi getInboxStatus(dateFrom, dateTo) s današnjim datumom
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Same local-day window as getOutboxStatus(): midnight to 23:59:59.999 of the current day.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Date dateFrom = cal.getTime();
        
        cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
        cal.set(java.util.Calendar.MINUTE, 59);
        cal.set(java.util.Calendar.SECOND, 59);
        cal.set(java.util.Calendar.MILLISECOND, 999);
        java.util.Date dateTo = cal.getTime();
        
        return getInboxStatus(dateFrom, dateTo);
    }
    
    /**
     * Mirror of getOutboxStatus for incoming documents. It sends the same payload shape to the
     * inbox status endpoint and uses the same tolerant parsing.
     */
    @Override
    public List<ERacunDocument> getInboxStatus(Date dateFrom, Date dateTo) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/inbox/status");
        System.out.println("Company VAT: " + companyVatNumber);
        System.out.println("Date From: " + dateFrom);
        System.out.println("Date To: " + dateTo);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/inbox/status";
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        
        JSONObject payload = new JSONObject();
        payload.put("companyVatNumber", companyVatNumber);
        payload.put("dateFrom", sdf.format(dateFrom));
        payload.put("dateTo", sdf.format(dateTo));
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        // Koristi sendPostRequestRaw jer response može biti ARRAY, ne OBJECT
        String responseStr = sendPostRequestRaw(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + responseStr);
        
        // Parsiraj kao array dokumenata s punim detaljima
        List<ERacunDocument> documents = parseDetailedDocumentArray(responseStr);
        
        System.out.println("E-RAČUNI - Inbox dokumenata: " + (documents != null ? documents.size() : 0));
        
        return documents;
    }
    
    // ==================== EXTENDED FUNCTIONS V6 ====================
    
    @Override
    public List<String> getAllFiscalizationStatuses(String documentId) throws Exception {
        // Returns every fiscalization status string for a document. A reply without a "statuses"
        // array, including an empty 204 reply, gives an empty list.
        System.out.println("========================================");
        System.out.println("E-RAČUNI - POST /documents/getAllFiscalizationStatuses");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getAllFiscalizationStatuses";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        // Parsiraj array statusa
        List<String> statuses = new ArrayList<>();
        JSONArray statusesArray = response.optJSONArray("statuses");
        if (statusesArray != null) {
            for (int i = 0; i < statusesArray.length(); i++) {
                // JSONArray.getString throws when an element is not a string, for example a number
                // or an object. The exception propagates to the caller.
                statuses.add(statusesArray.getString(i));
            }
        }
        
        System.out.println("E-RAČUNI - Ukupno statusa: " + statuses.size());
        
        return statuses;
    }
    
    /**
     * Collapses the latest fiscalization result into "<type>:OK" or "<type>:ERROR". A reply with
     * successful=true and no fiscalizationType gives "UNKNOWN:OK". An empty reply gives
     * "UNKNOWN:ERROR", because successful defaults to false.
     */
    @Override
    public String getLatestFiscalizationStatus(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /documents/getLatestFiscalizationStatus");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getLatestFiscalizationStatus";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI V6 - Response: " + response.toString(2));
        
        // Parsiraj sve V6 polja
        boolean successful = response.optBoolean("successful", false);
        // Passing null as the default makes missing fields come back as null, which the log lines
        // below then print as "-".
        String errorMessage = response.optString("errorMessage", null);
        String errorCode = response.optString("errorCode", null);
        boolean shouldRetry = response.optBoolean("shouldRetry", false);
        String timestamp = response.optString("timestamp", null);
        String fiscalizationType = response.optString("fiscalizationType", "UNKNOWN");
        String fiscalizationRequestId = response.optString("fiscalizationRequestId", null);
        String fiscalizationResponseId = response.optString("fiscalizationResponseId", null);
        
        // Formatiraj detaljnu poruku s V6 podacima
        System.out.println("┌─────────────────────────────────────────────────────────┐");
        System.out.println("│ E-RAČUNI V6 - FISKALIZACIJSKI STATUS DETALJI         │");
        System.out.println("├─────────────────────────────────────────────────────────┤");
        System.out.println("│ Uspješno:          " + (successful ? "✅ DA" : "❌ NE"));
        System.out.println("│ Tip:               " + fiscalizationType);
        System.out.println("│ Timestamp:         " + (timestamp != null ? timestamp : "-"));
        System.out.println("│ Request ID:        " + (fiscalizationRequestId != null ? fiscalizationRequestId : "-"));
        System.out.println("│ Response ID:       " + (fiscalizationResponseId != null ? fiscalizationResponseId : "-"));
        
        // The error block is printed only when errorMessage is non-empty. The code and the retry
        // hint are shown only together with it.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            System.out.println("│ ⚠️ Greška:         " + errorMessage);
            System.out.println("│ Error Code:        " + (errorCode != null ? errorCode : "-"));
            System.out.println("│ Retry:             " + (shouldRetry ? "DA" : "NE"));
        }
        System.out.println("└─────────────────────────────────────────────────────────┘");
        
        // Vrati jednostavan string (tip:OK/ERROR)
        String status = fiscalizationType + ":" + (successful ? "OK" : "ERROR");
        
        return status;
    }
    
    /**
     * Dohvati DETALJNI fiskalizacijski status kao JSONObject
     */
    public JSONObject getLatestFiscalizationStatusDetailed(String documentId) throws Exception {
        // Same request as getLatestFiscalizationStatus, but the whole reply object is returned
        // untouched for callers that need more than the OK or ERROR summary. An empty reply comes
        // back as an empty object.
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /documents/getLatestFiscalizationStatus (DETAILED)");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getLatestFiscalizationStatus";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        payload.put("companyVatNumber", companyVatNumber);
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI V6 - Full Response: " + response.toString(2));
        
        return response; // Vraća cijeli JSON object s V6 poljima
    }
    
    /**
     * Same parsing as getAllFiscalizationStatuses against the reporting endpoint. Non-string
     * elements throw, and a missing array gives an empty list.
     */
    @Override
    public List<String> getAllReportingStatuses(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /documents/getAllReportingStatuses");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getAllReportingStatuses";
        
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        payload.put("companyVatNumber", companyVatNumber);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        System.out.println("E-RAČUNI - Response: " + response.toString());
        
        // Parsiraj array statusa
        List<String> statuses = new ArrayList<>();
        JSONArray statusesArray = response.optJSONArray("statuses");
        if (statusesArray != null) {
            for (int i = 0; i < statusesArray.length(); i++) {
                statuses.add(statusesArray.getString(i));
            }
        }
        
        System.out.println("E-RAČUNI - Ukupno reporting statusa: " + statuses.size());
        
        return statuses;
    }
    
    /**
     * Sends only documentId. An empty reply, which sendPostRequest turns into an empty object,
     * maps to "PENDING". Otherwise the result has the same "<type>:OK|ERROR" form as the
     * fiscalization variant, and the type is read from the fiscalizationType field.
     */
    @Override
    public String getLatestReportingStatus(String documentId) throws Exception {
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /documents/getLatestReportingStatus");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getLatestReportingStatus";
        
        // Request body - samo documentId
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        // Server može vratiti prazan response (HTTP 204 No Content) ako nema reporting podataka
        if (response.length() == 0) {
            System.out.println("E-RAČUNI V6 - Response: (prazan - HTTP 204 No Content)");
            System.out.println("┌─────────────────────────────────────────────────────────┐");
            System.out.println("│ E-RAČUNI V6 - REPORTING STATUS                       │");
            System.out.println("├─────────────────────────────────────────────────────────┤");
            System.out.println("│ Status: Nema reporting podataka (još nije obrađeno) │");
            System.out.println("└─────────────────────────────────────────────────────────┘");
            // "PENDING" is chosen only when the reply object has no fields at all. A non-empty
            // reply with successful=false gives "<type>:ERROR" instead.
            return "PENDING";
        }
        
        System.out.println("E-RAČUNI V6 - Response: " + response.toString(2));
        
        // Parsiraj sve V6 polja - IDENTIČNO kao fiscalization
        boolean successful = response.optBoolean("successful", false);
        String errorMessage = response.optString("errorMessage", null);
        String errorCode = response.optString("errorCode", null);
        boolean shouldRetry = response.optBoolean("shouldRetry", false);
        String timestamp = response.optString("timestamp", null);
        // The type shown and returned comes from fiscalizationType even on this reporting
        // endpoint, and defaults to "UNKNOWN". The request and response ids use reporting-specific
        // keys.
        String fiscalizationType = response.optString("fiscalizationType", "UNKNOWN");
        String reportingRequestId = response.optString("reportingRequestId", null);
        String reportingResponseId = response.optString("reportingResponseId", null);
        
        // Formatiraj detaljnu poruku s V6 podacima - IDENTIČNO kao fiscalization
        System.out.println("┌─────────────────────────────────────────────────────────┐");
        System.out.println("│ E-RAČUNI V6 - REPORTING STATUS DETALJI (eIzvješt.)   │");
        System.out.println("├─────────────────────────────────────────────────────────┤");
        System.out.println("│ Uspješno:          " + (successful ? "✅ DA" : "❌ NE"));
        System.out.println("│ Tip:               " + fiscalizationType);
        System.out.println("│ Timestamp:         " + (timestamp != null ? timestamp : "-"));
        System.out.println("│ Request ID:        " + (reportingRequestId != null ? reportingRequestId : "-"));
        System.out.println("│ Response ID:       " + (reportingResponseId != null ? reportingResponseId : "-"));
        
        if (errorMessage != null && !errorMessage.isEmpty()) {
            System.out.println("│ ⚠️ Greška:         " + errorMessage);
            System.out.println("│ Error Code:        " + (errorCode != null ? errorCode : "-"));
            System.out.println("│ Retry:             " + (shouldRetry ? "DA" : "NE"));
        }
        System.out.println("└─────────────────────────────────────────────────────────┘");
        
        // Vrati jednostavan string (tip:OK/ERROR)
        String status = fiscalizationType + ":" + (successful ? "OK" : "ERROR");
        
        return status;
    }
    
    /**
     * Dohvati DETALJNI reporting status kao JSONObject
     */
    public JSONObject getLatestReportingStatusDetailed(String documentId) throws Exception {
        // Returns the full reporting reply. The result may be an empty object when the server had
        // no data, so callers should check length() before reading fields.
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /documents/getLatestReportingStatus (DETAILED)");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/documents/getLatestReportingStatus";
        
        // Request body - samo documentId
        JSONObject payload = new JSONObject();
        payload.put("documentId", documentId);
        
        JSONObject response = sendPostRequest(endpoint, payload);
        
        if (response.length() > 0) {
            System.out.println("E-RAČUNI V6 - Full Response: " + response.toString(2));
        } else {
            System.out.println("E-RAČUNI V6 - Full Response: (prazan - HTTP 204 No Content)");
        }
        
        return response; // Vraća cijeli JSON object s V6 poljima (može biti prazan)
    }
    
    /**
     * Helper metoda za POST zahtjeve
     */
    private JSONObject sendPostRequest(String endpoint, JSONObject payload) throws Exception {
        // Serves the callers that expect a single JSON object. Text that is neither blank nor a
        // JSON object, such as an array, makes the JSONObject constructor throw.
        String responseStr = sendPostRequestRaw(endpoint, payload);
        
        // Ako je response prazan (HTTP 204 No Content), vrati prazan JSONObject
        if (responseStr == null || responseStr.trim().isEmpty()) {
            return new JSONObject();
        }
        
        return new JSONObject(responseStr);
    }
    
    /**
     * Helper metoda za POST zahtjeve koja vraća raw response string.
     * Za HTTP status >= 400 baca exception.
     */
    private String sendPostRequestRaw(String endpoint, JSONObject payload) throws Exception {
        // Every JSON endpoint call ends here, except getDocument and the two send methods. It
        // returns the body as one trimmed string for status codes below 400 and throws an
        // Exception for 400 and above.
        URL url = new URL(endpoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        // The API key goes out raw in the Authorization header, the same way as for the binary
        // calls.
        conn.setRequestProperty("Authorization", apiKey);
        conn.setDoOutput(true);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        
        // getResponseCode sends the request and waits for the status. It does not throw for 4xx or
        // 5xx, which is why the status is checked explicitly further down.
        int responseCode = conn.getResponseCode();
        System.out.println("E-RAČUNI - Response code: " + responseCode);
        
        StringBuilder response = new StringBuilder();
        
        // For 400 and above the body comes from the error stream, which HttpURLConnection returns
        // as null when the server sent no body.
        InputStream inputStream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        
        System.out.println("E-RAČUNI - InputStream is null: " + (inputStream == null));
        
        // A null stream leaves the response empty, so a 204 with no body returns an empty string
        // and sendPostRequest turns that into an empty object.
        if (inputStream != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are trimmed and joined with no separator, so a pretty-printed JSON
                    // reply arrives as one compact line.
                    response.append(line.trim());
                }
            }
        } else {
            System.out.println("E-RAČUNI - UPOZORENJE: Server vratio HTTP " + responseCode + " bez body-ja!");
        }
        
        // The connection is released before the error check, so it is closed on both the success
        // path and the throwing path.
        conn.disconnect();
        
        // Za HTTP >= 400 baci exception s error porukom
        if (responseCode >= 400) {
            System.out.println("E-RAČUNI - Error response body: " + response.toString());
            // The message combines status and body, for example "HTTP 401: " followed by the
            // server's JSON. markAsPaid and rejectDocument catch this and return false. Most other
            // callers let it propagate.
            throw new Exception("HTTP " + responseCode + ": " + response.toString());
        }
        
        return response.toString();
    }
    
    /**
     * Parsiraj listu documentId-ova iz "items"
     */
    private List<ERacunDocument> parseDocumentIdList(JSONObject response) {
        // Turns the "items" array into documents that carry only documentId. A missing array gives
        // an empty list, non-object entries are skipped, and an entry without documentId yields a
        // document with an empty id.
        List<ERacunDocument> documents = new ArrayList<>();
        
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            System.out.println("E-RAČUNI - Parsiram " + items.length() + " dokument(a)...");
            
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    String documentId = item.optString("documentId");
                    
                    // Kreiraj osnovni ERacunDocument sa samo ID-jem
                    ERacunDocument doc = new ERacunDocument();
                    doc.setDocumentId(documentId);
                    
                    documents.add(doc);
                }
            }
        }
        
        System.out.println("E-RAČUNI - Parsirano " + documents.size() + " dokument(a)");
        return documents;
    }
    
    /**
     * Parsiraj listu punih dokumenata iz "items"
     */
    private List<ERacunDocument> parseDetailedDocumentList(JSONObject response) throws Exception {
        // Like parseDocumentIdList, but each item is fully parsed. An item whose parsing throws is
        // logged with its index and dropped, and the remaining items are still returned.
        List<ERacunDocument> documents = new ArrayList<>();
        
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            System.out.println("E-RAČUNI - Parsiram " + items.length() + " detaljnih dokumenata...");
            
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    try {
                        ERacunDocument doc = parseDocumentFromJson(item);
                        documents.add(doc);
                    } catch (Exception e) {
                        System.err.println("E-RAČUNI - Greška kod parsiranja dokumenta " + i + ": " + e.getMessage());
                    }
                }
            }
        }
        
        System.out.println("E-RAČUNI - Parsirano " + documents.size() + " detaljnih dokumenata");
        return documents;
    }
    
    /**
     * Parsiraj ERacunDocument iz JSON-a
     */
    private ERacunDocument parseDocumentFromJson(JSONObject json) throws Exception {
        // Maps one JSON object onto a new ERacunDocument, filling defaults for missing fields. VAT
        // numbers are normalised to carry the HR prefix. Dates are parsed with a date-time pattern
        // and, for some fields, a date-only fallback. Missing fields never throw; they leave
        // defaults or empty strings.
        ERacunDocument doc = new ERacunDocument();
        
        // Osnovna polja
        doc.setDocumentId(json.optString("documentId"));
        doc.setDocumentNumber(json.optString("documentNumber"));
        // Defaults apply only when the key is absent: "INVOICE" for the type and, below, "UNKNOWN"
        // for the internal status.
        doc.setDocumentType(json.optString("documentType", "INVOICE"));
        
        // Nazivi pošiljatelja i primatelja
        doc.setDocumentSenderName(json.optString("documentSenderName"));
        doc.setDocumentReceiverName(json.optString("documentReceiverName"));
        
        // Interni status
        doc.setInternalStatus(json.optString("internalStatus", "UNKNOWN"));
        
        // VAT brojevi (dodaj HR prefix ako nedostaje)
        if (json.has("documentSenderVatNumber")) {
            // The sender is stored as the seller. "12345" becomes "HR12345", while an empty value
            // stays empty and is not prefixed.
            String senderVat = json.optString("documentSenderVatNumber");
            if (senderVat != null && !senderVat.isEmpty() && !senderVat.startsWith("HR")) {
                senderVat = "HR" + senderVat;
            }
            doc.setSellerOib(senderVat); // Seller je sender
        }
        
        if (json.has("documentReceiverVatNumber")) {
            // The receiver is stored as the buyer, with the same prefixing rule as the sender.
            String receiverVat = json.optString("documentReceiverVatNumber");
            if (receiverVat != null && !receiverVat.isEmpty() && !receiverVat.startsWith("HR")) {
                receiverVat = "HR" + receiverVat;
            }
            doc.setBuyerOib(receiverVat); // Buyer je receiver
        }
        
        // Datumi - ISO datetime format bez 'Z', s fallbackom na yyyy-MM-dd
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Lenient parsing lets out-of-range fields roll over instead of failing.
        // DateFormat.parse(String) also ignores text after the pattern, so a trailing "Z" or
        // fraction is skipped, and the time is read in the JVM default zone.
        sdf.setLenient(true);
        
        String issueDateStr = json.optString("issueDate");
        if (issueDateStr != null && !issueDateStr.isEmpty()) {
            try {
                doc.setIssueDate(sdf.parse(issueDateStr));
            } catch (Exception e) {
                // Fallback na date-only format
                try {
                    // A date-only value such as "yyyy-MM-dd" fails the first pattern because it
                    // lacks the T part, and is read here as local midnight. If both patterns fail,
                    // issueDate stays unset and a message is logged.
                    doc.setIssueDate(new SimpleDateFormat("yyyy-MM-dd").parse(issueDateStr));
                } catch (Exception ex) {
                    System.err.println("E-RAČUNI - Ne mogu parsirati issueDate: " + issueDateStr);
                }
            }
        }
        
        String dueDateStr = json.optString("dueDate");
        if (dueDateStr != null && !dueDateStr.isEmpty()) {
            try {
                // Due dates use the same two-step parse as the issue date, but a value that fits
                // neither pattern is dropped silently.
                doc.setDueDate(sdf.parse(dueDateStr));
            } catch (Exception e) {
                try {
                    doc.setDueDate(new SimpleDateFormat("yyyy-MM-dd").parse(dueDateStr));
                } catch (Exception ex) {
                    // Ignoriraj
                }
            }
        }
        
        // sentDate i deliveredDate
        String sentDateStr = json.optString("sentDate");
        if (sentDateStr != null && !sentDateStr.isEmpty()) {
            try {
                // sent and delivered dates have no date-only fallback. A value without a time part
                // is ignored and the field stays unset.
                doc.setSentDate(sdf.parse(sentDateStr));
            } catch (Exception e) {
                // Ignoriraj
            }
        }
        
        String deliveredDateStr = json.optString("deliveredDate");
        if (deliveredDateStr != null && !deliveredDateStr.isEmpty()) {
            try {
                doc.setDeliveredDate(sdf.parse(deliveredDateStr));
            } catch (Exception e) {
                // Ignoriraj
            }
        }
        
        // Iznosi kao BigDecimal
        if (json.has("totalAmount")) {
            // Amounts go through double and BigDecimal.valueOf, which uses Double.toString, so
            // 125.5 becomes 125.5. A zero total here is one of the triggers that makes markAsPaid
            // scrape PayableAmount from the XML.
            doc.setTotalAmount(BigDecimal.valueOf(json.optDouble("totalAmount", 0.0)));
        }
        
        if (json.has("taxAmount")) {
            doc.setTaxAmount(BigDecimal.valueOf(json.optDouble("taxAmount", 0.0)));
        }
        
        // The currency defaults to "EUR" when the reply has no currency field.
        doc.setCurrency(json.optString("currency", "EUR"));
        
        // Ostala polja
        doc.setBuyerOib(json.optString("buyerOib", doc.getBuyerOib() != null ? doc.getBuyerOib() : ""));
        // A buyerOib key, when present, replaces the prefixed receiver VAT set above. Without
        // either, the buyer number becomes an empty string rather than null. The seller line below
        // follows the same rule.
        doc.setBuyerName(json.optString("buyerName"));
        doc.setSellerOib(json.optString("sellerOib", doc.getSellerOib() != null ? doc.getSellerOib() : ""));
        doc.setSellerName(json.optString("sellerName"));
        
        // ExternalStatus - objekt ili string
        if (json.has("externalStatus") && !json.isNull("externalStatus")) {
            // externalStatus may arrive as an object with full details or as a bare string. An
            // explicit JSON null is skipped, leaving the external status unset.
            Object externalStatusObj = json.get("externalStatus");
            
            if (externalStatusObj instanceof JSONObject) {
                JSONObject externalStatusJson = (JSONObject) externalStatusObj;
                
            ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
            extStatus.setResponseId(externalStatusJson.optString("responseId"));
            extStatus.setRequestId(externalStatusJson.optString("requestId"));
            extStatus.setResponseDateTime(externalStatusJson.optString("responseDateTime"));
            extStatus.setSuccessful(externalStatusJson.optBoolean("successful", false));
            extStatus.setErrorCode(externalStatusJson.optString("errorCode"));
            extStatus.setErrorMessage(externalStatusJson.optString("errorMessage"));
            // invalidRecordNumber is set only when the key exists, so its absence keeps whatever
            // default ExternalStatus gives it.
            if (externalStatusJson.has("invalidRecordNumber")) {
                extStatus.setInvalidRecordNumber(externalStatusJson.optInt("invalidRecordNumber"));
            }
            extStatus.setRetryRecommended(externalStatusJson.optBoolean("retryRecommended", false));
                doc.setExternalStatus(extStatus);
            } else if (externalStatusObj instanceof String) {
                // Ako je String, samo sačuvaj status
                String externalStatusStr = (String) externalStatusObj;
                ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
                // For the string form, successful is true only for exactly "OK". The same text
                // fills both the error code and the error message.
                extStatus.setSuccessful("OK".equals(externalStatusStr));
                extStatus.setErrorCode(externalStatusStr);
                extStatus.setErrorMessage(externalStatusStr);
                doc.setExternalStatus(extStatus);
            }
        }
        
        return doc;
    }
    
    /**
     * Parsiraj ARRAY dokumenata s PUNIM detaljima (za outbox/status i inbox/status)
     * Podržava array [...], objekt {"items": [...]} i pojedinačni dokument
     */
    private List<ERacunDocument> parseDetailedDocumentArray(String responseStr) throws Exception {
        // Accepts three shapes: a top-level array, an object with "items", or a single object with
        // documentId. Blank input yields an empty list. Malformed JSON after a leading '[' or '{'
        // throws JSONException to the caller, while a bad individual item is only logged and
        // skipped.
        List<ERacunDocument> documents = new ArrayList<>();
        
        if (responseStr == null || responseStr.trim().isEmpty()) {
            return documents;
        }
        
        // Trimming first lets the first-character check work even when the reply has leading
        // whitespace.
        responseStr = responseStr.trim();
        
        // Provjeri je li array
        if (responseStr.startsWith("[")) {
            JSONArray itemsArray = new JSONArray(responseStr);
            
            System.out.println("E-RAČUNI - Parsiram " + itemsArray.length() + " dokumenata iz array-a...");
            
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject item = itemsArray.optJSONObject(i);
                if (item != null) {
                    try {
                        ERacunDocument doc = parseDocumentFromJson(item);
                        documents.add(doc);
                    } catch (Exception e) {
                        System.err.println("E-RAČUNI - Greška kod parsiranja dokumenta " + i + ": " + e.getMessage());
                    }
                }
            }
        } else if (responseStr.startsWith("{")) {
            // Možda je object
            JSONObject obj = new JSONObject(responseStr);
            
            // "items" is checked before documentId, so an object carrying both is treated as a
            // list.
            if (obj.has("items")) {
                // Format: {"items": [...]}
                JSONArray itemsArray = obj.optJSONArray("items");
                if (itemsArray != null) {
                    System.out.println("E-RAČUNI - Parsiram " + itemsArray.length() + " dokumenata iz items array-a...");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject item = itemsArray.optJSONObject(i);
                        if (item != null) {
                            try {
                                ERacunDocument doc = parseDocumentFromJson(item);
                                documents.add(doc);
                            } catch (Exception e) {
                                System.err.println("E-RAČUNI - Greška kod parsiranja dokumenta " + i + ": " + e.getMessage());
                            }
                        }
                    }
                }
            } else if (obj.has("documentId")) {
                // Single document object
                System.out.println("E-RAČUNI - Parsiram jedan dokument...");
                try {
                    // A single-document reply produces a list of one element.
                    ERacunDocument doc = parseDocumentFromJson(obj);
                    documents.add(doc);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI - Greška kod parsiranja dokumenta: " + e.getMessage());
                }
            } else {
                // Objekt bez items i documentId (npr. greška)
                System.err.println("E-RAČUNI - Nepoznat format objekta: " + responseStr.substring(0, Math.min(100, responseStr.length())));
            }
        } else {
            // Nije ni array ni object
            System.err.println("E-RAČUNI - Nepoznat format response-a: " + responseStr.substring(0, Math.min(100, responseStr.length())));
        }
        
        System.out.println("E-RAČUNI - Parsirano " + documents.size() + " detaljnih dokumenata");
        return documents;
    }
    
    /**
     * Parsiraj iznose iz XML-a (regex)
     * Parsiraj: PayableAmount, TaxAmount, DocumentCurrencyCode, IssueDate, IssueTime, DueDate
     */
    private void parseAmountsFromXml(ERacunDocument doc, byte[] xmlBytes) {
        // Scrapes amounts, currency and dates from UBL text with regular expressions and writes
        // whatever matches onto the given document. Each field is set only when its pattern
        // matches. Any unexpected failure is logged, and fields set before it are kept.
        try {
            String xmlContent = new String(xmlBytes, StandardCharsets.UTF_8);
            
            // Parsiraj iznose prema cbc namespace strukturi
            // <cbc:PayableAmount currencyID="EUR">123.45</cbc:PayableAmount>
            Pattern payablePattern = Pattern.compile("<cbc:PayableAmount[^>]*>([0-9.]+)</cbc:PayableAmount>");
            // The number group allows only digits and dots, so "125.00" matches, while a negative
            // or comma-separated amount does not match and leaves the total unset.
            Matcher payableMatcher = payablePattern.matcher(xmlContent);
            if (payableMatcher.find()) {
                String amount = payableMatcher.group(1);
                doc.setTotalAmount(new BigDecimal(amount));
                System.out.println("E-RAČUNI - Parsirano PayableAmount: " + amount);
            }
            
            // Parsiraj PDV iznos
            // <cac:TaxTotal><cbc:TaxAmount currencyID="EUR">20.08</cbc:TaxAmount></cac:TaxTotal>
            Pattern taxPattern = Pattern.compile("<cac:TaxTotal>.*?<cbc:TaxAmount[^>]*>([0-9.]+)</cbc:TaxAmount>", Pattern.DOTALL);
            // DOTALL lets .*? cross newlines. The lazy match takes the first TaxAmount after the
            // first TaxTotal opening tag, so a later TaxTotal is ignored.
            Matcher taxMatcher = taxPattern.matcher(xmlContent);
            if (taxMatcher.find()) {
                String taxAmount = taxMatcher.group(1);
                doc.setTaxAmount(new BigDecimal(taxAmount));
                System.out.println("E-RAČUNI - Parsirano TaxAmount: " + taxAmount);
            }
            
            // Parsiraj valutu
            // <cbc:DocumentCurrencyCode>EUR</cbc:DocumentCurrencyCode>
            Pattern currencyPattern = Pattern.compile("<cbc:DocumentCurrencyCode>([A-Z]{3})</cbc:DocumentCurrencyCode>");
            // Only a code of exactly three uppercase letters is accepted. Anything else leaves the
            // existing currency untouched.
            Matcher currencyMatcher = currencyPattern.matcher(xmlContent);
            if (currencyMatcher.find()) {
                String currency = currencyMatcher.group(1);
                doc.setCurrency(currency);
                System.out.println("E-RAČUNI - Parsirano Currency: " + currency);
            }
            
            // Parsiraj datum i vrijeme izdavanja - KOMBINIRAJ IZ OBA!
            // <cbc:IssueDate>yyyy-MM-dd</cbc:IssueDate>
            // <cbc:IssueTime>HH:mm:ss</cbc:IssueTime>
            Pattern issueDatePattern = Pattern.compile("<cbc:IssueDate>([0-9-]+)</cbc:IssueDate>");
            Matcher issueDateMatcher = issueDatePattern.matcher(xmlContent);
            
            Pattern issueTimePattern = Pattern.compile("<cbc:IssueTime>([0-9:]+)</cbc:IssueTime>");
            Matcher issueTimeMatcher = issueTimePattern.matcher(xmlContent);
            
            if (issueDateMatcher.find()) {
                String issueDateStr = issueDateMatcher.group(1);
                // The time matcher is tried only after a date matched. With no IssueTime, midnight
                // "00:00:00" is used, so "yyyy-MM-dd" and "HH:mm:ss" combine into one parse.
                String issueTimeStr = issueTimeMatcher.find() ? issueTimeMatcher.group(1) : "00:00:00";
                
                try {
                    // Kombiniraj datum i vrijeme u Java Date
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The combined text is parsed in the JVM default time zone. A time with a
                    // fraction or offset fails the [0-9:]+ pattern, so midnight is used in that
                    // case.
                    Date issueDateTime = sdf.parse(issueDateStr + " " + issueTimeStr);
                    doc.setIssueDate(issueDateTime);
                    System.out.println("E-RAČUNI - Parsirano IssueDate+Time: " + issueDateStr + " " + issueTimeStr);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI - Greška kod parsiranja datuma: " + e.getMessage());
                }
            }
            
            // <cbc:DueDate>yyyy-MM-dd</cbc:DueDate>
            Pattern dueDatePattern = Pattern.compile("<cbc:DueDate>([0-9-]+)</cbc:DueDate>");
            // The due date is parsed as date-only local midnight. A parse failure is logged and
            // the field is left as it was.
            Matcher dueDateMatcher = dueDatePattern.matcher(xmlContent);
            if (dueDateMatcher.find()) {
                String dueDateStr = dueDateMatcher.group(1);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date dueDate = sdf.parse(dueDateStr);
                    doc.setDueDate(dueDate);
                    System.out.println("E-RAČUNI - Parsirano DueDate: " + dueDateStr);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI - Greška kod parsiranja roka plaćanja: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI - Greška kod parsiranja iznosa iz XML-a: " + e.getMessage());
        }
    }
    
    // ==================== EXTENDED FUNCTIONS V6 - AMS ====================
    
    @Override
    public boolean checkAmsRegistration(String vatNumber) throws Exception {
        // Asks whether a VAT number is registered. Unlike most calls, only the given number is
        // sent, not our company VAT number. A missing isAmsRegistered field, or an empty reply,
        // gives false.
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - POST /organizations/amsCheck");
        System.out.println("VAT Number: " + vatNumber);
        System.out.println("========================================");
        
        String endpoint = apiUrl + "/organizations/amsCheck";
        
        JSONObject payload = new JSONObject();
        payload.put("vatNumber", vatNumber); // plain string
        
        System.out.println("E-RAČUNI - Request payload: " + payload.toString());
        
        try {
            JSONObject response = sendPostRequest(endpoint, payload);
            
            System.out.println("E-RAČUNI - Response: " + response.toString());
            
            // Parsiraj isAmsRegistered boolean
            boolean isAmsRegistered = response.optBoolean("isAmsRegistered", false);
            
            System.out.println("E-RAČUNI V6 - AMS Registration Status: " + isAmsRegistered);
            
            return isAmsRegistered;
        } catch (Exception e) {
            // Errors, including HTTP 400 and above from sendPostRequestRaw, are logged and
            // rethrown, so a failed check is never confused with a "not registered" answer.
            System.err.println("E-RAČUNI V6 - Greška kod AMS provjere: " + e.getMessage());
            throw e;
        }
    }
}
