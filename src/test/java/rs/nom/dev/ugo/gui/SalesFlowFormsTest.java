package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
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

    private static Kasa kasa;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
        GuiTest.openOnEventThread();
        GuiTest.answerMessages(JOptionPane.YES_OPTION);
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void theQuantityTypedOnTheKeypadIsRead() {
        KeyPadPanel kp = new KeyPadPanel(null, true, false);
        GuiTest.whenShown(KeyPadPanel.class, d -> {
            GuiTest.button(d, "2").doClick();
            GuiTest.button(d, ".").doClick();
            GuiTest.button(d, "5").doClick();
            GuiTest.button(d, "Enter").doClick();
        });
        kp.setVisible(true);
        assertTrue(kp.isInputSuccessfull());
        assertEquals(kp.getInputBD().toString(), 0, new BigDecimal("2.5").compareTo(kp.getInputBD()));
    }

    @Test
    public void checkoutHandsBackThePaymentTypeClicked() {
        Checkout c = new Checkout(null, true, 3, null, false);
        GuiTest.whenShown(Checkout.class, d -> GuiTest.button(d, "Kartice").doClick());
        c.setVisible(true);
        assertEquals(2L, c.paymentType.getLongId().longValue());
    }

    @Test
    public void aDelivererIsChosen() {
        for (String name : new String[]{"Wolt", "Glovo"}) {
            Deliverer d = new Deliverer();
            d.set("name", name, "is_active", 1);
            d.saveIt();
        }
        Base.commitTransaction();
        GuiTest.whenShown(DelivererSelect.class, d -> GuiTest.button(d, "Glovo").doClick());
        DelivererSelect ds = new DelivererSelect(null, true, false);
        assertEquals("Glovo", Deliverer.<Deliverer>findById(ds.getDelivererID()).getString("name"));
    }

    @Test
    public void aReceivingLineIsStoredForTheArticlePicked() {
        Article mlijeko = new Article();
        mlijeko.set("name", "Mlijeko", "barcode", "3850001", "unit", "l", "price_buy", new BigDecimal("0.90"),
                "price_sell", new BigDecimal("1.20"), "tax_group_id", 1);
        mlijeko.saveIt();
        Receiving r = new Receiving();
        r.set("type", 0, "supplier_id", 999, "canceled", 0, "posted", 0, "koef_troska", 1);
        r.saveIt();
        Base.commitTransaction();

        ReceivingItemForm form = new ReceivingItemForm(null, true, r.getInteger("id"), kasa);
        GuiTest.whenShown(Search.class, s -> {
            s.setCriteria("Mli");
            s.odaberi(0);
        });
        form.articleName.doClick();
        form.jTextAmount.setText("12.00");
        form.jTextDiscount.setText("0.00");
        form.ok.doClick();
        Base.commitTransaction();

        ReceivingItem ri = ReceivingItem.findFirst("receiving_id = ?", r.getId());
        assertEquals(mlijeko.getInteger("id"), ri.getInteger("article_id"));
        assertEquals(0, new BigDecimal("12").compareTo(ri.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("0.90").compareTo(ri.getBigDecimal("price_buy")));
    }
}
