package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.FiscalTest;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.Tip;

/**
 * Tips added to a receipt and cancelled in TipsSumForm, reported to the tax authority's stand-in;
 * a receipt cancelled in BillingSumForm takes its tip with it; the day's receipts printed again.
 */
public class TipsAndReceiptsTest extends FiscalTest {

    private static Kasa kasa;

    @BeforeClass
    public static void setUpForms() throws Exception {
        kasa = new Kasa(1);
        kasa.setUser(user);
        GuiTest.openOnEventThread();
        GuiTest.answerMessages(JOptionPane.YES_OPTION);
        GuiTest.capturePrints();
    }

    private static List<Tip> tips(long saleId) {
        Base.commitTransaction();
        return Tip.where("sale_id = ?", saleId).orderBy("id");
    }

    @Test
    public void aTipAddedToAReceiptIsReportedAndItsCancellationToo() {
        long id = Sale.sell(order("2"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        TipsSumForm form = new TipsSumForm(null, true, kasa, false, user);
        Tip tip = form.dodaj(0, new BigDecimal("2.00"), 2);
        assertEquals(id, tip.getLong("sale_id").longValue());
        assertTrue(server.tips.contains(Sale.findById(id).getString("kod") + "|2.00"));

        GuiTest.button(form, "Storno").doClick();
        List<Tip> tips = tips(id);
        assertEquals(2, tips.size());
        assertEquals(0, new BigDecimal("-2.00").compareTo(tips.get(1).getBigDecimal("iznos")));
        assertEquals(1, tips.get(1).getInteger("fiskalizirana").intValue());
        assertTrue(GuiTest.messages.toString().contains("Fisklaizacija napojnice: uspjesno provedena"));
        form.dispose();
    }

    @Test
    public void aReceiptOfNothingTakesNoTip() {
        long id = Sale.sell(order("0"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        TipsSumForm form = new TipsSumForm(null, true, kasa, false, user);
        GuiTest.button(form, "Dod Napoj").doClick();
        assertTrue(tips(Math.abs(id)).isEmpty());
        assertTrue(GuiTest.messages.toString().contains("Račun je 0, pa se ne može unjeti napojnica."));
        form.dispose();
    }

    @Test
    public void aCancelledReceiptTakesItsTipWithIt() throws Exception {
        Sale.napojnica = new BigDecimal("1.50");
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        int printed = GuiTest.printed.size();
        BillingSumForm form = new BillingSumForm(null, true, kasa, false, null);
        GuiTest.button(form, "Storno").doClick();

        List<Tip> tips = tips(id);
        assertEquals(2, tips.size());
        assertEquals(0, new BigDecimal("-1.50").compareTo(tips.get(1).getBigDecimal("iznos")));
        assertEquals(user.getInteger("id"), Sale.findById(id).getInteger("canceled_by"));
        assertTrue(GuiTest.printedAfter(printed).contains("-1"));
    }

    @Test
    public void theDaysReceiptsArePrintedAgain() throws Exception {
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        String number = Sale.findById(id).getString("number");
        BillingSumForm form = new BillingSumForm(null, true, kasa, false, null);
        GuiTest.whenShown(DateForm.class, d -> GuiTest.button(d, "ok").doClick());
        int printed = GuiTest.printed.size();
        GuiTest.button(form, "Ispis svih racuna").doClick();
        form.dispose();
        assertTrue(GuiTest.printedAfter(printed).contains(number));
    }
}
