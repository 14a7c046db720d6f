/*
 * Checks three tools that read back what the program wrote: the XML-log check puts back a sale
 * line that was removed from the database, the non-fiscalized fixer gets a JIR for a sale made
 * while the fiscal server was down and adds it to the JIR log, and the receipt parser turns the
 * order-control report into CSV. Each test builds its rows through FiscalTest's setup and order
 * helper, and commits before the tool runs so the tool sees them.
 */
package rs.nom.dev.ugo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.javalite.activejdbc.Base;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.util.NonFiscalizedFixer;
import rs.nom.dev.ugo.util.ReceiptParser;
import rs.nom.dev.ugo.util.ReportToCSV;

/** The tools that read back what the program wrote: its fiscal logs and its order-control report. */
public class FiscalLogToolsTest extends FiscalTest {

    @Test
    public void xmlLogCheckRestoresTheLinesOfAReceiptThatLostThem() throws Exception {
        // Two lines, of 1 and 2 units of the 2.50 product, make a 7.50 sale.
        long id = Sale.sell(order("1", "2"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        SaleItem lost = SaleItem.findFirst("sale_id = ? ORDER BY id DESC", id);
        // The sale's price is lowered by the removed line's price so the row stays consistent with
        // its remaining lines; after the delete only the XML log still holds that line.
        Base.exec("UPDATE sales SET price = price - ? WHERE id = ?", lost.getBigDecimal("price"), id);
        lost.delete();
        Base.commitTransaction();

        SalesDiffXmlDB check = new SalesDiffXmlDB(true);
        check.run();

        // After the check the lines sum back to 1 × 2.50 + 2 × 2.50 = 7.50, so the removed line
        // came back.
        assertEquals(0, new BigDecimal("7.50").compareTo((BigDecimal) Base.firstCell("SELECT SUM(price) FROM sale_items WHERE sale_id = ?", id)));
        assertTrue(check.isLastXMLReceiptValid());
    }

    @Test
    public void nonFiscalizedFixerFiscalizesWhatTheJirLogMisses() throws Exception {
        server.stop();
        // With the server stopped, sell returns the negated id of the stored sale, so negating it
        // gives the row id.
        long id = -Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        startServer();
        // This thread's connection is released before the fixer runs, and the fixer closes its own
        // through closeConn; a pool connection is opened again afterwards to read the result.
        Base.close();

        // The fixer may show message dialogs, and closeDialogs disposes them so run can finish.
        closeDialogs();
        NonFiscalizedFixer fixer = new NonFiscalizedFixer();
        fixer.run();
        fixer.closeConn();

        Base.open(DBConnectionPool.INSTANCE.connectionPool);
        Sale sale = Sale.findById(id);
        assertEquals(server.issued.get(sale.getString("kod")), sale.getString("jir"));
        // The same path FiscalTest deletes at setup: folder, database name and current year.
        String jirLog = new String(Files.readAllBytes(Paths.get("C:/temp/jir_log_" + UgoConfig.read("db.name") + "_"
                + Calendar.getInstance().get(Calendar.YEAR) + ".txt")), StandardCharsets.UTF_8);
        // Each JIR log entry has the form kod|number|jir.
        assertTrue(jirLog.contains(sale.getString("kod") + "|" + sale.getString("number") + "|" + sale.getString("jir")));
    }

    @Test
    public void receiptParserTurnsTheOrderControlReportIntoCsv() throws Exception {
        // The Croatian locale formats decimals with a comma, which gives the 2,50 and 5,00
        // expected below.
        Locale.setDefault(new Locale("hr", "HR"));
        Base.openTransaction();
        // One control line: 2 units of the product at 2.50, price 5.00, no discount, for the
        // shared user at table 1.
        ControlNsDetails line = new ControlNsDetails();
        line.set("created", new Timestamp(System.currentTimeMillis()), "user_id", user.getId(), "table_id", 1, "product_id", product.getId(),
                "amount", new BigDecimal("2"), "base_price", new BigDecimal("2.50"), "price", new BigDecimal("5.00"), "discount_percent", BigDecimal.ZERO);
        line.saveIt();
        Base.commitTransaction();

        String report = AsciiDocMaker.makeOrderControl(new Date(), new Date(), true);
        // ReportToCSV reformats the report text first, and the parser then writes kontrola.csv in
        // the working folder.
        new ReceiptParser().convertToCsv(ReportToCSV.formatReceipt(report), "kontrola.csv");

        String csv = new String(Files.readAllBytes(Paths.get("kontrola.csv")), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Konobar:;" + user.getString("full_name")));
        // The fields are separated by ';': name, amount, base price and price.
        assertTrue(csv, csv.contains("Kava;2;2,50;5,00"));
        // The total row leaves the amount and base-price columns empty.
        assertTrue(csv, csv.contains("Ukupno:;;;5,00"));
    }
}
