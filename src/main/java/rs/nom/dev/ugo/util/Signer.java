package rs.nom.dev.ugo.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.javalite.activejdbc.Model;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.SaleItem;

/**
 * Fiscalization plumbing shared by receipts and tips: the ZKI, the signed request (f73 element
 * names, enveloped XML signature), the SOAP call to the service at {@code fiskal.url}, and the
 * three logs the checking tools read back: the XML log (one request per receipt, from the exact
 * XML header line to the exact "&lt;/RacunZahtjev&gt;" line), the JIR log ("ZKI|number|JIR") and
 * the item log ("@ZKI-id-date", the sale as JSON, then one "^"-prefixed JSON line per item).
 * The logs are named by db.name and year under C:/temp, as their readers name them; the XML log
 * also goes to a copy under db.backuppath.
 */
public class Signer {

    public static final String NS = "http://www.apis-it.hr/fin/2012/types/f73";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ACTION = "http://e-porezna.porezna-uprava.hr/fiskalizacija/2012/services/FiskalizacijaService/racuni";
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    private static final String LOG_DIR = "C:/temp/";
    private static final String KEYSTORE = "fiskal.jks";
    private static final String KEYSTORE_ALIAS = "fiskal";
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

    private static PrivateKey key;
    private static X509Certificate certificate;
    /** The copy of the XML log on the backup path; null until initLog opens it. */
    private static File backupXmlLog;

    /**
     * Opens (or creates) this year's XML log and its copy on the backup path for appending. The
     * argument is the configured log name (kasa.xml_log); the logs are written under the names
     * their readers use. Throws when either file can't be opened, for example when the backup
     * stick is not plugged in; receipts are then logged under C:/temp only.
     */
    public static void initLog(String xmlLog) throws Exception {
        backupXmlLog = null;
        new FileOutputStream(logFile("xml_log"), true).close();
        File copy = new File(UgoConfig.read("db.backuppath"), logFile("xml_log").getName());
        if (!copy.getCanonicalFile().equals(logFile("xml_log").getCanonicalFile())) {
            new FileOutputStream(copy, true).close();
            backupXmlLog = copy;
        }
    }

    private static File logFile(String name) {
        new File(LOG_DIR).mkdirs();
        return new File(LOG_DIR + name + "_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt");
    }

    private static void append(File file, String text) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /** A signed request as one block of the XML log, its closing tag on a line of its own. */
    public static void logXml(String signedXml) throws IOException {
        String closing = "</RacunZahtjev>";
        String body = signedXml.substring(0, signedXml.lastIndexOf(closing)).trim();
        String block = XML_HEADER + "\n" + body + "\n" + closing + "\n";
        append(logFile("xml_log"), block);
        if (backupXmlLog != null) {
            append(backupXmlLog, block);
        }
    }

    public static void logJir(String zki, String number, String jir) throws IOException {
        append(logFile("jir_log"), zki + "|" + number + "|" + jir + "\n");
    }

    /**
     * The sale and its items as stored, every value as a JSON string (dates as yyyy-MM-dd
     * HH:mm:ss.S, flags as 1 or 0), keys in lower case; a sale line always has its comment.
     */
    public static void logStavke(String zki, Model sale, List<? extends Model> items) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(zki).append("-").append(sale.getId()).append("-")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sale.getDate("date"))).append("\n");
        sb.append(json(sale)).append("\n");
        for (Model item : items) {
            sb.append("^").append(json(item)).append("\n");
        }
        append(logFile("stavke_log"), sb.toString());
    }

    private static String json(Model m) {
        JSONObject jo = new JSONObject();
        if (m instanceof SaleItem) {
            jo.put("comment", "");
        }
        for (Map.Entry<String, Object> e : m.toMap().entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof Date) v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format((Date) v);
            else if (v instanceof Boolean) v = ((Boolean) v) ? "1" : "0";
            else if (v instanceof BigDecimal) v = ((BigDecimal) v).toPlainString();
            jo.put(e.getKey().toLowerCase(), v.toString());
        }
        return jo.toString();
    }

    /** Loads the signing key: the PKCS#12 certificate file, or the demo key store fiskal.jks. */
    private static synchronized void loadKey() throws Exception {
        if (key != null) return;
        KeyStore ks;
        String alias;
        char[] pass;
        if (UgoConfig.readBool("certificate.use_original")) {
            pass = UgoConfig.read("certificate.password").toCharArray();
            ks = KeyStore.getInstance("pkcs12");
            try (InputStream in = new FileInputStream(UgoConfig.read("certificate.filename"))) {
                ks.load(in, pass);
            }
            alias = ks.aliases().nextElement();
        } else {
            pass = KEYSTORE_PASSWORD.toCharArray();
            ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, pass);
            }
            alias = KEYSTORE_ALIAS;
        }
        certificate = (X509Certificate) ks.getCertificate(alias);
        key = (PrivateKey) ks.getKey(alias, pass);
    }

    public static String amount(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String dateTime(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(date);
    }

    /**
     * The issuer's protection code: MD5 (hex) of the RSA-SHA1 signature of OIB, issue time
     * (dd.MM.yyyy HH:mm:ss), receipt number, premises mark, device mark and total.
     */
    public static String zki(String oib, Date date, String brOznRac, String oznPosPr, String oznNapUr, String iznosUkupno) throws Exception {
        loadKey();
        String fields = oib + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date) + brOznRac + oznPosPr + oznNapUr + iznosUkupno;
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(key);
        rsa.update(fields.getBytes(StandardCharsets.UTF_8));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(rsa.sign());
        StringBuilder sb = new StringBuilder();
        for (byte b : md5) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A new request document (RacunZahtjev or NapojnicaZahtjev) with its header filled in. */
    public static Document newRequest(String root) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        Element zahtjev = doc.createElementNS(NS, root);
        // declared as an attribute too, so the canonical form signed here is the one sent
        zahtjev.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS);
        zahtjev.setAttributeNS(null, "Id", root);
        zahtjev.setIdAttributeNS(null, "Id", true);
        doc.appendChild(zahtjev);
        Element zaglavlje = add(zahtjev, "Zaglavlje", null);
        add(zaglavlje, "IdPoruke", UUID.randomUUID().toString());
        add(zaglavlje, "DatumVrijeme", dateTime(new Date()));
        return doc;
    }

    public static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(NS, name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    /** Signs the request (enveloped, exclusive c14n, RSA-SHA256) and returns it as text. */
    public static String sign(Document request) throws Exception {
        loadKey();
        Element root = request.getDocumentElement();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference ref = fac.newReference("#" + root.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA256, null),
                Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        List<Object> x509 = Arrays.asList(certificate,
                kif.newX509IssuerSerial(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber()));
        fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509))))
                .sign(new DOMSignContext(key, root));

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(request), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Sends a signed request in a SOAP envelope to the global setting fiskal.url (timeouts
     * fiskal.connect_timeout and fiskal.read_timeout, ms) and returns the answer. Throws when the
     * service can't be reached.
     */
    public static Document send(String signedXml) throws Exception {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" + signedXml
                + "</soapenv:Body></soapenv:Envelope>";
        HttpURLConnection con = (HttpURLConnection) new URL(UgoConfig.readGlobal("fiskal.url")).openConnection();
        con.setConnectTimeout(UgoConfig.readIntGlobal("fiskal.connect_timeout"));
        con.setReadTimeout(UgoConfig.readIntGlobal("fiskal.read_timeout"));
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        con.setRequestProperty("SOAPAction", SOAP_ACTION);
        try (OutputStream os = con.getOutputStream()) {
            os.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        byte[] answer;
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            answer = in.readAllBytes();
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
    }

    /**
     * The JIR of an answer; "" for an accepted answer that carries none (a tip); null when the
     * service answered with errors, which are printed.
     */
    public static String jir(Document answer) {
        NodeList greske = answer.getElementsByTagNameNS(NS, "Greska");
        if (greske.getLength() > 0) {
            for (int i = 0; i < greske.getLength(); i++) {
                Element g = (Element) greske.item(i);
                System.err.println("Fiskalizacija - greska " + g.getElementsByTagNameNS(NS, "SifraGreske").item(0).getTextContent()
                        + ": " + g.getElementsByTagNameNS(NS, "PorukaGreske").item(0).getTextContent());
            }
            return null;
        }
        NodeList jir = answer.getElementsByTagNameNS(NS, "Jir");
        return jir.getLength() > 0 ? jir.item(0).getTextContent().trim() : "";
    }
}
