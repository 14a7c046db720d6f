/*
 * Drives the settings forms and checks the values they write to the settings table, read through
 * setting. Most tests first give bad input, check the refusal message, answer it, then give valid
 * input and compare the stored rows. Forms built through onEdt save on the event thread's
 * connection. The IBAN test closes that connection so this thread can read the saved value, then
 * reopens it from DBConnectionPool for the forms after it. The past-years test creates a database
 * and drops it again in a finally.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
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

import java.awt.Color;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * The premises data, cash float, colours, fonts, changelog switch, settings dialog with its
 * izdatnica log tab, and the list of past years, each through its form, checked in the settings
 * table the program reads.
 */
public class SettingsFormsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        GuiTest.openDb();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    private static Object setting(String name) {
        // The value column of the settings row with that name, through Base.firstCell.
        return Base.firstCell("SELECT value FROM settings WHERE name = ?", name);
    }

    @Test
    public void officeSettingsFormStoresThePremisesDataAndRefusesABadOib() throws Exception {
        OfficeSettingsForm form = show(onEdt(() -> new OfficeSettingsForm(null, true)));
        // Fills the form's fields in order. The first OIB fails the check, so nothing is stored
        // and general.placeid keeps POS1.
        type(form, "12345678901", "PP2", "Ilica", "12", "a", "10000", "Zagreb", "Grad Zagreb", "08-22");
        click(form, "Snimi");
        JOptionPane refused = optionPane();
        assertEquals("OIB nije validan!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        assertEquals("POS1", setting("general.placeid"));

        // Only the first field, the OIB, is retyped; the other fields keep what was typed before
        // and are stored once the OIB passes.
        type(form, "69829641016");
        click(form, "Snimi");
        JOptionPane saved = optionPane();
        assertEquals("Podaci uspešno poslani!", message(saved));
        answer(saved, JOptionPane.OK_OPTION);
        assertEquals(Arrays.asList("69829641016", "PP2", "Ilica", "12", "a", "10000", "Zagreb", "Grad Zagreb", "08-22"),
                Arrays.asList(setting("general.oib"), setting("general.placeid"), setting("general.street"),
                        setting("general.str_num"), setting("general.str_num_dodatak"), setting("general.post"),
                        setting("general.resort"), setting("general.opcina"), setting("general.radno_vrijeme")));
    }

    @Test
    public void depositCashFormStoresTheCashFloatTheDailyReportPrints() throws Exception {
        DepositCashForm form = show(onEdt(() -> new DepositCashForm(null, true)));
        // Letters are refused. "150,5" is then accepted, with the comma read as a point and the
        // value stored with two decimals as 150.50.
        type(form, "sto");
        click(form, "OK");
        JOptionPane refused = optionPane();
        assertEquals("Koristiti samo cifre i tačku! Pokusajte ponovo!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);

        type(form, "150,5");
        click(form, "OK");
        waitFor(() -> !onEdt(form::isShowing));
        assertEquals("150.50", setting("general.polog_blagajne"));
    }

    @Test
    public void colourFontAndChangelogDialogsStoreTheirSettings() throws Exception {
        BackgroundColorDialog colour = show(onEdt(() -> new BackgroundColorDialog(null, true)));
        onEdt(() -> colour.colorChooser.setColor(new Color(221, 160, 221)));
        click(colour, "Snimi");
        // The colour is stored as the decimal int of its RGB value: 221·65536 + 160·256 + 221 =
        // 14524637.
        assertEquals("" + 0xDDA0DD, setting("general.table_orders_background_color"));

        FontSizeDialog fonts = show(onEdt(() -> new FontSizeDialog(null, true)));
        // Ticks the first Bold box; the stored values show it is the product buttons' one (16,
        // yes), while the action buttons keep 13 and no.
        onEdt(() -> find(fonts, JCheckBox.class, "Bold (podebljano)").setSelected(true));
        click(fonts, "Snimi");
        assertEquals(Arrays.asList("16", "yes", "13", "no"),
                Arrays.asList(setting("general.product_button_font_size"), setting("general.product_button_font_bold"),
                        setting("general.action_button_font_size"), setting("general.action_button_font_bold")));

        // Starts from "yes", so only the dialog's tick can turn it to "no".
        Base.exec("UPDATE settings SET value = 'yes' WHERE name = 'general.show_changelog_on_start'");
        ChangelogDialog changelog = show(onEdt(() -> new ChangelogDialog(null, true)));
        onEdt(() -> find(changelog, JCheckBox.class, "Ne pokazuj ponovno pri pokretanju").setSelected(true));
        click(changelog, "Zatvori");
        assertEquals("no", setting("general.show_changelog_on_start"));
    }

    @Test
    public void settingsDialogNeedsTheEInvoiceFieldsAndTheAdminOneShowsTheIzdatnicaLog() throws Exception {
        // Fills the address and e-invoice fields with "x" and empties the IBAN, so the refusal
        // names the IBAN.
        Base.exec("UPDATE settings SET value = 'x' WHERE name IN ('general.street', 'general.str_num', 'general.post', "
                + "'general.resort', 'eracun.naziv_frime_F2')");
        Base.exec("UPDATE settings SET value = '' WHERE name = 'general.iban'");
        // the program's connection after its first transaction, as every one is after the login
        onEdt(() -> {
            // Opening and committing a transaction leaves this connection in the state described
            // in the comment above.
            Base.openTransaction();
            Base.commitTransaction();
        });
        SettingsDialog settings = show(onEdt(() -> new SettingsDialog(null, true, false)));
        click(settings, "Snimi");
        JOptionPane refused = optionPane();
        assertTrue(message(refused), message(refused).contains("IBAN (žiro račun)"));
        answer(refused, JOptionPane.OK_OPTION);

        // The IBAN field has no name, so the test finds the label by its text and takes the
        // component right after it in the same container.
        JLabel iban = GuiTest.all(settings, JLabel.class).stream()
                .filter(label -> "IBAN (Ziro racun)".equals(label.getText())).findFirst().get();
        onEdt(() -> {
            Container row = iban.getParent();
            int at = Arrays.asList(row.getComponents()).indexOf(iban);
            ((JTextField) row.getComponent(at + 1)).setText("HR1210010051863000160");
        });
        click(settings, "Snimi");
        waitFor(() -> !onEdt(settings::isShowing));
        // this thread's connection reads it once the program's has closed, as at Exit
        onEdt(TestDb::close);
        assertEquals("HR1210010051863000160", setting("general.iban"));
        // Reopens the event thread's connection from the pool so the admin dialog below can read.
        onEdt(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));

        // A log row whose person and product appear in columns 3 and 4 of the admin dialog's log
        // table.
        Base.exec("INSERT INTO izdatnica_logs (created, user_name, customer_name, person_name, product_name, amount, price) "
                + "VALUES (NOW(), 'Administrator', 'Firma d.o.o.', 'Ivo Ivić', 'Pivo', 2, 3.50)");
        SettingsDialog admin = show(onEdt(() -> new SettingsDialog(null, true, true)));
        IzdatnicaLogPanel log = onEdt(() -> find(admin, IzdatnicaLogPanel.class, null));
        assertEquals("Ivo Ivić", onEdt(() -> log.jTableLog.getValueAt(0, 3)));
        assertEquals("Pivo", onEdt(() -> log.jTableLog.getValueAt(0, 4)));
        click(admin, "Izlaz");
    }

    @Test
    public void previousYearsFormListsTheDatabasesOfPastYears() throws Exception {
        // A database named after the test database with the suffix _2023; it must be the only past
        // year listed, and it is dropped in the finally.
        String oldYear = TestDb.name() + "_2023";
        Base.exec("CREATE DATABASE IF NOT EXISTS `" + oldYear + "`");
        try {
            PreviousYearsForm form = show(onEdt(() -> new PreviousYearsForm(null, true, null)));
            assertEquals(Arrays.asList(oldYear), onEdt(() -> Arrays.asList(form.years.toArray())));
            // Nothing chosen: nothing is started and the list stays open.
            click(form, "OK");
            // OK with no year chosen starts nothing, and the list is still showing.
            assertTrue(onEdt(form::isShowing));
            click(form, "Izlaz");
        } finally {
            Base.exec("DROP DATABASE IF EXISTS `" + oldYear + "`");
        }
    }
}
