/*
 * Tests Sale.sell and the ways of fiscalizing later against FiscalTest's fiscal server. A positive
 * id from sell comes with a JIR; a negative id means the sale was stored without one, and -id is
 * its row. Tests stop the server or change the user's OIB to cause that case, then restore them
 * and fiscalize again through NaknadnaFiskalizacijaService, naknadnoFiskalizuj or the tip service.
 * Tips go through the static Sale.napojnica, which the next sale uses and which is zero
 * afterwards.
 */
package rs.nom.dev.ugo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.sql.Timestamp;

import org.javalite.activejdbc.Base;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaNapojniceService;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.util.CertificateChecker;

public class SaleFiscalizationTest extends FiscalTest {

    /**
     * Reads the whole year's XML log as UTF-8, at the path FiscalTest cleared at setup.
     */
    private static String xmlLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("C:/temp/xml_log_" + UgoConfig.read("db.name") + "_"
                + Calendar.getInstance().get(Calendar.YEAR) + ".txt")), StandardCharsets.UTF_8);
    }

    @Test
    public void cashSaleOfAnOrderIsStoredSignedAndGetsAJir() throws Exception {
        // 2 + 1 units at 2.50 make the 7.50 checked below.
        Order order = order("2", "1");
        long id = Sale.sell(order, PaymentType.ID_CASH, null, user, null, null, null, (String) null);

        assertTrue(id > 0);
        Sale sale = Sale.findById(id);
        assertEquals(0, new BigDecimal("7.50").compareTo(sale.getBigDecimal("price")));
        // The number is the sale id followed by -POS1-1.
        assertEquals(id + "-POS1-1", sale.getString("number"));
        // server.issued maps each kod to the JIR the server returned for it.
        assertEquals(server.issued.get(sale.getString("kod")), sale.getString("jir"));
        // One SaleItem per order line, so two.
        assertEquals(2, SaleItem.count("sale_id = ?", id).intValue());
        assertTrue(xmlLog().contains("<ZastKod>" + sale.getString("kod") + "</ZastKod>"));
        assertTrue(new CertificateChecker().isValid());
    }

    @Test
    public void withTheServiceDownTheSaleHasNoJirUntilLateFiscalization() throws Exception {
        // With the server stopped, sell still stores the sale with a kod but no JIR and returns
        // its negated id.
        server.stop();
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        assertTrue(id < 0);
        Sale sale = Sale.findById(-id);
        assertNotNull(sale.getString("kod"));
        assertNull(sale.getString("jir"));
        assertEquals(-id, Sale.getNonFiscalized().get(0).getLongId().longValue());

        // The restart brings a new port and a new fiskal.url; dialogs are closed so the service
        // run can finish.
        startServer();
        closeDialogs();
        new NaknadnaFiskalizacijaService(null, true).run();
        // Committed so that refresh reads the JIR the service stored.
        Base.commitTransaction();
        sale.refresh();
        assertEquals(server.issued.get(sale.getString("kod")), sale.getString("jir"));
        assertTrue(Sale.getNonFiscalized().isEmpty());
    }

    @Test
    public void aReceiptTheServiceRefusesIsStoredWithoutAJir() throws Exception {
        // The server refuses the receipt with this OIB (the id comes back negative); the OIB is
        // set back right after, so the retry below can succeed.
        Base.exec("UPDATE users SET oib = '12345678900' WHERE id = ?", user.getId());
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        Base.exec("UPDATE users SET oib = '12345678903' WHERE id = ?", user.getId());
        assertTrue(id < 0);
        Sale sale = Sale.findById(-id);
        assertNull(sale.getString("jir"));

        // Sends the stored receipt again, now with the restored OIB.
        sale.naknadnoFiskalizuj();
        assertEquals(server.issued.get(sale.getString("kod")), sale.getString("jir"));
    }

    @Test
    public void aTipIsFiscalizedAndOnePastTwoDaysIsRefused() throws Exception {
        // A 1.50 tip goes with the next sale. Afterwards its Tip row is fiscalized (flag 1),
        // Sale.napojnica is zero again, and the server has recorded kod|1.50.
        Sale.napojnica = new BigDecimal("1.50");
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        Tip tip = Tip.findFirst("sale_id = ?", id);
        assertEquals(1, tip.getInteger("fiskalizirana").intValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(Sale.napojnica));
        assertTrue(server.tips.contains(Sale.findById(id).getString("kod") + "|1.50"));

        Sale.napojnica = new BigDecimal("2.00");
        long old = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        // Moves the sale 49 × 3600 × 1000 ms back, one hour past two days, and clears the tip's
        // flag so the service picks it up.
        Base.exec("UPDATE sales SET date = ? WHERE id = ?", new Timestamp(System.currentTimeMillis() - 49L * 3600 * 1000), old);
        Base.exec("UPDATE tips SET fiskalizirana = 0 WHERE sale_id = ?", old);
        Base.commitTransaction();
        closeDialogs();
        // Runs the tip service for the user's tips; committed so the flag can be read back.
        new NaknadnaFiskalizacijaNapojniceService(null, true).run(user.getInteger("id"));
        Base.commitTransaction();
        // The flag stays 0 because the old tip is refused, and the dialog that was closed names
        // the sale's number.
        assertEquals(0, Tip.findFirst("sale_id = ?", old).getInteger("fiskalizirana").intValue());
        assertTrue(closedDialogTexts.toString().contains(Sale.findById(old).getString("number")));
    }

    @Test
    public void stornoCancelsTheReceiptWithAFiscalizedNegativeOne() throws Exception {
        long id = Sale.sell(order("3"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        Sale sale = Sale.findById(id);
        // The cancelling sale is a new row whose id storno returns.
        long stornoId = sale.storno(user.getInteger("id"));

        assertTrue(stornoId > 0);
        Sale storno = Sale.findById(stornoId);
        // 3 × 2.50 = 7.50 is cancelled with -7.50, and the -3 line below mirrors the original 3
        // units.
        assertEquals(0, sale.getBigDecimal("price").negate().compareTo(storno.getBigDecimal("price")));
        assertEquals(id, storno.getLong("sale_id_storno").longValue());
        assertEquals(user.getInteger("id"), Sale.findById(id).getInteger("canceled_by"));
        assertEquals(0, new BigDecimal("-3").compareTo(SaleItem.findFirst("sale_id = ?", stornoId).getBigDecimal("amount")));
        assertEquals(server.issued.get(storno.getString("kod")), storno.getString("jir"));
    }
}
