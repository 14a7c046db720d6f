/*
 * Drives UTable objects taken from the static Kasa.allTables the way the register places orders.
 * setUp stores a visible product at 2.50 in tax group 2 and creates register 1 with user 1 set.
 * The global general.restoranski_mod, written at the start of each test, decides whether repeated
 * orders of one product join a single line (0) or each get a line of their own (1). The two tests
 * use tables 1 and 2, so their lines never mix.
 */
package rs.nom.dev.ugo.umodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;

/**
 * Orders placed on a table the way the register places them: Kasa, UTable and the models.
 */
public class UTableOrderTest {

    private static Kasa kasa;
    private static int coffee;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        ProductGroup group = new ProductGroup();
        group.set("name", "Pica");
        group.saveIt();
        Product product = new Product();
        product.set("name", "Kava", "name_long", "Kava", "price", new BigDecimal("2.50"), "tax_group_id", 2,
                "product_group_id", group.getId(), "is_visible", 1);
        product.saveIt();
        coffee = product.getInteger("id");
        kasa = new Kasa(1);
        // User 1 is set on the register before any order is placed.
        kasa.setUser(User.findById(1));
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void quantitiesJoinOneLineAndDiscountLowersItsTotal() {
        UgoConfig.writeGlobal("general.restoranski_mod", "0");
        UTable table = Kasa.allTables.get(1);
        table.placeOrder(coffee, BigDecimal.ONE);
        // placeOrder returns the line's new quantity: 1 + 1 = 2, priced 2 × 2.50 = 5.00.
        assertEquals(0, new BigDecimal("2").compareTo(table.placeOrder(coffee, BigDecimal.ONE)));
        assertEquals(1, table.getRowCount());
        SaleItem line = table.getSaleItem(0);
        assertEquals(0, new BigDecimal("5.00").compareTo(line.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("tax_1")));

        // The column is found by its translated header, so the index follows whatever Language
        // returns for "Popust".
        int discountColumn = Arrays.asList(table.tableModelColumnNames).indexOf(Language.get("Popust"));
        table.setValueAt(new BigDecimal("10"), 0, discountColumn);
        table.addQty(0, BigDecimal.ONE);
        line = SaleItem.findById(line.getId());
        assertEquals(0, new BigDecimal("3").compareTo(line.getBigDecimal("amount")));
        // With the 10% discount, 3 × 2.50 = 7.50 becomes 7.50 − 0.75 = 6.75.
        assertEquals(0, new BigDecimal("6.75").compareTo(line.getBigDecimal("price")));

        // Taking away everything cancels the line: it stays stored, negated, and leaves the table.
        table.addQty(0, new BigDecimal("-3"));
        line = SaleItem.findById(line.getId());
        assertEquals(0, new BigDecimal("-3").compareTo(line.getBigDecimal("amount")));
        assertEquals(0, table.getRowCount());
    }

    @Test
    public void restaurantModeKeepsEachOrderOnItsOwnLineInTheTablesCourse() {
        UgoConfig.writeGlobal("general.restoranski_mod", "1");
        UTable table = Kasa.allTables.get(2);
        // The order's course is saved before ordering, so the new lines take course 3, which
        // column 5 shows as "3".
        table.order.setInteger("slijed", 3);
        table.order.saveIt();
        table.placeOrder(coffee, BigDecimal.ONE);
        table.placeOrder(coffee, BigDecimal.ONE);
        assertEquals(2, table.getRowCount());
        assertEquals("3", table.getValueAt(1, 5));
        assertEquals("GL2", Slijed.readAll().get(3).getString("short_name"));

        // A line issued to a person (izdatnica) leaves the table.
        Base.exec("UPDATE sale_items SET osoba_id = 1 WHERE id = ?", table.getSaleItem(0).getId());
        table.reloadOrder();
        assertEquals(1, table.getRowCount());
        assertNull(table.getSaleItem(0).get("osoba_id"));
    }
}
