package rs.nom.dev.ugo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.javalite.activejdbc.Base;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.util.NonFiscalizedFixer;

/** The tools that read the program's fiscal logs back. */
public class FiscalLogToolsTest extends FiscalTest {

    @Test
    public void xmlLogCheckRestoresTheLinesOfAReceiptThatLostThem() throws Exception {
        long id = Sale.sell(order("1", "2"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        SaleItem lost = SaleItem.findFirst("sale_id = ? ORDER BY id DESC", id);
        Base.exec("UPDATE sales SET price = price - ? WHERE id = ?", lost.getBigDecimal("price"), id);
        lost.delete();
        Base.commitTransaction();

        SalesDiffXmlDB check = new SalesDiffXmlDB(true);
        check.run();

        assertEquals(0, new BigDecimal("7.50").compareTo((BigDecimal) Base.firstCell("SELECT SUM(price) FROM sale_items WHERE sale_id = ?", id)));
        assertTrue(check.isLastXMLReceiptValid());
    }

    @Test
    public void nonFiscalizedFixerFiscalizesWhatTheJirLogMisses() throws Exception {
        server.stop();
        long id = -Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        startServer();
        Base.close();

        closeDialogs();
        NonFiscalizedFixer fixer = new NonFiscalizedFixer();
        fixer.run();
        fixer.closeConn();

        Base.open(DBConnectionPool.INSTANCE.connectionPool);
        Sale sale = Sale.findById(id);
        assertEquals(server.issued.get(sale.getString("kod")), sale.getString("jir"));
        String jirLog = new String(Files.readAllBytes(Paths.get("C:/temp/jir_log_" + UgoConfig.read("db.name") + "_"
                + Calendar.getInstance().get(Calendar.YEAR) + ".txt")), StandardCharsets.UTF_8);
        assertTrue(jirLog.contains(sale.getString("kod") + "|" + sale.getString("number") + "|" + sale.getString("jir")));
    }
}
