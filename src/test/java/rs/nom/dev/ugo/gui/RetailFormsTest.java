package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import javax.swing.JOptionPane;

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

/**
 * The retail program's stock documents (posting into stock and back), offers and article groups.
 */
public class RetailFormsTest {

    private static Article brasno;
    private static ArticleGroup namirnice;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.openRetail();
        namirnice = new ArticleGroup();
        namirnice.set("name", "Namirnice");
        namirnice.saveIt();
        brasno = new Article();
        brasno.set("name", "Brašno", "barcode", "3850002", "unit", "kg", "amount", new BigDecimal("10"), "price_buy", new BigDecimal("0.80"),
                "price_sell", new BigDecimal("1.00"), "tax_group_id", 2, "article_group_id", namirnice.getId());
        brasno.saveIt();
        GuiTest.answerMessages(JOptionPane.YES_OPTION);
        GuiTest.capturePrints();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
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
        int printed = GuiTest.printed.size();
        GuiTest.button(preview, "Ispis").doClick();
        assertTrue(GuiTest.printedAfter(printed).contains("Brašno"));
        preview.dispose();
    }

    @Test
    public void aGroupNeedsANameAndIsDeletedOnlyWithoutArticles() {
        ArticleGroupForm form = new ArticleGroupForm(null, true);
        assertFalse(form.spremi(" "));
        assertTrue(GuiTest.messages.toString().contains("Polje ne sme biti prazno!"));
        assertTrue(form.spremi("Pića"));
        ArticleGroup pica = ArticleGroup.findFirst("name = ?", "Pića");
        assertNotNull(pica);

        ArticleGroupsReview review = new ArticleGroupsReview(null, true);
        // groups by name: Namirnice, Pića
        assertFalse(review.obrisi(0));
        assertTrue(review.obrisi(1));
        assertEquals(null, ArticleGroup.findById(pica.getId()));
        assertNotNull(ArticleGroup.findById(namirnice.getId()));
        review.dispose();
    }
}
