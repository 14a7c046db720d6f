/*
 * Produces UBL invoice XML as a string in two ways. The public generators turn program records
 * into Line objects and a Header. The private build methods then sum these into tax subtotals and
 * totals and write the document by hand into a StringBuilder. The credit-note and copy methods
 * instead parse an already sent invoice into a DOM, edit a few elements and serialize it. Net
 * amounts come from gross prices by dividing out VAT plus any consumption tax, and taxes outside
 * the VAT base become document-level charges in category O. Two static settings, reverse-charge
 * mode and a custom delivery date, affect every later build until reset, and company data is read
 * from global configuration.
 */
package rs.nom.dev.ugo.eracun;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.umodels.URetailItem;

/**
 * Izrada UBL 2.1 e-računa (Invoice, HR CIUS 2025) iz narudžbe, maloprodajnih stavki, izdatnice
 * ili prodaje, te storno i kopija iz XML-a već poslanog računa
 */
public class UBLXmlBuilder {

    /**
     * Namespace URIs bound to the cbc and cac prefixes in the written XML, and used to find
     * elements when a parsed invoice is edited.
     */
    private static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** Prijenos porezne obveze: svi iznosi neto, PDV kategorija AE 0% */
    private static boolean ppoMode = false;
    /** Datum isporuke koji je korisnik odabrao (null = današnji) */
    private static Date customDeliveryDate = null;

    /**
     * The flag is static, so it applies to every invoice built afterwards until resetPpoMode is
     * called. Callers set it before a generator and reset it after.
     */
    public static void setPpoMode(boolean ppo) {
        ppoMode = ppo;
    }

    public static void resetPpoMode() {
        ppoMode = false;
    }

    /**
     * Static like ppoMode: a date left set here becomes the ActualDeliveryDate of every later
     * build until resetCustomDeliveryDate is called.
     */
    public static void setCustomDeliveryDate(Date date) {
        customDeliveryDate = date;
    }

    public static void resetCustomDeliveryDate() {
        customDeliveryDate = null;
    }

    /**
     * Provjerava podatke tvrtke koji su obavezni na e-računu
     *
     * @throws Exception s popisom podataka koji nedostaju
     */
    public static void validateRequiredData() throws Exception {
        // Each pair is a global config key and the label shown to the user when that key has no
        // value.
        String[][] required = {
            {"eracun.naziv_frime_F2", "Naziv firme"},
            {"general.oib", "OIB"},
            {"general.street", "Ulica"},
            {"general.str_num", "Kućni broj"},
            {"general.post", "Poštanski broj"},
            {"general.resort", "Mjesto"},
            {"general.iban", "IBAN"}
        };
        // All missing keys are collected first, so one exception lists every gap, one per line as
        // "- Label (key)".
        StringBuilder missing = new StringBuilder();
        for (String[] r : required) {
            // A value made only of spaces counts as missing, the same as null.
            String value = UgoConfig.readGlobal(r[0]);
            if (value == null || value.trim().isEmpty()) {
                missing.append("- ").append(r[1]).append(" (").append(r[0]).append(")\n");
            }
        }
        if (missing.length() > 0) {
            throw new Exception("Za e-račun nedostaju podaci tvrtke (Podešavanja):\n\n" + missing);
        }
    }

    // ==================== GENERATORI IZ PODATAKA PROGRAMA ====================

    public static String generateUBLXml(Sale sale, ERacun eracun) throws Exception {
        // Loads the sale's items by sale id; the invoice number comes from the stored e-invoice
        // record.
        List<SaleItem> items = SaleItem.where("sale_id = ?", sale.getId());
        AccountingCustomerParty customer = null;
        Object customerId = sale.get("customer_id");
        // The customer is optional. Without one, build writes an empty Party under
        // AccountingCustomerParty.
        if (customerId != null) {
            Customer c = Customer.findById(customerId);
            if (c != null) {
                String oib = nz(c.getString("oib"));
                // The VAT id is HR followed by the OIB. Because of nz, a null OIB gives an empty
                // id and the VAT id "HR". The country is always HR.
                customer = new AccountingCustomerParty(oib, "HR" + oib, c.getString("name"), c.getString("address"),
                        c.getString("city"), c.getString("zip"), "HR");
            }
        }
        // A null due date makes header fall back to the configured payment term.
        Header h = header(eracun.getString("br_racuna"), null, customer);
        return build(h, items, 1);
    }

    public static String generateUBLXmlFromOrder(Order order, ERacun eracun, AccountingCustomerParty customerParty,
            List<SaleItem> saleItems, String orderReference, String despatchReference, String generalNote) throws Exception {
        // The number is read from the stored record instead of being generated, so the XML matches
        // what was saved.
        Header h = header(eracun.getString("br_racuna"), null, customerParty);
        h.orderReference = orderReference;
        h.despatchReference = despatchReference;
        h.note = generalNote;
        // orderItems prefers the passed list and falls back to the order's own items only when
        // that list is null or empty.
        return build(h, orderItems(order, saleItems), 1);
    }

    public static String generateUBLXmlFromOrder(Order order, Date dueDate, AccountingCustomerParty customerParty,
            String attachmentUrl, List<SaleItem> saleItems, String orderReference, String despatchReference) throws Exception {
        // Unlike the overloads that take an ERacun, the number is generated here from the next
        // sequence value, with record id 0.
        Header h = header(nextBrRacuna(0L), dueDate, customerParty);
        h.orderReference = orderReference;
        h.despatchReference = despatchReference;
        h.attachmentUrl = attachmentUrl;
        return build(h, orderItems(order, saleItems), 1);
    }

    public static String generateUBLXmlFromOrderWithAttachment(Order order, ERacun eracun,
            AccountingCustomerParty customerParty, List<SaleItem> saleItems, String orderReference,
            String despatchReference, String attachmentBase64, String attachmentFilename,
            String attachmentMimeType, String generalNote) throws Exception {
        Header h = header(eracun.getString("br_racuna"), null, customerParty);
        h.orderReference = orderReference;
        h.despatchReference = despatchReference;
        h.note = generalNote;
        // In build, the embedded Base64 attachment is written before any URL attachment, and both
        // can appear in one invoice.
        h.attachmentBase64 = attachmentBase64;
        h.attachmentFilename = attachmentFilename;
        h.attachmentMimeType = attachmentMimeType;
        return build(h, orderItems(order, saleItems), 1);
    }

    public static String generateUBLXmlFromSaleItems(List<SaleItem> saleItems, ERacun eracun,
            AccountingCustomerParty customerParty, String attachmentUrl, String orderReference,
            String despatchReference, String generalNote) throws Exception {
        Header h = header(eracun.getString("br_racuna"), null, customerParty);
        h.attachmentUrl = attachmentUrl;
        h.orderReference = orderReference;
        h.despatchReference = despatchReference;
        h.note = generalNote;
        // The given items are used directly, without falling back to an order.
        return build(h, saleItems, 1);
    }

    public static String generateUBLXmlFromRetailItems(List<URetailItem> retailItems, ERacun eracun, Date dueDate,
            AccountingCustomerParty customerParty, String attachmentUrl, String orderReference,
            String despatchReference, String generalNote) throws Exception {
        Header h = header(eracun.getString("br_racuna"), dueDate, customerParty);
        h.attachmentUrl = attachmentUrl;
        h.orderReference = orderReference;
        h.despatchReference = despatchReference;
        h.note = generalNote;
        // Retail items go through buildRetail, which handles the return fee instead of consumption
        // tax.
        return buildRetail(h, retailItems);
    }

    public static String generateUBLXmlFromRetailItems(List<URetailItem> retailItems, Date dueDate,
            AccountingCustomerParty customerParty, String attachmentUrl) throws Exception {
        Header h = header(nextBrRacuna(0L), dueDate, customerParty);
        h.attachmentUrl = attachmentUrl;
        return buildRetail(h, retailItems);
    }

    /**
     * Korektivni račun (storno) narudžbe: sve količine i iznosi negativni, s referencom na original
     */
    public static String generateCreditNoteXmlFromOrder(Order order, ERacun eracun, AccountingCustomerParty customerParty,
            List<SaleItem> saleItems, String originalBrRacuna, Date originalIssueDate) throws Exception {
        Header h = header(eracun.getString("br_racuna"), null, customerParty);
        // Credit notes differ from invoices only in type code 384, the billing reference, the note
        // and sign -1. With sign -1, quantities, line amounts and totals come out negative.
        h.typeCode = "384";
        h.billingReference = originalBrRacuna;
        h.billingReferenceDate = originalIssueDate;
        h.note = "Storno računa " + originalBrRacuna;
        return build(h, orderItems(order, saleItems), -1);
    }

    // ==================== STORNO I KOPIJA IZ XML-a ====================

    /**
     * Korektivni račun (storno) iz XML-a originala: novi broj (iz eracunId; 0 = pregled sljedećeg
     * broja), današnji datum, tip 384, referenca na original, negativne količine i iznosi
     */
    public static String generateCreditNoteXmlFromInvoiceXml(String originalXml, String originalBrRacuna,
            Date originalIssueDate, Object eracunId) throws Exception {
        // Parsing is namespace-aware, so child can match cbc and cac elements by namespace and
        // local name.
        Document doc = parse(originalXml);
        Element root = doc.getDocumentElement();
        Date now = new Date();

        // setText changes only elements that already exist. An original without IssueTime
        // therefore gets no time element.
        setText(root, CBC, "ID", nextBrRacuna(eracunId));
        // Date and time both come from the same instant, so they cannot disagree across a midnight
        // boundary.
        setText(root, CBC, "IssueDate", new SimpleDateFormat("yyyy-MM-dd").format(now));
        setText(root, CBC, "IssueTime", new SimpleDateFormat("HH:mm:ss").format(now));
        setText(root, CBC, "InvoiceTypeCode", "384");
        // Drops the copy flag, so a credit note made from a copy is not itself marked as a copy.
        removeChildren(root, CBC, "CopyIndicator");
        // Vizualizacija originala ne odgovara stornu
        removeChildren(root, CAC, "AdditionalDocumentReference");

        Element note = doc.createElementNS(CBC, "cbc:Note");
        note.setTextContent("Storno računa " + originalBrRacuna);
        // The note goes just before DocumentCurrencyCode. Any notes already in the original stay
        // in place.
        insertBefore(root, note, "DocumentCurrencyCode");

        Element billing = doc.createElementNS(CAC, "cac:BillingReference");
        Element ref = doc.createElementNS(CAC, "cac:InvoiceDocumentReference");
        Element refId = doc.createElementNS(CBC, "cbc:ID");
        refId.setTextContent(originalBrRacuna);
        ref.appendChild(refId);
        if (originalIssueDate != null) {
            Element refDate = doc.createElementNS(CBC, "cbc:IssueDate");
            refDate.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(originalIssueDate));
            ref.appendChild(refDate);
        }
        billing.appendChild(ref);
        // Placed before the first of these siblings that exists, tried in list order; if none
        // exists, it is appended at the end of the root. AdditionalDocumentReference has already
        // been removed, so that name matches nothing at this point.
        insertBefore(root, billing, "DespatchDocumentReference", "ReceiptDocumentReference",
                "ContractDocumentReference", "AdditionalDocumentReference", "AccountingSupplierParty");

        // getElementsByTagNameNS searches all descendants, so amounts inside lines, subtotals and
        // charges are all flipped. PriceAmount and Percent are not listed, so unit prices and
        // rates stay positive.
        String[] negated = {"InvoicedQuantity", "LineExtensionAmount", "TaxAmount", "TaxableAmount",
            "TaxExclusiveAmount", "TaxInclusiveAmount", "AllowanceTotalAmount", "ChargeTotalAmount",
            "PrepaidAmount", "PayableRoundingAmount", "PayableAmount", "Amount", "BaseAmount"};
        for (String name : negated) {
            NodeList list = root.getElementsByTagNameNS(CBC, name);
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                // For example, 10.00 becomes -10.00 and -2.00 becomes 2.00. toPlainString avoids
                // exponent notation. Text that is not a number raises NumberFormatException out of
                // the method.
                n.setTextContent(new BigDecimal(n.getTextContent().trim()).negate().toPlainString());
            }
        }
        return serialize(doc);
    }

    /**
     * Kopija računa: isti broj i sadržaj, CopyIndicator = true
     */
    public static String generateCopyXmlFromInvoiceXml(String originalXml, String originalBrRacuna,
            Date originalIssueDate) throws Exception {
        Document doc = parse(originalXml);
        Element root = doc.getDocumentElement();
        // Only direct children of the root are searched, so IDs nested in references or lines are
        // never picked up here.
        Element id = child(root, CBC, "ID");
        if (id == null) {
            throw new Exception("Originalni XML nema broj računa (cbc:ID)");
        }
        id.setTextContent(originalBrRacuna);
        Element copy = child(root, CBC, "CopyIndicator");
        if (copy == null) {
            copy = doc.createElementNS(CBC, "cbc:CopyIndicator");
            // The new flag goes directly after ID. If ID is the last child, its next sibling is
            // null and insertBefore appends instead.
            root.insertBefore(copy, id.getNextSibling());
        }
        copy.setTextContent("true");
        // An IssueDate already in the original is kept unchanged; the given date fills in only a
        // missing one.
        if (child(root, CBC, "IssueDate") == null && originalIssueDate != null) {
            Element issueDate = doc.createElementNS(CBC, "cbc:IssueDate");
            issueDate.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(originalIssueDate));
            root.insertBefore(issueDate, copy.getNextSibling());
        }
        return serialize(doc);
    }

    /**
     * Dodaje jedan cac:AdditionalDocumentReference: ugrađeni dokument (Base64) ili vanjski URL
     */
    public static void appendAttachment(StringBuilder sb, String url, String base64, String filename, String mimeType) {
        // Writes exactly one reference per call. When both are given, the Base64 content wins over
        // the URL.
        sb.append("<cac:AdditionalDocumentReference>\n");
        sb.append("  <cbc:ID>").append(esc(filename != null ? filename : "Prilog")).append("</cbc:ID>\n");
        sb.append("  <cac:Attachment>\n");
        if (base64 != null && !base64.isEmpty()) {
            sb.append("    <cbc:EmbeddedDocumentBinaryObject mimeCode=\"")
              .append(esc(mimeType != null ? mimeType : "application/octet-stream"))
              .append("\" filename=\"").append(esc(filename != null ? filename : "prilog")).append("\">")
              .append(base64).append("</cbc:EmbeddedDocumentBinaryObject>\n");
        } else {
            sb.append("    <cac:ExternalReference>\n");
            // A null URL becomes an empty URI, because esc maps null to "".
            sb.append("      <cbc:URI>").append(esc(url)).append("</cbc:URI>\n");
            sb.append("    </cac:ExternalReference>\n");
        }
        sb.append("  </cac:Attachment>\n");
        sb.append("</cac:AdditionalDocumentReference>\n");
    }

    // ==================== STAVKE ====================

    /** Stavka računa s neto iznosima */
    private static class Line {
        /**
         * All amounts here are net of VAT and any consumption tax. The name and KPD code are
         * written as given.
         */
        String name;
        String kpd;
        BigDecimal quantity;
        BigDecimal netUnitPrice;
        /**
         * Stays null when there is no discount, and build then writes no allowance for the line.
         */
        BigDecimal discountPercent;
        BigDecimal discountAmount;
        BigDecimal netAmount;
        /**
         * One of S, E or AE, chosen in line from the VAT rate and ppoMode.
         */
        String category;
        BigDecimal vatPercent;
    }

    /** Naknada na razini računa koja nije u osnovici PDV-a (PNP, povratna naknada) */
    private static class Charge {
        String reason;
        /**
         * Already signed, so a credit note carries a negative charge.
         */
        BigDecimal amount;

        Charge(String reason, BigDecimal amount) {
            this.reason = reason;
            this.amount = amount;
        }
    }

    private static List<SaleItem> orderItems(Order order, List<SaleItem> saleItems) {
        // A non-empty list from the caller wins over the items stored on the order.
        if (saleItems != null && !saleItems.isEmpty()) {
            return saleItems;
        }
        return order.getAll(SaleItem.class);
    }

    /**
     * Račun iz SaleItem stavki: price je bruto iznos stavke (s popustom), base_price bruto
     * jedinična cijena; sign -1 daje storno (negativne količine i iznose)
     */
    private static String build(Header h, List<SaleItem> items, int sign) {
        List<Line> lines = new ArrayList<>();
        // When consumption tax is disabled its rate is taken as 0. It then affects neither the net
        // divisor nor the charge.
        boolean pnpEnabled = UgoConfig.readBoolGlobal("general.eracun.porez_na_potrosnju");
        // Only the exact text "yes", in any letter case, switches to the delivery KPD codes.
        boolean kpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
        BigDecimal pnpTotal = BigDecimal.ZERO;
        BigDecimal gross = BigDecimal.ZERO;
        for (SaleItem item : items) {
            Product p = Product.findById(item.getInteger("product_id"));
            // A missing or non-positive tax group id gives a null group, and rate then returns 0
            // for both taxes.
            TaxGroup tg = taxGroup(p.getInteger("tax_group_id"));
            BigDecimal vat = rate(tg, "tax_1");
            BigDecimal pnp = pnpEnabled ? rate(tg, "tax_2") : BigDecimal.ZERO;
            String kpd = p.getString("kpd");
            // The delivery code replaces the normal one only when the setting is on and the
            // product has a non-blank delivery code.
            if (kpdDostava && p.getString("kpdDostava") != null && !p.getString("kpdDostava").trim().isEmpty()) {
                kpd = p.getString("kpdDostava");
            }
            // amount is the quantity, base_price the gross unit price and price the gross line
            // total after discount.
            Line line = line(p.getString("name"), kpd, item.getBigDecimal("amount"), item.getBigDecimal("base_price"),
                    item.getBigDecimal("discount_percent"), item.getBigDecimal("price"), vat, pnp, sign);
            // Consumption tax is rounded to cents per line and then summed. For example, gross
            // 12.80 with VAT 25 and tax 3 gives net 10.00, tax 0.30 and VAT 2.50, which add back
            // to 12.80. A credit line's net is already negative, so the total is negative too.
            pnpTotal = pnpTotal.add(line.netAmount.multiply(pnp).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            // Gross is summed unsigned and negated once at the end for credit notes.
            gross = gross.add(item.getBigDecimal("price"));
            lines.add(line);
        }
        List<Charge> charges = new ArrayList<>();
        // No charge element is written when the total is zero.
        if (pnpTotal.signum() != 0) {
            charges.add(new Charge("Porez na potrošnju", pnpTotal));
        }
        return build(h, lines, charges, sign < 0 ? gross.negate() : gross);
    }

    /**
     * Račun iz maloprodajnih stavki: finPrice = količina × cijena × (100 − popust)/100 +
     * količina × povratna naknada; povratna naknada ide izvan osnovice kad je tako postavljeno
     */
    private static String buildRetail(Header h, List<URetailItem> items) {
        List<Line> lines = new ArrayList<>();
        // When this is set, the return fee leaves the line's taxable amount and becomes a separate
        // charge.
        boolean povnSeparate = UgoConfig.readBoolGlobal("general.eracun.povratna_naknada");
        BigDecimal povnTotal = BigDecimal.ZERO;
        BigDecimal gross = BigDecimal.ZERO;
        for (URetailItem item : items) {
            Article a = item.getArticle();
            BigDecimal vat = rate(taxGroup(a.getInteger("tax_group_id")), "tax_1");
            // finPrice already includes quantity × return fee.
            BigDecimal lineGross = item.getFinRItemPrice();
            BigDecimal povnUnit = item.getPovn() != null ? item.getPovn() : BigDecimal.ZERO;
            BigDecimal unit = item.getPriceSell();
            // Gross is taken before the fee is removed, so the payable total still includes the
            // fee that reappears as a charge.
            gross = gross.add(lineGross);
            if (povnSeparate) {
                // For example, quantity 2 with a fee of 0.07 moves 0.14 out of the line and into
                // the charge.
                BigDecimal povn = item.getAmount().multiply(povnUnit);
                lineGross = lineGross.subtract(povn);
                povnTotal = povnTotal.add(povn);
            } else {
                // When the fee is kept on the line, it is added to the unit price so the unit
                // price still matches the line amount.
                unit = unit.add(povnUnit);
            }
            // Retail lines never carry consumption tax and are always built with sign 1.
            lines.add(line(a.getString("name"), a.getString("kpd"), item.getAmount(), unit, item.getPop(), lineGross,
                    vat, BigDecimal.ZERO, 1));
        }
        List<Charge> charges = new ArrayList<>();
        if (povnTotal.signum() != 0) {
            // Rounded to cents because quantity × unit fee can have more than two decimals.
            charges.add(new Charge("Povratna naknada", povnTotal.setScale(2, RoundingMode.HALF_UP)));
        }
        return build(h, lines, charges, gross);
    }

    private static BigDecimal rate(TaxGroup tg, String column) {
        // Returns zero when either the group or the requested column is null.
        return tg != null && tg.getBigDecimal(column) != null ? tg.getBigDecimal(column) : BigDecimal.ZERO;
    }

    private static Line line(String name, String kpd, BigDecimal quantity, BigDecimal grossUnit, BigDecimal discount,
            BigDecimal grossAmount, BigDecimal vat, BigDecimal pnp, int sign) {
        Line l = new Line();
        l.name = name;
        l.kpd = kpd;
        // The divisor removes VAT and consumption tax together. For VAT 25 and no tax it is 1.25,
        // so gross 12.50 gives net 10.00.
        BigDecimal divisor = BigDecimal.ONE.add(vat.add(pnp).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        // A null quantity counts as 1.
        BigDecimal qty = quantity != null ? quantity : BigDecimal.ONE;
        l.netAmount = grossAmount.divide(divisor, 2, RoundingMode.HALF_UP);
        // Without a gross unit price, the price is derived as gross amount / quantity at 6
        // decimals. A zero quantity then throws ArithmeticException.
        BigDecimal unit = grossUnit != null ? grossUnit : grossAmount.divide(qty, 6, RoundingMode.HALF_UP);
        // Trailing zeros are stripped and then at least two decimals are restored. For example,
        // 10.000000 becomes 1E+1 and then 10.00, while 3.456780 becomes 3.45678.
        l.netUnitPrice = unit.divide(divisor, 6, RoundingMode.HALF_UP).stripTrailingZeros();
        if (l.netUnitPrice.scale() < 2) {
            l.netUnitPrice = l.netUnitPrice.setScale(2);
        }
        l.quantity = qty;
        // A zero discount is treated as no discount.
        l.discountPercent = discount != null && discount.signum() != 0 ? discount : null;
        if (l.discountPercent != null) {
            // The discount is the undiscounted net minus the line net. For example, quantity 2 at
            // net unit 10.00 with line net 18.00 gives 20.00 - 18.00 = 2.00.
            l.discountAmount = qty.multiply(l.netUnitPrice).setScale(2, RoundingMode.HALF_UP).subtract(l.netAmount);
        }
        // Reverse charge forces category AE at 0% whatever the product's VAT rate.
        if (ppoMode) {
            l.category = "AE";
            l.vatPercent = BigDecimal.ZERO;
        } else {
            // A rate of 0, or anything not above 0, gives E.
            l.category = vat.signum() > 0 ? "S" : "E";
            l.vatPercent = vat;
        }
        // Signs are flipped only after the discount is computed, so it is worked out from positive
        // values. The unit price stays positive.
        if (sign < 0) {
            l.quantity = l.quantity.negate();
            l.netAmount = l.netAmount.negate();
            if (l.discountAmount != null) {
                l.discountAmount = l.discountAmount.negate();
            }
        }
        return l;
    }

    private static TaxGroup taxGroup(Integer taxGroupId) {
        // Non-positive ids skip the lookup entirely.
        return taxGroupId != null && taxGroupId > 0 ? TaxGroup.findById(taxGroupId) : null;
    }

    // ==================== ZAGLAVLJE I IZRADA XML-a ====================

    private static class Header {
        String number;
        /**
         * Stays 380 unless a generator overrides it, as the credit-note path does with 384.
         */
        String typeCode = "380";
        /**
         * Fixed when the header is created, so IssueDate, IssueTime and the default delivery date
         * share one instant.
         */
        Date issueDate = new Date();
        Date dueDate;
        String note;
        String orderReference;
        String despatchReference;
        String billingReference;
        Date billingReferenceDate;
        String attachmentUrl;
        String attachmentBase64;
        String attachmentFilename;
        String attachmentMimeType;
        AccountingCustomerParty customer;
    }

    private static Header header(String number, Date dueDate, AccountingCustomerParty customer) {
        Header h = new Header();
        h.number = number;
        h.customer = customer;
        if (dueDate == null) {
            // The payment term in days comes from config. A missing or non-positive value gives 7
            // days from now.
            Integer days = UgoConfig.readIntGlobal("general.eracun.rok_placanja");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, days != null && days > 0 ? days : 7);
            dueDate = cal.getTime();
        }
        h.dueDate = dueDate;
        return h;
    }

    /** Broj e-računa: redni broj / oznaka poslovnog prostora / oznaka naplatnog uređaja */
    private static String nextBrRacuna(Object eracunId) {
        // Joins the next sequence value, the business place id and the cash register number with
        // slashes. The id is passed through unchanged.
        return ERacun.getNextBrOznRac(eracunId) + "/" + UgoConfig.readGlobal("general.placeid") + "/"
                + UgoConfig.readGlobal("general.eracun.kasa.broj");
    }

    /**
     * @param grossPayable bruto iznos koji kupac plaća (zbroj stavki); razlika do TaxInclusiveAmount
     *                     zbog zaokruživanja PDV-a ide u PayableRoundingAmount
     */
    private static String build(Header h, List<Line> lines, List<Charge> allCharges, BigDecimal grossPayable) {
        // day formats IssueDate, DueDate, the billing reference date and the delivery date.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String currency = "EUR";

        // Porezna rekapitulacija po kategoriji i stopi
        Map<String, BigDecimal[]> subtotals = new LinkedHashMap<>();
        // The sum of line net amounts becomes LineExtensionAmount. Charges are added separately to
        // give the tax-exclusive total.
        BigDecimal lineTotal = BigDecimal.ZERO;
        for (Line l : lines) {
            // The key is category|rate with trailing zeros stripped, so rates 25.00 and 25 share
            // one subtotal. Each value holds the taxable amount and its tax.
            String key = l.category + "|" + l.vatPercent.stripTrailingZeros().toPlainString();
            subtotals.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            subtotals.get(key)[0] = subtotals.get(key)[0].add(l.netAmount);
            lineTotal = lineTotal.add(l.netAmount);
        }
        BigDecimal chargeTotal = BigDecimal.ZERO;
        for (Charge c : allCharges) {
            chargeTotal = chargeTotal.add(c.amount);
            // Every charge joins the O|0 subtotal, whose rate of 0 yields no VAT.
            subtotals.computeIfAbsent("O|0", k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            subtotals.get("O|0")[0] = subtotals.get("O|0")[0].add(c.amount);
        }
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> e : subtotals.entrySet()) {
            BigDecimal percent = new BigDecimal(e.getKey().split("\\|")[1]);
            // VAT is rounded once per subtotal, not per line. For example, lines of 10.00 and
            // 18.00 under S|25 give taxable 28.00 and tax 7.00.
            e.getValue()[1] = e.getValue()[0].multiply(percent).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            taxTotal = taxTotal.add(e.getValue()[1]);
        }
        BigDecimal taxExclusive = lineTotal.add(chargeTotal);
        BigDecimal taxInclusive = taxExclusive.add(taxTotal);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\"")
          .append(" xmlns:cac=\"").append(CAC).append("\"")
          .append(" xmlns:cbc=\"").append(CBC).append("\">\n");
        sb.append("<cbc:CustomizationID>urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.hr:cius-2025:1.0#conformant#urn:mfin.gov.hr:ext-2025:1.0</cbc:CustomizationID>\n");
        sb.append("<cbc:ProfileID>P1</cbc:ProfileID>\n");
        sb.append("<cbc:ID>").append(esc(h.number)).append("</cbc:ID>\n");
        sb.append("<cbc:IssueDate>").append(day.format(h.issueDate)).append("</cbc:IssueDate>\n");
        sb.append("<cbc:IssueTime>").append(new SimpleDateFormat("HH:mm:ss").format(h.issueDate)).append("</cbc:IssueTime>\n");
        sb.append("<cbc:DueDate>").append(day.format(h.dueDate)).append("</cbc:DueDate>\n");
        sb.append("<cbc:InvoiceTypeCode>").append(h.typeCode).append("</cbc:InvoiceTypeCode>\n");
        // A blank note is omitted, and the note is trimmed before writing.
        if (h.note != null && !h.note.trim().isEmpty()) {
            sb.append("<cbc:Note>").append(esc(h.note.trim())).append("</cbc:Note>\n");
        }
        // When this setting is on, a fixed note about cash-basis accounting is added after any
        // caller note.
        if (UgoConfig.readBoolGlobal("general.eracun.obracun_pdv_prema_naplacnoj_naknadi")) {
            sb.append("<cbc:Note>Obračun prema naplaćenoj naknadi</cbc:Note>\n");
        }
        sb.append("<cbc:DocumentCurrencyCode>").append(currency).append("</cbc:DocumentCurrencyCode>\n");
        if (h.orderReference != null && !h.orderReference.isEmpty()) {
            sb.append("<cac:OrderReference>\n  <cbc:ID>").append(esc(h.orderReference)).append("</cbc:ID>\n</cac:OrderReference>\n");
        }
        // Only the credit-note path sets this reference.
        if (h.billingReference != null) {
            sb.append("<cac:BillingReference>\n  <cac:InvoiceDocumentReference>\n    <cbc:ID>")
              .append(esc(h.billingReference)).append("</cbc:ID>\n");
            if (h.billingReferenceDate != null) {
                sb.append("    <cbc:IssueDate>").append(day.format(h.billingReferenceDate)).append("</cbc:IssueDate>\n");
            }
            sb.append("  </cac:InvoiceDocumentReference>\n</cac:BillingReference>\n");
        }
        if (h.despatchReference != null && !h.despatchReference.isEmpty()) {
            sb.append("<cac:DespatchDocumentReference>\n  <cbc:ID>").append(esc(h.despatchReference)).append("</cbc:ID>\n</cac:DespatchDocumentReference>\n");
        }
        // Both attachment kinds can be present; each becomes its own reference element.
        if (h.attachmentBase64 != null && !h.attachmentBase64.isEmpty()) {
            appendAttachment(sb, null, h.attachmentBase64, h.attachmentFilename, h.attachmentMimeType);
        }
        if (h.attachmentUrl != null && !h.attachmentUrl.isEmpty()) {
            appendAttachment(sb, h.attachmentUrl, null, null, null);
        }

        // Izdavatelj (podaci tvrtke iz postavki)
        String oib = nz(UgoConfig.readGlobal("general.oib")).trim();
        // A configured company VAT id overrides the default of HR followed by the OIB.
        String vat = UgoConfig.getERacunCompanyVat() != null ? UgoConfig.getERacunCompanyVat().trim() : "HR" + oib;
        // Street and house number are joined with a space. The trim keeps a missing part from
        // leaving stray spaces.
        String street = (nz(UgoConfig.readGlobal("general.street")) + " " + nz(UgoConfig.readGlobal("general.str_num"))).trim();
        sb.append("<cac:AccountingSupplierParty>\n");
        party(sb, oib, vat, UgoConfig.readGlobal("eracun.naziv_frime_F2"), street,
                UgoConfig.readGlobal("general.resort"), UgoConfig.readGlobal("general.post"), "HR");
        sb.append("</cac:AccountingSupplierParty>\n");

        AccountingCustomerParty c = h.customer;
        sb.append("<cac:AccountingCustomerParty>\n");
        // A null customer yields an empty Party element.
        if (c != null) {
            party(sb, c.getOib(), c.getVat(), c.getName(), c.getStreet(), c.getCity(), c.getPostalCode(), c.getCountry());
        } else {
            sb.append("  <cac:Party>\n  </cac:Party>\n");
        }
        sb.append("</cac:AccountingCustomerParty>\n");

        // The custom delivery date wins over the issue date whenever it is set.
        sb.append("<cac:Delivery>\n  <cbc:ActualDeliveryDate>")
          .append(day.format(customDeliveryDate != null ? customDeliveryDate : h.issueDate))
          .append("</cbc:ActualDeliveryDate>\n</cac:Delivery>\n");

        sb.append("<cac:PaymentMeans>\n  <cbc:PaymentMeansCode>30</cbc:PaymentMeansCode>\n");
        // Slashes in the number become dashes. For example, number 15/P1/1 gives "HR00 15-P1-1".
        sb.append("  <cbc:PaymentID>HR00 ").append(esc(nz(h.number).replace("/", "-"))).append("</cbc:PaymentID>\n");
        // Spaces are removed from the configured IBAN.
        sb.append("  <cac:PayeeFinancialAccount>\n    <cbc:ID>").append(esc(nz(UgoConfig.readGlobal("general.iban")).replace(" ", "")))
          .append("</cbc:ID>\n  </cac:PayeeFinancialAccount>\n</cac:PaymentMeans>\n");

        // Each charge is a document-level charge in category O, which matches the O|0 subtotal
        // built above.
        for (Charge ch : allCharges) {
            sb.append("<cac:AllowanceCharge>\n  <cbc:ChargeIndicator>true</cbc:ChargeIndicator>\n");
            sb.append("  <cbc:AllowanceChargeReason>").append(esc(ch.reason)).append("</cbc:AllowanceChargeReason>\n");
            sb.append("  ").append(amount("Amount", ch.amount, currency)).append("\n");
            sb.append("  <cac:TaxCategory>\n    <cbc:ID>O</cbc:ID>\n    <cac:TaxScheme>\n      <cbc:ID>VAT</cbc:ID>\n    </cac:TaxScheme>\n  </cac:TaxCategory>\n");
            sb.append("</cac:AllowanceCharge>\n");
        }

        // The total is the sum of the already rounded subtotal taxes, so it always equals the
        // subtotals shown below.
        sb.append("<cac:TaxTotal>\n  ").append(amount("TaxAmount", taxTotal, currency)).append("\n");
        for (Map.Entry<String, BigDecimal[]> e : subtotals.entrySet()) {
            String category = e.getKey().split("\\|")[0];
            String percent = e.getKey().split("\\|")[1];
            sb.append("  <cac:TaxSubtotal>\n");
            sb.append("    ").append(amount("TaxableAmount", e.getValue()[0], currency)).append("\n");
            sb.append("    ").append(amount("TaxAmount", e.getValue()[1], currency)).append("\n");
            sb.append("    <cac:TaxCategory>\n      <cbc:ID>").append(category).append("</cbc:ID>\n");
            // Category O is written without a rate.
            if (!"O".equals(category)) {
                sb.append("      <cbc:Percent>").append(percent).append("</cbc:Percent>\n");
            }
            // Category S gets no exemption reason.
            String reason = exemptionReason(category);
            if (reason != null) {
                sb.append("      <cbc:TaxExemptionReason>").append(esc(reason)).append("</cbc:TaxExemptionReason>\n");
            }
            sb.append("      <cac:TaxScheme>\n        <cbc:ID>VAT</cbc:ID>\n      </cac:TaxScheme>\n    </cac:TaxCategory>\n");
            sb.append("  </cac:TaxSubtotal>\n");
        }
        sb.append("</cac:TaxTotal>\n");

        // Zaokruženje do bruto iznosa koji je kupac platio (bez PPO)
        BigDecimal rounding = BigDecimal.ZERO;
        // In reverse-charge mode, no rounding is applied and the payable amount is exactly the
        // tax-inclusive total.
        if (!ppoMode) {
            // Absorbs VAT rounding drift. For example, gross 12.51 against tax-inclusive 12.50
            // gives 0.01. A gap larger than 0.05 is dropped and treated as 0.
            rounding = grossPayable.setScale(2, RoundingMode.HALF_UP).subtract(taxInclusive);
            if (rounding.abs().compareTo(new BigDecimal("0.05")) > 0) {
                rounding = BigDecimal.ZERO;
            }
        }
        sb.append("<cac:LegalMonetaryTotal>\n");
        sb.append("  ").append(amount("LineExtensionAmount", lineTotal, currency)).append("\n");
        sb.append("  ").append(amount("TaxExclusiveAmount", taxExclusive, currency)).append("\n");
        sb.append("  ").append(amount("TaxInclusiveAmount", taxInclusive, currency)).append("\n");
        // The charge total is written only when there are charges.
        if (chargeTotal.signum() != 0) {
            sb.append("  ").append(amount("ChargeTotalAmount", chargeTotal, currency)).append("\n");
        }
        if (rounding.signum() != 0) {
            sb.append("  ").append(amount("PayableRoundingAmount", rounding, currency)).append("\n");
        }
        // Payable equals tax-inclusive plus rounding, so it matches the gross the customer paid
        // whenever rounding applied.
        sb.append("  ").append(amount("PayableAmount", taxInclusive.add(rounding), currency)).append("\n");
        sb.append("</cac:LegalMonetaryTotal>\n");

        // Line IDs run from 1 in list order.
        int rb = 1;
        for (Line l : lines) {
            sb.append("<cac:InvoiceLine>\n");
            sb.append("  <cbc:ID>").append(rb++).append("</cbc:ID>\n");
            // The quantity is written without trailing zeros, so 2.000 becomes 2. Plain notation
            // keeps 10 as 10.
            sb.append("  <cbc:InvoicedQuantity unitCode=\"H87\">").append(l.quantity.stripTrailingZeros().toPlainString()).append("</cbc:InvoicedQuantity>\n");
            sb.append("  ").append(amount("LineExtensionAmount", l.netAmount, currency)).append("\n");
            if (l.discountAmount != null) {
                sb.append("  <cac:AllowanceCharge>\n    <cbc:ChargeIndicator>false</cbc:ChargeIndicator>\n");
                sb.append("    <cbc:AllowanceChargeReason>Popust</cbc:AllowanceChargeReason>\n");
                sb.append("    <cbc:MultiplierFactorNumeric>").append(l.discountPercent.stripTrailingZeros().toPlainString()).append("</cbc:MultiplierFactorNumeric>\n");
                sb.append("    ").append(amount("Amount", l.discountAmount, currency)).append("\n");
                // The base amount is discount plus net, which is quantity × net unit price. In the
                // example above it is 2.00 + 18.00 = 20.00.
                sb.append("    ").append(amount("BaseAmount", l.discountAmount.add(l.netAmount), currency)).append("\n");
                sb.append("  </cac:AllowanceCharge>\n");
            }
            sb.append("  <cac:Item>\n    <cbc:Name>").append(esc(l.name)).append("</cbc:Name>\n");
            // A blank KPD code leaves out the classification element.
            if (l.kpd != null && !l.kpd.trim().isEmpty()) {
                sb.append("    <cac:CommodityClassification>\n      <cbc:ItemClassificationCode listID=\"CG\">")
                  .append(esc(l.kpd.trim())).append("</cbc:ItemClassificationCode>\n    </cac:CommodityClassification>\n");
            }
            sb.append("    <cac:ClassifiedTaxCategory>\n      <cbc:ID>").append(l.category).append("</cbc:ID>\n");
            sb.append("      <cbc:Percent>").append(l.vatPercent.stripTrailingZeros().toPlainString()).append("</cbc:Percent>\n");
            sb.append("      <cac:TaxScheme>\n        <cbc:ID>VAT</cbc:ID>\n      </cac:TaxScheme>\n    </cac:ClassifiedTaxCategory>\n");
            sb.append("  </cac:Item>\n");
            // The unit price is net and stays positive even on credit notes.
            sb.append("  <cac:Price>\n    ").append(amount("PriceAmount", l.netUnitPrice, currency)).append("\n  </cac:Price>\n");
            sb.append("</cac:InvoiceLine>\n");
        }
        sb.append("</Invoice>\n");
        return sb.toString();
    }

    private static void party(StringBuilder sb, String oib, String vat, String name, String street, String city,
            String postalCode, String country) {
        sb.append("  <cac:Party>\n");
        // The OIB is written both as the endpoint id and as the legal company id.
        sb.append("    <cbc:EndpointID schemeID=\"9934\">").append(esc(oib)).append("</cbc:EndpointID>\n");
        sb.append("    <cac:PostalAddress>\n");
        sb.append("      <cbc:StreetName>").append(esc(street)).append("</cbc:StreetName>\n");
        sb.append("      <cbc:CityName>").append(esc(city)).append("</cbc:CityName>\n");
        sb.append("      <cbc:PostalZone>").append(esc(postalCode)).append("</cbc:PostalZone>\n");
        // A null country defaults to HR.
        sb.append("      <cac:Country>\n        <cbc:IdentificationCode>").append(esc(country != null ? country : "HR"))
          .append("</cbc:IdentificationCode>\n      </cac:Country>\n");
        sb.append("    </cac:PostalAddress>\n");
        sb.append("    <cac:PartyTaxScheme>\n      <cbc:CompanyID>").append(esc(vat)).append("</cbc:CompanyID>\n");
        sb.append("      <cac:TaxScheme>\n        <cbc:ID>VAT</cbc:ID>\n      </cac:TaxScheme>\n    </cac:PartyTaxScheme>\n");
        sb.append("    <cac:PartyLegalEntity>\n      <cbc:RegistrationName>").append(esc(name)).append("</cbc:RegistrationName>\n");
        sb.append("      <cbc:CompanyID>").append(esc(oib)).append("</cbc:CompanyID>\n    </cac:PartyLegalEntity>\n");
        sb.append("  </cac:Party>\n");
    }

    private static String exemptionReason(String category) {
        // Only AE, E and O carry an exemption reason; any other category returns null.
        switch (category) {
            case "AE":
                return "Prijenos porezne obveze - čl. 75. st. 3. t. b) Zakona o PDV-u";
            case "E":
                return "Oslobođeno PDV-a";
            case "O":
                return "Nije predmet oporezivanja PDV-om";
            default:
                return null;
        }
    }

    private static String amount(String element, BigDecimal value, String currency) {
        // Keeps at least two decimals without cutting longer ones. For example, 10 becomes 10.00
        // and 1.234567 stays 1.234567, so HALF_UP never actually rounds here.
        return "<cbc:" + element + " currencyID=\"" + currency + "\">" + value.setScale(Math.max(2, value.scale()), RoundingMode.HALF_UP).toPlainString()
                + "</cbc:" + element + ">";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first so the entities added afterwards are not escaped a second time. A
        // null input becomes "".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ==================== DOM POMOĆNE METODE ====================

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName would return null and child would never match.
        f.setNamespaceAware(true);
        // The parser takes the encoding from the bytes and the XML declaration.
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialize(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    private static Element child(Element parent, String ns, String name) {
        // Only direct children are checked, and both namespace and local name must match.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void setText(Element root, String ns, String name, String value) {
        Element e = child(root, ns, name);
        // A missing element is left missing; nothing is created.
        if (e != null) {
            e.setTextContent(value);
        }
    }

    private static void removeChildren(Element root, String ns, String name) {
        Element e;
        // Repeats until no match is left. Whitespace-only text just before each removed element
        // also goes, so no blank line remains.
        while ((e = child(root, ns, name)) != null) {
            Node prev = e.getPreviousSibling();
            if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getTextContent().trim().isEmpty()) {
                root.removeChild(prev);
            }
            root.removeChild(e);
        }
    }

    /** Umeće element ispred prvog postojećeg od navedenih (inače na kraj) */
    private static void insertBefore(Element root, Element newElement, String... beforeNames) {
        // Names are tried in the given order, and the first name found in either namespace decides
        // the position. A newline text node is placed after the new element.
        for (String name : beforeNames) {
            Element before = child(root, CAC, name);
            if (before == null) {
                before = child(root, CBC, name);
            }
            if (before != null) {
                root.insertBefore(newElement, before);
                root.insertBefore(root.getOwnerDocument().createTextNode("\n"), before);
                return;
            }
        }
        // This is reached only when none of the named elements exist.
        root.appendChild(newElement);
    }
}
