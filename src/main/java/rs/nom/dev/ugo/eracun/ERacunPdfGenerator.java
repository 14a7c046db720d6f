/*
 * Turns a UBL 2.1 Invoice or CreditNote XML string into an A4 PDF summary of one or more pages.
 * render parses the XML with a namespace-aware DOM parser and reads elements through the child,
 * children and text helpers. It hands each printed row to the inner Writer, which owns the current
 * page stream and the vertical position y. Sections are drawn top to bottom in a fixed order:
 * title and dates, the two parties side by side, item lines, tax breakdown, totals, payment
 * details and notes. The two public entry points differ in the direction label and in whether
 * empty input is replaced by the built-in sample invoice.
 */
package rs.nom.dev.ugo.eracun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Izrađuje čitljivi PDF prikaz računa iz UBL 2.1 XML-a (Invoice ili CreditNote)
 */
public class ERacunPdfGenerator {

    /**
     * These URIs are compared with each node's getNamespaceURI, so an element is found only if it
     * carries exactly this namespace.
     */
    private static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";

    /** Fontovi s hrvatskim znakovima; ako nijedan ne postoji koristi se Helvetica. */
    private static final String[] FONT_FILES = {
        "C:/Windows/Fonts/arial.ttf",
        "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
    };
    /**
     * Searched in order like FONT_FILES; the first path that exists as a regular file is embedded.
     */
    private static final String[] BOLD_FONT_FILES = {
        "C:/Windows/Fonts/arialbd.ttf",
        "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"
    };

    /** Ugrađeni primjer računa za prikaz kad XML nije zadan (test mod) */
    private static final String TEST_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\""
        + " xmlns:cac=\"" + CAC + "\" xmlns:cbc=\"" + CBC + "\">"
        + "<cbc:ID>1/1/1</cbc:ID><cbc:IssueDate>2025-01-15</cbc:IssueDate><cbc:IssueTime>10:30:00</cbc:IssueTime>"
        + "<cbc:DueDate>2025-01-22</cbc:DueDate><cbc:InvoiceTypeCode>380</cbc:InvoiceTypeCode>"
        + "<cbc:Note>TEST - primjer računa</cbc:Note><cbc:DocumentCurrencyCode>EUR</cbc:DocumentCurrencyCode>"
        + "<cac:AccountingSupplierParty><cac:Party><cac:PostalAddress><cbc:StreetName>Ilica 1</cbc:StreetName>"
        + "<cbc:CityName>Zagreb</cbc:CityName><cbc:PostalZone>10000</cbc:PostalZone><cac:Country><cbc:IdentificationCode>HR</cbc:IdentificationCode></cac:Country></cac:PostalAddress>"
        + "<cac:PartyTaxScheme><cbc:CompanyID>HR94577403194</cbc:CompanyID><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:PartyTaxScheme>"
        + "<cac:PartyLegalEntity><cbc:RegistrationName>Test Izdavatelj d.o.o.</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party></cac:AccountingSupplierParty>"
        + "<cac:AccountingCustomerParty><cac:Party><cac:PostalAddress><cbc:StreetName>Vukovarska 2</cbc:StreetName>"
        + "<cbc:CityName>Split</cbc:CityName><cbc:PostalZone>21000</cbc:PostalZone><cac:Country><cbc:IdentificationCode>HR</cbc:IdentificationCode></cac:Country></cac:PostalAddress>"
        + "<cac:PartyTaxScheme><cbc:CompanyID>HR69435151530</cbc:CompanyID><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:PartyTaxScheme>"
        + "<cac:PartyLegalEntity><cbc:RegistrationName>Test Primatelj d.o.o.</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party></cac:AccountingCustomerParty>"
        + "<cac:PaymentMeans><cbc:PaymentMeansCode>30</cbc:PaymentMeansCode><cbc:PaymentID>HR00 1-1-1</cbc:PaymentID>"
        + "<cac:PayeeFinancialAccount><cbc:ID>HR1210010051863000160</cbc:ID></cac:PayeeFinancialAccount></cac:PaymentMeans>"
        + "<cac:TaxTotal><cbc:TaxAmount currencyID=\"EUR\">5.00</cbc:TaxAmount><cac:TaxSubtotal>"
        + "<cbc:TaxableAmount currencyID=\"EUR\">20.00</cbc:TaxableAmount><cbc:TaxAmount currencyID=\"EUR\">5.00</cbc:TaxAmount>"
        + "<cac:TaxCategory><cbc:ID>S</cbc:ID><cbc:Percent>25</cbc:Percent><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:TaxCategory></cac:TaxSubtotal></cac:TaxTotal>"
        + "<cac:LegalMonetaryTotal><cbc:LineExtensionAmount currencyID=\"EUR\">20.00</cbc:LineExtensionAmount>"
        + "<cbc:TaxExclusiveAmount currencyID=\"EUR\">20.00</cbc:TaxExclusiveAmount><cbc:TaxInclusiveAmount currencyID=\"EUR\">25.00</cbc:TaxInclusiveAmount>"
        + "<cbc:PayableAmount currencyID=\"EUR\">25.00</cbc:PayableAmount></cac:LegalMonetaryTotal>"
        + "<cac:InvoiceLine><cbc:ID>1</cbc:ID><cbc:InvoicedQuantity unitCode=\"H87\">2</cbc:InvoicedQuantity>"
        + "<cbc:LineExtensionAmount currencyID=\"EUR\">20.00</cbc:LineExtensionAmount><cac:Item><cbc:Name>Usluga pripreme obroka</cbc:Name>"
        + "<cac:CommodityClassification><cbc:ItemClassificationCode listID=\"CG\">56.10.11</cbc:ItemClassificationCode></cac:CommodityClassification>"
        + "<cac:ClassifiedTaxCategory><cbc:ID>S</cbc:ID><cbc:Percent>25</cbc:Percent><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:ClassifiedTaxCategory></cac:Item>"
        + "<cac:Price><cbc:PriceAmount currencyID=\"EUR\">10.00</cbc:PriceAmount></cac:Price></cac:InvoiceLine>"
        + "</Invoice>";

    /**
     * Page margin in PDF points. On an A4 page about 842 points high, the first baseline lands
     * near 802.
     */
    private static final float MARGIN = 40;
    /**
     * Default baseline step in points between text rows.
     */
    private static final float LINE = 12;

    /**
     * PDF prikaz izlaznog računa u memoriji
     */
    public static byte[] generatePdfToBytes(String ublXml) throws Exception {
        // Always labels the document as outgoing. Unlike generatePdf it does not substitute the
        // sample: null input throws NullPointerException at getBytes in render, and blank input
        // fails in the XML parser.
        return render(ublXml, true);
    }

    /**
     * PDF prikaz računa u datoteku; prazan XML daje ugrađeni primjer
     */
    public static void generatePdf(String ublXml, File output, boolean isOutbox) throws Exception {
        // Null, empty or whitespace-only input is replaced by TEST_XML.
        String xml = (ublXml == null || ublXml.trim().isEmpty()) ? TEST_XML : ublXml;
        // render runs before the file is written, so a parse or drawing failure leaves an existing
        // output file untouched; on success Files.write creates or overwrites it.
        java.nio.file.Files.write(output.toPath(), render(xml, isOutbox));
    }

    private static byte[] render(String ublXml, boolean isOutbox) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off external entity and external DTD loading. If the JAXP implementation does not
        // support a feature, setFeature throws ParserConfigurationException and nothing is parsed.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Namespace awareness is required. Without it, getLocalName and getNamespaceURI return
        // null and child and children would never match anything.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(ublXml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();

        // try-with-resources closes the PDDocument after saving, and also when any drawing step
        // throws.
        try (PDDocument pdf = new PDDocument()) {
            // Creating the Writer loads both fonts and opens the first page, so it must come
            // before any drawing call.
            Writer w = new Writer(pdf);

            String typeCode = text(root, CBC, "InvoiceTypeCode");
            String payable = text(child(root, CAC, "LegalMonetaryTotal"), CBC, "PayableAmount");
            String title = "RAČUN";
            // A credit note is recognised in three ways: a CreditNote root, type code 384, or a
            // payable amount whose text starts with a minus sign, e.g. "-25.00".
            if ("CreditNote".equals(root.getLocalName()) || "384".equals(typeCode)
                    || (payable != null && payable.startsWith("-"))) {
                title = "KOREKTIVNI RAČUN (STORNO)";
            }
            // This is checked after the credit-note test, so a copy indicator replaces even the
            // storno title.
            if ("true".equals(text(root, CBC, "CopyIndicator"))) {
                title = "KOPIJA RAČUNA";
            }
            w.text(title + " " + nz(text(root, CBC, "ID")), MARGIN, 16, true);
            w.newLine(20);
            w.text(isOutbox ? "Izlazni e-račun" : "Ulazni e-račun", MARGIN, 9, false);
            w.newLine(LINE + 4);

            String issueTime = text(root, CBC, "IssueTime");
            // IssueTime is appended as written while the date goes through date(); a missing
            // IssueDate prints an empty value.
            w.pair("Datum izdavanja:", date(text(root, CBC, "IssueDate")) + (issueTime != null ? " " + issueTime : ""));
            w.pair("Datum dospijeća:", date(text(root, CBC, "DueDate")));
            Element delivery = child(root, CAC, "Delivery");
            if (delivery != null) {
                w.pair("Datum isporuke:", date(text(delivery, CBC, "ActualDeliveryDate")));
            }
            Element billing = child(root, CAC, "BillingReference");
            if (billing != null) {
                Element ref = child(billing, CAC, "InvoiceDocumentReference");
                // A BillingReference without InvoiceDocumentReference still prints, as " od " with
                // empty sides, because text and date both accept a null parent.
                w.pair("Odnosi se na račun:", nz(text(ref, CBC, "ID")) + " od " + date(text(ref, CBC, "IssueDate")));
            }
            Element order = child(root, CAC, "OrderReference");
            if (order != null) {
                w.pair("Narudžba broj:", nz(text(order, CBC, "ID")));
            }
            Element despatch = child(root, CAC, "DespatchDocumentReference");
            if (despatch != null) {
                w.pair("Otpremnica broj:", nz(text(despatch, CBC, "ID")));
            }
            w.newLine(6);

            // Stranke jedna do druge
            List<String> supplier = party(child(root, CAC, "AccountingSupplierParty"));
            List<String> customer = party(child(root, CAC, "AccountingCustomerParty"));
            w.text("Izdavatelj", MARGIN, 10, true);
            w.text("Primatelj", 310, 10, true);
            w.newLine(LINE);
            for (int i = 0; i < Math.max(supplier.size(), customer.size()); i++) {
                if (i < supplier.size()) {
                    w.text(supplier.get(i), MARGIN, 9, false);
                }
                if (i < customer.size()) {
                    w.text(customer.get(i), 310, 9, false);
                }
                w.newLine(LINE);
            }
            w.newLine(8);

            // Stavke
            float[] cols = {MARGIN, 62, 262, 312, 352, 412, 447, 482};
            String[] head = {"Rb", "Naziv", "KPD", "Kol.", "Cijena", "Pop.", "PDV%", "Iznos"};
            for (int i = 0; i < head.length; i++) {
                w.text(head[i], cols[i], 9, true);
            }
            // The small step places the rule just under the header baseline, before the first item
            // row.
            w.newLine(4);
            w.rule();
            w.newLine(LINE);
            // Credit notes use CreditNoteLine elements; any other root is read as InvoiceLine.
            String lineName = "CreditNote".equals(root.getLocalName()) ? "CreditNoteLine" : "InvoiceLine";
            for (Element line : children(root, CAC, lineName)) {
                Element item = child(line, CAC, "Item");
                Element price = child(line, CAC, "Price");
                String quantity = text(line, CBC, "InvoicedQuantity");
                // Credit-note lines carry CreditedQuantity instead of InvoicedQuantity.
                if (quantity == null) {
                    quantity = text(line, CBC, "CreditedQuantity");
                }
                String discount = "";
                // Only allowances (ChargeIndicator "false") count. If there are several, the last
                // one's MultiplierFactorNumeric is shown; a charge leaves the column blank.
                for (Element ac : children(line, CAC, "AllowanceCharge")) {
                    if ("false".equals(text(ac, CBC, "ChargeIndicator"))) {
                        discount = nz(text(ac, CBC, "MultiplierFactorNumeric"));
                    }
                }
                Element classification = child(item, CAC, "CommodityClassification");
                // Called before each row. A row is drawn only at a baseline of at least MARGIN + 3
                // * LINE = 76 points; below that, a new page is opened first.
                w.ensureSpace();
                w.text(nz(text(line, CBC, "ID")), cols[0], 8, false);
                w.text(w.fit(nz(text(item, CBC, "Name")), cols[2] - cols[1] - 4, 8), cols[1], 8, false);
                w.text(nz(text(classification, CBC, "ItemClassificationCode")), cols[2], 8, false);
                w.text(nz(quantity), cols[3], 8, false);
                w.text(nz(text(price, CBC, "PriceAmount")), cols[4], 8, false);
                w.text(discount, cols[5], 8, false);
                w.text(nz(text(child(item, CAC, "ClassifiedTaxCategory"), CBC, "Percent")), cols[6], 8, false);
                w.text(nz(text(line, CBC, "LineExtensionAmount")), cols[7], 8, false);
                w.newLine(LINE);
            }
            w.rule();
            w.newLine(LINE + 4);

            // Porezna rekapitulacija
            String currency = nz(text(root, CBC, "DocumentCurrencyCode"));
            // Only the first TaxTotal child is used, both for the breakdown and for the VAT amount
            // in the totals.
            Element taxTotal = child(root, CAC, "TaxTotal");
            if (taxTotal != null) {
                w.ensureSpace();
                w.text("Kategorija", MARGIN, 9, true);
                w.text("Stopa %", 140, 9, true);
                w.text("Osnovica", 220, 9, true);
                w.text("Porez", 320, 9, true);
                w.newLine(LINE);
                for (Element sub : children(taxTotal, CAC, "TaxSubtotal")) {
                    Element category = child(sub, CAC, "TaxCategory");
                    w.ensureSpace();
                    w.text(nz(text(category, CBC, "ID")), MARGIN, 8, false);
                    w.text(nz(text(category, CBC, "Percent")), 140, 8, false);
                    w.text(nz(text(sub, CBC, "TaxableAmount")), 220, 8, false);
                    w.text(nz(text(sub, CBC, "TaxAmount")), 320, 8, false);
                    w.newLine(LINE);
                    // An exemption reason, when present, gets its own row cut to 500 points.
                    String reason = text(category, CBC, "TaxExemptionReason");
                    if (reason != null) {
                        w.text(w.fit(reason, 500, 8), MARGIN, 8, false);
                        w.newLine(LINE);
                    }
                }
                w.newLine(6);
            }

            Element totals = child(root, CAC, "LegalMonetaryTotal");
            // Writer.total rounds each amount to two decimals. A missing element prints an empty
            // value, whereas non-numeric text throws NumberFormatException and aborts the whole
            // render.
            w.total("Ukupno bez PDV-a:", text(totals, CBC, "TaxExclusiveAmount"), currency, false);
            w.total("PDV:", taxTotal != null ? text(taxTotal, CBC, "TaxAmount") : null, currency, false);
            w.total("Ukupno s PDV-om:", text(totals, CBC, "TaxInclusiveAmount"), currency, false);
            w.total("ZA PLATITI:", text(totals, CBC, "PayableAmount"), currency, true);
            w.newLine(8);

            Element payment = child(root, CAC, "PaymentMeans");
            if (payment != null) {
                w.pair("IBAN:", nz(text(child(payment, CAC, "PayeeFinancialAccount"), CBC, "ID")));
                w.pair("Poziv na broj:", nz(text(payment, CBC, "PaymentID")));
            }
            // Every cbc:Note directly under the root becomes its own line, cut to 515 points,
            // which is about the width between the margins.
            for (Element note : children(root, CBC, "Note")) {
                w.ensureSpace();
                w.text(w.fit("Napomena: " + note.getTextContent().trim(), 515, 9), MARGIN, 9, false);
                w.newLine(LINE);
            }

            // The last page's content stream must be closed before pdf.save, or that page's
            // content is left unfinished.
            w.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** Redovi za ispis stranke: naziv, adresa, mjesto, OIB/PDV broj */
    private static List<String> party(Element accountingParty) {
        // A missing Party returns an empty list, which leaves that column blank.
        List<String> rows = new ArrayList<>();
        Element party = child(accountingParty, CAC, "Party");
        if (party == null) {
            return rows;
        }
        String name = text(child(party, CAC, "PartyLegalEntity"), CBC, "RegistrationName");
        // Falls back to PartyName/Name when there is no registration name. If both are absent, the
        // first row is an empty string.
        if (name == null) {
            name = text(child(party, CAC, "PartyName"), CBC, "Name");
        }
        rows.add(nz(name));
        Element address = child(party, CAC, "PostalAddress");
        if (address != null) {
            rows.add(nz(text(address, CBC, "StreetName")));
            // Trimmed so that a missing postal zone or city leaves no stray space; with no zone
            // and the city "Zagreb", the row is just "Zagreb".
            rows.add((nz(text(address, CBC, "PostalZone")) + " " + nz(text(address, CBC, "CityName"))).trim());
        }
        String vat = text(child(party, CAC, "PartyTaxScheme"), CBC, "CompanyID");
        if (vat != null) {
            rows.add("OIB/PDV broj: " + vat);
        }
        return rows;
    }

    private static String date(String isoDate) {
        if (isoDate == null) {
            return "";
        }
        try {
            // Reformats yyyy-MM-dd into dd.MM.yyyy. The default lenient parse rolls out-of-range
            // parts over, so month 13 becomes the first month of the next year. Input that cannot
            // be parsed is returned unchanged.
            return new SimpleDateFormat("dd.MM.yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(isoDate));
        } catch (Exception e) {
            return isoDate;
        }
    }

    /**
     * Turns a missing value into an empty string, so drawing and concatenation never receive null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Looks only at direct children and returns the first match, so deeper elements of the same
     * name are not found. A null parent yields null, which lets lookups be chained without checks.
     */
    private static Element child(Element parent, String ns, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Matches the same way as child but keeps every direct match in document order; a null parent
     * gives an empty list.
     */
    private static List<Element> children(Element parent, String ns, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        // Text is trimmed, so indentation and line breaks around values in the XML do not reach
        // the PDF.
        return e == null ? null : e.getTextContent().trim();
    }

    /** Ispis teksta po stranicama (A4) */
    private static class Writer {
        private final PDDocument pdf;
        private final PDFont regular;
        private final PDFont bold;
        /**
         * newPage replaces this stream, and every drawing call writes to it, so drawing always
         * targets the newest page.
         */
        private PDPageContentStream stream;
        /**
         * Current baseline in points, measured from the bottom of the page; only newLine lowers it
         * and only newPage resets it.
         */
        private float y;

        Writer(PDDocument pdf) throws Exception {
            this.pdf = pdf;
            this.regular = loadFont(pdf, FONT_FILES, Standard14Fonts.FontName.HELVETICA);
            this.bold = loadFont(pdf, BOLD_FONT_FILES, Standard14Fonts.FontName.HELVETICA_BOLD);
            newPage();
        }

        /**
         * The first existing file is embedded as a Type 0 font. If none exists, a standard 14 font
         * is used; it cannot encode letters such as č or đ, so printable substitutes them.
         */
        private static PDFont loadFont(PDDocument pdf, String[] files, Standard14Fonts.FontName fallback) throws Exception {
            for (String path : files) {
                File f = new File(path);
                if (f.isFile()) {
                    return PDType0Font.load(pdf, f);
                }
            }
            return new PDType1Font(fallback);
        }

        private void newPage() throws Exception {
            // The previous page's stream is closed before the new page is opened, since every
            // content stream must be closed before saving.
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            pdf.addPage(page);
            stream = new PDPageContentStream(pdf, page);
            // The A4 media box is about 842 points high, so writing starts near 802.
            y = page.getMediaBox().getHeight() - MARGIN;
        }

        void ensureSpace() throws Exception {
            if (y < MARGIN + 3 * LINE) {
                newPage();
            }
        }

        /**
         * Only moves the cursor and never starts a page, so callers run ensureSpace before rows
         * that might not fit.
         */
        void newLine(float height) {
            y -= height;
        }

        void text(String s, float x, float size, boolean isBold) throws Exception {
            PDFont font = isBold ? bold : regular;
            stream.beginText();
            stream.setFont(font, size);
            // x and y are absolute page coordinates, because each call opens its own text object.
            stream.newLineAtOffset(x, y);
            // Every string passes through printable first, since showText throws on characters the
            // font cannot encode.
            stream.showText(printable(font, s));
            stream.endText();
        }

        void pair(String label, String value) throws Exception {
            ensureSpace();
            text(label, MARGIN, 9, true);
            text(value, 150, 9, false);
            newLine(LINE);
        }

        void total(String label, String amount, String currency, boolean isBold) throws Exception {
            ensureSpace();
            // Labels sit at x 330 and amounts at x 470. The final payable row uses size 11 and a
            // larger step.
            text(label, 330, isBold ? 11 : 9, true);
            // For example, "25" with currency EUR prints "25.00 EUR", and "12.345" rounds HALF_UP
            // to "12.35".
            text(amount == null ? "" : new BigDecimal(amount).setScale(2, java.math.RoundingMode.HALF_UP) + " " + currency,
                    470, isBold ? 11 : 9, isBold);
            newLine(isBold ? LINE + 3 : LINE);
        }

        void rule() throws Exception {
            stream.moveTo(MARGIN, y);
            // x 555 is the right margin of the A4 page, which is about 595 points wide.
            stream.lineTo(555, y);
            stream.stroke();
        }

        /** Skraćuje tekst da stane u zadanu širinu */
        String fit(String s, float width, float size) throws Exception {
            String p = printable(regular, s);
            // getStringWidth returns 1000 units per point of font size, so a width of 30000 at
            // size 8 is 240 points. Characters are removed from the end until the text fits or one
            // character is left. The regular font is used for measuring even when the text is
            // later drawn bold.
            while (p.length() > 1 && regular.getStringWidth(p) / 1000 * size > width) {
                p = p.substring(0, p.length() - 1);
            }
            return p;
        }

        void close() throws Exception {
            stream.close();
        }

        /** Znakovi koje font ne može prikazati zamjenjuju se najbližim (č → c) ili upitnikom */
        private static String printable(PDFont font, String s) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) {
                // Any whitespace, including tabs and line breaks, becomes a plain space, since
                // showText cannot draw control characters.
                String ch = Character.isWhitespace(c) ? " " : String.valueOf(c);
                // Replacement order: the character itself, then its unaccented form from fallback,
                // then "?".
                if (!canEncode(font, ch)) {
                    ch = String.valueOf(fallback(c));
                    if (!canEncode(font, ch)) {
                        ch = "?";
                    }
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        private static boolean canEncode(PDFont font, String ch) {
            try {
                // Any exception from encode counts as the character being unencodable.
                font.encode(ch);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Only č, ć, š, ž, đ and their capitals have replacements; every other character maps to
         * '?'.
         */
        private static char fallback(char c) {
            switch (c) {
                case 'č': case 'ć': return 'c';
                case 'Č': case 'Ć': return 'C';
                case 'đ': return 'd';
                case 'Đ': return 'D';
                case 'š': return 's';
                case 'Š': return 'S';
                case 'ž': return 'z';
                case 'Ž': return 'Z';
                default: return '?';
            }
        }
    }
}
