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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.protozoik.tables.TableSelector;

import rs.nom.dev.tsk.KeyPadPanel;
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
                        + " 'security.barman_can_decrease_amount', 'general.admin_izdaje_racun', 'general.discount')");
        frame = DesktopSession.login(waitWindow(JFrame.class, w -> ((JFrame) w).getTitle().startsWith("Login - ")), "1234");
        kasa = UgoDesktop.getApplication().kasa;
    }

    /** Every test starts on table 1 with nothing on it. */
    @Before
    public void emptyTableOne() throws Exception {
        Base.exec("DELETE FROM sale_items WHERE sale_id IS NULL");
        Base.exec("UPDATE orders SET is_NS = 0, slijed = 2, deliverer_id = 0, customer_id = NULL, is_loyality = 0");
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

    /** Enters the value on the keypad the button opened and presses Enter. */
    static void keypad(String value, String choice) throws Exception {
        KeyPadPanel keypad = waitWindow(KeyPadPanel.class);
        onEdt(() -> {
            if (choice != null) {
                DesktopSession.buttonWith(keypad, choice).doClick();
            }
            keypad.text.setText(value);
            return null;
        });
        click(find(keypad, AbstractButton.class, "Enter"));
        waitFor(() -> !keypad.isShowing(), "the keypad to close");
        onEdt(() -> null);
    }

    static void selectRow(int row) throws Exception {
        onEdt(() -> {
            orders().setRowSelectionInterval(row, row);
            return null;
        });
    }

    static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }

    /** The open lines of a table's order: product id and amount. */
    static List<Map> openItems(int tableId) {
        return Base.findAll("SELECT si.product_id, si.amount, si.amount_sent, si.price, si.discount_percent, si.slijed FROM sale_items si JOIN orders o ON o.id = si.order_id"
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

    @Test
    public void f_quantityKeypadsSetAndAdd() throws Exception {
        product(1);
        click(button("jBtnSelectionQty"));
        keypad("3.000", null);
        assertEquals(0, new BigDecimal("3").compareTo(decimal(openItems(1).get(0).get("amount"))));
        selectRow(0);
        click(button("jBtnSelectionQty1"));
        keypad("2.000", null);
        assertEquals(0, new BigDecimal("5").compareTo(decimal(openItems(1).get(0).get("amount"))));
    }

    @Test
    public void g_upAndDownMoveTheSelection() throws Exception {
        product(1);
        product(2);
        click(button("jBtnSelectionUp"));
        assertEquals(0, (int) onEdt(() -> orders().getSelectedRow()));
        click(button("jBtnSelectionDown"));
        assertEquals(1, (int) onEdt(() -> orders().getSelectedRow()));
    }

    @Test
    public void h_deleteRemovesTheSelectedLine() throws Exception {
        product(1);
        product(2);
        selectRow(0);
        click(button("jBtnSelectionRemove"));
        onEdt(() -> null);
        List<Map> items = openItems(1);
        assertEquals(1, items.size());
        assertEquals(2, ((Number) items.get(0).get("product_id")).intValue());
        assertEquals(1, ((Number) Base.firstCell("SELECT COUNT(*) FROM sale_items WHERE canceled_by IS NOT NULL")).intValue());
    }

    @Test
    public void i_discountOnEveryLine() throws Exception {
        product(1);
        product(2);
        click(button("btnPopust"));
        keypad("10.00", null);
        for (Map item : openItems(1)) {
            assertEquals(0, new BigDecimal("10").compareTo(decimal(item.get("discount_percent"))));
        }
        assertEquals(0, new BigDecimal("5.85").compareTo(decimal(Base.firstCell(
                "SELECT SUM(price) FROM sale_items WHERE sale_id IS NULL AND canceled_by IS NULL"))));
    }

    @Test
    public void j_discountToATableTotal() throws Exception {
        product(1);
        product(2);
        click(button("btnPopust"));
        keypad("6.00", "Iznos ra");
        assertEquals(0, new BigDecimal("6.00").compareTo(decimal(Base.firstCell(
                "SELECT SUM(price) FROM sale_items WHERE sale_id IS NULL AND canceled_by IS NULL"))));
    }

    @Test
    public void k_courseGoesOnTheNextLines() throws Exception {
        click(button("jToggleButtonSlijed3"));
        product(1);
        assertEquals(3, ((Number) openItems(1).get(0).get("slijed")).intValue());
        assertEquals(3, ((Number) Base.firstCell("SELECT slijed FROM orders WHERE table_id = 1")).intValue());
    }

    @Test
    public void l_nsLocksPrintsAndUnlocks() throws Exception {
        product(2);
        click(button("jButtonSendPrntAll"));
        waitFor(() -> ((Number) Base.firstCell("SELECT is_NS FROM orders WHERE table_id = 1")).intValue() == 1, "the lock");
        onEdt(() -> null);
        product(1);
        assertEquals(1, openItems(1).size());
        click(button("jButtonSendPrntAll"));
        DesktopSession.answer(DesktopSession.waitMessage("Otklju"), JOptionPane.YES_OPTION);
        waitFor(() -> ((Number) Base.firstCell("SELECT is_NS FROM orders WHERE table_id = 1")).intValue() == 0, "the unlock");
    }

    @Test
    public void m_messageGoesToThePrinter() throws Exception {
        click(button("jButtonSendMessageToPrinter"));
        JDialog dialog = DesktopSession.waitMessage("Poruka");
        onEdt(() -> {
            find(dialog, JTextArea.class, null).setText("Dvije kave za stol 1");
            return null;
        });
        DesktopSession.answer(dialog, JOptionPane.OK_OPTION);
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.kitchenFile).contains("Dvije kave za stol 1");
            } catch (Exception e) {
                return false;
            }
        }, "the message on the printer");
    }

    @Test
    public void n_cardPaymentThroughCheckout() throws Exception {
        product(1);
        click(button("jBtnTableCheckout"));
        Checkout checkout = waitWindow(Checkout.class);
        click(DesktopSession.buttonWith(checkout, "Kartice"));
        waitFor(() -> Base.firstCell("SELECT jir FROM sales WHERE payment_type_id = 2") != null, "the card sale");
        assertTrue(openItems(1).isEmpty());
    }
}
