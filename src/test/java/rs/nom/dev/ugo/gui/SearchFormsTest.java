/*
 * Searches products and articles, edits product KPD codes and lists customers, against rows stored
 * once in setUp. Those rows are a product group with Kava, Kolač and the side dish Pomfrit, plus
 * the article Mlijeko with barcode 3850001. The register selects table 1, so a product found by
 * the search goes onto that table's order. act runs one form action on the event thread, checks
 * the single message it shows, answers OK and waits for the action to return. Forms whose work
 * runs on the event thread's connection are followed by a commit before the test reads their rows.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.type;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;
import static rs.nom.dev.ugo.gui.GuiTest.window;

import java.math.BigDecimal;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;

/**
 * Search of products and articles (onto the table, handed back, deleted), the side dishes of a
 * product, the KPD of products and the customer search.
 */
public class SearchFormsTest {

    /**
     * One register for the class with table 1 selected in setUp; the product search puts its find
     * on that table's order.
     */
    private static Kasa kasa;
    /**
     * Kava and Pomfrit are kept for their ids, which the side-dish and order checks compare
     * against.
     */
    private static Product kava;
    private static Product pomfrit;

    @BeforeClass
    public static void setUp() throws Exception {
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        GuiTest.openDb();
        ProductGroup group = new ProductGroup();
        group.set("name", "Jela");
        group.saveIt();
        // All three products share the price 2.50, tax group 2 and visibility. Only the last
        // argument differs: 1 marks Pomfrit as a side dish.
        kava = product("Kava", group, 0);
        product("Kolač", group, 0);
        pomfrit = product("Pomfrit", group, 1);
        Article mlijeko = new Article();
        // The barcode starts with 385, which the article search test uses as its criteria.
        mlijeko.set("name", "Mlijeko", "barcode", "3850001", "unit", "l", "price_sell", new BigDecimal("1.20"), "tax_group_id", 1);
        mlijeko.saveIt();
        kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
        // The order that the product search adds to is this table's order.
        kasa.selectTable(1);
    }

    private static Product product(String name, ProductGroup group, int prilog) {
        Product p = new Product();
        p.set("name", name, "name_long", name, "price", new BigDecimal("2.50"), "tax_group_id", 2,
                "product_group_id", group.getId(), "is_visible", 1, "is_prilog", prilog);
        p.saveIt();
        return p;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    /** Runs the form's action on the event thread, where it may show a message, until it ends. */
    private static void act(Runnable action, String expectedMessage) throws Exception {
        // Set only after the action returns, which happens after its message is answered. The
        // final wait keeps the test from reading results before the action has ended.
        AtomicBoolean done = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            // a fresh view of what this test stored on its own connection
            Base.commitTransaction();
            // Runs after the commit above, so the action sees the rows stored by the test thread.
            action.run();
            done.set(true);
        });
        JOptionPane pane = optionPane();
        assertEquals(expectedMessage, message(pane));
        answer(pane, JOptionPane.OK_OPTION);
        waitFor(done::get);
    }

    @Test
    public void aProductFoundByNameGoesOnTheTableWithItsDefaultSideDish() throws Exception {
        // odaberiProizvodZaPriloge(0) picks the first product that "Kava" matches, and its side
        // dishes are then listed in the table named "prilozi".
        Search prilozi = new Search(kasa, true);
        prilozi.setCriteria("Kava");
        prilozi.odaberiProizvodZaPriloge(0);
        JTable lista = null;
        // The table is looked up by component name; the last match wins, and the code below needs
        // at least one.
        for (JTable t : GuiTest.all(prilozi, JTable.class)) {
            if ("prilozi".equals(t.getName())) {
                lista = t;
            }
        }
        // Ticks column 2 of row 0. The stored link checked below is Pomfrit with is_default set.
        lista.getModel().setValueAt(Boolean.TRUE, 0, 2);
        act(prilozi::spremiPriloge, "Prilog je dodan na normativ.");
        prilozi.dispose();
        // A fresh view, so the link saved on the event thread can be read here.
        Base.commitTransaction();
        ProductPrilog pp = ProductPrilog.findFirst("product_id = ?", kava.getId());
        assertEquals(pomfrit.getInteger("id"), pp.getInteger("prilog_id"));
        assertTrue(pp.getBoolean("is_default"));

        // Lowercase "kav" still finds Kava in every product group.
        Search ss = new Search(null, null, true, true, 0, Kasa.allProductGroups.values(), kasa, true, false);
        ss.setCriteria("kav");
        ss.odaberi(0);
        assertTrue(ss.isSuccessfull());
        // Reloads the order before taking its last item, the one just added. That item carries
        // Kava together with its default side dish Pomfrit.
        kasa.selectedTable.reloadOrder();
        SaleItem si = kasa.selectedTable.order.orders.get(kasa.selectedTable.order.orders.size() - 1);
        assertEquals(kava.getInteger("id"), si.getInteger("product_id"));
        assertEquals(pomfrit.getInteger("id"), si.getInteger("prilog_id"));
    }

    @Test
    public void anArticleFoundByBarcodeIsHandedBack() {
        Search ss = new Search(null, null, true, false, 1, null, kasa, true, false);
        // "385" matches Mlijeko's barcode, and the item handed back carries that article.
        ss.setCriteria("385");
        ss.odaberi(0);
        assertTrue(ss.isSuccessfull());
        assertEquals("Mlijeko", ss.getRetailItemZaSlanje().getArticle().getString("name"));
    }

    @Test
    public void aProductOnAReceiptIsNotDeleted() throws Exception {
        Product kolac = Product.findFirst("name = ?", "Kolač");
        // A sale item for Kolač on sale 99 puts the product on a receipt. The commit after the
        // search lets the delete on the event thread see it.
        Base.exec("INSERT INTO sale_items (product_id, sale_id, amount, price) VALUES (?, 99, 1, 2.50)", kolac.getId());
        Search ss = new Search(null, null, true, true, 0, Kasa.allProductGroups.values(), kasa, false, false);
        ss.setCriteria("Kol");
        Base.commitTransaction();
        // The delete is refused with this message, and the product row is still there afterwards.
        act(() -> ss.obrisi(0), "Normativ postoji u računima.");
        assertNotNull(Product.findById(kolac.getId()));
    }

    @Test
    public void theKpdOfAProductIsEditedAndAWrongOneRefused() throws Exception {
        SearchKPD form = GuiTest.onEdt(() -> new SearchKPD(null, true));
        click(form, "Izmjeni KPD (F5)");
        JDialog edit = window(JDialog.class);
        // "56.30" has two groups instead of three, so saving is refused with the format message.
        type(edit, null, "56.30");
        click(edit, "Spremi");
        JOptionPane refused = optionPane();
        assertEquals("KPD mora biti u formatu XX.XX.XX (samo znamenke)!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        // Two fields this time: the product's KPD and its delivery KPD, which are read back from
        // Kava below.
        type(edit, null, "56.30.10", "56.21.19");
        click(edit, "Spremi");
        answer(optionPane(), JOptionPane.OK_OPTION);
        click(form, "Izlaz (ESC)");
        // the edits were made on the event thread's connection
        Base.commitTransaction();
        // Runs after the commit above, so this thread reads what the event thread saved.
        Product p = Product.findById(kava.getId());
        assertEquals("56.30.10", p.getString("kpd"));
        assertEquals("56.21.19", p.getString("kpdDostava"));
    }

    @Test
    public void customersAreListedByNameAndOneIsChosen() throws Exception {
        Customer zeta = new Customer();
        // Zeta is stored before Ana, so OK picking Ana shows the list is ordered by name and not
        // by insertion.
        zeta.set("name", "Zeta d.o.o.", "oib", "12345678903");
        zeta.saveIt();
        Customer ana = new Customer();
        ana.set("name", "Ana obrt", "oib", "98765432106");
        ana.saveIt();
        FirmSupplierSearch fs = new FirmSupplierSearch(null, true, "Administrator", true, false, 0);
        click(fs, "OK (Enter)");
        assertEquals(ana.getInteger("id"), fs.selectedCustomer.getInteger("id"));
        // Pressing OK also closes the search.
        assertFalse(fs.isShowing());
    }
}
