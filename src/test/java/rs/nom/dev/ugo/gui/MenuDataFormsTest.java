/*
 * Seeds one product group, the product Pivo with a regular price of 10 and a price_1 of 8, and the
 * deliverers Wolt (id 1) and Glovo (id 2). Each test then works one form through GuiTest: buttons
 * are clicked, the JOptionPane entries the form opens are filled in and answered, and the rows are
 * checked in the database. For prices the tests also check what PricesService returns. The
 * happy-hour test runs AkciskeCjeneTimerTask every 100 ms against a fresh hidden label placed in
 * UgoDesktopView.jLabelAkcijskeCene, and checks that the label appears and disappears. All tests
 * share one database for the class.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.find;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.type;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.services.AkciskeCjeneTimerTask;
import rs.nom.dev.ugo.services.PricesService;

/**
 * Touch groups, preparation modes, course names, deliverers and their prices, and action prices
 * with the timer that shows them, each through its form, checked in the database and where the
 * program reads it.
 */
public class MenuDataFormsTest {

    /**
     * 86,400,000 ms, used to make a date range that runs from yesterday to tomorrow and so always
     * holds today.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeClass
    public static void setUp() throws Exception {
        GuiTest.openDb();
        Base.exec("INSERT INTO product_groups (id, name) VALUES (1, 'Pića')");
        // The happy-hour test expects 8 (price_1) while the action is on and 10 once it is
        // cancelled.
        Base.exec("INSERT INTO products (id, name, product_group_id, price, price_1) VALUES (1, 'Pivo', 1, 10, 8)");
        // Both start active, so each would have a price column until one is switched off.
        Base.exec("INSERT INTO deliverers (id, name, is_active) VALUES (1, 'Wolt', 1), (2, 'Glovo', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    @Test
    public void productGroupsDialogAddsATouchGroupAndNeedsAName() throws Exception {
        ProductGroupsDialog dialog = show(onEdt(() -> new ProductGroupsDialog(null, true)));
        // The first entry is answered with its name empty, so it is refused and the count stays at
        // the one seeded group.
        click(dialog, "Nova grupa (INS)");
        JOptionPane entry = optionPane();
        answer(entry, JOptionPane.OK_OPTION);
        JOptionPane refused = optionPane();
        assertEquals("Popunite naziv", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        assertEquals(1L, (long) Base.count("product_groups"));

        click(dialog, "Nova grupa (INS)");
        JOptionPane again = optionPane();
        type(again, "Deserti");
        answer(again, JOptionPane.OK_OPTION);
        // Polls the database for up to ten seconds until the row is there.
        waitFor(() -> Base.count("product_groups", "name = 'Deserti'") == 1);
        assertEquals("Deserti", onEdt(() -> dialog.jTableProductGroups.getValueAt(0, 0)));
        click(dialog, "Izlaz (Esc)");
    }

    @Test
    public void nacinePripremeDialogAddsAndDeletesAPreparationMode() throws Exception {
        NacinePripremeDialog dialog = show(onEdt(() -> new NacinePripremeDialog(null, true)));
        click(dialog, "Novi način pripreme (INS)");
        JOptionPane entry = optionPane();
        type(entry, "Medium");
        answer(entry, JOptionPane.OK_OPTION);
        waitFor(() -> Base.count("nacine_pripreme", "name = 'Medium'") == 1);

        // Selects the only mode. Izbriši then asks a yes/no question, which is answered yes.
        onEdt(() -> dialog.jTableNacinePripreme.setRowSelectionInterval(0, 0));
        click(dialog, "Izbriši");
        answer(optionPane(), JOptionPane.YES_OPTION);
        assertEquals(0L, (long) Base.count("nacine_pripreme"));
        click(dialog, "Izlaz (Esc)");
    }

    @Test
    public void slijedoviDialogRenamesACourseForTheKitchenAndAsksForALogOff() throws Exception {
        SlijedoviDialog dialog = show(onEdt(() -> new SlijedoviDialog(null, true)));
        // The first field is the course name and the second its short name, and an empty short
        // name is refused. The row keeps its short name PRED and no log-off is asked for.
        type(dialog, "Hladno predjelo", "");
        click(dialog, "Snimi");
        JOptionPane refused = optionPane();
        assertEquals("Polje ne sme biti prazno!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        assertEquals("PRED", Base.firstCell("SELECT short_name FROM slijeds WHERE id = 1"));
        assertFalse(dialog.shouldLogOff);

        // null leaves the name as it was typed, so only the short name changes. A valid save
        // closes the dialog and sets shouldLogOff.
        type(dialog, null, "HLD");
        click(dialog, "Snimi");
        waitFor(() -> !onEdt(dialog::isShowing));
        assertTrue(dialog.shouldLogOff);
        assertEquals("Hladno predjelo", Base.firstCell("SELECT name FROM slijeds WHERE id = 1"));
        assertEquals("HLD", Base.firstCell("SELECT short_name FROM slijeds WHERE id = 1"));
        // Row 2 keeps GL1, which shows that only the first course was written.
        assertEquals("GL1", Base.firstCell("SELECT short_name FROM slijeds WHERE id = 2"));
    }

    @Test
    public void aDelivererSwitchedOffLosesItsPriceColumnAndADeliveryPriceIsSold() throws Exception {
        Deliverers deliverers = show(onEdt(() -> new Deliverers(null, true)));
        JTable list = onEdt(() -> find(deliverers, JTable.class, null));
        // By name: Glovo, Wolt. A blank name is not stored.
        onEdt(() -> list.setValueAt(" ", 0, 0));
        // Unchecking the second column of row 0 (Glovo) stores is_active 0 for id 2.
        onEdt(() -> list.setValueAt(false, 0, 1));
        assertEquals("Glovo", Base.firstCell("SELECT name FROM deliverers WHERE id = 2"));
        assertEquals(0, ((Number) Base.firstCell("SELECT is_active FROM deliverers WHERE id = 2")).intValue());
        click(deliverers, "Zatvori");

        DeliveryPrices prices = show(onEdt(() -> new DeliveryPrices(null, true, Product.class)));
        JTable grid = onEdt(() -> find(prices, JTable.class, null));
        // Three columns, the third belonging to Wolt. Glovo, now inactive, has no column.
        assertEquals(3, (int) onEdt(grid::getColumnCount));
        assertEquals("Wolt", onEdt(() -> grid.getColumnName(2)));
        // Setting row 0, column 2 gives Pivo a Wolt price of 12.50. Deliverer 2 still gets the
        // regular 10.
        onEdt(() -> grid.setValueAt(new BigDecimal("12.50"), 0, 2));
        click(prices, "Zatvori");

        assertEquals(0, new BigDecimal("12.50").compareTo(PricesService.INSTANCE.getPrice(Product.<Product>findById(1), 1)));
        assertEquals(0, new BigDecimal("10").compareTo(PricesService.INSTANCE.getPrice(Product.<Product>findById(1), 2)));

        // A new deliverer, from the dialog's own add button.
        Deliverers again = show(onEdt(() -> new Deliverers(null, true)));
        // The add button has to be visible before it is clicked.
        assertTrue(onEdt(() -> find(again, JButton.class, "Dodaj").isShowing()));
        click(again, "Dodaj");
        JOptionPane name = optionPane();
        type(name, "Bolt");
        // OK is pressed through the pane's own button instead of setValue.
        click(name, "OK");
        waitFor(() -> Base.count("deliverers", "name = 'Bolt' AND is_active = 1") == 1);
        // Sorted by name, Bolt comes first.
        assertEquals("Bolt", onEdt(() -> find(again, JTable.class, null).getValueAt(0, 0)));
        click(again, "Zatvori");
    }

    @Test
    public void aHappyHourSwitchedOnSellsAtItsPriceAndShowsTheLabelUntilSwitchedOff() throws Exception {
        // Created hidden on the event thread, so only the timer task can make it visible.
        JLabel label = onEdt(() -> new JLabel());
        onEdt(() -> label.setVisible(false));
        UgoDesktopView.jLabelAkcijskeCene = label;
        // A daemon timer, started at once and cancelled in finally, so the task cannot outlive the
        // test even when an assertion fails.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new AkciskeCjeneTimerTask(), 0, 100);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            PriceEditorForm form = show(onEdt(() -> new PriceEditorForm(null, true)));
            // After this click the saved row is expected to list all seven days.
            onEdt(() -> find(form, JCheckBox.class, "Selektiraj dane").doClick());
            // Fields are start time, end time, from date and to date. The hour 25 is refused and
            // no row is saved.
            type(form, "25:00", "23:59:59", dateFormat.format(new Date(System.currentTimeMillis() - DAY)),
                    dateFormat.format(new Date(System.currentTimeMillis() + DAY)));
            click(form, "Snimi");
            JOptionPane refused = optionPane();
            assertEquals("Pogrešan unos", message(refused));
            answer(refused, JOptionPane.OK_OPTION);
            assertEquals(0L, (long) Base.count("price_edits"));

            // Only the start field is replaced, so the action runs from 00:00 to 23:59:59 between
            // yesterday and tomorrow.
            type(form, "00:00");
            click(form, "Snimi");
            JOptionPane on = optionPane();
            assertEquals("Akcijske cijene aktivne!", message(on));
            answer(on, JOptionPane.OK_OPTION);
            assertEquals("Mon Tue Wed Thu Fri Sat Sun", Base.firstCell("SELECT dani FROM price_edits WHERE naziv = 'Happy Hour 1'"));
            // With no deliverer, getPrice returns price_1 while the action is on.
            assertEquals(0, new BigDecimal("8").compareTo(PricesService.INSTANCE.getPrice(Product.<Product>findById(1), null)));
            // Waits until the timer task has seen the action and shown the label.
            waitFor(() -> onEdt(label::isVisible));
            assertEquals("Akcijske cijene aktivne", onEdt(label::getText));

            PriceEditorForm off = show(onEdt(() -> new PriceEditorForm(null, true)));
            // Poništi removes the action row, prices go back to 10, and the timer hides the label
            // again.
            click(off, "Poništi");
            JOptionPane offMessage = optionPane();
            assertEquals("Akcijske cijene deaktivirane! Program radi sa redovitim cijenama.", message(offMessage));
            answer(offMessage, JOptionPane.OK_OPTION);
            assertEquals(0L, (long) Base.count("price_edits"));
            assertEquals(0, new BigDecimal("10").compareTo(PricesService.INSTANCE.getPrice(Product.<Product>findById(1), null)));
            waitFor(() -> !onEdt(label::isVisible));
        } finally {
            timer.cancel();
        }
    }
}
