package rs.nom.dev.ugo.print;

import java.util.Date;
import java.util.List;

import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;

/**
 * The texts a region's document maker builds for the printer: receipts, order slips, izdatnice
 * and reports. Lines starting with "@@" are printer control tokens.
 */
public interface IDocMaker {

    String makeDailyReport(Date from, Date to, User user, boolean waiterGroupChecked, int sliderFrom, int sliderTo,
                           boolean dn, int x_z, boolean cashOnly);

    String makePayTypeReport(Date from, Date to);

    String makeNormativReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn,
                              boolean sortByTaxGroup, boolean deliveryOnly, int filter);

    String makeArticleReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn);

    String makeRekapit(Date date1, Date date2, boolean sum);

    String makePNP(Date from, Date to);

    String makeAllArticles();

    String makePriceList(int tax_id, boolean chechedTax, boolean checkedABC);

    String makeStorage(Integer taxId, boolean TaxChecked);

    String makeStorageOnDay(Integer taxId, boolean TaxChecked, String cal, String dateUpit, Boolean detailedView);

    String makeReceiving(int id, boolean forPrint);

    /**
     * Order slip with prices: {text, total}.
     */
    String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell,
                           Printer printer);

    /**
     * Order slip: {text, total}; the total is empty when noPrices is set.
     */
    String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell,
                           boolean noPrices, Printer printer);

    String makeOrderControlShort(Date from, Date to);

    String makeOrderControl(Date from, Date to, Boolean flag);

    /**
     * The fiscal receipt of one sale; kopija marks it as a copy.
     */
    String getCheckString(long sellId, boolean kopija);

    String makeIzdatnicaString(List<SaleItem> saleItems, String personName, String customerName, Date from, Date to);

    String makeIzdatnicaString(List<SaleItem> items, String personName, String customerName);

    /**
     * The text as shown on screen: without the control token lines.
     */
    String mkPreview(String s);
}
