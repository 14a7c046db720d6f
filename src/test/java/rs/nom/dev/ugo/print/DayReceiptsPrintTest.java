/*
 * Prints one day's retail receipts again through the print server and reads what the VIRTUAL
 * printer got. setUp opens a retail database, starts VirtualPrinter and saves one article. The
 * sale helper writes sales and their item rows directly, without fiscalization, dated a number of
 * days back. The test checks that only today's sales come out as copies, in number order, with a
 * single cut at the end.
 */
package rs.nom.dev.ugo.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.RetailItem;
import rs.nom.dev.ugo.models.Sale;

/**
 * The shop's receipts of one day, printed again as copies through the print server (the
 * "print all" of the receipts overview).
 */
public class DayReceiptsPrintTest {

    private static Article article;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.openRetail();
        VirtualPrinter.start();
        article = new Article();
        article.set("name", "Kruh", "display", "Kruh bijeli", "tax_group_id", 2, "price_sell", new BigDecimal("1.20")).saveIt();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    /**
     * Price is 1.20 times the amount, so "3" gives 3.60.
     */
    private static Sale sale(String number, long daysAgo, String amount) {
        BigDecimal quantity = new BigDecimal(amount);
        BigDecimal price = new BigDecimal("1.20").multiply(quantity);
        Sale sale = new Sale();
        // daysAgo is a long, so the millisecond product is computed in long arithmetic and cannot
        // overflow int.
        sale.set("number", number, "date", new Timestamp(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000),
                "payment_type_id", PaymentType.ID_CASH, "user_id", 1, "created_by", "Administrator", "price", price,
                "kod", "-").saveIt();
        RetailItem item = new RetailItem();
        item.set("sale_id", sale.getId(), "article_id", article.getId(), "amount", quantity, "amount_divider", BigDecimal.ONE,
                "base_price", new BigDecimal("1.20"), "price", price, "discount_percent", BigDecimal.ZERO,
                "feedback_compensation", BigDecimal.ZERO, "base_feedback_compensation", BigDecimal.ZERO,
                "tax_1", new BigDecimal("13"), "tax_2", BigDecimal.ZERO).saveIt();
        return sale;
    }

    @Test
    public void theDaysReceiptsArePrintedAgainAsCopiesWithOneCut() throws Exception {
        // One sale yesterday and two today, so the day filter has something to leave out.
        sale("1-POS1-1", 1, "1");
        sale("2-POS1-1", 0, "2");
        sale("3-POS1-1", 0, "3");

        // The whole day goes out as one document.
        UgoPrintClient.sendToPrint(AsciiDocMakerRetail.printDayChecks(new Date()));

        byte[] printed = VirtualPrinter.documents(1).get(0);
        String text = new String(printed, VirtualPrinter.IBM852);
        assertTrue(text, text.contains("Kopija racuna br:2-POS1-1\n"));
        assertTrue(text, text.contains("Kopija racuna br:3-POS1-1\n"));
        // The copies come out in number order, 2 before 3.
        assertTrue(text, text.indexOf("2-POS1-1") < text.indexOf("3-POS1-1"));
        // The columns are the display name, quantity 3.00, unit price 1.20 and total 3.60.
        assertTrue(text, text.contains("Kruh bijeli         3.00    1.20    3.60\n"));
        // Yesterday's receipt is not printed.
        assertTrue(text, !text.contains("1-POS1-1"));
        String cut = new String(VirtualPrinter.CUTTER, VirtualPrinter.IBM852);
        // The first cut found is the one at the very end, so all copies share one cut.
        assertEquals(text.length() - cut.length(), text.indexOf(cut));
    }
}
