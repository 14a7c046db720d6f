package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Offer;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * The retail program's stock documents (posting into stock and back), offers and article groups.
 */
public class RetailFormsTest {

    private static Article brasno;
    private static ArticleGroup namirnice;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.openRetail();
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        onEdt(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));
        namirnice = new ArticleGroup();
        namirnice.set("name", "Namirnice");
        namirnice.saveIt();
        brasno = new Article();
        brasno.set("name", "Brašno", "barcode", "3850002", "unit", "kg", "amount", new BigDecimal("10"), "price_buy", new BigDecimal("0.80"),
                "price_sell", new BigDecimal("1.00"), "tax_group_id", 2, "article_group_id", namirnice.getId());
        brasno.saveIt();
        PrintedPaper.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    /** Runs the form's check on the event thread, answers the message it shows, and returns its result. */
    private static boolean answered(java.util.concurrent.Callable<Boolean> action, String expected, int option) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        SwingUtilities.invokeLater(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JOptionPane pane = optionPane();
        assertTrue(message(pane), message(pane).startsWith(expected));
        answer(pane, option);
        waitFor(() -> result.get() != null);
        Base.commitTransaction();
        return result.get();
    }

    @Test
    public void aReceiptPostedPutsItsGoodsIntoStockAndUnpostedTakesThemOut() {
        Receiving other = new Receiving();
        other.set("type", 0, "supplier_id", 999, "number", "R-6", "canceled", 0, "posted", 0);
        other.saveIt();
        Receiving r = new Receiving();
        r.set("type", 0, "supplier_id", 999, "number", "R-7", "broj_primka", "2026/000001", "canceled", 0, "posted", 0);
        r.setTimestamp("document_date", new java.util.Date());
        r.saveIt();
        ReceivingItem ri = new ReceivingItem();
        ri.set("receiving_id", r.getId(), "article_id", brasno.getId(), "amount", new BigDecimal("5"), "price_buy", new BigDecimal("0.70"),
                "price_sell", new BigDecimal("1.20"));
        ri.saveIt();

        ReceivingSearch form = new ReceivingSearch(null, true, null);
        form.setCriteria("Brašno");
        form.proknjizi(0, true);
        form.proknjizi(0, true);
        Article a = Article.findById(brasno.getId());
        assertEquals(0, new BigDecimal("15").compareTo(a.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1.20").compareTo(a.getBigDecimal("price_sell")));
        assertTrue(Receiving.<Receiving>findById(r.getId()).getBoolean("posted"));

        form.proknjizi(0, false);
        assertEquals(0, new BigDecimal("10").compareTo(Article.<Article>findById(brasno.getId()).getBigDecimal("amount")));
        assertFalse(Receiving.<Receiving>findById(r.getId()).getBoolean("posted"));
        form.dispose();
    }

    @Test
    public void anOfferIsMadeForACustomerAndPrinted() throws Exception {
        Customer c = new Customer();
        c.set("name", "Pekara Klas");
        c.saveIt();
        ServiceOffersDialog dialog = new ServiceOffersDialog(null, true, null);
        Offer o = dialog.novaPonuda(c);
        dialog.dodajStavku(o, brasno, new BigDecimal("4"));
        dialog.dispose();

        OffersPreview preview = new OffersPreview(null, true, null);
        assertTrue(preview.text.contains("Ponuda broj:  " + o.getId() + "/"));
        assertTrue(preview.text.contains("Pekara Klas"));
        assertTrue(preview.text.contains("Brašno"));
        click(preview, "Ispis");
        assertTrue(PrintedPaper.shows("Ponuda broj:  " + o.getId() + "/"));
        preview.dispose();
    }

    @Test
    public void aGroupNeedsANameAndIsDeletedOnlyWithoutArticles() throws Exception {
        ArticleGroupForm form = onEdt(() -> new ArticleGroupForm(null, true));
        assertFalse(answered(() -> form.spremi(" "), "Polje ne sme biti prazno!", JOptionPane.OK_OPTION));
        assertTrue(onEdt(() -> form.spremi("Pića")));
        Base.commitTransaction();
        ArticleGroup pica = ArticleGroup.findFirst("name = ?", "Pića");
        assertNotNull(pica);

        ArticleGroupsReview review = onEdt(() -> new ArticleGroupsReview(null, true));
        // groups by name: Namirnice, Pića
        assertFalse(answered(() -> review.obrisi(0), "Brisanje nije moguće!", JOptionPane.OK_OPTION));
        assertTrue(answered(() -> review.obrisi(1), "Stvarno želite obrisati Pića?", JOptionPane.YES_OPTION));
        assertEquals(null, ArticleGroup.findById(pica.getId()));
        assertNotNull(ArticleGroup.findById(namirnice.getId()));
        review.dispose();
    }
}
