/*
 * Opens the tax, operator, printer, table and table-group forms, one per test, and works each
 * through GuiTest: the add button is clicked, the entry is filled in, refused inputs are answered,
 * and the stored rows are checked in the database. The assertions rely on the seed data of the
 * test database: four tax groups, the admin user with id 1 and passkey 1234, printer 1 serving the
 * table group Sala, and rows already present in the tables list. A refused entry pane either
 * reopens by itself (operators, tables) or needs Dodaj again (table groups). All tests share one
 * database, opened on the test thread and on the event thread.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.find;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.press;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.type;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;
import static rs.nom.dev.ugo.gui.GuiTest.window;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.models.User;

/**
 * Taxes, operators, printers, tables and table groups, each through its form as the settings
 * menu opens it, checked in the database.
 */
public class RegisterDataFormsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        GuiTest.openDb();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    @Test
    public void taxFormAddsATaxGroupThroughTaxItemFormAndRefusesADuplicateName() throws Exception {
        // The third constructor argument is null.
        TaxForm form = show(onEdt(() -> new TaxForm(null, true, null)));
        click(form, "Dodaj");
        // Dodaj opens a separate TaxItemForm, which is looked up among the showing windows.
        TaxItemForm item = window(TaxItemForm.class);
        onEdt(() -> {
            // This name is expected to exist already, so OK is refused as a duplicate.
            item.jTextTaxName.setText("PDV 13%");
            item.jTextTax_1.setText("13");
            item.jTextTax_2.setText("0");
        });
        onEdt(() -> {
            // Autocommit is switched on first, so the later check can only pass if the refused OK
            // did not leave it off, as an unfinished transaction would.
            Base.connection().setAutoCommit(true);
            return null;
        });
        click(item, "OK");
        JOptionPane duplicate = optionPane();
        assertEquals("Ime već postoji u bazi. Morate preimjenovati porez!", message(duplicate));
        // Enter under the message does not press OK again, and the refused OK left no
        // transaction open
        press(KeyEvent.VK_ENTER);
        answer(duplicate, JOptionPane.OK_OPTION);
        // No option pane is left showing, so Enter did not start a second save and a second
        // refusal.
        assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(
                w -> w.isShowing() && find((Container) w, JOptionPane.class, null) != null)));
        assertTrue(onEdt(() -> Base.connection().getAutoCommit()));

        onEdt(() -> {
            item.jTextTaxName.setText("PNP 3%");
            // tax_1 is 25 and tax_2 is 3, and the row is expected to store tax_2 as 3.
            item.jTextTax_1.setText("25");
            item.jTextTax_2.setText("3");
        });
        click(item, "OK");
        waitFor(() -> !onEdt(item::isShowing));

        // The seeded groups have ids up to 4, so the only row above that is the new one.
        Map<?, ?> added = Base.findAll("SELECT * FROM tax_groups WHERE id > 4").get(0);
        assertEquals("PNP 3%", added.get("name"));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) added.get("tax_2")));
        assertEquals(5L, (long) Base.count("tax_groups"));
        // Row 4 is the fifth row, the new group.
        assertEquals("PNP 3%", onEdt(() -> form.jTableTaxes.getValueAt(4, 0)));
        click(form, "Izlaz");
    }

    @Test
    public void operaterFormAddsAnOperatorWithADigitsOnlyUniquePasskeyAndKeepsTheLoggedInOne() throws Exception {
        // The logged-in user is the admin, which the delete check at the end compares against.
        UgoDesktopView.user = User.findById(1);
        OperaterForm form = show(onEdt(() -> new OperaterForm(null, true)));
        click(form, "Dodaj");
        JOptionPane entry = optionPane();
        // Fields are username, full name, a third left empty, and passkey. The letter in 12a4 is
        // refused.
        type(entry, "ana", "Ana Anić", "", "12a4");
        answer(entry, JOptionPane.OK_OPTION);
        JOptionPane refused = optionPane();
        assertEquals("Passkey mora da sadrži isključivo cifre [0-9]!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);

        entry = optionPane();
        // nulls leave the first three fields unchanged, and the saved row is ana, so the reopened
        // entry keeps what was typed.
        type(entry, null, null, null, "1234");
        answer(entry, JOptionPane.OK_OPTION);
        refused = optionPane();
        // 1234 is the admin's passkey. The whole message doubles as the assertion text.
        assertTrue(message(refused), message(refused).startsWith("Taj passkey je već unet za operatera admin"));
        answer(refused, JOptionPane.OK_OPTION);

        entry = optionPane();
        type(entry, null, null, null, "5678");
        answer(entry, JOptionPane.OK_OPTION);
        waitFor(() -> Base.count("users", "username = 'ana'") == 1);
        assertEquals("5678", Base.firstCell("SELECT passkey FROM users WHERE username = 'ana'"));
        // Level 30 is stored although no level was picked.
        assertEquals(30, ((Number) Base.firstCell("SELECT user_level_id FROM users WHERE username = 'ana'")).intValue());

        // Newest first: the admin who is logged in is the second row.
        onEdt(() -> form.jTableOperaters.setRowSelectionInterval(1, 1));
        click(form, "Izbriši");
        refused = optionPane();
        assertEquals("Brisanje podatka nije moguće, izbrisali biste sebe!!!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        // Two users remain, the admin and ana.
        assertEquals(2L, (long) Base.count("users"));
        click(form, "Izlaz");
    }

    @Test
    public void printersFormAddsAKitchenPrinterAndKeepsOneInUse() throws Exception {
        PrintersForm form = show(onEdt(() -> new PrintersForm(null, true)));
        click(form, "Dodaj");
        JOptionPane entry = optionPane();
        // Fields are name, address, port, bell count and copies.
        type(entry, "Kuhinja", "127.0.0.1", "9101", "2", "3");
        onEdt(() -> find(entry, JCheckBox.class, "Ispis zaglavlja").setSelected(true));
        answer(entry, JOptionPane.OK_OPTION);
        waitFor(() -> Base.count("printers") == 2);
        Map<?, ?> printer = Base.findAll("SELECT * FROM printers WHERE name = 'Kuhinja'").get(0);
        assertEquals(9101, ((Number) printer.get("port")).intValue());
        assertEquals(2, ((Number) printer.get("num_bell_times")).intValue());
        assertEquals(3, ((Number) printer.get("num_copies_nn")).intValue());
        // The checked header box is stored as 1.
        assertEquals(1, ((Number) printer.get("is_print_slijed_header")).intValue());

        // Printer 1 prints for the table group Sala.
        onEdt(() -> form.jTablePrinters.setRowSelectionInterval(0, 0));
        click(form, "Izbriši");
        JOptionPane refused = optionPane();
        assertEquals("Printer se koristi!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        // Still two printers, because the one in use was kept.
        assertEquals(2L, (long) Base.count("printers"));
        click(form, "Izlaz");
    }

    @Test
    public void tablesFormAddsARoundTableOfTheGroupAndNeedsAName() throws Exception {
        TablesForm form = show(onEdt(() -> new TablesForm(null, true)));
        click(form, "Dodaj");
        JOptionPane entry = optionPane();
        // The empty entry is refused, and the pane reopens without Dodaj being clicked again.
        answer(entry, JOptionPane.OK_OPTION);
        JOptionPane refused = optionPane();
        assertEquals("Popunite naziv", message(refused));
        answer(refused, JOptionPane.OK_OPTION);

        JOptionPane again = optionPane();
        type(again, "5", "400", "30", "100", "60", "45", "2");
        // The second combo box; index 1 is stored as type 1.
        JComboBox<?> shape = GuiTest.all(again, JComboBox.class).get(1);
        onEdt(() -> shape.setSelectedIndex(1));
        answer(again, JOptionPane.OK_OPTION);
        waitFor(() -> Base.count("tables", "name = '5'") == 1);
        Map<?, ?> table = Base.findAll("SELECT * FROM tables WHERE name = '5'").get(0);
        assertEquals(1, ((Number) table.get("table_group_id")).intValue());
        assertEquals(400, ((Number) table.get("position_x")).intValue());
        assertEquals(100, ((Number) table.get("width")).intValue());
        assertEquals(45, ((Number) table.get("angle")).intValue());
        assertEquals(1, ((Number) table.get("type")).intValue());
        // 0xC0C0C0 is stored although no colour was picked.
        assertEquals(0xC0C0C0, ((Number) table.get("color")).intValue());
        // The new fifth row shows its group, Sala, in the first column.
        assertEquals("Sala", onEdt(() -> form.jTableTables.getValueAt(4, 0)));
        click(form, "Izlaz");
    }

    @Test
    public void tableGroupsDialogAddsARoomWithItsPrinterAndNeedsAName() throws Exception {
        TableGroupsDialog dialog = show(onEdt(() -> new TableGroupsDialog(null, true)));
        click(dialog, "Dodaj");
        JOptionPane entry = optionPane();
        answer(entry, JOptionPane.OK_OPTION);
        JOptionPane refused = optionPane();
        assertEquals("Popunite naziv", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        // No group besides the seeded id 1 was saved.
        assertNull(Base.firstCell("SELECT id FROM table_groups WHERE id > 1"));

        click(dialog, "Dodaj");
        JOptionPane again = optionPane();
        type(again, "Terasa");
        // Index 1 of the printer list stores printer_id 1.
        onEdt(() -> find(again, JComboBox.class, null).setSelectedIndex(1));
        answer(again, JOptionPane.OK_OPTION);
        waitFor(() -> Base.count("table_groups", "name = 'Terasa'") == 1);
        assertEquals(1, ((Number) Base.firstCell("SELECT printer_id FROM table_groups WHERE name = 'Terasa'")).intValue());
        JTable rooms = onEdt(() -> find(dialog, JTable.class, null));
        // The new room is the second row.
        assertEquals("Terasa", onEdt(() -> rooms.getValueAt(1, 0).toString()));
        click(dialog, "Izlaz");
    }
}
