/*
 * Exercises the tips overview (TipsSumForm) and the receipts overview (BillingSumForm) against
 * receipts sold through Sale.sell on the test's own connection. The forms run on the event thread,
 * which gets its own database connection in setUpForms; formOf and tips commit on both threads so
 * each side reads what the other wrote. Reported tips are checked in the fiscal server's list
 * inherited from FiscalTest, and printouts through PrintedPaper. Dialogs the forms raise are found
 * with optionPane or window and answered, so each test drives a form as a cashier would.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;
import static rs.nom.dev.ugo.gui.GuiTest.window;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.FiscalTest;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * Tips added to a receipt and cancelled in TipsSumForm, reported to the tax authority's stand-in;
 * a receipt cancelled in BillingSumForm takes its tip with it; the day's receipts printed again.
 */
public class TipsAndReceiptsTest extends FiscalTest {

    /**
     * One register (number 1) with the test's user, shared by every form the tests build.
     */
    private static Kasa kasa;

    @BeforeClass
    public static void setUpForms() throws Exception {
        kasa = new Kasa(1);
        kasa.setUser(user);
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        // ActiveJDBC keeps a connection per thread, so the event thread needs its own opened from
        // the pool before any form reads the database there.
        onEdt(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));
        // Started once for the class so the tests can ask PrintedPaper.shows what a receipt
        // printout held.
        PrintedPaper.start();
    }

    private static List<Tip> tips(long saleId) {
        // Ends the test thread's current transaction, so the tip query reads what the event thread
        // has committed rather than an earlier snapshot.
        Base.commitTransaction();
        return Tip.where("sale_id = ?", saleId).orderBy("id");
    }

    /** The forms read on the event thread what this test sold on its own connection. */
    private static <T> T formOf(java.util.concurrent.Callable<T> form) throws Exception {
        // Commits the test's own sales first, then commits on the event thread before building the
        // form, so the form's first read sees them.
        Base.commitTransaction();
        return onEdt(() -> {
            Base.commitTransaction();
            return form.call();
        });
    }

    @Test
    public void aTipAddedToAReceiptIsReportedAndItsCancellationToo() throws Exception {
        // A cash sale of an order of 2; the returned id is the receipt the tips form lists first.
        long id = Sale.sell(order("2"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        TipsSumForm form = formOf(() -> new TipsSumForm(null, true, kasa, false, user));
        // Adds a tip of 2.00 to row 0 of the form's list; the returned tip carries the receipt's
        // id.
        Tip tip = onEdt(() -> form.dodaj(0, new BigDecimal("2.00"), 2));
        assertEquals(id, tip.getLong("sale_id").longValue());
        // The fiscal server records each reported tip as the receipt's code, a bar and the amount.
        assertTrue(server.tips.contains(Sale.findById(id).getString("kod") + "|2.00"));

        // Cancelling the selected tip reports it and shows the result in a message that the test
        // confirms.
        click(form, "Storno");
        JOptionPane reported = optionPane();
        assertEquals("Fisklaizacija napojnice: uspjesno provedena", message(reported));
        answer(reported, JOptionPane.OK_OPTION);
        List<Tip> tips = tips(id);
        // A cancellation keeps the first tip and adds a second row of −2.00, marked fiskalizirana
        // = 1 once reported.
        assertEquals(2, tips.size());
        assertEquals(0, new BigDecimal("-2.00").compareTo(tips.get(1).getBigDecimal("iznos")));
        assertEquals(1, tips.get(1).getInteger("fiskalizirana").intValue());
        click(form, "Izlaz");
    }

    @Test
    public void aReceiptOfNothingTakesNoTip() throws Exception {
        // An order of "0" gives a receipt of zero, which the tips form refuses when a tip is to be
        // added.
        long id = Sale.sell(order("0"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        TipsSumForm form = formOf(() -> new TipsSumForm(null, true, kasa, false, user));
        click(form, "Dod Napoj");
        JOptionPane refused = optionPane();
        assertEquals("Račun je 0, pa se ne može unjeti napojnica.", ((JLabel) refused.getMessage()).getText());
        answer(refused, JOptionPane.OK_OPTION);
        // No tip row is written for the refused receipt; the lookup uses the absolute value of the
        // returned id.
        assertTrue(tips(Math.abs(id)).isEmpty());
        click(form, "Izlaz");
    }

    @Test
    public void aCancelledReceiptTakesItsTipWithIt() throws Exception {
        // Two cash receipts before the one under test, so the receipts list holds several rows and
        // the test must find its own.
        Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        // The tip amount set on Sale before the third sale goes with that sale, paid with payment
        // type 2.
        Sale.napojnica = new BigDecimal("1.50");
        long id = Sale.sell(order("1"), 2, null, user, null, null, null, (String) null);
        BillingSumForm form = formOf(() -> new BillingSumForm(null, true, kasa, false, null));
        // The first table of the form holds the receipts.
        JTable receipts = GuiTest.all(form, JTable.class).get(0);
        // the list holds each receipt under its own id, whatever its payment type's id
        assertTrue(onEdt(() -> {
            List<Sale> sales = ((SearchModelSales) receipts.getModel()).sales;
            for (int row = 0; row < sales.size(); row++) {
                if (sales.get(row).getLongId() == id) {
                    receipts.setRowSelectionInterval(row, row);
                    return true;
                }
            }
            return false;
        }));
        click(form, "Storno");
        // The cancellation ends on another thread, so the test polls until the receipt has two tip
        // rows: its tip and the −1.50 that cancels it.
        waitFor(() -> tips(id).size() == 2);

        List<Tip> tips = tips(id);
        assertEquals(0, new BigDecimal("-1.50").compareTo(tips.get(1).getBigDecimal("iznos")));
        // The cancelled receipt records the cancelling user, and the new receipt that points back
        // at it through sale_id_storno is the one printed.
        assertEquals(user.getInteger("id"), Sale.findById(id).getInteger("canceled_by"));
        Sale storno = Sale.findFirst("sale_id_storno = ?", id);
        assertTrue(PrintedPaper.shows(storno.getString("number")));
    }

    @Test
    public void theDaysReceiptsArePrintedAgain() throws Exception {
        long id = Sale.sell(order("1"), PaymentType.ID_CASH, null, user, null, null, null, (String) null);
        String number = Sale.findById(id).getString("number");
        BillingSumForm form = formOf(() -> new BillingSumForm(null, true, kasa, false, null));
        // Printing all receipts first asks for a date in DateForm; OK takes the date shown, and a
        // copy of the receipt sold above is printed.
        click(form, "Ispis svih racuna");
        click(window(DateForm.class), "OK");
        assertTrue(PrintedPaper.shows("Kopija racuna br:" + number));
        click(form, "Izlaz");
    }
}
