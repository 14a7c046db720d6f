/*
 * Drives the running desktop program through its main window: @BeforeClass starts it with seed
 * products, settings and records and logs in once, and the tests then share that one window and
 * session. Tests run in name order, so their letter prefixes set the order and z_ logs off last.
 * @Before empties table 1 and resets every order's flags; @After fails a test when the window's
 * actions threw. The helpers press buttons, click the table plan, type on keypads, dispatch keys
 * and walk menus on the event thread, while the test thread reads results from the database and
 * polls with waitFor until the program's background work lands.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.DesktopSession.click;
import static rs.nom.dev.ugo.gui.DesktopSession.find;
import static rs.nom.dev.ugo.gui.DesktopSession.onEdt;
import static rs.nom.dev.ugo.gui.DesktopSession.waitFor;
import static rs.nom.dev.ugo.gui.DesktopSession.waitWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.protozoik.tables.TableSelector;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.tsk.KeyPadPanelNapojnica;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;

/**
 * The main window's jobs, each started from the window's own buttons, menus or keys, after the
 * program started and the operator logged in with the seed PIN. Two products of one touch group
 * (Kava 2.50 and Pivo 4.00, both for the network printer) are there before the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UgoDesktopViewTest {

    /**
     * The main window after login, shared by every test.
     */
    static JFrame frame;
    /**
     * The program's register; helpers poll its selectedTable to know a table switch finished.
     */
    static Kasa kasa;
    /** Exceptions the window's actions threw on the event thread. */
    static final List<Throwable> edtErrors = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        // Uncaught exceptions on any thread, the event thread included, are printed and collected
        // here; nothingThrown fails the test that caused them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            edtErrors.add(e);
        });
        // Runs the seed SQL before the program starts: touch group 1 with Kava and Pivo, the
        // listed settings set to yes, deliverer 1, customer 1 with loyalty code K123 at 10 %, and
        // person 1 of that customer.
        DesktopSession.startToLogin(
                "INSERT INTO product_groups (id, name) VALUES (1, 'Pića')",
                "INSERT INTO products (id, name, name_long, description, product_group_id, tax_group_id, printer_id, price,"
                        + " touch_button_color, touch_button_font_color, boja_fonta_kucanja) VALUES"
                        + " (1, 'Kava', 'Kava', 'Kava', 1, 1, 1, 2.50, 3368601, 16777215, 0),"
                        + " (2, 'Pivo', 'Pivo', 'Pivo', 1, 1, 1, 4.00, 3368601, 16777215, 0)",
                "UPDATE settings SET value = 'yes' WHERE name IN ('order.enabled', 'general.order_details', 'kasa.vise_stolova',"
                        + " 'general.admin_izdaje_racun', 'general.discount', 'napojnica.use',"
                        + " 'dostava', 'loyality', 'izdatnica.use', 'general.eracun.enabled', 'general.ns_enabled', 'general.ns_btn_jar')",
                "INSERT INTO deliverers (id, name) VALUES (1, 'Wolt')",
                "INSERT INTO customers (id, name, oib, loyality_code, loyality_discount_percent, loyality_active) VALUES"
                        + " (1, 'Firma d.o.o.', '12345678903', 'K123', 10, 1)",
                "INSERT INTO persons (id, customer_id, name) VALUES (1, 1, 'Ivo Ivic')");
        // Waits for the window whose title starts with "Login - " and logs in with the seed PIN
        // 1234.
        frame = DesktopSession.login(waitWindow(JFrame.class, w -> ((JFrame) w).getTitle().startsWith("Login - ")), "1234");
        kasa = UgoDesktop.getApplication().kasa;
    }

    /** Every test starts on table 1 with nothing on it. */
    @Before
    public void emptyTableOne() throws Exception {
        // Drops unsold lines not issued to a person, and resets every order: NS lock off, course
        // 2, no deliverer, no customer, no loyalty. Table 1 is then selected again so the window
        // shows its emptied order.
        Base.exec("DELETE FROM sale_items WHERE sale_id IS NULL AND osoba_id IS NULL");
        Base.exec("UPDATE orders SET is_NS = 0, slijed = 2, deliverer_id = 0, customer_id = NULL, is_loyality = 0");
        selectTable(1);
    }

    @After
    public void nothingThrown() {
        // Copied and cleared before asserting, so one test's exceptions never fail the next test.
        List<Throwable> thrown = new java.util.ArrayList<Throwable>(edtErrors);
        edtErrors.clear();
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    /**
     * Finds the window's button by component name, not by its text.
     */
    static AbstractButton button(String name) {
        return find(frame, AbstractButton.class, name);
    }

    static JTable orders() {
        return find(frame, JTable.class, "jTableOrders");
    }

    /** Clicks the table on the plan the table selector shows. */
    static void selectTable(int tableId) throws Exception {
        // The selector opens from the table button in its own window.
        click(button("btnSelTable"));
        TableSelector selector = waitWindow(TableSelector.class);
        // the seed plan: tables 1 to 4 of 80 x 80 are 100 apart from x = 20, y = 20
        Point at = new Point(20 + (tableId - 1) * 100 + 40, 60);
        onEdt(() -> {
            JTabbedPane rooms = (JTabbedPane) selector.getContentPane();
            Component room = rooms.getSelectedComponent();
            // Press, release and click are sent straight to the shown room, as a mouse would send
            // them, on the event thread.
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            room.dispatchEvent(new MouseEvent(room, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x, at.y, 1, false));
            return null;
        });
        // The selection is done only once the selector has hidden and the register's selected
        // table is the one clicked.
        waitFor(() -> !selector.isShowing() && kasa.selectedTable != null && kasa.selectedTable.id == tableId,
                "table " + tableId + " selected");
        // An empty task on the event thread returns only after the events queued before it, so the
        // window has updated when selectTable returns.
        onEdt(() -> null);
    }

    /** Presses the product's button on its touch group's tab. */
    static void product(int productId) throws Exception {
        // Searched on the event thread; a product button's action command is its product id as
        // text.
        AbstractButton b = onEdt(() -> productButton(find(frame, JTabbedPane.class, "tabsProductCategories"), productId));
        click(b);
        onEdt(() -> null);
    }

    /**
     * Depth-first over the component tree; returns null when no button carries the id.
     */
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
        // The keypad is the window the pressed button opened.
        KeyPadPanel keypad = waitWindow(KeyPadPanel.class);
        // the field may lose a value typed before it has the focus; the cashier types it again
        waitFor(() -> {
            try {
                return onEdt(() -> {
                    // A choice first clicks the keypad button whose text holds it, such as "Iznos
                    // ra" for a table total; null keeps the keypad's default.
                    if (choice != null) {
                        DesktopSession.buttonWith(keypad, choice).doClick();
                    }
                    keypad.text.setText(value);
                    find(keypad, AbstractButton.class, "Enter").doClick();
                    // The attempt succeeds only when Enter closed the keypad; otherwise waitFor
                    // runs it again.
                    return !keypad.isShowing();
                });
            } catch (Exception e) {
                // The polled condition cannot throw a checked exception, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }, "the keypad to take " + value);
        onEdt(() -> null);
    }

    /** Presses and releases a key on the order table, as the keyboard does. */
    static void key(int code, char c) throws Exception {
        // the keys act only while no modal window has the focus; with no window manager (Xvfb)
        // nothing activates the window again after a dialog, so the test does what one would
        onEdt(() -> {
            // A focus-gained event is sent to the frame by hand, as a window manager would after a
            // dialog closes.
            frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_GAINED_FOCUS));
            return null;
        });
        // Key events are sent only after the focus manager reports the frame as the focused
        // window.
        waitFor(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == frame, "the focus");
        onEdt(() -> {
            JTable table = orders();
            java.awt.KeyboardFocusManager focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
            for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
                // Both events go through the focus manager with the order table as source, pressed
                // then released.
                focus.dispatchEvent(new KeyEvent(table, id, System.currentTimeMillis(), 0, code, c));
            }
            return null;
        });
        // Waits until the event thread has handled what the keys queued.
        onEdt(() -> null);
    }

    static void selectRow(int row) throws Exception {
        onEdt(() -> {
            orders().setRowSelectionInterval(row, row);
            return null;
        });
    }

    /** Chooses the option (by its text) of a JOptionPane option dialog. */
    static void choose(JDialog dialog, String option) throws Exception {
        // The option pane inside the dialog; setting its value to one of its options closes the
        // dialog with that answer, and an option not found leaves it open.
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        onEdt(() -> {
            for (Object o : pane.getOptions()) {
                if (option.equals(o)) {
                    pane.setValue(o);
                }
            }
            return null;
        });
    }

    /** Picks a row of the only table of the dialog and presses the button. */
    static void pickRow(java.awt.Window dialog, int row, String button) throws Exception {
        onEdt(() -> {
            // The dialog's first table found; the row is selected before the button is pressed.
            JTable table = find(dialog, JTable.class, null);
            table.setRowSelectionInterval(row, row);
            return null;
        });
        click(DesktopSession.buttonWith(dialog, button));
    }

    static void waitSale(String where) throws InterruptedException {
        // Counts fiscalized sales, those with a JIR, matching the SQL condition given; the
        // condition is pasted into the query as written.
        waitFor(() -> Base.firstCell("SELECT COUNT(*) FROM sales WHERE jir IS NOT NULL AND " + where) != null
                && ((Number) Base.firstCell("SELECT COUNT(*) FROM sales WHERE jir IS NOT NULL AND " + where)).intValue() > 0,
                "a fiscalized sale with " + where);
    }

    /**
     * Opens a menu item (its action directly when the item is disabled, as the reports are
     * without a licence), closes every window that opens from it and returns their class names,
     * titles and messages. With confirm set, a question or message is answered Yes (OK), a
     * password prompt with the admin password.
     */
    static List<String> fromMenu(boolean confirm, String... path) throws Exception {
        // Walks the menu bar by texts: the top menu by path[0], then each item by the next text,
        // the last match winning; the item is null when its last text matches nothing.
        JMenuItem item = onEdt(() -> {
            Component c = null;
            for (Component top : frame.getJMenuBar().getComponents()) {
                if (top instanceof JMenu && path[0].equals(((JMenu) top).getText())) {
                    c = top;
                }
            }
            for (int i = 1; i < path.length; i++) {
                Component next = null;
                for (Component k : ((JMenu) c).getMenuComponents()) {
                    if (k instanceof JMenuItem && path[i].equals(((JMenuItem) k).getText())) {
                        next = k;
                    }
                }
                c = next;
            }
            return (JMenuItem) c;
        });
        assertNotNull(String.join(" > ", path), item);
        // Windows already present are marked as handled, so only windows the item opens are
        // recorded and closed.
        java.util.Set<java.awt.Window> handled = new java.util.HashSet<java.awt.Window>(java.util.Arrays.asList(java.awt.Window.getWindows()));
        List<String> seen = new java.util.ArrayList<String>();
        // The action is queued, not waited on, because it may block the event thread in a modal
        // dialog that this loop must close.
        SwingUtilities.invokeLater(() -> {
            if (item.isEnabled()) {
                item.doClick();
            } else {
                // A disabled item does nothing on doClick, so its action is run directly with an
                // action event from the item.
                item.getAction().actionPerformed(new java.awt.event.ActionEvent(item, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        // Polls every 150 ms and stops after three polls in a row find no new window, about 450 ms
        // of quiet; any new window resets the count.
        int quiet = 0;
        while (quiet < 3) {
            Thread.sleep(150);
            List<java.awt.Window> opened = onEdt(() -> {
                List<java.awt.Window> list = new java.util.ArrayList<java.awt.Window>();
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    // Set.add returns false for a window seen before, so each window is handled
                    // once.
                    if (w.isShowing() && w != frame && handled.add(w)) {
                        list.add(w);
                    }
                }
                return list;
            });
            quiet = opened.isEmpty() ? quiet + 1 : 0;
            for (java.awt.Window w : opened) {
                JOptionPane pane = w instanceof JDialog ? find((JDialog) w, JOptionPane.class, null) : null;
                // Records "ClassName:title" plus ":message" for an option pane; opens() matches on
                // the "ClassName:" prefix.
                seen.add(w.getClass().getSimpleName() + ":" + (w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "")
                        + (pane == null ? "" : ":" + pane.getMessage()));
                JPasswordField field = pane == null ? null : find(pane, JPasswordField.class, null);
                onEdt(() -> {
                    // With confirm, a password field gets the admin password 1234 and the pane is
                    // answered OK; without it the pane is closed; any other window gets a closing
                    // event and is disposed.
                    if (pane != null && confirm) {
                        if (field != null) {
                            field.setText("1234");
                        }
                        pane.setValue(JOptionPane.OK_OPTION);
                    } else if (pane != null) {
                        pane.setValue(JOptionPane.CLOSED_OPTION);
                    } else {
                        w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
                        w.dispose();
                    }
                    return null;
                });
            }
        }
        return seen;
    }

    /**
     * Fails with the whole list when no recorded window is of the given class.
     */
    static void opens(String window, List<String> seen) {
        assertTrue(window + " in " + seen, seen.stream().anyMatch(w -> w.startsWith(window + ":")));
    }

    static BigDecimal decimal(Object value) {
        // Through toString, so any numeric type the driver returns becomes a BigDecimal for
        // compareTo.
        return new BigDecimal(value.toString());
    }

    /** The open lines of a table's order: product id and amount. */
    static List<Map> openItems(int tableId) {
        // Open lines: unsold, not cancelled, amount above zero and not issued to a person, ordered
        // by id so index 0 is the line added first.
        return Base.findAll("SELECT si.product_id, si.amount, si.amount_sent, si.price, si.discount_percent, si.slijed FROM sale_items si JOIN orders o ON o.id = si.order_id"
                + " WHERE o.table_id = ? AND si.sale_id IS NULL AND si.canceled_by IS NULL AND si.amount > 0 AND si.osoba_id IS NULL"
                + " ORDER BY si.id", tableId);
    }

    @Test
    public void a_everyButtonOfTheRightPanelShowsItsWord() throws Exception {
        // A visible button passes only when its visible width holds at least its preferred width,
        // so its text is not cut.
        for (AbstractButton b : GuiTest.all(find(frame, Container.class, "jPanel1"), AbstractButton.class)) {
            assertTrue(b.getName() + " " + b.getText(), !b.isVisible()
                    || onEdt(() -> b.getVisibleRect().width >= b.getUI().getPreferredSize(b).width));
        }
    }

    @Test
    public void a_tableSelectionOpensTheClickedTable() throws Exception {
        // with no open order anywhere, as after the data were cleared, the plan makes new ones
        Base.exec("DELETE FROM orders");
        selectTable(3);
        // Four orders after selecting table 3, one per table of the seed plan; table 3 is opened,
        // table 1 released, and the table button starts with 3.
        assertEquals(4, ((Number) Base.firstCell("SELECT COUNT(*) FROM orders")).intValue());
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
        // One line in the database and one row in the window's order table.
        assertEquals(1, orders().getRowCount());
    }

    @Test
    public void c_plusAndMinusChangeTheQuantity() throws Exception {
        product(1);
        click(button("jBtnSelectionAdd"));
        click(button("jBtnSelectionAdd"));
        click(button("jBtnSelectionSubstract"));
        onEdt(() -> null);
        // 1 from the product, +1, +1, −1 gives 2.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) openItems(1).get(0).get("amount")));
    }

    @Test
    public void d_sendToKitchenPrintsTheTicket() throws Exception {
        product(1);
        product(1);
        product(2);
        // The kitchen button prints the lines to the receipt file read below.
        click(button("jButtonCook"));
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.receiptFile).contains("Pivo");
            } catch (Exception e) {
                return false;
            }
        }, "the kitchen ticket");
        assertTrue(DesktopSession.read(DesktopSession.receiptFile).contains("Kava"));
        // The two Kava presses are one line of 2, and after sending every line's amount_sent
        // equals its amount.
        assertEquals(0, new BigDecimal("2").compareTo(decimal(openItems(1).get(0).get("amount"))));
        for (Map item : openItems(1)) {
            assertEquals(0, ((BigDecimal) item.get("amount")).compareTo((BigDecimal) item.get("amount_sent")));
        }
    }

    @Test
    public void e_cashSaleStoresAndPrintsTheReceipt() throws Exception {
        product(2);
        click(button("jBtnTableCash"));
        // Payment type 1 is cash; the sale's price 4.00 is the one Pivo, and the table is left
        // with no open lines.
        waitFor(() -> Base.firstCell("SELECT jir FROM sales WHERE payment_type_id = 1") != null, "the fiscalized cash sale");
        assertEquals(0, new BigDecimal("4.00").compareTo((BigDecimal) Base.firstCell("SELECT price FROM sales")));
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.receiptFile).contains("Racun br");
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
        // Quantity sets the line to 3; the second quantity button adds 2 to the selected line,
        // giving 5.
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
        // With two lines, Up selects row 0 and Down then row 1.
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
        // The removed Kava line stays in the database marked cancelled, and only the Pivo line is
        // open.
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
        // 10 % off each line: 2.50 → 2.25 and 4.00 → 3.60, a total of 5.85.
        assertEquals(0, new BigDecimal("5.85").compareTo(decimal(Base.firstCell(
                "SELECT SUM(price) FROM sale_items WHERE sale_id IS NULL AND canceled_by IS NULL"))));
    }

    @Test
    public void j_discountToATableTotal() throws Exception {
        product(1);
        product(2);
        click(button("btnPopust"));
        // In the "Iznos ra" mode the value is the table's new total: 2.50 + 4.00 = 6.50 becomes
        // 6.00 across the lines.
        keypad("6.00", "Iznos ra");
        assertEquals(0, new BigDecimal("6.00").compareTo(decimal(Base.firstCell(
                "SELECT SUM(price) FROM sale_items WHERE sale_id IS NULL AND canceled_by IS NULL"))));
    }

    @Test
    public void k_courseGoesOnTheNextLines() throws Exception {
        click(button("jToggleButtonSlijed3"));
        product(1);
        // A course chosen before a product goes on that line and on the table's order.
        assertEquals(3, ((Number) openItems(1).get(0).get("slijed")).intValue());
        assertEquals(3, ((Number) Base.firstCell("SELECT slijed FROM orders WHERE table_id = 1")).intValue());
    }

    @Test
    public void l_nsLocksPrintsAndUnlocks() throws Exception {
        product(2);
        click(button("jButtonSendPrntAll"));
        // The first press locks the order (is_NS = 1); a product pressed while locked adds no
        // line, and the second press asks to unlock, answered Yes.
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
            // The message typed in the prompt is what the printer's output must hold.
            find(dialog, JTextArea.class, null).setText("Dvije kave za stol 1");
            return null;
        });
        DesktopSession.answer(dialog, JOptionPane.OK_OPTION);
        waitFor(() -> {
            try {
                return DesktopSession.read(DesktopSession.receiptFile).contains("Dvije kave za stol 1");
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
        // Kartice pays by card, payment type 2, and the table is emptied.
        click(DesktopSession.buttonWith(checkout, "Kartice"));
        waitFor(() -> Base.firstCell("SELECT jir FROM sales WHERE payment_type_id = 2") != null, "the card sale");
        assertTrue(openItems(1).isEmpty());
    }

    @Test
    public void o_tipGoesOnTheReceipt() throws Exception {
        product(2);
        click(button("btnNapojnica"));
        KeyPadPanelNapojnica keypad = waitWindow(KeyPadPanelNapojnica.class);
        // the field may lose a value typed before it has the focus; the cashier types it again
        waitFor(() -> {
            try {
                return onEdt(() -> {
                    // The tip goes in the tip keypad, then the payment-type choice takes "ISTI
                    // KAO" and the checkout cash.
                    keypad.text.setText("1.50");
                    DesktopSession.buttonWith(keypad, "Prihvati").doClick();
                    return !keypad.isShowing();
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "the tip keypad to take 1.50");
        click(DesktopSession.buttonWith(waitWindow(NapojnicNacinPlacanjaOdabir.class), "ISTI KAO"));
        click(DesktopSession.buttonWith(waitWindow(Checkout.class), "Gotovina"));
        waitFor(() -> Base.firstCell("SELECT sale_id FROM tips WHERE iznos = 1.50") != null, "the tip");
        // The tip row points at a sale of 4.00, the Pivo alone, so the tip is not in the sale's
        // price; the pending tip on Sale is back to zero.
        assertEquals(0, new BigDecimal("4.00").compareTo(decimal(Base.firstCell(
                "SELECT s.price FROM sales s JOIN tips t ON t.sale_id = s.id WHERE t.iznos = 1.50"))));
        assertEquals(0, Sale.napojnica.signum());
    }

    @Test
    public void p_deliverySaleCarriesTheDeliverer() throws Exception {
        product(1);
        click(button("jBtnTableDelivery"));
        click(DesktopSession.buttonWith(waitWindow(Checkout.class), "Gotovina"));
        // A delivery sale paid in cash is stored with deliverer 1.
        waitSale("deliverer_id = 1");
        assertTrue(openItems(1).isEmpty());
    }

    @Test
    public void p_deliveryCancelledTakesItOffTheTable() throws Exception {
        // A second deliverer assigned to table 1's order; reselecting the table loads it into the
        // window before the delivery button is pressed.
        Base.exec("INSERT INTO deliverers (id, name) VALUES (2, 'Glovo')");
        Base.exec("UPDATE orders SET deliverer_id = 2 WHERE table_id = 1");
        selectTable(1);
        product(1);
        click(button("jBtnTableDelivery"));
        // "Otkazi dostava" clears the order's deliverer; the line stays on the table, and
        // deliverer 2 is deleted so later tests see only the seed one.
        click(DesktopSession.buttonWith(waitWindow(DelivererSelect.class), "Otkazi dostava"));
        waitFor(() -> ((Number) Base.firstCell("SELECT deliverer_id FROM orders WHERE table_id = 1")).intValue() == 0, "no delivery");
        onEdt(() -> null);
        Base.exec("DELETE FROM deliverers WHERE id = 2");
        assertEquals(1, openItems(1).size());
        assertFalse(kasa.selectedTable.isDelivery());
    }

    @Test
    public void q_loyaltyCardGivesTheCustomersDiscount() throws Exception {
        product(2);
        click(button("jButtonLoyality"));
        JDialog card = DesktopSession.waitMessage("Povucite karticu");
        onEdt(() -> {
            // K123 is the seed customer's loyalty code; the next dialog, titled with the
            // customer's name, is answered Da.
            find(card, JPasswordField.class, null).setText("K123");
            return null;
        });
        choose(card, "OK");
        choose(DesktopSession.waitMessage("Firma d.o.o."), "Da");
        waitFor(() -> ((Number) Base.firstCell("SELECT is_loyality FROM orders WHERE table_id = 1")).intValue() == 1, "the loyalty order");
        // The customer's 10 % applies: Pivo 4.00 becomes 3.60, and the order carries customer 1.
        assertEquals(0, new BigDecimal("3.60").compareTo(decimal(openItems(1).get(0).get("price"))));
        assertEquals(1, ((Number) Base.firstCell("SELECT customer_id FROM orders WHERE table_id = 1")).intValue());
    }

    @Test
    public void r_izdatnicaIssuesTheLinesToAPerson() throws Exception {
        product(1);
        click(button("jBtnIzdatnica"));
        // Row 0 is the seed person; the line leaves the table issued to person 1, and the log
        // stores the person's name.
        pickRow(waitWindow(PersonsTable.class), 0, "OK");
        waitFor(() -> openItems(1).isEmpty(), "the lines to leave the table");
        assertEquals(1, ((Number) Base.firstCell("SELECT COUNT(*) FROM sale_items WHERE osoba_id = 1")).intValue());
        assertEquals("Ivo Ivic", Base.firstCell("SELECT person_name FROM izdatnica_logs"));
    }

    @Test
    public void s_r1InvoiceForACompany() throws Exception {
        product(2);
        click(button("jBtnR1"));
        // Customer type, the first company row, NE for a note, then cash; the fiscalized sale
        // carries customer 1.
        click(DesktopSession.buttonWith(waitWindow(CustomerTypeSelectDialog.class), "F1 B2C"));
        pickRow(waitWindow(FirmSupplierSearch.class), 0, "OK");
        click(DesktopSession.buttonWith(waitWindow(GeneralNoteConfirmDialog.class), "NE"));
        click(DesktopSession.buttonWith(waitWindow(Checkout.class), "Gotovina"));
        waitSale("customer_id = 1");
    }

    @Test
    public void t_splitBillSellsThePickedLine() throws Exception {
        product(1);
        product(2);
        click(button("jButtonPR"));
        PartialBillForm form = waitWindow(PartialBillForm.class);
        onEdt(() -> {
            JTable left = find(form, JTable.class, null);
            left.setRowSelectionInterval(0, 0);
            // The click on the selected first line, Kava, picks it for the part bill paid in cash
            // below.
            left.dispatchEvent(new MouseEvent(left, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return null;
        });
        click(DesktopSession.buttonWith(form, "Gotovina"));
        waitFor(() -> !form.isShowing(), "the split bill to close");
        waitSale("price = 2.50");
        // the window shows what is left on the table and the part just paid
        waitFor(() -> "4,00".equals(find(frame, javax.swing.JLabel.class, "jLabelTablePrice").getText())
                && "Zadnji račun: 2,50".equals(find(frame, javax.swing.JLabel.class, "jLabelLastSaleAmount").getText()), "the total and the last receipt");
        List<Map> left = openItems(1);
        assertEquals(1, left.size());
        assertEquals(2, ((Number) left.get(0).get("product_id")).intValue());
    }

    @Test
    public void u_paymentTypeOfAReceiptChanges() throws Exception {
        product(1);
        click(button("jBtnTableCash"));
        waitFor(() -> openItems(1).isEmpty(), "the cash sale");
        // The newest sale, the cash receipt just made, is the one selected in the receipts form by
        // comparing ids as text.
        Object saleId = Base.firstCell("SELECT MAX(id) FROM sales");
        click(button("jButtonPromenaNacinaPlacanja"));
        BillingSumForm form = waitWindow(BillingSumForm.class);
        onEdt(() -> {
            JTable receipts = find(form, JTable.class, null);
            SearchModelSales model = (SearchModelSales) receipts.getModel();
            for (int i = 0; i < model.sales.size(); i++) {
                if (model.sales.get(i).getId().toString().equals(saleId.toString())) {
                    receipts.setRowSelectionInterval(i, i);
                }
            }
            return null;
        });
        click(DesktopSession.buttonWith(form, "Prom Nac Plac"));
        click(DesktopSession.buttonWith(waitWindow(Checkout.class), "Kartice"));
        // The change is a new fiscalized card sale with a higher id than the cash receipt.
        waitSale("payment_type_id = 2 AND id > " + saleId);
        click(DesktopSession.buttonWith(form, "Izlaz"));
        waitFor(() -> !form.isShowing(), "the receipts to close");
    }

    @Test
    public void v_keysAddAndPayCash() throws Exception {
        product(1);
        // The numpad + adds one to the line; F8 then pays cash: 2 × 2.50 = 5.00.
        key(KeyEvent.VK_ADD, '+');
        waitFor(() -> decimal(openItems(1).get(0).get("amount")).compareTo(new BigDecimal("2")) == 0, "+ to add one");
        key(KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED);
        waitSale("price = 5.00");
    }

    @Test
    public void w_fileMenu() throws Exception {
        opens("OfficeSettingsForm", fromMenu(false, "File", "Podaci poslovnog prostora"));
        opens("JDialog", fromMenu(false, "File", "Brisanje Indexa"));
        fromMenu(false, "File", "Offline rad");
        // "Offline rad" toggles the application.offline system property, yes then no.
        assertEquals("yes", System.getProperty("application.offline"));
        fromMenu(false, "File", "Offline rad");
        assertEquals("no", System.getProperty("application.offline"));
        JMenu news = onEdt(() -> find(frame, JMenu.class, "menuNovosti"));
        // The news menu opens its dialog on a mouse press, not on a menu item action.
        SwingUtilities.invokeLater(() -> news.dispatchEvent(new MouseEvent(news, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
        JDialog dialog = waitWindow(JDialog.class, w -> "Novosti".equals(((JDialog) w).getTitle()));
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
    }

    /** The handheld order server in a JVM of its own, as the program starts it, on the port given. */
    public static class HandheldServer {
        /**
         * Started in a child JVM by w_handheldOrderShowsOnItsTableInTheWindow; args[0] is the
         * port.
         */
        public static void main(String[] args) {
            new UgoShadow(Integer.parseInt(args[0]), null, null);
        }
    }

    static JSONObject handheld(int port, String action, JSONObject data) throws Exception {
        // Each request is one JSON object of action, user PIN and data, posted to the server's
        // root; the reply body is parsed as JSON.
        String body = new JSONObject().put("action", action).put("user", "1234").put("data", data).toString();
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    public void w_handheldOrderShowsOnItsTableInTheWindow() throws Exception {
        // Turned on only for this test and set back to no in finally.
        Base.exec("UPDATE settings SET value = 'yes' WHERE name = 'general.allorder_enabled'");
        int port = TestDb.freePort();
        // The child JVM uses the test classpath (surefire's when set, else the current one), and
        // its output goes to handheld.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                HandheldServer.class.getName(), String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File("handheld.log")).start();
        try {
            // Polls until the server's port accepts a connection.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            }, "the handheld order server");
            // A login with an empty device identifier returns the identifier the following actions
            // send after the table id, as "table;device".
            String device = handheld(port, "LoginAction", new JSONObject().put("deviceIdentifier", "").put("sifra", "1234"))
                    .getString("deviceIdentifier");
            // Product 2, Pivo, is ordered on table 2 through the server.
            handheld(port, "productAction", new JSONObject().put("table_id", "2;" + device).put("product_id", 2));
            handheld(port, "NNAction", new JSONObject().put("table_id", "2;" + device));
        } finally {
            // The server is stopped and the setting restored even when a request fails.
            server.destroyForcibly();
            Base.exec("UPDATE settings SET value = 'no' WHERE name = 'general.allorder_enabled'");
        }
        // Selecting table 2 loads its order into the window, which shows one row of Pivo.
        selectTable(2);
        assertEquals(1, (int) onEdt(() -> orders().getRowCount()));
        assertEquals("Pivo", onEdt(() -> orders().getValueAt(0, 0)));
    }

    @Test
    public void w_newCustomerSavesOnTheFirstOkWhileItsBackupRuns() throws Exception {
        // A client config pointing at the local database, with the port from UGO_DB_PORT or 3306,
        // and the tool path set for the backup the customer save runs.
        Files.write(Paths.get("my.cnf"), ("[client]\nhost=127.0.0.1\nport=" + System.getenv().getOrDefault("UGO_DB_PORT", "3306") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        UgoConfig.write("db.mysqlpath", "/usr/bin/");
        // Backups modified after this moment, taken 2000 ms back, count as made by this test.
        long start = System.currentTimeMillis() - 2000;
        // the cash float first: a save that once stayed uncommitted, so the backup's table locks and
        // the customer's insert deadlocked
        click(onEdt(() -> find(frame, JMenuItem.class, "Polog blagajne")));
        DepositCashForm cash = waitWindow(DepositCashForm.class);
        onEdt(() -> {
            // A cash float of 100, saved and closed before the customer is added.
            cash.jTextAmount.setText("100");
            return null;
        });
        click(cash.jButtonOk);
        waitFor(() -> !cash.isShowing(), "the cash float form to close");
        click(onEdt(() -> find(frame, JMenuItem.class, "Dodaj novog kupca")));
        click(DesktopSession.buttonWith(waitWindow(CustomerTypeSelectDialog.class), "F2 Kupac"));
        FirmSupplierForm form = waitWindow(FirmSupplierForm.class);
        onEdt(() -> {
            form.jTextName.setText("Novi d.o.o.");
            form.jTextAddress.setText("Ilica 1");
            form.jTextCity.setText("Zagreb");
            form.jTextZip.setText("10000");
            form.jTextOib.setText("69829641016");
            return null;
        });
        click(DesktopSession.buttonWith(form, "OK"));
        waitFor(() -> !form.isShowing(), "the customer form to close");
        // One OK saves exactly one customer of that name.
        assertEquals(1L, (long) Base.count("customers", "name = 'Novi d.o.o.'"));
        // The backup directory must gain a file with "_novi_kupac_" in its name, newer than start.
        waitFor(() -> new File("backup").listFiles((dir, name) -> name.contains("_novi_kupac_")
                && new File(dir, name).lastModified() > start).length > 0, "the backup");
    }

    @Test
    public void w_toolsMenu() throws Exception {
        product(1);
        // Each pair is a Tools menu text and the window class it must open; table 1 holds a line
        // while the items run.
        String[][] items = { { "Dodaj normativ/KPD", "ProductForm" }, { "Pretraga normativa", "Search" },
                { "Unos i pretraga artikala – sirovina", "Search" }, { "Touch grupe", "ProductGroupsDialog" },
                { "Način pripreme", "NacinePripremeDialog" }, { "Prilozi", "Search" },
                { "Akcijske cijene ON/OFF", "PriceEditorForm" }, { "Cijene u dostavi", "DeliveryPrices" },
                { "Dodaj novog kupca", "CustomerTypeSelectDialog" }, { "Pretraga kupaca", "FirmSupplierSearch" },
                { "Osobe", "PersonsTable" }, { "Pregled Računa", "BillingSumForm" }, { "Pregled E-Računa", "ERacunPregledDialog" },
                { "Pregled Napojnica", "TipsSumForm" }, { "Polog blagajne", "DepositCashForm" },
                { "Parcijalni račun (PR)", "PartialBillForm" }, { "Otvoreni stolovi", "OpenTables" } };
        for (String[] item : items) {
            opens(item[1], fromMenu(false, "Alati", item[0]));
        }
    }

    @Test
    public void x_reportsMenuBehindTheLicence() throws Exception {
        // Without a licence the report items are disabled, so fromMenu runs their actions
        // directly.
        assertFalse(onEdt(() -> find(frame, JMenuItem.class, "reportsMenuArticles").isEnabled()));
        String[][] items = { { "Dnevni Izvještaj", "ReportsForm" }, { "Pregled prodaje po normativu", "ReportsForm" },
                { "Pregled prodaje po načinu plaćanja", "ReportsForm" }, { "Rekapitulacija prometa", "ReportsForm" },
                { "Pregled prodaje po artiklu – utrošak sirovina", "ReportsForm" },
                { "Mjesecno izvješće o obračunu i uplati poreza na potrošnju", "ReportsForm" },
                { "Lista normativa", "ReportAllProducts" }, { "Stanje skladišta", "ReportAllProducts" },
                { "Normativi sa cijenama", "ReportAllProducts" }, { "Promet po kupcima", "ReportCustomerSalesForm" },
                { "Promet po dostavljačima", "ReportDelivererSalesForm" }, { "Prodano po satima", "ReportSoldByHours" },
                { "Graficki prikaz prodaje", "ReportSoldByTaxGroup" }, { "Izdatnice", "ReportIzdatnice" } };
        for (String[] item : items) {
            opens(item[1], fromMenu(false, "Izvještaji", item[0]));
        }
    }

    @Test
    public void x_receivingsMenu() throws Exception {
        opens("ReceivingSearch", fromMenu(false, "Primke", "Popis primki"));
        // The purchase price of the article's last posted receiving, less its discount: 12,00 less 25 %.
        Base.exec("INSERT INTO articles (id, name, price_buy) VALUES (901, 'Kava zrno', 10)");
        Base.exec("INSERT INTO receivings (id, type, posted, document_date) VALUES (901, 0, 1, NOW())");
        Base.exec("INSERT INTO receiving_items (receiving_id, article_id, amount, price_buy, discount) VALUES (901, 901, 1, 12, 25)");
        fromMenu(true, "Primke", "NC artikla iz zadnje primke");
        assertEquals(0, new BigDecimal("9.00").compareTo(decimal(Base.firstCell("SELECT price_buy FROM articles WHERE id = 901"))));
    }

    @Test
    public void y_settingsMenu() throws Exception {
        // Each pair is a Settings menu text and the window it must open; the admin items below
        // answer the password prompt with 1234.
        String[][] items = { { "Operateri", "OperaterForm" }, { "Grupe stolova", "TableGroupsDialog" }, { "Stolovi", "TablesForm" },
                { "Printeri", "PrintersForm" }, { "Naziv slijedova", "SlijedoviDialog" }, { "Pregled starih godina", "PreviousYearsForm" },
                { "Sortiranje normativa", "JDialog" }, { "Pozadinska boja narudzbe", "BackgroundColorDialog" },
                { "Lozinka za web", "JDialog" }, { "Veličina slova", "FontSizeDialog" },
                { "Učitaj e-račun stavke XML", "ERacunXmlImportDialog" }, { "Podešavanja", "SettingsDialog" } };
        for (String[] item : items) {
            opens(item[1], fromMenu(false, "Postavke", item[0]));
        }
        opens("SettingsDialog", fromMenu(true, "Postavke", "Podešavanja - Admin", "Podešavanja - Admin"));
        opens("TaxForm", fromMenu(true, "Postavke", "Podešavanja - Admin", "Porezi"));
        // while no admin password is set, none opens the admin settings
        UgoConfig.writeGlobal("security.admin_password", "");
        try {
            List<String> refused = fromMenu(true, "Postavke", "Podešavanja - Admin", "Podešavanja - Admin");
            assertFalse(refused.toString(), refused.stream().anyMatch(w -> w.startsWith("SettingsDialog:")));
        } finally {
            UgoConfig.writeGlobal("security.admin_password", "1234");
        }
        opens("JDialog", fromMenu(false, "Postavke", "Podešavanja - Admin", "Izbriši podatke za početak rada"));
        // the fiscal log and the database agree
        List<String> diff = fromMenu(true, "Postavke", "Podešavanja - Admin", "Razlike racuna XML/DB");
        // The comparison's message reports that receipts in the database and the XML agree.
        assertTrue(diff.toString(), diff.stream().anyMatch(w -> w.endsWith(":Računi DB = XML")));
        opens("JDialog", fromMenu(false, "Postavke", "Podešavanja - Admin", "Provjera certifikata"));
        opens("Deliverers", fromMenu(false, "Postavke", "Podešavanja - Admin", "Dostavljači"));
        // Black-and-white mode is toggled on and off; the touch group tabs are rebuilt with the
        // same count.
        int tabs = onEdt(() -> find(frame, JTabbedPane.class, "tabsProductCategories").getTabCount());
        fromMenu(false, "Postavke", "Crno/bijeli mod");
        assertEquals("yes", System.getProperty("application.black_and_white"));
        fromMenu(false, "Postavke", "Crno/bijeli mod");
        assertEquals(tabs, (int) onEdt(() -> find(frame, JTabbedPane.class, "tabsProductCategories").getTabCount()));
    }

    @Test
    public void y_eInvoiceMenu() throws Exception {
        String[][] items = { { "E-Račun Dashboard", "ERacunDashboardDialog" }, { "KPD Pretraga", "SearchKPD" },
                { "Kpd sve šifre + kontrola", "KPDHelpDialog" }, { "Sinkronizacija skladišta", "SkladisteSyncDialog" } };
        for (String[] item : items) {
            opens(item[1], fromMenu(false, "E-R", item[0]));
        }
    }

    @Test
    public void z_logOffReturnsToLogin() throws Exception {
        // Log off shows the login window, hides the main one and leaves no table opened; it runs
        // last by name.
        click(button("jButtonLogoff"));
        waitWindow(JFrame.class, w -> ((JFrame) w).getTitle().startsWith("Login - "));
        waitFor(() -> !frame.isShowing(), "the main window to close");
        assertEquals(0, ((Number) Base.firstCell("SELECT COUNT(*) FROM tables WHERE opened <> 0")).intValue());
    }
}
