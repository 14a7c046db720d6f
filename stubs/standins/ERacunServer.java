/*
 * Stand-in for the e-invoice provider's HTTP API (the platform PostERacunProvider sends UBL
 * documents to), which can't be had here. Every call is a POST whose Authorization header must
 * equal the key the server was started with. It keeps the documents it receives in memory,
 * checks them (well-formed UBL, sender = supplier, totals add up, no second document with the
 * same number unless it is a copy), fiscalizes them by checking both OIBs (ISO 7064 MOD 11-10)
 * and lists them in the sender's outbox and the receiver's inbox, records payment and rejection
 * reports, and answers status and AMS queries from what it holds.
 *
 * Start: java -cp ugo.jar standins.ERacunServer [port, default 8086] [api key, default
 * ugo-eracun-key] [VAT numbers registered in AMS ...]
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ERacunServer {

    private static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";

    /** One status entry: fiscalization of the document, or a payment/rejection report. */
    static class StatusEntry {
        String type;
        boolean successful;
        String errorCode;
        String errorMessage;
        String requestId = UUID.randomUUID().toString();
        String responseId = UUID.randomUUID().toString();
        Date timestamp = new Date();

        String summary() {
            return type + ":" + (successful ? "OK" : "ERROR");
        }
    }

    /** A stored document with what was read out of its UBL. */
    static class Doc {
        String id;
        byte[] xml;
        String number;
        String type;
        boolean copy;
        String senderVat;
        String senderName;
        String receiverVat;
        String receiverName;
        String issueDate;
        String issueTime;
        String dueDate;
        String currency;
        BigDecimal total;
        BigDecimal tax;
        Date sentDate;
        Date deliveredDate;
        String internalStatus;
        List<StatusEntry> fiscalizations = new ArrayList<>();
        List<StatusEntry> reports = new ArrayList<>();

        StatusEntry latest() {
            if (!reports.isEmpty()) {
                return reports.get(reports.size() - 1);
            }
            return fiscalizations.isEmpty() ? null : fiscalizations.get(fiscalizations.size() - 1);
        }
    }

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Doc> documents = new LinkedHashMap<>();
    private final Set<String> amsRegistered = new LinkedHashSet<>();

    public ERacunServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void registerAms(String vat) {
        synchronized (documents) {
            amsRegistered.add(cleanVat(vat));
        }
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

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        String key = args.length > 1 ? args[1] : "ugo-eracun-key";
        ERacunServer s = new ERacunServer(port, key);
        for (int i = 2; i < args.length; i++) {
            s.registerAms(args[i]);
        }
        s.start();
        System.out.println("ERacunServer on 127.0.0.1:" + s.getPort());
    }

    /** An answer with its HTTP status; body null means no content. */
    static class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Reply json(int code, Object json) {
            return new Reply(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }

        static Reply error(int code, String message) {
            return json(code, new JSONObject().put("resultMessage", message));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body;
            try (InputStream is = ex.getRequestBody()) {
                body = is.readAllBytes();
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply = Reply.error(405, "Samo POST");
            } else if (!apiKey.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply = Reply.error(401, "Neispravan API ključ");
            } else {
                synchronized (documents) {
                    reply = route(ex.getRequestURI().getPath(), ex, body);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(400, "Neispravan zahtjev: " + e.getMessage());
        }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String path, HttpExchange ex, byte[] body) throws Exception {
        if ("/documents/send".equals(path)) {
            return send(ex.getRequestHeaders().getFirst("companyVatNumber"), body);
        }
        JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/documents/get": {
                Doc d = own(req);
                return d == null ? notFound() : new Reply(200, d.xml, "application/octet-stream");
            }
            case "/documents/getStatus": {
                Doc d = own(req);
                return d == null ? notFound() : Reply.json(200, toJson(d));
            }
            case "/documents/getExternalStatus": {
                Doc d = documents.get(req.optString("documentId"));
                return d == null ? notFound() : Reply.json(200, new JSONObject().put("status", d.latest().summary()));
            }
            case "/documents/getInternalStatus": {
                Doc d = documents.get(req.optString("documentId"));
                return d == null ? notFound() : Reply.json(200, new JSONObject().put("status", d.internalStatus));
            }
            case "/documents/outbox/status":
                return Reply.json(200, list(req, true));
            case "/documents/inbox/status":
                return Reply.json(200, list(req, false));
            case "/documents/inbox": {
                JSONArray items = new JSONArray();
                String vat = cleanVat(req.optString("companyVatNumber"));
                for (Doc d : documents.values()) {
                    if (vat.equals(d.receiverVat)) {
                        items.put(new JSONObject().put("documentId", d.id));
                    }
                }
                return Reply.json(200, new JSONObject().put("items", items));
            }
            case "/documents/getByExternalStatus":
            case "/documents/getByInternalStatus":
            case "/documents/getByNumber":
                return Reply.json(200, new JSONObject().put("items", find(path, req)));
            case "/documents/getAllFiscalizationStatuses":
            case "/documents/getAllReportingStatuses": {
                Doc d = own(req);
                if (d == null) {
                    return notFound();
                }
                JSONArray statuses = new JSONArray();
                for (StatusEntry s : path.endsWith("FiscalizationStatuses") ? d.fiscalizations : d.reports) {
                    statuses.put(s.summary());
                }
                return Reply.json(200, new JSONObject().put("statuses", statuses));
            }
            case "/documents/getLatestFiscalizationStatus": {
                Doc d = own(req);
                return d == null ? notFound()
                        : Reply.json(200, statusJson(d.fiscalizations.get(d.fiscalizations.size() - 1), "fiscalization"));
            }
            case "/documents/getLatestReportingStatus": {
                Doc d = documents.get(req.optString("documentId"));
                if (d == null) {
                    return notFound();
                }
                if (d.reports.isEmpty()) {
                    return new Reply(204, null, null);
                }
                return Reply.json(200, statusJson(d.reports.get(d.reports.size() - 1), "reporting"));
            }
            case "/documents/paid":
                return report(req, true);
            case "/documents/reject":
                return report(req, false);
            case "/organizations/amsCheck": {
                String vat = cleanVat(req.optString("vatNumber"));
                boolean registered = amsRegistered.contains(vat);
                for (Doc d : documents.values()) {
                    registered |= vat.equals(d.senderVat);
                }
                return Reply.json(200, new JSONObject().put("isAmsRegistered", registered));
            }
            default:
                return Reply.error(404, "Nepoznata putanja " + path);
        }
    }

    private Reply send(String companyVat, byte[] xml) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            return Reply.error(400, "XML nije ispravan: " + e.getMessage());
        }
        if (!"Invoice".equals(root.getLocalName()) && !"CreditNote".equals(root.getLocalName())) {
            return Reply.error(400, "Korijenski element mora biti Invoice ili CreditNote");
        }
        Doc d = new Doc();
        d.number = text(root, CBC, "ID");
        d.issueDate = text(root, CBC, "IssueDate");
        d.issueTime = text(root, CBC, "IssueTime");
        d.dueDate = text(root, CBC, "DueDate");
        d.currency = text(root, CBC, "DocumentCurrencyCode");
        d.copy = "true".equals(text(root, CBC, "CopyIndicator"));
        d.type = "CreditNote".equals(root.getLocalName()) ? "CREDIT_NOTE" : "INVOICE";
        Element supplier = child(root, CAC, "AccountingSupplierParty");
        Element customer = child(root, CAC, "AccountingCustomerParty");
        Element totals = child(root, CAC, "LegalMonetaryTotal");
        if (d.number == null || d.issueDate == null || supplier == null || customer == null || totals == null) {
            return Reply.error(400, "Nedostaju obavezni elementi (ID, IssueDate, stranke, LegalMonetaryTotal)");
        }
        d.senderVat = cleanVat(deepText(supplier, CBC, "CompanyID"));
        d.senderName = deepText(supplier, CBC, "RegistrationName");
        d.receiverVat = cleanVat(deepText(customer, CBC, "CompanyID"));
        d.receiverName = deepText(customer, CBC, "RegistrationName");
        if (!d.senderVat.equals(cleanVat(companyVat))) {
            return Reply.error(400, "Dobavljač (" + d.senderVat + ") nije pošiljatelj (" + companyVat + ")");
        }
        try {
            d.total = new BigDecimal(text(totals, CBC, "PayableAmount"));
            BigDecimal lines = BigDecimal.ZERO;
            for (Element line : children(root, CAC, "Invoice".equals(root.getLocalName()) ? "InvoiceLine" : "CreditNoteLine")) {
                lines = lines.add(new BigDecimal(text(line, CBC, "LineExtensionAmount")));
            }
            if (lines.compareTo(new BigDecimal(text(totals, CBC, "LineExtensionAmount"))) != 0) {
                return Reply.error(400, "BR-CO-10: zbroj stavki " + lines + " različit od LineExtensionAmount");
            }
            Element taxTotal = child(root, CAC, "TaxTotal");
            d.tax = taxTotal == null ? BigDecimal.ZERO : new BigDecimal(text(taxTotal, CBC, "TaxAmount"));
            BigDecimal exclusive = new BigDecimal(text(totals, CBC, "TaxExclusiveAmount"));
            BigDecimal inclusive = new BigDecimal(text(totals, CBC, "TaxInclusiveAmount"));
            if (exclusive.add(d.tax).compareTo(inclusive) != 0) {
                return Reply.error(400, "BR-CO-15: TaxExclusiveAmount + TaxAmount različito od TaxInclusiveAmount");
            }
        } catch (Exception e) {
            return Reply.error(400, "Neispravni iznosi: " + e.getMessage());
        }
        if (!d.copy) {
            for (Doc other : documents.values()) {
                if (!other.copy && other.senderVat.equals(d.senderVat) && other.number.equals(d.number)) {
                    return Reply.error(400, "Dokument broj " + d.number + " već je poslan");
                }
            }
        }
        d.id = UUID.randomUUID().toString();
        d.xml = xml;
        d.sentDate = new Date();
        d.deliveredDate = d.sentDate;
        d.internalStatus = "OK";
        StatusEntry fiscal = new StatusEntry();
        fiscal.type = "FISCALIZATION";
        // Fiscalization here is only the check-digit test of both OIBs, done at once on receipt,
        // whereas the real service passes the document on to the tax authority.
        fiscal.successful = validOib(d.senderVat) && validOib(d.receiverVat);
        if (!fiscal.successful) {
            fiscal.errorCode = "S006";
            fiscal.errorMessage = "Neispravan OIB izdavatelja ili primatelja";
        }
        d.fiscalizations.add(fiscal);
        documents.put(d.id, d);
        return Reply.json(200, new JSONObject().put("documentId", d.id));
    }

    /** Payment report (by the sender) or rejection (by the receiver). */
    private Reply report(JSONObject req, boolean paid) {
        Doc d = documents.get(req.optString("documentId"));
        if (d == null) {
            return notFound();
        }
        String number = req.optString("documentNumber");
        if (!number.isEmpty() && !number.equals(d.number)) {
            return Reply.json(200, new JSONObject().put("statusCode", 400).put("resultMessage", "Broj dokumenta ne odgovara"));
        }
        String who = cleanVat(req.optString(paid ? "senderVatNumber" : "receiverVatNumber"));
        if (!who.equals(paid ? d.senderVat : d.receiverVat)) {
            return Reply.json(200, new JSONObject().put("statusCode", 403).put("resultMessage",
                    paid ? "Naplatu prijavljuje izdavatelj računa" : "Račun odbija primatelj računa"));
        }
        if (paid) {
            new BigDecimal(req.getString("paidAmount"));
        } else if (req.optString("rejectionReason").isEmpty()) {
            return Reply.json(200, new JSONObject().put("statusCode", 400).put("resultMessage", "Razlog odbijanja je obavezan"));
        }
        StatusEntry entry = new StatusEntry();
        entry.type = paid ? "FISCALIZATION_PAYMENT_REPORT" : "FISCALIZATION_REJECTION_REPORT";
        entry.successful = true;
        d.reports.add(entry);
        return Reply.json(200, new JSONObject().put("statusCode", 0).put("resultMessage", "OK"));
    }

    private JSONArray list(JSONObject req, boolean outbox) throws Exception {
        String vat = cleanVat(req.optString("companyVatNumber"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date from = sdf.parse(req.getString("dateFrom"));
        Date to = sdf.parse(req.getString("dateTo"));
        JSONArray result = new JSONArray();
        for (Doc d : documents.values()) {
            if (vat.equals(outbox ? d.senderVat : d.receiverVat)
                    && !d.sentDate.before(from) && !d.sentDate.after(to)) {
                result.put(toJson(d));
            }
        }
        return result;
    }

    private JSONArray find(String path, JSONObject req) throws Exception {
        String vat = cleanVat(req.optString("companyVatNumber"));
        JSONArray items = new JSONArray();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        for (Doc d : documents.values()) {
            if (!vat.equals(d.senderVat) && !vat.equals(d.receiverVat)) {
                continue;
            }
            boolean match;
            if (path.endsWith("getByNumber")) {
                match = d.number.equals(req.optString("documentNumber"));
            } else {
                String status = path.endsWith("getByExternalStatus") ? d.latest().summary() : d.internalStatus;
                match = status.equals(req.optString("status"))
                        && !d.sentDate.before(sdf.parse(req.getString("dateFrom")))
                        && !d.sentDate.after(sdf.parse(req.getString("dateTo")));
            }
            if (match) {
                items.put(new JSONObject().put("documentId", d.id));
            }
        }
        return items;
    }

    /** The document named in the request, if it belongs to the company named in it. */
    private Doc own(JSONObject req) {
        Doc d = documents.get(req.optString("documentId"));
        String vat = cleanVat(req.optString("companyVatNumber"));
        if (d == null || (!vat.equals(d.senderVat) && !vat.equals(d.receiverVat))) {
            return null;
        }
        return d;
    }

    private static Reply notFound() {
        return Reply.error(404, "Dokument ne postoji");
    }

    private static JSONObject toJson(Doc d) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        JSONObject o = new JSONObject();
        o.put("documentId", d.id);
        o.put("documentNumber", d.number);
        o.put("documentType", d.type);
        o.put("documentSenderName", d.senderName);
        o.put("documentReceiverName", d.receiverName);
        o.put("documentSenderVatNumber", d.senderVat);
        o.put("documentReceiverVatNumber", d.receiverVat);
        o.put("sellerOib", d.senderVat);
        o.put("sellerName", d.senderName);
        o.put("buyerOib", d.receiverVat);
        o.put("buyerName", d.receiverName);
        o.put("internalStatus", d.internalStatus);
        o.put("issueDate", d.issueDate + "T" + (d.issueTime != null ? d.issueTime : "00:00:00"));
        if (d.dueDate != null) {
            o.put("dueDate", d.dueDate);
        }
        o.put("sentDate", dt.format(d.sentDate));
        o.put("deliveredDate", dt.format(d.deliveredDate));
        o.put("totalAmount", d.total);
        o.put("taxAmount", d.tax);
        o.put("currency", d.currency != null ? d.currency : "EUR");
        StatusEntry s = d.latest();
        JSONObject ext = new JSONObject();
        ext.put("requestId", s.requestId);
        ext.put("responseId", s.responseId);
        ext.put("responseDateTime", dt.format(s.timestamp));
        ext.put("successful", s.successful);
        ext.put("retryRecommended", false);
        if (!s.successful) {
            ext.put("errorCode", s.errorCode);
            ext.put("errorMessage", s.errorMessage);
        }
        o.put("externalStatus", ext);
        return o;
    }

    private static JSONObject statusJson(StatusEntry s, String idPrefix) {
        JSONObject o = new JSONObject();
        o.put("successful", s.successful);
        o.put("fiscalizationType", s.type);
        o.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(s.timestamp));
        o.put(idPrefix + "RequestId", s.requestId);
        o.put(idPrefix + "ResponseId", s.responseId);
        o.put("shouldRetry", false);
        if (!s.successful) {
            o.put("errorCode", s.errorCode);
            o.put("errorMessage", s.errorMessage);
        }
        return o;
    }

    static String cleanVat(String vat) {
        if (vat == null) {
            return "";
        }
        String v = vat.trim();
        return v.startsWith("HR") ? v.substring(2) : v;
    }

    /** ISO 7064 MOD 11-10 check of an 11-digit OIB. */
    static boolean validOib(String oib) {
        if (oib == null || !oib.matches("\\d{11}")) {
            return false;
        }
        int a = 10;
        for (int i = 0; i < 10; i++) {
            a = (a + (oib.charAt(i) - '0')) % 10;
            if (a == 0) {
                a = 10;
            }
            a = (a * 2) % 11;
        }
        int check = 11 - a;
        return (check == 10 ? 0 : check) == oib.charAt(10) - '0';
    }

    private static Element child(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String ns, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Text of a direct child element, or null. */
    private static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** Text of the first descendant element, or null. */
    private static String deepText(Element parent, String ns, String name) {
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
