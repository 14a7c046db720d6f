/*
 * Drives the restaurant register's table dialogs through their own methods: splitting a table's
 * order onto another table or its own receipt, picking and unlocking open tables, editing an order
 * line's comment and reviewing order control. The class opens its own database through GuiTest
 * with one coffee product, whose id every test orders, and emptyTables clears and reloads all
 * tables before each test. Steps that raise a modal message run through invokeLater, while the
 * test thread waits for the window and answers it with the GuiTest helpers, so neither side
 * blocks. Several tests commit explicitly between steps so that what the dialogs read and what the
 * assertions count are committed rows.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.press;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.type;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.tsk.TSKTableCellEditor;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UTable;

/**
 * The table forms of the restaurant register: split bill, open tables, the touch editor of the
 * order table and the order-control review.
 */
public class RestaurantFormsTest {

    /**
     * Register 1 with user 1 signed in; selectedTable is changed freely by the tests.
     */
    private static Kasa kasa;
    /**
     * Id of the only product, a coffee at 2,50.
     */
    private static int kava;

    @BeforeClass
    public static void setUp() throws Exception {
        // A displayable window keeps the event thread, and the connection opened on it, alive:
        // AWT ends an idle event thread when no window is displayable.
        onEdt(() -> new javax.swing.JWindow().pack());
        GuiTest.openDb();
        ProductGroup group = new ProductGroup();
        group.set("name", "Pica");
        group.saveIt();
        Product product = new Product();
        product.set("name", "Kava", "name_long", "Kava", "price", new BigDecimal("2.50"), "tax_group_id", 2,
                "product_group_id", group.getId(), "is_visible", 1);
        product.saveIt();
        kava = product.getInteger("id");
        kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
        // Started once so that later checks through PrintedPaper.shows can find what a sale
        // printed.
        PrintedPaper.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    @Before
    public void emptyTables() {
        // Order lines with no sale_id get sale_id 0 and every table is unlocked; each UTable then
        // reloads its model and order, so its in-memory lines match the cleared database.
        Base.exec("UPDATE sale_items SET sale_id = 0 WHERE sale_id IS NULL");
        Base.exec("UPDATE tables SET opened = 0");
        for (UTable t : Kasa.allTables.values()) {
            t.model.refresh();
            t.reloadOrder();
        }
    }

    /**
     * Reloads the table's order from the database and adds up the amounts of its lines; an empty
     * table gives zero, and 3 coffees minus 1 moved away gives 2.
     */
    private static BigDecimal onTable(int tableId) {
        UTable t = Kasa.allTables.get(tableId);
        t.reloadOrder();
        BigDecimal sum = BigDecimal.ZERO;
        for (SaleItem si : t.order.orders) {
            sum = sum.add(si.getBigDecimal("amount"));
        }
        return sum;
    }

    /**
     * An option pane's message may be a label or any other object, so the text is taken from the
     * label or from String.valueOf.
     */
    private static String text(JOptionPane pane) {
        Object message = pane.getMessage();
        return message instanceof JLabel ? ((JLabel) message).getText() : String.valueOf(message);
    }

    @Test
    public void aSplitMovesTheUnitsPickedToTheTableChosenAndReleasesTheFirstWhenTheRegisterMoves() {
        kasa.selectTable(1);
        kasa.selectedTable.placeOrder(kava, new BigDecimal("3"));
        PartialBillForm form = new PartialBillForm(null, true, kasa);
        // Of the three coffees two units are picked and one returned, so a single unit moves to
        // table 2 and two stay on table 1.
        form.premjesti(0, false);
        form.premjesti(0, false);
        form.vrati(0);
        assertTrue(form.prebaciNaStol(2));

        assertEquals(Integer.valueOf(2), form.rightTable);
        assertEquals(0, new BigDecimal("2").compareTo(onTable(1)));
        assertEquals(0, new BigDecimal("1").compareTo(onTable(2)));
        assertEquals(Integer.valueOf(1), PartialBillForm.razdvajanje.get("lijevi_stol"));

        // Selecting another table locks it with this register's number 1 and releases table 1.
        kasa.selectTable(2);
        assertEquals(0, Table.findById(1).getInteger("opened").intValue());
        assertEquals(1, Table.findById(2).getInteger("opened").intValue());
    }

    @Test
    public void theUnitsPickedAreBilledOnAReceiptOfTheirOwn() throws Exception {
        kasa.selectTable(3);
        kasa.selectedTable.placeOrder(kava, new BigDecimal("2"));
        PartialBillForm form = new PartialBillForm(null, true, kasa);
        form.premjesti(0, false);
        // The one unit picked is paid in cash on a receipt of its own, whose id is positive.
        long id = form.naplati(PaymentType.ID_CASH, null, null, null);

        assertTrue(id > 0);
        List<SaleItem> sold = SaleItem.where("sale_id = ?", id);
        assertEquals(1, sold.size());
        assertEquals(0, BigDecimal.ONE.compareTo(sold.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("2.50").compareTo(Sale.findById(id).getBigDecimal("price")));
        assertEquals(0, BigDecimal.ONE.compareTo(onTable(3)));
        // The receipt's number must appear in the printed output captured since setUp.
        assertTrue(PrintedPaper.shows(Sale.findById(id).getString("number")));
    }

    @Test
    public void withoutASelectedTableThereIsNothingToSplit() throws Exception {
        // With no table selected the constructor shows a modal message, so it is built on the
        // event thread through invokeLater while this thread answers that message.
        kasa.selectedTable = null;
        AtomicReference<PartialBillForm> form = new AtomicReference<PartialBillForm>();
        SwingUtilities.invokeLater(() -> {
            form.set(new PartialBillForm(null, true, kasa));
            form.get().setVisible(true);
        });
        JOptionPane message = optionPane();
        assertEquals("Molimo odaberite stol.", text(message));
        answer(message, JOptionPane.OK_OPTION);
        waitFor(() -> form.get() != null);
        assertFalse(onEdt(form.get()::isShowing));
        // The form was closed before a split was made, so no right-hand table was ever chosen.
        assertNull(form.get().rightTable);
    }

    @Test
    public void openTablesOpensAFreeTableRefusesOneHeldElsewhereAndUnlocksAll() throws Exception {
        kasa.selectTable(1);
        kasa.selectedTable.placeOrder(kava, BigDecimal.ONE);
        // Table 4 is held by register 5 and table 1 is unlocked but keeps its coffee; the commit
        // makes both states the ones the dialog reads.
        Base.exec("UPDATE tables SET opened = 5 WHERE id = 4");
        Base.exec("UPDATE tables SET opened = 0 WHERE id = 1");
        Base.commitTransaction();
        OpenTables ot = onEdt(() -> new OpenTables(null, true, kasa));
        // table 1 with its line, table 4 held by register 5
        AtomicReference<Boolean> opened = new AtomicReference<Boolean>();
        // Row 1 is the table held elsewhere; the refusal message is modal, so odaberi runs on the
        // event thread and its result is collected once the message is answered.
        SwingUtilities.invokeLater(() -> opened.set(ot.odaberi(1)));
        JOptionPane refused = optionPane();
        assertEquals("Stol je otvoren na kasa broj 5", text(refused));
        answer(refused, JOptionPane.OK_OPTION);
        waitFor(() -> opened.get() != null);
        assertFalse(opened.get());

        kasa.selectedTable = null;
        // Row 0 is the free table 1, which odaberi opens and selects for the register.
        assertTrue(onEdt(() -> ot.odaberi(0)));
        assertEquals(1, kasa.selectedTable.id);

        // After unlocking all, no table may keep a non-zero opened value.
        onEdt(ot::otkljucajSve);
        Base.commitTransaction();
        assertEquals(0L, Base.count("tables", "opened <> 0").longValue());
    }

    @Test
    public void theTouchEditorWritesTheCommentTypedOnTheScreenKeyboard() throws Exception {
        kasa.selectTable(2);
        kasa.selectedTable.placeOrder(kava, BigDecimal.ONE);
        Base.commitTransaction();
        // The UTable serves as the JTable's model; editing column 6 with the touch editor opens
        // the screen keyboard dialog titled Komentar.
        JTable orders = onEdt(() -> new JTable(kasa.selectedTable));
        onEdt(() -> {
            orders.setDefaultEditor(Object.class, new TSKTableCellEditor(kasa, null));
            orders.editCellAt(0, 6);
        });
        AtomicReference<JDialog> keyboard = new AtomicReference<JDialog>();
        // The keyboard is looked up among the shown windows on the event thread, polling until it
        // appears.
        waitFor(() -> onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Komentar".equals(((JDialog) w).getTitle())) {
                    keyboard.set((JDialog) w);
                }
            }
            return keyboard.get() != null;
        }));
        click(keyboard.get(), "B");
        click(keyboard.get(), "E");
        click(keyboard.get(), "Z");
        click(keyboard.get(), "Enter");
        // Enter ends the edit; the comment is read from the database only after the editor has
        // stopped.
        waitFor(() -> !onEdt(orders::isEditing));
        Base.commitTransaction();
        assertEquals("BEZ", SaleItem.findById(kasa.selectedTable.getSaleItem(0).getId()).getString("comment"));
    }

    @Test
    public void theOrderDetailsStoreAClearedCommentAndNothingOnceClosedByTheWindow() throws Exception {
        kasa.selectTable(3);
        // Ordered with the flag set to true so the new line is returned and its comment can be
        // preset.
        SaleItem si = kasa.selectedTable.placeOrder(kava, BigDecimal.ONE, true);
        si.setString("comment", "BEZ");
        si.saveIt();
        Base.commitTransaction();
        OrderDetailsDialog details = show(onEdt(() -> new OrderDetailsDialog(null, true, si)));
        // Clearing the text and pressing OK stores a null comment, not an empty string.
        type(details, "");
        click(details, "OK");
        waitFor(() -> !onEdt(details::isShowing));
        Base.commitTransaction();
        assertNull(SaleItem.<SaleItem>findById(si.getId()).getString("comment"));

        OrderDetailsDialog closed = show(onEdt(() -> new OrderDetailsDialog(null, true, si)));
        type(closed, "LED");
        onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        press(KeyEvent.VK_ENTER);
        Base.commitTransaction();
        // The typed LED was not stored, since the dialog was closed by its window rather than by
        // OK.
        assertNull(SaleItem.<SaleItem>findById(si.getId()).getString("comment"));
    }

    @Test
    public void theOrderControlReviewListsWhatWentToTheTables() {
        // One control row of 2 coffees: 2 x 2,50 gives the price 5.00 that the review totals.
        Base.exec("INSERT INTO control_ns_details (created, user_id, table_id, product_id, amount, base_price, price, discount_percent)"
                + " VALUES (NOW(), 1, 1, ?, 2, 2.50, 5.00, 0)", kava);
        OrderControlForm form = new OrderControlForm(null, true, kasa, "Temp");
        assertTrue(form.text.contains("Kava"));
        assertTrue(form.text.contains("UKUPNO NARUDZBI:                    5.00"));
    }
}
