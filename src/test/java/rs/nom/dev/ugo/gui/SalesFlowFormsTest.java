/*
 * Builds sales and receiving dialogs directly and drives them the way a cashier would, then reads
 * back what each form hands over or what it stored. Each form is created on the event thread
 * through GuiTest.onEdt and driven with clicks, key presses or text set on its fields. setUp keeps
 * the event thread alive, opens the database and prepares one register logged in as user 1;
 * tearDown closes the database. Tests that store rows commit them first, so the form, which reads
 * on the event thread's connection, can see them.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.press;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;
import static rs.nom.dev.ugo.gui.GuiTest.window;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.tsk.KeyPadPanelWithoutPanel;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.User;

/**
 * The existing forms of the sales and receiving flows joined with the new ones: the quantity
 * keypad, the payment choice, the deliverer choice, and a receiving line picked through Search.
 */
public class SalesFlowFormsTest {

    /**
     * One register for the class, built after the database opens; the receiving-line test hands it
     * to ReceivingItemForm.
     */
    private static Kasa kasa;

    @BeforeClass
    public static void setUp() throws Exception {
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        GuiTest.openDb();
        // Must follow openDb, since User.findById on the next line reads the database.
        kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    @Test
    public void theQuantityTypedOnTheKeypadIsRead() throws Exception {
        // The third argument is false here, while the two-row test passes true alongside the
        // two-row setting.
        KeyPadPanel kp = show(onEdt(() -> new KeyPadPanel(null, true, false)));
        click(kp, "2");
        click(kp, ".");
        click(kp, "5");
        click(kp, "Enter");
        // The reads below run only once the keypad has stopped showing, so they see the input that
        // Enter left.
        waitFor(() -> !onEdt(kp::isShowing));
        assertTrue(kp.isInputSuccessfull());
        // compareTo rather than equals, so a result of 2.50 passes as well as 2.5; the value's
        // text is the failure message.
        assertEquals(kp.getInputBD().toString(), 0, new BigDecimal("2.5").compareTo(kp.getInputBD()));
    }

    @Test
    public void aTwoRowDiscountIsTheFirstRowTimesTheSecond() throws Exception {
        // The setting is global and must be written before the keypads are built; the finally puts
        // back "no" even when an assertion fails, so later tests get single-row keypads.
        UgoConfig.writeGlobal("dialog_kolicina_dva_reda", "yes");
        try {
            KeyPadPanel kp = show(onEdt(() -> new KeyPadPanel(null, true, true)));
            // The text is set directly rather than clicked digit by digit; Enter on "10.00" must
            // give exactly 10.
            onEdt(() -> kp.text.setText("10.00"));
            click(kp, "Enter");
            assertEquals(kp.getInputBD().toString(), 0, BigDecimal.TEN.compareTo(kp.getInputBD()));

            KeyPadPanelWithoutPanel wp = show(onEdt(() -> new KeyPadPanelWithoutPanel(null, true, true)));
            // The chosen row follows the keys: PAGE_DOWN gives 2 and PAGE_UP gives 1. The last
            // PAGE_DOWN leaves row 2 chosen while 10.00 is entered.
            press(KeyEvent.VK_PAGE_DOWN);
            assertEquals(2, wp.getRezCheckPopust());
            press(KeyEvent.VK_PAGE_UP);
            assertEquals(1, wp.getRezCheckPopust());
            press(KeyEvent.VK_PAGE_DOWN);
            onEdt(() -> wp.text.setText("10.00"));
            click(wp, "Enter");
            assertEquals(wp.getInputBD().toString(), 0, BigDecimal.TEN.compareTo(wp.getInputBD()));
        } finally {
            UgoConfig.writeGlobal("dialog_kolicina_dva_reda", "no");
        }
    }

    @Test
    public void aKeypadClosedByItsWindowTakesNoLaterEnter() throws Exception {
        KeyPadPanel kp = show(onEdt(() -> new KeyPadPanel(null, true, false)));
        KeyPadPanelWithoutPanel wp = show(onEdt(() -> new KeyPadPanelWithoutPanel(null, true, false)));
        // Both kinds of keypad are closed through their window's close event rather than their
        // buttons. The Enter pressed afterwards must not count as input for either of them.
        for (Window w : new Window[]{kp, wp}) {
            onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        }
        press(KeyEvent.VK_ENTER);
        assertFalse(kp.isInputSuccessfull());
        assertFalse(wp.isInputSuccessfull());
    }

    @Test
    public void checkoutHandsBackThePaymentTypeClicked() throws Exception {
        // The card button's label is HTML, so the click names that exact markup.
        Checkout c = show(onEdt(() -> new Checkout(null, true, 3, null, false)));
        click(c, "<html><center>Kartice</center></html>");
        waitFor(() -> !onEdt(c::isShowing));
        // The Kartice button hands back the payment type with id 2.
        assertEquals(2L, c.paymentType.getLongId().longValue());
    }

    @Test
    public void aDelivererIsChosen() throws Exception {
        // Two active deliverers, committed so the selection dialog, reading on the event thread's
        // connection, lists them.
        for (String name : new String[]{"Wolt", "Glovo"}) {
            Deliverer d = new Deliverer();
            d.set("name", name, "is_active", 1);
            d.saveIt();
        }
        Base.commitTransaction();
        AtomicReference<Integer> chosen = new AtomicReference<Integer>();
        // Built with invokeLater so the test thread stays free to click its button; chosen is set
        // only after the constructor and getDelivererID have both returned.
        SwingUtilities.invokeLater(() -> chosen.set(new DelivererSelect(null, true, false).getDelivererID()));
        click(window(DelivererSelect.class), "<html><div style=\"word-break: break-word;text-align: center;\">Glovo</div></html>");
        // The id is checked only after it has been set, so it is never read while still null.
        waitFor(() -> chosen.get() != null);
        assertEquals("Glovo", Deliverer.<Deliverer>findById(chosen.get()).getString("name"));
    }

    @Test
    public void aReceivingLineIsStoredForTheArticlePicked() throws Exception {
        Article mlijeko = new Article();
        // The article's buy price of 0.90 must reach the stored line, as the last assertion
        // checks, even though no price is typed.
        mlijeko.set("name", "Mlijeko", "barcode", "3850001", "unit", "l", "price_buy", new BigDecimal("0.90"),
                "price_sell", new BigDecimal("1.20"), "tax_group_id", 1);
        mlijeko.saveIt();
        Receiving r = new Receiving();
        // A receiving header only, with supplier 999, committed so the form opened on the event
        // thread can find it by id.
        r.set("type", 0, "supplier_id", 999, "canceled", 0, "posted", 0, "koef_troska", 1);
        r.saveIt();
        Base.commitTransaction();

        ReceivingItemForm form = onEdt(() -> new ReceivingItemForm(null, true, r.getInteger("id"), kasa));
        // Pressed without waiting, so the test thread can reach the Search window that the press
        // opens.
        SwingUtilities.invokeLater(form.articleName::doClick);
        Search search = window(Search.class);
        onEdt(() -> {
            // "Mli" matches Mlijeko, and odaberi(0) picks the first row.
            search.setCriteria("Mli");
            search.odaberi(0);
        });
        onEdt(() -> {
            // Amount 12 and discount 0; pressing ok stores the line for the article picked.
            form.jTextAmount.setText("12.00");
            form.jTextDiscount.setText("0.00");
            form.ok.doClick();
        });
        // Commits so this thread's connection sees the line that the event thread stored.
        Base.commitTransaction();

        ReceivingItem ri = ReceivingItem.findFirst("receiving_id = ?", r.getId());
        assertEquals(mlijeko.getInteger("id"), ri.getInteger("article_id"));
        assertEquals(0, new BigDecimal("12").compareTo(ri.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("0.90").compareTo(ri.getBigDecimal("price_buy")));
    }
}
