package rs.nom.dev.ugo.models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JProgressBar;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;

/**
 * A receipt.
 */
public class Sale extends Model {

    /** Tip to attach to the next receipt (zero: none); the receipt that takes it resets it. */
    public static BigDecimal napojnica = BigDecimal.ZERO;
    /** Payment type id of that tip when it is paid otherwise than the receipt; null: as the receipt. */
    public static Long nacinaPlacanjaNapojnice = null;
    /** Set while the handheld (AllOrder) server sells through the desktop's flow. */
    public static boolean isAllOrder = false;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Sells the order's open lines, or the lines given, as one receipt: stores it with its lines,
     * numbers it, attaches the pending tip, takes the goods out of stock, signs and fiscalizes it.
     * Returns the receipt id, negated when it was stored without a JIR, or 0 when nothing was
     * stored.
     */
    public static long sell(Order order, long paymentTypeId, Long customerId, User user, String paragon, String note, List<SaleItem> items) {
        return sell(order, paymentTypeId, customerId, user, paragon, note, items, (String) null);
    }

    public static long sell(Order order, long paymentTypeId, Long customerId, User user, String paragon, String note, List<SaleItem> items, String generalNote) {
        return sell(order, paymentTypeId, customerId, user, paragon, note, items, generalNote, true);
    }

    /**
     * As above; with napojnicaNaRacun false the pending tip waits for another receipt, as when a
     * receipt is issued again under another payment type.
     */
    public static long sell(Order order, long paymentTypeId, Long customerId, User user, String paragon, String note, List<SaleItem> items, boolean napojnicaNaRacun) {
        return sell(order, paymentTypeId, customerId, user, paragon, note, items, null, napojnicaNaRacun);
    }

    private static long sell(Order order, long paymentTypeId, Long customerId, User user, String paragon, String note,
            List<SaleItem> items, String generalNote, boolean napojnicaNaRacun) {
        List<SaleItem> stavke = items != null ? items : order.orders;
        if (stavke == null || stavke.isEmpty()) {
            return 0;
        }
        Sale sale;
        Tip tip = null;
        try {
            Base.openTransaction();
            sale = spremi(order, stavke, paymentTypeId, customerId, user, paragon, note, generalNote);
            if (napojnicaNaRacun) {
                tip = sale.napojnica(user, paymentTypeId);
            }
            sale.skiniSaSkladista();
            Base.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Base.rollbackTransaction();
            return 0;
        }
        return sale.fiskaliziraj(tip);
    }

    /**
     * Sells the order's open lines as a receipt whose document is an e-invoice: stored and
     * numbered as a sale, then sent through the e-invoice service, whose provider fiscalizes it
     * (stock goes out through the e-invoice's warehouse document). Returns the id, negated when
     * the e-invoice was not sent, or 0 when nothing was stored.
     */
    public static long sellERacun(Order order, long paymentTypeId, Long customerId, User user, String paragon, String note, List<SaleItem> items) {
        List<SaleItem> stavke = items != null ? items : order.orders;
        if (stavke == null || stavke.isEmpty()) {
            return 0;
        }
        Sale sale;
        try {
            Base.openTransaction();
            sale = spremi(order, stavke, paymentTypeId, customerId, user, paragon, note, null);
            Base.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Base.rollbackTransaction();
            return 0;
        }
        if (ERacunService.getInstance().sendERacun(sale).isSuccess()) {
            return sale.getLongId();
        }
        return -sale.getLongId();
    }

    /** Stores a receipt of the order's lines and numbers it, in the caller's transaction. */
    private static Sale spremi(Order order, List<SaleItem> stavke, long paymentTypeId, Long customerId, User user, String paragon,
            String note, String generalNote) {
        Sale sale = newSale(paymentTypeId, customerId, user, paragon, note, generalNote);
        BigDecimal price = BigDecimal.ZERO;
        for (SaleItem si : stavke) {
            price = price.add(si.getBigDecimal("price").setScale(2, RoundingMode.HALF_UP));
        }
        sale.setBigDecimal("price", price);
        if (order != null && order.getInteger("deliverer_id") != null && order.getInteger("deliverer_id") > 0) {
            sale.setInteger("deliverer_id", order.getInteger("deliverer_id"));
        }
        sale.saveIt();
        for (SaleItem si : stavke) {
            si.set("sale_id", sale.getId());
            si.saveIt();
        }
        sale.numeriraj();
        return sale;
    }

    /** Sells the retail bill's lines as one receipt; see sell. */
    public static long sellRetail(List<URetailItem> items, long paymentTypeId, Long customerId, String paragon, User user,
            String note, Integer delivererId, String generalNote) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        Sale sale;
        Tip tip;
        try {
            Base.openTransaction();
            sale = newSale(paymentTypeId, customerId, user, paragon, note, generalNote);
            sale.setInteger("deliverer_id", delivererId);
            sale.saveIt();
            BigDecimal price = BigDecimal.ZERO;
            for (URetailItem item : items) {
                Article article = item.getArticle();
                TaxGroup taxGroup = TaxGroup.findById(article.get("tax_group_id"));
                RetailItem ri = new RetailItem();
                ri.set("sale_id", sale.getId());
                ri.set("article_id", article.getId());
                ri.setBigDecimal("amount", item.getAmount());
                ri.setBigDecimal("amount_divider", item.getAmountDivider());
                ri.setBigDecimal("base_price", item.getPriceSell());
                ri.setBigDecimal("discount_percent", item.getPop());
                ri.setBigDecimal("price", item.getFinRItemPrice().setScale(2, RoundingMode.HALF_UP));
                ri.setBigDecimal("feedback_compensation", item.getFullPovn());
                ri.setBigDecimal("base_feedback_compensation", item.getPovn());
                ri.setBigDecimal("price_buy", article.getBigDecimal("price_buy"));
                ri.setBigDecimal("tax_1", taxGroup != null ? taxGroup.getBigDecimal("tax_1") : BigDecimal.ZERO);
                ri.setBigDecimal("tax_2", taxGroup != null ? taxGroup.getBigDecimal("tax_2") : BigDecimal.ZERO);
                ri.setInteger("is_loyality", item.isLoyality() ? 1 : 0);
                ri.saveIt();
                price = price.add(ri.getBigDecimal("price"));
            }
            sale.setBigDecimal("price", price);
            sale.numeriraj();
            tip = sale.napojnica(user, paymentTypeId);
            sale.skiniSaSkladista();
            Base.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Base.rollbackTransaction();
            return 0;
        }
        return sale.fiskaliziraj(tip);
    }

    /** Sells copies of retail lines, already stored without a receipt, under another payment type; see sell. */
    public static long sellRetailCopy(List<RetailItem> items, Long paymentTypeId, Long customerId, String paragon, User user, String note) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        Sale sale;
        try {
            Base.openTransaction();
            sale = newSale(paymentTypeId, customerId, user, paragon, note, null);
            BigDecimal price = BigDecimal.ZERO;
            for (RetailItem ri : items) {
                price = price.add(ri.getBigDecimal("price").setScale(2, RoundingMode.HALF_UP));
            }
            sale.setBigDecimal("price", price);
            sale.saveIt();
            for (RetailItem ri : items) {
                ri.set("sale_id", sale.getId());
                ri.saveIt();
            }
            sale.numeriraj();
            sale.skiniSaSkladista();
            Base.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Base.rollbackTransaction();
            return 0;
        }
        return sale.fiskaliziraj(null);
    }

    private static Sale newSale(long paymentTypeId, Long customerId, User user, String paragon, String note, String generalNote) {
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        Sale sale = new Sale();
        sale.set("payment_type_id", paymentTypeId);
        sale.setTimestamp("date", now);
        sale.setTimestamp("created", now);
        sale.set("cass_no", UgoConfig.read("kasa.broj"));
        sale.set("customer_id", customerId);
        sale.set("user_id", user.getId());
        sale.setString("created_by", user.getString("full_name"));
        sale.setBoolean("closed", false);
        sale.setString("paragon", paragon);
        sale.setString("note", note);
        sale.setString("general_note", generalNote);
        sale.saveIt();
        return sale;
    }

    /** The receipt number: id, business premises and register, "12-POS1-1". */
    private void numeriraj() {
        setString("number", getId() + "-" + UgoConfig.readGlobal("general.placeid") + "-" + getString("cass_no"));
        saveIt();
    }

    /** Stores the pending tip (Sale.napojnica) on this receipt and clears it; null when there is none. */
    private Tip napojnica(User user, long paymentTypeId) {
        if (napojnica == null || napojnica.signum() == 0) {
            return null;
        }
        Tip tip = new Tip();
        tip.set("sale_id", getId());
        tip.set("user_id", user.getId());
        tip.set("payment_type_id", nacinaPlacanjaNapojnice != null ? nacinaPlacanjaNapojnice : paymentTypeId);
        tip.setBigDecimal("iznos", napojnica);
        tip.setTimestamp("date", getTimestamp("date"));
        tip.setTimestamp("created", new Date());
        tip.saveIt();
        napojnica = BigDecimal.ZERO;
        nacinaPlacanjaNapojnice = null;
        return tip;
    }

    /**
     * Takes the sold goods out of stock, as a storno gives them back: retail lines by article
     * (services hold no stock), restaurant lines through their products' normative.
     */
    private void skiniSaSkladista() {
        for (RetailItem ri : RetailItem.<RetailItem>where("sale_id = ?", getId())) {
            Article a = Article.findById(ri.get("article_id"));
            if (a != null && !a.getBoolean("isService")) {
                a.setBigDecimal("amount", stanje(a).subtract(ri.getBigDecimal("amount")));
                a.saveIt();
            }
        }
        for (SaleItem si : SaleItem.<SaleItem>where("sale_id = ?", getId())) {
            for (ProductItem pi : ProductItem.<ProductItem>where("product_id = ?", si.get("product_id"))) {
                Article a = Article.findById(pi.get("article_id"));
                if (a != null && pi.getBigDecimal("amount") != null) {
                    a.setBigDecimal("amount", stanje(a).subtract(pi.getBigDecimal("amount").multiply(si.getBigDecimal("amount"))));
                    a.saveIt();
                }
            }
        }
    }

    private static BigDecimal stanje(Article a) {
        return a.getBigDecimal("amount") != null ? a.getBigDecimal("amount") : BigDecimal.ZERO;
    }

    /** Fiscalizes the stored receipt and then its tip; the id, negated when it has no JIR. */
    private long fiskaliziraj(Tip tip) {
        fiskalizuj(SaleItem.<SaleItem>where("sale_id = ?", getId()).orderBy("id"), RetailItem.<RetailItem>where("sale_id = ?", getId()).orderBy("id"));
        boolean fiskaliziran = Utils.exists(getString("jir"));
        if (tip != null && fiskaliziran) {
            tip.fiskalizuj();
        }
        return fiskaliziran ? getLongId() : -getLongId();
    }

    /**
     * Signs the stored receipt (its ZKI goes to kod), logs the request and its lines, and sends it
     * unless the program works offline; a JIR received goes to jir. Any failure leaves the receipt
     * without a JIR, to be fiscalized later.
     */
    private void fiskalizuj(List<SaleItem> saleItems, List<RetailItem> retailItems) {
        try {
            String zki = zki();
            Document zahtjev = Signer.newRequest("RacunZahtjev");
            racun(zahtjev, saleItems, retailItems, false);
            String xml = Signer.sign(zahtjev);
            Signer.logXml(xml);
            List<Model> stavke = new ArrayList<Model>(saleItems);
            stavke.addAll(retailItems);
            Signer.logStavke(zki, this, stavke);
            if (!"yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
                primiJir(Signer.jir(Signer.send(xml)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stored ZKI; signed and stored first when the receipt has none yet. */
    private String zki() throws Exception {
        if (!Utils.exists(getString("kod"))) {
            String zki = Signer.zki(UgoConfig.readGlobal("general.oib"), getTimestamp("date"), getId().toString(),
                    UgoConfig.readGlobal("general.placeid"), getString("cass_no"), Signer.amount(getBigDecimal("price")));
            Base.openTransaction();
            setString("kod", zki);
            saveIt();
            Base.commitTransaction();
        }
        return getString("kod");
    }

    private void primiJir(String jir) throws Exception {
        if (!Utils.exists(jir)) {
            return;
        }
        Base.openTransaction();
        setString("jir", jir);
        setBoolean("closed", true);
        saveIt();
        Base.commitTransaction();
        Signer.logJir(getString("kod"), getString("number"), jir);
    }

    /**
     * The receipt part of a request (public f73 names): issuer, time, number, taxes by rate from
     * the lines (VAT only for a VAT payer, duty.free), deposit refunds, total, payment, operator,
     * ZKI and whether it is delivered late.
     */
    Element racun(Document zahtjev, List<SaleItem> saleItems, List<RetailItem> retailItems, boolean nakDost) throws Exception {
        boolean uSustavuPdv = UgoConfig.readBoolGlobal("duty.free");
        Map<BigDecimal, BigDecimal[]> pdv = new TreeMap<BigDecimal, BigDecimal[]>();
        Map<BigDecimal, BigDecimal[]> pnp = new TreeMap<BigDecimal, BigDecimal[]>();
        BigDecimal naknade = BigDecimal.ZERO;
        List<Model> stavke = new ArrayList<Model>(saleItems);
        stavke.addAll(retailItems);
        for (Model stavka : stavke) {
            BigDecimal price = stavka.getBigDecimal("price");
            if (stavka instanceof RetailItem) {
                naknade = naknade.add(stavka.getBigDecimal("feedback_compensation"));
                price = price.subtract(stavka.getBigDecimal("feedback_compensation"));
            }
            BigDecimal tax1 = stavka.getBigDecimal("tax_1") != null ? stavka.getBigDecimal("tax_1") : BigDecimal.ZERO;
            BigDecimal tax2 = stavka.getBigDecimal("tax_2") != null ? stavka.getBigDecimal("tax_2") : BigDecimal.ZERO;
            BigDecimal divisor = HUNDRED.add(tax2).add(uSustavuPdv ? tax1 : BigDecimal.ZERO);
            BigDecimal osnovica = price.multiply(HUNDRED).divide(divisor, 10, RoundingMode.HALF_UP);
            if (uSustavuPdv) {
                addTax(pdv, tax1, osnovica, price.multiply(tax1).divide(divisor, 10, RoundingMode.HALF_UP));
            }
            if (tax2.signum() != 0) {
                addTax(pnp, tax2, osnovica, price.multiply(tax2).divide(divisor, 10, RoundingMode.HALF_UP));
            }
        }

        Element racun = Signer.add(zahtjev.getDocumentElement(), "Racun", null);
        Signer.add(racun, "Oib", UgoConfig.readGlobal("general.oib"));
        Signer.add(racun, "USustPdv", String.valueOf(uSustavuPdv));
        Signer.add(racun, "DatVrijeme", Signer.dateTime(getTimestamp("date")));
        Signer.add(racun, "OznSlijed", "P");
        Element brRac = Signer.add(racun, "BrRac", null);
        Signer.add(brRac, "BrOznRac", getId().toString());
        Signer.add(brRac, "OznPosPr", UgoConfig.readGlobal("general.placeid"));
        Signer.add(brRac, "OznNapUr", getString("cass_no"));
        porezi(racun, "Pdv", pdv);
        porezi(racun, "Pnp", pnp);
        if (naknade.signum() != 0) {
            Element naknada = Signer.add(Signer.add(racun, "Naknade", null), "Naknada", null);
            Signer.add(naknada, "NazivN", "Povratna naknada");
            Signer.add(naknada, "IznosN", Signer.amount(naknade));
        }
        Signer.add(racun, "IznosUkupno", Signer.amount(getBigDecimal("price")));
        PaymentType paymentType = PaymentType.findById(get("payment_type_id"));
        Signer.add(racun, "NacinPlac", NacinPlacanjaHelper.mapIntegerToNacinPlacanjaType(paymentType.getInteger("type")).value());
        Signer.add(racun, "OibOper", User.findById(get("user_id")).getString("oib"));
        Signer.add(racun, "ZastKod", zki());
        Signer.add(racun, "NakDost", String.valueOf(nakDost));
        if (Utils.exists(getString("paragon"))) {
            Signer.add(racun, "ParagonBrRac", getString("paragon"));
        }
        return racun;
    }

    private static void addTax(Map<BigDecimal, BigDecimal[]> taxes, BigDecimal rate, BigDecimal osnovica, BigDecimal iznos) {
        BigDecimal[] sum = taxes.get(rate.stripTrailingZeros());
        if (sum == null) {
            sum = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
            taxes.put(rate.stripTrailingZeros(), sum);
        }
        sum[0] = sum[0].add(osnovica);
        sum[1] = sum[1].add(iznos);
    }

    private static void porezi(Element racun, String name, Map<BigDecimal, BigDecimal[]> taxes) {
        if (taxes.isEmpty()) {
            return;
        }
        Element group = Signer.add(racun, name, null);
        for (Map.Entry<BigDecimal, BigDecimal[]> e : taxes.entrySet()) {
            Element porez = Signer.add(group, "Porez", null);
            Signer.add(porez, "Stopa", Signer.amount(e.getKey()));
            Signer.add(porez, "Osnovica", Signer.amount(e.getValue()[0]));
            Signer.add(porez, "Iznos", Signer.amount(e.getValue()[1]));
        }
    }

    /** Receipts signed but without a JIR, oldest first. */
    public static List<Sale> getNonFiscalized() {
        return Sale.<Sale>where("kod IS NOT NULL AND jir IS NULL AND closed = 0").orderBy("date ASC, id ASC");
    }

    /** Sends this receipt again as a late delivery, with its own ZKI and time; stores the JIR. */
    public void naknadnoFiskalizuj() {
        try {
            Document zahtjev = Signer.newRequest("RacunZahtjev");
            racun(zahtjev, SaleItem.<SaleItem>where("sale_id = ?", getId()).orderBy("id"), RetailItem.<RetailItem>where("sale_id = ?", getId()).orderBy("id"), true);
            primiJir(Signer.jir(Signer.send(Signer.sign(zahtjev))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fiscalizes every receipt without a JIR, advancing the bar; {found, fiscalized}. */
    public static int[] naknadnoFiskalizujSve(JProgressBar bar) {
        List<Sale> sales = getNonFiscalized();
        bar.setMinimum(0);
        bar.setMaximum(sales.size());
        int fiskalizirano = 0;
        for (int i = 0; i < sales.size(); i++) {
            Sale sale = sales.get(i);
            sale.naknadnoFiskalizuj();
            if (Utils.exists(sale.getString("jir"))) {
                fiskalizirano++;
            }
            bar.setValue(i + 1);
        }
        return new int[] { sales.size(), fiskalizirano };
    }

    /**
     * Cancels this receipt with a storno receipt: the same lines with negated quantities and
     * totals, sale_id_storno pointing here, issued by the given user; this receipt gets
     * canceled_by. The storno is fiscalized; returns its id, negated without a JIR, or 0. Stock is
     * given back by the caller.
     */
    public long storno(int userId) {
        Sale storno;
        try {
            Base.openTransaction();
            storno = newSale(getLong("payment_type_id"), getLong("customer_id"), User.findById(userId), getString("paragon"),
                    getString("note"), getString("general_note"));
            storno.setBigDecimal("price", getBigDecimal("price").negate());
            storno.set("sale_id_storno", getId());
            storno.set("deliverer_id", get("deliverer_id"));
            storno.saveIt();
            for (SaleItem si : SaleItem.where("sale_id = ?", getId()).<SaleItem>orderBy("id")) {
                SaleItem copy = new SaleItem();
                copy.copyFrom(si);
                copy.set("sale_id", storno.getId());
                copy.setBigDecimal("amount", si.getBigDecimal("amount").negate());
                copy.setBigDecimal("price", si.getBigDecimal("price").negate());
                copy.saveIt();
            }
            for (RetailItem ri : RetailItem.where("sale_id = ?", getId()).<RetailItem>orderBy("id")) {
                RetailItem copy = new RetailItem();
                copy.copyFrom(ri);
                copy.set("sale_id", storno.getId());
                copy.setBigDecimal("amount", ri.getBigDecimal("amount").negate());
                copy.setBigDecimal("price", ri.getBigDecimal("price").negate());
                copy.setBigDecimal("feedback_compensation", ri.getBigDecimal("feedback_compensation").negate());
                copy.saveIt();
            }
            storno.numeriraj();
            setInteger("canceled_by", userId);
            saveIt();
            Base.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Base.rollbackTransaction();
            return 0;
        }
        return storno.fiskaliziraj(null);
    }
}
