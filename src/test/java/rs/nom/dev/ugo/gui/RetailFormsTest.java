/*
 * Tests the article-group forms by calling their save and delete methods directly, without clicks.
 * setUp opens the retail test database and a connection on the event thread, where the forms run.
 * It also stores the group Namirnice with the article Brašno in it. answered queues a form method
 * on the event thread, answers from the test thread the message box the method raises, and returns
 * the method's boolean result.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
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
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * The retail program's article groups.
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
        // ActiveJDBC keeps one connection per thread, so the forms' queries on the event thread
        // need a connection opened there.
        onEdt(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));
        namirnice = new ArticleGroup();
        namirnice.set("name", "Namirnice");
        namirnice.saveIt();
        // Brašno belongs to Namirnice, which is what keeps that group from being deleted below.
        brasno = new Article();
        brasno.set("name", "Brašno", "barcode", "3850002", "unit", "kg", "amount", new BigDecimal("10"), "price_buy", new BigDecimal("0.80"),
                "price_sell", new BigDecimal("1.00"), "tax_group_id", 2, "article_group_id", namirnice.getId());
        brasno.saveIt();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    /** Runs the form's check on the event thread, answers the message it shows, and returns its result. */
    private static boolean answered(java.util.concurrent.Callable<Boolean> action, String expected, int option) throws Exception {
        // Carries the result across threads; null means the action has not returned yet.
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        // Queued rather than run with onEdt, because the action blocks on the modal message until
        // it is answered. The test thread must stay free to answer it.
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
    public void aGroupNeedsANameAndIsDeletedOnlyWithoutArticles() throws Exception {
        ArticleGroupForm form = onEdt(() -> new ArticleGroupForm(null, true));
        // A blank name is refused with a message, and the method returns false.
        assertFalse(answered(() -> form.spremi(" "), "Polje ne sme biti prazno!", JOptionPane.OK_OPTION));
        // A valid name is saved without any message, so onEdt is enough here.
        assertTrue(onEdt(() -> form.spremi("Pića")));
        Base.commitTransaction();
        ArticleGroup pica = ArticleGroup.findFirst("name = ?", "Pića");
        assertNotNull(pica);

        ArticleGroupsReview review = onEdt(() -> new ArticleGroupsReview(null, true));
        // groups by name: Namirnice, Pića
        assertFalse(answered(() -> review.obrisi(0), "Brisanje nije moguće!", JOptionPane.OK_OPTION));
        // Pića has no articles, so the delete asks for confirmation. Answering YES deletes the
        // group and returns true.
        assertTrue(answered(() -> review.obrisi(1), "Stvarno želite obrisati Pića?", JOptionPane.YES_OPTION));
        assertEquals(null, ArticleGroup.findById(pica.getId()));
        assertNotNull(ArticleGroup.findById(namirnice.getId()));
        review.dispose();
    }
}
