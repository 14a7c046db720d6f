/*
 * Seeds two articles and a customer, records the two receipts through Sale.sellRetail, then builds
 * the report forms and checks lines of their text previews. report(tip) builds the retail report
 * of the given kind and checks that dontShow is false. assertLine shows the whole report when a
 * line is missing. Some checks change the sold lines for one assertion and restore them in a
 * finally block, so later reports see the seeded values again.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.URetailItem;

/**
 * The shop's reports on two receipts of its bill: 3 soaps at 2,00 (VAT 25%) and 2 l of milk at
 * 1,20 (VAT 5%) in cash to a firm, 5 l of milk by card.
 */
public class RetailReportsTest {

    private static Article soap;
    private static User admin;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.openRetail();
        ReportTest.startOffline();
        // The articles and the customer are saved in one transaction, committed before the sales
        // that use them.
        Base.openTransaction();
        soap = article("3850001", "Sapun", "kom", "2.00", 1);
        Article milk = article("3850002", "Mlijeko", "l", "1.20", 3);
        Customer firm = new Customer();
        firm.set("name", "Firma d.o.o.");
        firm.saveIt();
        Base.commitTransaction();
        // Both sales are made in the name of user 1.
        admin = User.findById(1);
        Sale.sellRetail(Arrays.asList(new URetailItem(soap, new BigDecimal("3")), new URetailItem(milk, new BigDecimal("2"))),
                PaymentType.ID_CASH, firm.getLongId(), null, admin, null, null, null);
        // Payment type 2 is the card payment.
        Sale.sellRetail(Arrays.asList(new URetailItem(milk, new BigDecimal("5"))), 2, null, null, admin, null, null, null);
    }

    private static Article article(String barcode, String name, String unit, String price, int taxGroupId) {
        Article a = new Article();
        // Each article starts with stock 10 and buy price 1.
        a.set("barcode", barcode, "name", name, "display", name, "unit", unit, "amount", new BigDecimal("10"),
                "price_buy", new BigDecimal("1"), "price_sell", new BigDecimal(price), "tax_group_id", taxGroupId);
        a.saveIt();
        return a;
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    private static String report(int tip) {
        ReportsRetailForm rf = new ReportsRetailForm(null, true, tip);
        assertFalse(rf.dontShow);
        return ReportTest.preview(rf);
    }

    private static void assertLine(String report, String line) {
        assertTrue(line + " in\n" + report, report.contains(line));
    }

    @Test
    public void articlesDailyRecapitulationAndPaymentTypes() {
        // Milk sold 2 + 5 = 7 at 1,20 makes 8,40; soap sold 3 at 2,00 makes 6,00.
        assertLine(report(0), "Mlijeko            7,000    1,20   8,40\nSapun              3,000    2,00   6,00");
        // the long form goes on past milk bought at 0 to the soap and the totals
        Base.exec("UPDATE retail_items SET price_buy = 0 WHERE article_id <> ?", soap.getId());
        try {
            ReportsRetailForm rf = new ReportsRetailForm(null, true, 0);
            ReportTest.find(rf, javax.swing.JCheckBox.class, "chkShort").setSelected(false);
            // The closing total is the soap's 3 pieces at buy price 1, which is 3,00.
            assertLine(ReportTest.preview(rf), "Sapun              3,000     2,00  6,00\n"
                    + " 60,00%    0,60      1,80     1,00  3,00\n========================================\nUkupno EUR NC:                      3,00");
        } finally {
            // Restored in finally, so later reports see buy price 1 even if the check fails.
            Base.exec("UPDATE retail_items SET price_buy = 1 WHERE article_id <> ?", soap.getId());
        }
        String daily = report(1);
        // VAT is taken out of gross prices. Soap: 6,00 - 6,00/1,25 = 1,20. Milk: 2,40 - 2,40/1,05
        // = 0,114, shown as 0,11. The 8,40 is the cash receipt.
        assertLine(daily, "PDV 25%               1,20          6,00\nPDV 5%                0,11          2,40\n----------------------------------------\nUkupno EUR:                         8,40");
        // Cash plus card: 8,40 + 6,00 = 14,40.
        assertLine(daily, "U K U P N O (G+K)  .........       14,40");
        // All milk is at 5%: 8,40 gross is 8,00 net and 0,40 VAT.
        assertLine(report(2), "PDV 5%              8,00   0,40     8,40");
        // VAT of 1,20 on the soap plus 0,40 on all the milk.
        assertLine(report(3), "Ukupno PDV  ................        1,60");
        // a return fee on the first cash group is counted once in the day's total
        Base.exec("UPDATE retail_items SET feedback_compensation = 0.30 WHERE article_id = ?", soap.getId());
        try {
            assertLine(report(1), "UK POVRATNA NAKNADA ........        0,30");
        } finally {
            // Restored in finally, so the fee does not leak into other reports.
            Base.exec("UPDATE retail_items SET feedback_compensation = 0 WHERE article_id = ?", soap.getId());
        }
    }

    @Test
    public void priceListWithStockAndSalesToTheFirm() {
        // 3 of the 10 soaps are sold
        assertLine(ReportTest.preview(new ReportAllProducts(null, true, 2, true)), "3850001 - 2,00 EUR\n7,00 kom - Sapun");
        // Only the cash receipt went to the firm: 2 milk at 1,20 and 3 soaps at 2,00, 8,40 in all.
        assertLine(ReportTest.preview(new ReportCustomerSalesForm(null, true, null, true, admin)),
                "Mlijeko             2,00    1,20    2,40\nSapun               3,00    2,00    6,00\n========================================\nUkupna potrosnja EUR:               8,40");
    }
}
