package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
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

    private static Kasa kasa;
    private static Product kava;
    private static Product pomfrit;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        ProductGroup group = new ProductGroup();
        group.set("name", "Jela");
        group.saveIt();
        kava = product("Kava", group, 0);
        product("Kolač", group, 0);
        pomfrit = product("Pomfrit", group, 1);
        Article mlijeko = new Article();
        mlijeko.set("name", "Mlijeko", "barcode", "3850001", "unit", "l", "price_sell", new BigDecimal("1.20"), "tax_group_id", 1);
        mlijeko.saveIt();
        kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
        kasa.selectTable(1);
        GuiTest.openOnEventThread();
        GuiTest.answerMessages(JOptionPane.YES_OPTION);
    }

    private static Product product(String name, ProductGroup group, int prilog) {
        Product p = new Product();
        p.set("name", name, "name_long", name, "price", new BigDecimal("2.50"), "tax_group_id", 2,
                "product_group_id", group.getId(), "is_visible", 1, "is_prilog", prilog);
        p.saveIt();
        return p;
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void aProductFoundByNameGoesOnTheTableWithItsDefaultSideDish() {
        Search prilozi = new Search(kasa, true);
        prilozi.setCriteria("Kava");
        prilozi.odaberiProizvodZaPriloge(0);
        JTable lista = (JTable) GuiTest.named(prilozi, "prilozi");
        lista.getModel().setValueAt(Boolean.TRUE, 0, 2);
        prilozi.spremiPriloge();
        prilozi.dispose();
        ProductPrilog pp = ProductPrilog.findFirst("product_id = ?", kava.getId());
        assertEquals(pomfrit.getInteger("id"), pp.getInteger("prilog_id"));
        assertTrue(pp.getBoolean("is_default"));

        Search ss = new Search(null, null, true, true, 0, Kasa.allProductGroups.values(), kasa, true, false);
        ss.setCriteria("kav");
        ss.odaberi(0);
        assertTrue(ss.isSuccessfull());
        kasa.selectedTable.reloadOrder();
        SaleItem si = kasa.selectedTable.order.orders.get(kasa.selectedTable.order.orders.size() - 1);
        assertEquals(kava.getInteger("id"), si.getInteger("product_id"));
        assertEquals(pomfrit.getInteger("id"), si.getInteger("prilog_id"));
    }

    @Test
    public void anArticleFoundByBarcodeIsHandedBack() {
        Search ss = new Search(null, null, true, false, 1, null, kasa, true, false);
        ss.setCriteria("385");
        ss.odaberi(0);
        assertTrue(ss.isSuccessfull());
        assertEquals("Mlijeko", ss.getRetailItemZaSlanje().getArticle().getString("name"));
    }

    @Test
    public void aProductOnAReceiptIsNotDeleted() {
        Product kolac = Product.findFirst("name = ?", "Kolač");
        Base.exec("INSERT INTO sale_items (product_id, sale_id, amount, price) VALUES (?, 99, 1, 2.50)", kolac.getId());
        Search ss = new Search(null, null, true, true, 0, Kasa.allProductGroups.values(), kasa, false, false);
        ss.setCriteria("Kol");
        ss.obrisi(0);
        assertNotNull(Product.findById(kolac.getId()));
        assertTrue(GuiTest.messages.toString().contains("Normativ postoji u računima."));
    }

    @Test
    public void theKpdOfAProductIsEditedAndAWrongOneRefused() {
        SearchKPD form = new SearchKPD(null, true);
        GuiTest.whenShown(JDialog.class, d -> {
            if (!"Izmjena KPD".equals(d.getTitle())) {
                return;
            }
            List<JTextField> fields = new java.util.ArrayList<JTextField>();
            collect(d.getContentPane(), fields);
            fields.get(1).setText("56.30");
            GuiTest.button(d, "Spremi").doClick();
            fields.get(1).setText("56.30.10");
            fields.get(2).setText("56.21.19");
            GuiTest.button(d, "Spremi").doClick();
        });
        GuiTest.button(form, "Izmjeni KPD (F5)").doClick();
        form.dispose();
        // the edits were made on the event thread's connection
        Base.commitTransaction();
        Product p = Product.findById(kava.getId());
        assertEquals("56.30.10", p.getString("kpd"));
        assertEquals("56.21.19", p.getString("kpdDostava"));
        assertTrue(GuiTest.messages.toString().contains("KPD mora biti u formatu XX.XX.XX"));
    }

    @Test
    public void customersAreListedByNameAndOneIsChosen() {
        Customer zeta = new Customer();
        zeta.set("name", "Zeta d.o.o.", "oib", "12345678903");
        zeta.saveIt();
        Customer ana = new Customer();
        ana.set("name", "Ana obrt", "oib", "98765432106");
        ana.saveIt();
        FirmSupplierSearch fs = new FirmSupplierSearch(null, true, "Administrator", true, false, 0);
        GuiTest.button(fs, "OK (Enter)").doClick();
        assertEquals(ana.getInteger("id"), fs.selectedCustomer.getInteger("id"));
        assertFalse(fs.isShowing());
    }

    private static void collect(java.awt.Container c, List<JTextField> fields) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                fields.add((JTextField) child);
            } else if (child instanceof java.awt.Container) {
                collect((java.awt.Container) child, fields);
            }
        }
    }
}
