/*
 * Opens the restaurant's other report dialogs on the sales made once in sales, after ReportTest's
 * shared setup, and checks lines of their preview text, the CSV files written by their Export
 * buttons, and the bars their charts paint. sales leaves four tables in different states: a cash
 * sale to a customer, a card sale marked for delivery, an unsold kitchen order reduced by one, and
 * an unsold order logged as an izdatnica for one person of the firm. Both sales are then dated 10
 * o'clock today. The chart checks paint each chart into an image and count the pixel columns of
 * one fixed bar colour.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.IzdatnicaLog;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.ExportPreglediCSV;

/**
 * The restaurant's other reports on what the register did today: coffee 2 x 2,50 and a beer 4,00
 * sold in cash to a firm (at 10 o'clock), three beers 12,00 delivered and paid by card, three
 * coffees sent to the kitchen and one of them taken back, two coffees issued on an izdatnica to a
 * person of the firm.
 */
public class RestaurantReportsTest extends ReportTest {

    private static Customer firm;

    @BeforeClass
    public static void sales() {
        Base.openTransaction();
        firm = new Customer();
        firm.set("name", "Firma d.o.o.");
        firm.saveIt();
        Deliverer deliverer = new Deliverer();
        deliverer.set("name", "Dostava", "is_active", 1);
        deliverer.saveIt();
        // The customer and the deliverer are committed before the sales that refer to them.
        Base.commitTransaction();

        UTable t1 = order(1, coffee, 2, beer, 1);
        t1.reloadOrder();
        // Sold through Sale.sell itself, not through sell, so that the firm's customer id can be
        // passed.
        Sale.sell(t1.order, PaymentType.ID_CASH, firm.getLongId(), admin, null, null, null, (String) null);

        UTable t2 = order(2, beer, 3);
        // The delivery mark is set before selling, so the deliverer report finds these three beers
        // paid by card.
        t2.setDelivery(true, deliverer.getInteger("id"));
        sell(t2, 2, admin);
        // With no WHERE this dates both sales at 10:00 today, which is why the by-hours chart
        // draws one bar.
        Base.exec("UPDATE sales SET date = CURDATE() + INTERVAL 10 HOUR");

        UTable t3 = order(3, coffee, 3);
        // Table 3 is never sold: it keeps the three coffees sent to the kitchen, and addQty of -1
        // on row 0 is what the delete log records.
        t3.makeOrderMap(false, null, false);
        t3.addQty(0, new BigDecimal("-1"));

        // as the IZD button does with the person picked from the firm's persons
        UTable t4 = order(4, coffee, 2);
        // Every line gets the person id 7, the same id logIzdavanje records with the name Marko.
        for (int j = 0; j < t4.getRowCount(); j++) {
            SaleItem si = t4.getSaleItem(j);
            si.setInteger("osoba_id", 7);
            si.saveIt();
        }
        IzdatnicaLog.logIzdavanje(admin, t4.order.orders, firm.getInteger("id"), firm.getString("name"), 7, "Marko");
    }

    private static void assertLine(String report, String line) {
        assertTrue(line + " in\n" + report, report.contains(line));
    }

    @Test
    public void productListStockAtTwoMomentsAndPriceList() {
        // Type 0 lists products with their articles, type 2 the price list.
        assertLine(preview(new ReportAllProducts(null, true, 0, false)), "1   Kava \n       - Kava zrno            0,010 kg \n2   Pivo");
        assertLine(preview(new ReportAllProducts(null, true, 2, false)), "Kava                                2,50\nPivo                                4,00");

        // two coffees sold took 0,02 kg of the 2 kg of beans; yesterday there were still 2 kg
        ReportAllProducts stock = new ReportAllProducts(null, true, 1, false);
        assertLine(preview(stock), "Kava zrno                  1,98     kg\n========================================\nUkupno stanje po NC:           39,60 EUR");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        find(stock.getContentPane(), JXDatePicker.class, null).setDate(yesterday.getTime());
        find(stock.getContentPane(), JCheckBox.class, "Detaljan prikaz").doClick();
        // The detailed view shows 2,00 kg valued both at the purchase price (20,00 gives 40,00)
        // and at the selling price (30,00 gives 60,00).
        assertLine(preview(stock), "Kava zrno         2,00   20,00     40,00\n             kg          30,00     60,00");
    }

    @Test
    public void salesByCustomerAndByDeliverer() {
        // Only the firm's cash receipt counts: 2 x 2,50 + 4,00 = 9,00.
        assertLine(preview(new ReportCustomerSalesForm(null, true, kasa, false, null)),
                "Kava                2,00    2,50    5,00\nPivo                1,00    4,00    4,00\n========================================\nUkupna potrosnja EUR:               9,00");
        // with no customer in the register the dialog still opens, on all customers
        Base.openTransaction();
        // The deletion runs in a transaction rolled back in finally, so later reports still find
        // the firm.
        Base.exec("DELETE FROM customers");
        try {
            assertLine(preview(new ReportCustomerSalesForm(null, true, kasa, false, null)), "Promet po Kupcima");
        } finally {
            Base.rollbackTransaction();
        }
        String delivered = preview(new ReportDelivererSalesForm(null, true, false));
        assertLine(delivered, "Pivo                3,00    4,00   12,00");
        assertLine(delivered, "KARTICE                            12,00");
    }

    @Test
    public void izdatniceOfTheFirmAndOfOnePerson() {
        ReportIzdatnice izdatnice = new ReportIzdatnice(null, true, kasa);
        assertLine(preview(izdatnice), "Kupac: Firma d.o.o.");
        assertLine(preview(izdatnice), "Kava                                2,00");
        List<JComboBox> combos = new ArrayList<JComboBox>();
        collectCombos(izdatnice.getContentPane(), combos);
        // Combos are collected depth first; selecting the second entry of the second combo shows
        // the person's lines.
        combos.get(1).setSelectedIndex(1);
        assertLine(preview(izdatnice), "Konzumirao: Marko");
    }

    /**
     * Collects combo boxes depth first, in component order, without looking inside a combo box
     * itself.
     */
    private static void collectCombos(java.awt.Container c, List<JComboBox> combos) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JComboBox) {
                combos.add((JComboBox) child);
            } else if (child instanceof java.awt.Container) {
                collectCombos((java.awt.Container) child, combos);
            }
        }
    }

    @Test
    public void kitchenOrdersAndDeleteLogsAreShownAndExported() throws Exception {
        ReportKitchenOrders kitchen = new ReportKitchenOrders(null, true);
        assertLine(preview(kitchen), "Kava                3,00    2,50    7,50\n========================================\nUkupna potrosnja EUR:               7,50");
        find(kitchen.getContentPane(), JButton.class, "Export").doClick();
        assertLine(csv("NARUCENO_U_KUHINJI.csv"), "ID;Opis;Kol;Cijena;Ukupno\n" + coffee.getId() + ";Kava;3,00;2,50;7,50\n\nNaruceno u kuhinji");

        ReportDeleteLog deleteLog = new ReportDeleteLog(null, true);
        assertLine(preview(deleteLog), "Kava      1,00  3,00   admin ");
        find(deleteLog.getContentPane(), JButton.class, "Export").doClick();
        // The line ends after the user, since the date that follows changes from run to run.
        assertLine(csv("LOG_BRISANJA.csv"), "ID;Opis;Kol;Posl;Korisnik;Datum\n" + coffee.getId() + ";Kava;1,00;3,00;admin;");
        assertLine(preview(new ReportDeleteLog(null, true, true)), "Kava      1,00  3,00   admin ");

        // a logged line whose item is gone is listed without its product
        Base.exec("INSERT INTO log_delete (user_id, sale_item_id, old_amount, new_amount, amount_sent, timestamp) VALUES (1, 0, 2, 0, 0, NOW())");
        assertLine(preview(new ReportDeleteLog(null, true)), "null      2,00  0,00   admin ");

        // closed by its window, the kitchen dialog no longer prints on Alt+P
        UgoConfig.writeGlobal("general.log_racun_narudzbe", "yes");
        ReportKitchenOrders closed = new ReportKitchenOrders(null, true);
        closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_P, 'p'));
        assertEquals(0L, (long) Base.count("log_racun_narudzbe", "poruka LIKE ?", "Naruceno u kuhinji%"));
    }

    @Test
    public void exportSampleWritesItsRows() throws Exception {
        // The sample export writes fixed rows to izvestaj.csv, so the whole file is compared.
        ExportPreglediCSV.main(new String[0]);
        assertEquals("ID;Opis;Kol;Posl;Korisnik;Datum\n;CAJ;1,00;0,00;admin;14.07 10:42\n;KAKAO;1,00;0,00;admin;14.07 10:42\n\n",
                csv("izvestaj.csv"));
    }

    /** Heights of the bars drawn, left to right. */
    private static List<Integer> bars(GraphPanel graph) {
        // The panel is given the image's size before painting; a new bar starts wherever a column
        // holding bar pixels follows one without, and its height is the first column's pixel
        // count, so bars drawn edge to edge would count as one.
        graph.setSize(800, 550);
        BufferedImage image = new BufferedImage(800, 550, BufferedImage.TYPE_INT_RGB);
        graph.paint(image.getGraphics());
        int bar = new Color(92, 151, 70).getRGB();
        List<Integer> heights = new ArrayList<Integer>();
        boolean inBar = false;
        for (int x = 0; x < image.getWidth(); x++) {
            int height = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == bar) {
                    height++;
                }
            }
            if (height > 0 && !inBar) {
                heights.add(height);
            }
            inBar = height > 0;
        }
        return heights;
    }

    @Test
    public void chartsDrawOneBarPerHourAndPerTaxGroupSold() {
        // everything was sold at 10 o'clock
        assertEquals(1, bars(new ReportSoldByHours(null, true).graph).size());
        // coffee 5,00 and beer 16,00: the coffee's bar is 5/16 of the beer's
        List<Integer> byTaxGroup = bars(new ReportSoldByTaxGroup(null, true).graph);
        // Two tax groups were sold: coffee 2 x 2,50 = 5,00 and beer 4 x 4,00 = 16,00.
        assertEquals(2, byTaxGroup.size());
        assertEquals(5d / 16d, (double) byTaxGroup.get(0) / byTaxGroup.get(1), 0.01);
    }
}
