/*
 * Gives the rest of the program static access to the printable texts: receipts, order slips,
 * izdatnice and reports. Each public method passes its arguments unchanged to one shared IDocMaker
 * and returns that maker's result. The maker is an AsciiDocMakerHR, made once when the class
 * loads, so every caller goes through the same instance. No call order is needed, and the class is
 * never instantiated.
 */
package rs.nom.dev.ugo.print;

import java.util.Date;
import java.util.List;

import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;

/**
 * The document maker the restaurant program prints through, called statically. It hands every
 * call on to the one region maker there is, AsciiDocMakerHR.
 */
public class AsciiDocMaker {

    /**
     * Fixed at class load; giving another region's texts means choosing a different IDocMaker
     * here, and every static method below follows it.
     */
    private static final IDocMaker maker = new AsciiDocMakerHR();

    /**
     * Private so the class is used only through its static methods.
     */
    private AsciiDocMaker() {
    }

    /**
     * Daily report over the dates from and to; the other arguments pass straight through to
     * AsciiDocMakerHR, which alone gives them meaning.
     */
    public static String makeDailyReport(Date from, Date to, User user, boolean waiterGroupChecked, int sliderFrom, int sliderTo,
                                         boolean dn, int x_z, boolean cashOnly) {
        return maker.makeDailyReport(from, to, user, waiterGroupChecked, sliderFrom, sliderTo, dn, x_z, cashOnly);
    }

    public static String makePayTypeReport(Date from, Date to) {
        return maker.makePayTypeReport(from, to);
    }

    public static String makeNormativReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn,
                                            boolean sortByTaxGroup, boolean deliveryOnly, int filter) {
        return maker.makeNormativReport(date1, date2, user, sliderFrom, sliderTo, dn, sortByTaxGroup, deliveryOnly, filter);
    }

    public static String makeArticleReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn) {
        return maker.makeArticleReport(date1, date2, user, sliderFrom, sliderTo, dn);
    }

    public static String makeRekapit(Date date1, Date date2, boolean sum) {
        return maker.makeRekapit(date1, date2, sum);
    }

    public static String makePNP(Date from, Date to) {
        return maker.makePNP(from, to);
    }

    public static String makeAllArticles() {
        return maker.makeAllArticles();
    }

    public static String makePriceList(int tax_id, boolean chechedTax, boolean checkedABC) {
        return maker.makePriceList(tax_id, chechedTax, checkedABC);
    }

    public static String makeStorage(Integer taxId, boolean TaxChecked) {
        return maker.makeStorage(taxId, TaxChecked);
    }

    public static String makeStorageOnDay(Integer taxId, boolean TaxChecked, String cal, String dateUpit, Boolean detailedView) {
        return maker.makeStorageOnDay(taxId, TaxChecked, cal, dateUpit, detailedView);
    }

    public static String makeReceiving(int id, boolean forPrint) {
        return maker.makeReceiving(id, forPrint);
    }

    /**
     * Returns {text, total} as the interface describes; this form takes no noPrices argument.
     */
    public static String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell,
                                         Printer printer) {
        return maker.makeOrderCook(stol, lista, imeKonobara, printUkupno, bell, printer);
    }

    /**
     * The same slip, with noPrices added; per the interface, the total comes back empty when
     * noPrices is set.
     */
    public static String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell,
                                         boolean noPrices, Printer printer) {
        return maker.makeOrderCook(stol, lista, imeKonobara, printUkupno, bell, noPrices, printer);
    }

    public static String makeOrderControlShort(Date from, Date to) {
        return maker.makeOrderControlShort(from, to);
    }

    public static String makeOrderControl(Date from, Date to, Boolean flag) {
        return maker.makeOrderControl(from, to, flag);
    }

    /**
     * Takes the sale id as a long, unlike makeReceiving, which takes an int id.
     */
    public static String getCheckString(long sellId, boolean kopija) {
        return maker.getCheckString(sellId, kopija);
    }

    /**
     * Izdatnica for the given items, limited to the dates from and to; the overload below takes no
     * dates.
     */
    public static String makeIzdatnicaString(List<SaleItem> saleItems, String personName, String customerName, Date from, Date to) {
        return maker.makeIzdatnicaString(saleItems, personName, customerName, from, to);
    }

    public static String makeIzdatnicaString(List<SaleItem> items, String personName, String customerName) {
        return maker.makeIzdatnicaString(items, personName, customerName);
    }

    /**
     * Strips the "@@" control token lines so that a built text can be shown on screen.
     */
    public static String mkPreview(String s) {
        return maker.mkPreview(s);
    }
}
