package rs.nom.dev.ugo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.ProductItem;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Signer;

/**
 * What the report tests share: a fresh database with the fiscal XML log on the backup path (as
 * the program opens it at start, so the report forms open), fiskal.jks made by the start script
 * and the register working offline (receipts are signed and stay without a JIR), the
 * Croatian number format of the tills, a coffee made of an article and a beer with consumption
 * tax, and sales made the way the register makes them: orders on a table sold by Sale.sell.
 */
public abstract class ReportTest {

    protected static Kasa kasa;
    protected static User admin;
    protected static Product coffee;
    protected static Product beer;
    protected static Article beans;
    protected static TaxGroup alcohol;
    protected static ProductGroup drinks;

    @BeforeClass
    public static void setUpReports() throws Exception {
        TestDb.open();
        startOffline();

        Base.openTransaction();
        alcohol = new TaxGroup();
        alcohol.set("name", "Alkoholno", "tax_1", 25, "tax_2", 3);
        alcohol.saveIt();
        drinks = new ProductGroup();
        drinks.set("name", "Pica");
        drinks.saveIt();
        beans = new Article();
        beans.set("name", "Kava zrno", "unit", "kg", "amount", new BigDecimal("2"), "price_buy", new BigDecimal("20"),
                "price_sell", new BigDecimal("30"), "tax_group_id", 1);
        beans.saveIt();
        coffee = product("Kava", "2.50", 2);
        beer = product("Pivo", "4.00", alcohol.getInteger("id"));
        ProductItem item = new ProductItem();
        item.set("product_id", coffee.getId(), "article_id", beans.getId(), "amount", new BigDecimal("0.01"));
        item.saveIt();
        Base.commitTransaction();

        admin = User.findById(1);
        kasa = new Kasa(1);
        kasa.setUser(admin);
    }

    /**
     * After TestDb: the tills' number format, fiskal.jks, the XML log opened with its copy on the
     * backup path, and no fiscalization service.
     */
    static void startOffline() throws Exception {
        Locale.setDefault(new Locale("hr", "HR"));
        Process p = new ProcessBuilder("bash", new File(TestDb.projectRoot(), "scripts/fiskal-keystore.sh").getPath(), ".")
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("fiskal-keystore.sh failed");
        }
        new File("backup").mkdirs();
        UgoConfig.write("db.backuppath", "backup");
        Signer.initLog(UgoConfig.read("kasa.xml_log"));
        System.setProperty("application.offline", "yes");
    }

    @AfterClass
    public static void tearDownReports() {
        TestDb.close();
    }

    protected static Product product(String name, String price, int taxGroupId) {
        Product p = new Product();
        p.set("name", name, "name_long", name, "price", new BigDecimal(price), "tax_group_id", taxGroupId, "is_visible", 1,
                "product_group_id", drinks.getId());
        p.saveIt();
        return p;
    }

    /** Orders the products and quantities (product, amount, product, amount...) on a table. */
    protected static UTable order(int tableId, Object... productsAndAmounts) {
        UTable table = Kasa.allTables.get(tableId);
        for (int i = 0; i < productsAndAmounts.length; i += 2) {
            table.placeOrder(((Product) productsAndAmounts[i]).getInteger("id"), new BigDecimal(productsAndAmounts[i + 1].toString()));
        }
        return table;
    }

    /** Sells the table's order as the register does after a payment, and returns the receipt id. */
    protected static long sell(UTable table, long paymentTypeId, User user) {
        table.reloadOrder();
        long id = Sale.sell(table.order, paymentTypeId, null, user, null, null, null, (String) null);
        return Math.abs(id);
    }

    protected static long sellCash(UTable table) {
        return sell(table, PaymentType.ID_CASH, admin);
    }

    /** The preview text of a report dialog. */
    protected static String preview(Container dialog) {
        JTextArea area = find(dialog, JTextArea.class, null);
        return area.getText();
    }

    protected static <T extends Component> T find(Container parent, Class<T> type, String nameOrText) {
        return DesktopSession.find(parent, type, nameOrText);
    }

    protected static String csv(String fileName) throws Exception {
        return new String(Files.readAllBytes(new File("C:\\temp\\temp_izv\\" + fileName).toPath()), StandardCharsets.UTF_8);
    }

    /** Closes every message dialog that opens from now on (they would wait for a click). */
    protected static void closeMessageDialogs() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                w.dispose();
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
