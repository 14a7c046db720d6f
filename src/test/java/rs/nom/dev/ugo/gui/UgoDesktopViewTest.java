package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.DesktopSession.click;
import static rs.nom.dev.ugo.gui.DesktopSession.find;
import static rs.nom.dev.ugo.gui.DesktopSession.onEdt;
import static rs.nom.dev.ugo.gui.DesktopSession.waitFor;
import static rs.nom.dev.ugo.gui.DesktopSession.waitWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.protozoik.tables.TableSelector;

import rs.nom.dev.ugo.Kasa;

/**
 * The main window's jobs, each started from the window's own buttons, menus or keys, after the
 * program started and the operator logged in with the seed PIN. Two products of one touch group
 * (Kava 2.50 and Pivo 4.00, both for the network printer) are there before the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UgoDesktopViewTest {

    static JFrame frame;
    static Kasa kasa;

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        DesktopSession.startToLogin(
                "INSERT INTO product_groups (id, name) VALUES (1, 'Pića')",
                "INSERT INTO products (id, name, name_long, description, product_group_id, tax_group_id, printer_id, price,"
                        + " touch_button_color, touch_button_font_color, boja_fonta_kucanja) VALUES"
                        + " (1, 'Kava', 'Kava', 'Kava', 1, 1, 1, 2.50, 3368601, 16777215, 0),"
                        + " (2, 'Pivo', 'Pivo', 'Pivo', 1, 1, 1, 4.00, 3368601, 16777215, 0)",
                "UPDATE settings SET value = 'yes' WHERE name IN ('order.enabled', 'general.order_details', 'kasa.vise_stolova',"
                        + " 'security.barman_can_decrease_amount', 'general.admin_izdaje_racun')");
        frame = DesktopSession.login(waitWindow(JFrame.class, w -> ((JFrame) w).getTitle().startsWith("Login - ")), "1234");
        kasa = UgoDesktop.getApplication().kasa;
    }

    /** Every test starts on table 1 with nothing on it. */
    @Before
    public void emptyTableOne() throws Exception {
        Base.exec("DELETE FROM sale_items WHERE sale_id IS NULL");
        selectTable(1);
    }

    static AbstractButton button(String name) {
        return find(frame, AbstractButton.class, name);
    }

    static JTable orders() {
        return find(frame, JTable.class, "jTableOrders");
    }

    /** Clicks the table on the plan the table selector shows. */
    static void selectTable(int tableId) throws Exception {
        click(button("btnSelTable"));
        TableSelector selector = waitWindow(TableSelector.class);
        // the seed plan: tables 1 to 4 of 80 x 80 are 100 apart from x = 20, y = 20
        Point at = new Point(20 + (tableId - 1) * 100 + 40, 60);
        onEdt(() -> {
            JTabbedPane rooms = (JTabbedPane) selector.getContentPane();
            Component room = rooms.getSelectedComponent();
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            return null;
        });
        waitFor(() -> !selector.isShowing() && kasa.selectedTable != null && kasa.selectedTable.id == tableId,
                "table " + tableId + " selected");
        onEdt(() -> null);
    }

    /** Presses the product's button on its touch group's tab. */
    static void product(int productId) throws Exception {
        AbstractButton b = onEdt(() -> productButton(find(frame, JTabbedPane.class, "tabsProductCategories"), productId));
        click(b);
        onEdt(() -> null);
    }

    private static AbstractButton productButton(Container c, int productId) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && String.valueOf(productId).equals(((AbstractButton) child).getActionCommand())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = productButton((Container) child, productId);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The open lines of a table's order: product id and amount. */
    static List<Map> openItems(int tableId) {
        return Base.findAll("SELECT si.product_id, si.amount, si.amount_sent FROM sale_items si JOIN orders o ON o.id = si.order_id"
                + " WHERE o.table_id = ? AND si.sale_id IS NULL AND si.canceled_by IS NULL AND si.amount > 0 ORDER BY si.id", tableId);
    }

    @Test
    public void a_tableSelectionOpensTheClickedTable() throws Exception {
        selectTable(3);
        assertEquals(1, ((Number) Base.firstCell("SELECT opened FROM tables WHERE id = 3")).intValue());
        assertEquals(0, ((Number) Base.firstCell("SELECT opened FROM tables WHERE id = 1")).intValue());
        assertTrue(button("btnSelTable").getText().startsWith("3"));
    }

    @Test
    public void b_productButtonPutsTheProductOnTheTable() throws Exception {
        product(2);
        List<Map> items = openItems(1);
        assertEquals(1, items.size());
        assertEquals(2, ((Number) items.get(0).get("product_id")).intValue());
        assertEquals(1, orders().getRowCount());
    }

    @Test
    public void c_plusAndMinusChangeTheQuantity() throws Exception {
        product(1);
        click(button("jBtnSelectionAdd"));
        click(button("jBtnSelectionAdd"));
        click(button("jBtnSelectionSubstract"));
        onEdt(() -> null);
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) openItems(1).get(0).get("amount")));
    }

    @Test
    public void d_sendToKitchenPrintsTheTicket() throws Exception {
        product(1);
        product(2);
        click(button("jButtonCook"));
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.kitchenFile).contains("Pivo");
            } catch (Exception e) {
                return false;
            }
        }, "the kitchen ticket");
        assertTrue(DesktopSession.read(DesktopSession.kitchenFile).contains("Kava"));
        for (Map item : openItems(1)) {
            assertEquals(0, ((BigDecimal) item.get("amount")).compareTo((BigDecimal) item.get("amount_sent")));
        }
    }

    @Test
    public void e_cashSaleStoresAndPrintsTheReceipt() throws Exception {
        product(2);
        click(button("jBtnTableCash"));
        waitFor(() -> Base.firstCell("SELECT jir FROM sales WHERE payment_type_id = 1") != null, "the fiscalized cash sale");
        assertEquals(0, new BigDecimal("4.00").compareTo((BigDecimal) Base.firstCell("SELECT price FROM sales")));
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.receiptFile).contains("Pivo");
            } catch (Exception e) {
                return false;
            }
        }, "the receipt");
        assertTrue(openItems(1).isEmpty());
    }
}
