/*
 * Checks the report dialogs opened through ReportsForm against three receipts made once for the
 * class, by looking for lines in their preview text and in the CSV files their Export buttons
 * write. JUnit runs ReportTest's class setup before sales here, so the database, offline signing,
 * products and tax groups already exist when the receipts are sold. Each report is chosen by the
 * type number given to the constructor, and report first asserts that the form did not refuse to
 * show. The last test renames the backup XML log away and ages one receipt, undoing both in
 * finally blocks so the other tests, whatever their order, see the same data.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.swing.JButton;

import org.javalite.activejdbc.Base;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.User;

/**
 * The restaurant's reports (Izvještaji menu) on three receipts: the admin's coffee 2 x 2,50 and
 * a beer 4,00 in cash and three beers 12,00 by card (payment type 2), a waiter's coffee 2,50 in
 * cash; the beer's tax group carries 3% consumption tax (PNP).
 */
public class ReportsFormTest extends ReportTest {

    private static User waiter;

    @BeforeClass
    public static void sales() {
        // Cash total for the admin: 2 x 2,50 + 4,00 = 9,00, the figure under UK. GOTOVINA.
        sellCash(order(1, coffee, 2, beer, 1));
        // Payment type 2 is what the daily report lists under UK. KARTICA: 3 x 4,00 = 12,00.
        sell(order(2, beer, 3), 2, admin);
        Base.openTransaction();
        waiter = new User();
        waiter.set("username", "ana", "full_name", "Ana", "user_level_id", 30, "passkey", "5555");
        // The waiter is committed before the sale that names them, and its full_name is the name
        // the daily report prints under cash.
        waiter.saveIt();
        Base.commitTransaction();
        sell(order(3, coffee, 1), PaymentType.ID_CASH, waiter);
    }

    /**
     * A false dontShow means the form passed its start checks; only then is its preview text read.
     */
    private static String report(int tip, User user) {
        ReportsForm rf = new ReportsForm(null, true, tip, user);
        assertFalse(rf.dontShow);
        return preview(rf);
    }

    private static void assertLine(String report, String line) {
        // The message carries the whole report, so a failure shows the text that was searched.
        assertTrue(line + " in\n" + report, report.contains(line));
    }

    @Test
    public void dailyReportAndPaymentTypesSplitTheDayByPayment() {
        // Type 0 is the daily report; its total is 9,00 + 12,00 + 2,50 = 23,50, and 12,00 of beer
        // at 28% gives a base of 9,375, so 2,34 VAT and 0,28 PNP.
        String daily = report(0, admin);
        assertLine(daily, "Dnevni promet (X)");
        assertLine(daily, "U K U P N O ................       23,50");
        assertLine(daily, "Alkoholno       2,34     0,28      12,00");
        assertLine(daily, "UK. GOTOVINA\n  Administrator                     9,00\n  Ana                               2,50");
        assertLine(daily, "UK. KARTICA\n  Administrator                    12,00");

        String payTypes = report(5, admin);
        assertLine(payTypes, "PDV 13%         0,86     0,00       7,50\nAlkoholno       0,78     0,09       4,00");
        assertLine(payTypes, "Ukupno PDV  ................        3,99");
    }

    @Test
    public void productsArticlesRecapitulationAndConsumptionTax() {
        // Three coffees from two receipts at 2,50 make 7,50, and four beers at 4,00 make 16,00.
        assertLine(report(1, admin), "Kava                3,00    2,50    7,50\nPivo                4,00    4,00   16,00");
        // three coffees take 0,01 kg of beans each, valued at the purchase price 20,00
        assertLine(report(3, admin), "Kava zrno           0,03   20,00    0,60");
        // 16,00 of beer over 1,28 gives the base 12,50.
        assertLine(report(2, admin), "Alkoholno  12,50                   16,00");
        // The PNP total is 12,50 x 3% = 0,375, shown as 0,38.
        assertLine(report(4, admin), "Ukupno PNP  ..............          0,38");
    }

    @Test
    public void productAndArticleReportsExportTheirLinesWithIds() throws Exception {
        // Only the Export click writes each file; csv then reads it back from its fixed directory.
        for (int tip : new int[] { 1, 3 }) {
            find(new ReportsForm(null, true, tip, admin).getContentPane(), JButton.class, "Export").doClick();
        }
        assertLine(csv("PREGLED_PO_NORMATIVU.csv"), "ID;Naziv;Kol;Cijena;Ukupno\n" + coffee.getId() + ";   Kava;3,00;2,50;7,50\n"
                + beer.getId() + ";   Pivo;4,00;4,00;16,00\n\nUkupno EUR:");
        assertLine(csv("PREGLED_PO_ARTIKLU.csv"), beans.getId() + ";   Kava zrno;0,03;20,00;0,60\n\nUkupno po NC EUR:");
    }

    @Test
    public void reportsStayClosedWithoutTheBackupLogOrWithOldUnfiscalizedReceipts() throws Exception {
        closeMessageDialogs();
        File log = new File("backup", "xml_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt");
        File away = new File("backup", "away.txt");
        // A failed rename would mean there was no log to hide, so it is asserted rather than
        // ignored.
        assertTrue(log.renameTo(away));
        try {
            assertTrue(new ReportsForm(null, true, 2, admin).dontShow);
        } finally {
            // Restoring the log in finally keeps the other reports openable even when the
            // assertion fails.
            assertTrue(away.renameTo(log));
        }

        // offline receipts are signed and have no JIR; one 31 hours old asks for the day's code,
        // which is not given
        Base.exec("UPDATE sales SET date = NOW() - INTERVAL 31 HOUR WHERE id = 1");
        try {
            assertTrue(new ReportsForm(null, true, 2, admin).dontShow);
        } finally {
            // Putting the receipt's date back keeps the sums of the other tests on today's
            // receipts.
            Base.exec("UPDATE sales SET date = NOW() WHERE id = 1");
        }
    }
}
