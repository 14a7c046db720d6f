/*
 * Stand-in for the tax authority's fiscalization service (CIS, SOAP over HTTPS), which can't be
 * had here. It takes the program's signed RacunZahtjev (a receipt) and NapojnicaZahtjev (a tip on
 * a receipt) in the public f73 schema's element names, checks the XML signature against the
 * certificate the request carries, the fields and their formats (OIB check digits, dates, amounts,
 * payment type) and the ZKI (recomputed whenever the request is signed with a key this server
 * holds), and answers a fresh JIR, or a RacunOdgovor/NapojnicaOdgovor with Greske.
 *
 * java -cp target/ugo.jar standins.FiscalServer [port] [keystore] [password]
 * defaults: 8449, fiskal.jks, KEYSTORE_PASSWORD; HTTPS with the key store's key when the file
 * exists, plain HTTP otherwise. Path /FiskalizacijaService (any path is served).
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FiscalServer {

    public static final String NS = "http://www.apis-it.hr/fin/2012/types/f73";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final Pattern UUID_FORMAT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern AMOUNT = Pattern.compile("-?\\d{1,15}\\.\\d{2}");
    private static final Pattern ZKI_FORMAT = Pattern.compile("[0-9a-f]{32}");
    private static final long TIP_DEADLINE_MS = 48L * 3600 * 1000;

    private final HttpServer server;
    private final KeyStore keyStore;
    private final char[] password;
    /** ZKI -> JIR of every receipt this server accepted, in order. */
    public final Map<String, String> issued = Collections.synchronizedMap(new LinkedHashMap<>());
    /** ZKI of the receipt and amount of every tip this server accepted. */
    public final List<String> tips = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8449;
        String keystore = args.length > 1 ? args[1] : "fiskal.jks";
        String password = args.length > 2 ? args[2] : "KEYSTORE_PASSWORD";
        FiscalServer s = start(port, new java.io.File(keystore).exists() ? keystore : null, password.toCharArray());
        System.out.println("FiscalServer on 127.0.0.1:" + s.port() + (s.keyStore != null ? " (https)" : " (http)"));
    }

    /** Starts on 127.0.0.1:port (0 = any free port); with a key store it serves HTTPS. */
    public static FiscalServer start(int port, String keystore, char[] password) throws Exception {
        return new FiscalServer(port, keystore, password);
    }

    private FiscalServer(int port, String keystore, char[] password) throws Exception {
        this.password = password;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keystore != null) {
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            // Without a key store this serves plain HTTP, whereas the real service is reachable
            // over HTTPS only.
            keyStore = null;
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String idPoruke = null;
        String answer = "RacunOdgovor";
        String body;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            byte[] request = in.readAllBytes();
            Element zahtjev = requestElement(request);
            answer = zahtjev.getLocalName().replace("Zahtjev", "Odgovor");
            idPoruke = text(child(zahtjev, "Zaglavlje"), "IdPoruke");
            String result = check(zahtjev);
            body = answer(answer, idPoruke, result, null, null);
        } catch (Refused r) {
            status = 500;
            body = answer(answer, idPoruke, null, r.code, r.getMessage());
        } catch (Exception e) {
            status = 500;
            body = answer(answer, idPoruke, null, "s006", "Sistemska pogreška prilikom obrade zahtjeva: " + e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Element requestElement(byte[] request) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = (Element) doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        if (body == null) throw new Refused("s001", "Poruka nije SOAP omotnica");
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && NS.equals(n.getNamespaceURI())
                    && ("RacunZahtjev".equals(n.getLocalName()) || "NapojnicaZahtjev".equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new Refused("s001", "Tijelo poruke nema RacunZahtjev ni NapojnicaZahtjev");
    }

    /** Checks one request; returns the JIR for a receipt, or "" for an accepted tip. */
    private String check(Element zahtjev) throws Exception {
        Element zaglavlje = child(zahtjev, "Zaglavlje");
        require(UUID_FORMAT.matcher(text(zaglavlje, "IdPoruke")).matches(), "IdPoruke");
        dateTime(text(zaglavlje, "DatumVrijeme"), "DatumVrijeme");

        // Any certificate carried in the request is taken as the signer's, with no check of its
        // issuer, validity period or revocation, whereas the real service accepts only
        // certificates issued for fiscalization.
        X509Certificate cert = verifySignature(zahtjev);

        Element racun = child(zahtjev, "Racun");
        String oib = text(racun, "Oib");
        require(isValidOib(oib), "Oib");
        require(bool(text(racun, "USustPdv")), "USustPdv");
        String datVrijeme = text(racun, "DatVrijeme");
        Date issuedAt = dateTime(datVrijeme, "DatVrijeme");
        require(text(racun, "OznSlijed").matches("[PN]"), "OznSlijed");
        Element brRac = child(racun, "BrRac");
        String brOznRac = text(brRac, "BrOznRac");
        String oznPosPr = text(brRac, "OznPosPr");
        String oznNapUr = text(brRac, "OznNapUr");
        require(brOznRac.matches("\\d{1,20}"), "BrOznRac");
        require(oznPosPr.matches("[0-9a-zA-Z]{1,20}"), "OznPosPr");
        require(oznNapUr.matches("\\d{1,20}"), "OznNapUr");
        for (String taxes : new String[] { "Pdv", "Pnp" }) {
            Element group = optionalChild(racun, taxes);
            if (group == null) continue;
            for (Element porez : children(group, "Porez")) {
                require(AMOUNT.matcher(text(porez, "Stopa")).matches(), taxes + "/Stopa");
                require(AMOUNT.matcher(text(porez, "Osnovica")).matches(), taxes + "/Osnovica");
                require(AMOUNT.matcher(text(porez, "Iznos")).matches(), taxes + "/Iznos");
            }
        }
        Element naknade = optionalChild(racun, "Naknade");
        if (naknade != null) {
            for (Element naknada : children(naknade, "Naknada")) {
                require(!text(naknada, "NazivN").isEmpty(), "NazivN");
                require(AMOUNT.matcher(text(naknada, "IznosN")).matches(), "IznosN");
            }
        }
        String iznosUkupno = text(racun, "IznosUkupno");
        require(AMOUNT.matcher(iznosUkupno).matches(), "IznosUkupno");
        require(text(racun, "NacinPlac").matches("[GKCTO]"), "NacinPlac");
        require(isValidOib(text(racun, "OibOper")), "OibOper");
        String zki = text(racun, "ZastKod");
        require(ZKI_FORMAT.matcher(zki).matches(), "ZastKod");
        require(bool(text(racun, "NakDost")), "NakDost");

        PrivateKey key = privateKeyOf(cert);
        if (key != null) {
            String expected = zki(key, oib + datVrijeme.replace('T', ' ') + brOznRac + oznPosPr + oznNapUr + iznosUkupno);
            if (!expected.equals(zki)) throw new Refused("s005", "Zaštitni kod izdavatelja nije ispravan");
        }

        if ("NapojnicaZahtjev".equals(zahtjev.getLocalName())) {
            Element napojnica = child(racun, "Napojnica");
            String iznos = text(napojnica, "IznosNapojnice");
            require(AMOUNT.matcher(iznos).matches(), "IznosNapojnice");
            require(text(napojnica, "NacinPlacanjaNapojnice").matches("[GKCTO]"), "NacinPlacanjaNapojnice");
            if (System.currentTimeMillis() - issuedAt.getTime() > TIP_DEADLINE_MS)
                throw new Refused("s010", "Istekao je rok od 48 sati za dostavu podatka o napojnici");
            tips.add(zki + "|" + iznos);
            return "";
        }
        String jir = UUID.randomUUID().toString();
        issued.put(zki, jir);
        return jir;
    }

    /** Validates the enveloped signature over the whole request; returns the signer's certificate. */
    private static X509Certificate verifySignature(Element zahtjev) throws Exception {
        NodeList signatures = zahtjev.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() != 1) throw new Refused("s004", "Poruka nije potpisana");
        CertificateSelector selector = new CertificateSelector();
        DOMValidateContext ctx = new DOMValidateContext(selector, signatures.item(0));
        ctx.setIdAttributeNS(zahtjev, null, "Id");
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        List<?> references = signature.getSignedInfo().getReferences();
        boolean wholeRequest = references.size() == 1
                && ("#" + zahtjev.getAttribute("Id")).equals(((Reference) references.get(0)).getURI());
        if (!wholeRequest || !signature.validate(ctx)) throw new Refused("s004", "Neispravan digitalni potpis");
        return selector.certificate;
    }

    private PrivateKey privateKeyOf(X509Certificate cert) throws Exception {
        if (keyStore == null || cert == null) return null;
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias) && cert.equals(keyStore.getCertificate(alias))) {
                Key key = keyStore.getKey(alias, password);
                if (key instanceof PrivateKey) return (PrivateKey) key;
            }
        }
        return null;
    }

    /** The public ZKI rule: MD5 (hex) of the RSA-SHA1 signature of the concatenated fields. */
    static String zki(PrivateKey key, String fields) throws Exception {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(key);
        rsa.update(fields.getBytes(StandardCharsets.UTF_8));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(rsa.sign());
        StringBuilder sb = new StringBuilder();
        for (byte b : md5) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** ISO 7064 MOD 11,10 check of an 11-digit OIB. */
    static boolean isValidOib(String oib) {
        if (oib == null || !oib.matches("\\d{11}")) return false;
        int a = 10;
        for (int i = 0; i < 10; i++) {
            a = (a + (oib.charAt(i) - '0')) % 10;
            if (a == 0) a = 10;
            a = (a * 2) % 11;
        }
        int control = 11 - a;
        if (control == 10) control = 0;
        return control == oib.charAt(10) - '0';
    }

    private static Date dateTime(String value, String field) throws Refused {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss");
        f.setLenient(false);
        try {
            require(value.length() == 19, field);
            return f.parse(value);
        } catch (ParseException e) {
            throw new Refused("s001", "Neispravan format polja " + field + ": " + value);
        }
    }

    private static boolean bool(String value) {
        return "true".equals(value) || "false".equals(value);
    }

    private static void require(boolean ok, String field) throws Refused {
        if (!ok) throw new Refused("s001", "Neispravna vrijednost polja " + field);
    }

    private static Element optionalChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    private static Element child(Element parent, String name) throws Refused {
        Element e = optionalChild(parent, name);
        if (e == null) throw new Refused("s001", "Nedostaje element " + name);
        return e;
    }

    private static String text(Element parent, String name) throws Refused {
        return child(parent, name).getTextContent().trim();
    }

    /**
     * The answer goes out unsigned, unlike the real service, whose responses carry its own XML
     * signature for the client to verify.
     */
    private static String answer(String name, String idPoruke, String jir, String code, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>");
        sb.append("<").append(name).append(" xmlns=\"").append(NS).append("\">");
        sb.append("<Zaglavlje>");
        if (idPoruke != null) sb.append("<IdPoruke>").append(escape(idPoruke)).append("</IdPoruke>");
        sb.append("<DatumVrijeme>").append(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(new Date())).append("</DatumVrijeme>");
        sb.append("</Zaglavlje>");
        if (code != null) {
            sb.append("<Greske><Greska><SifraGreske>").append(code).append("</SifraGreske><PorukaGreske>")
                    .append(escape(message)).append("</PorukaGreske></Greska></Greske>");
        } else if (!jir.isEmpty()) {
            sb.append("<Jir>").append(jir).append("</Jir>");
        }
        sb.append("</").append(name).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A request the service refuses, with the error code it answers. */
    static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Takes the key from the X509Certificate in the signature's KeyInfo and keeps the certificate. */
    static class CertificateSelector extends KeySelector {
        X509Certificate certificate;

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            if (keyInfo != null) {
                for (Object info : keyInfo.getContent()) {
                    if (!(info instanceof X509Data)) continue;
                    for (Object data : ((X509Data) info).getContent()) {
                        if (data instanceof X509Certificate) {
                            certificate = (X509Certificate) data;
                            return () -> certificate.getPublicKey();
                        }
                    }
                }
            }
            throw new KeySelectorException("Potpis nema certifikat");
        }
    }
}
