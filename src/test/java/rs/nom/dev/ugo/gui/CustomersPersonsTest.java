/*
 * Drives customer dialogs through Swing the way a user would, using GuiTest helpers. The helpers
 * press buttons, wait for the option panes that open, and answer them. One test picks the customer
 * type, then fills a new customer form, which must refuse a bad OIB and a malformed discount
 * before it saves. The other adds a person tied to a customer and picks that person in selection
 * mode. Each step checks the database directly with Base queries. The database is opened once for
 * the class.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static rs.nom.dev.ugo.gui.GuiTest.answer;
import static rs.nom.dev.ugo.gui.GuiTest.click;
import static rs.nom.dev.ugo.gui.GuiTest.message;
import static rs.nom.dev.ugo.gui.GuiTest.onEdt;
import static rs.nom.dev.ugo.gui.GuiTest.optionPane;
import static rs.nom.dev.ugo.gui.GuiTest.show;
import static rs.nom.dev.ugo.gui.GuiTest.type;
import static rs.nom.dev.ugo.gui.GuiTest.waitFor;
import static rs.nom.dev.ugo.gui.GuiTest.window;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Customer type choice, a new F2 customer, and the customer's people an izdatnica is issued to.
 */
public class CustomersPersonsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        GuiTest.openDb();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        GuiTest.closeDb();
    }

    /**
     * CustomerTypeSelectDialog.showDialog as a menu action calls it; the answer once it returns.
     */
    private static String chooseCustomerType(String button) throws Exception {
        // Atomics carry the dialog's answer and a done flag from the event thread to the test
        // thread.
        AtomicReference<String> chosen = new AtomicReference<String>();
        AtomicBoolean returned = new AtomicBoolean();
        // The dialog is modal and showDialog blocks until it closes, so it is queued on the event
        // thread and the test thread stays free to click it.
        SwingUtilities.invokeLater(() -> {
            chosen.set(CustomerTypeSelectDialog.showDialog(null));
            returned.set(true);
        });
        click(window(CustomerTypeSelectDialog.class), button);
        // The result is read only after the flag is set, which happens once showDialog has
        // returned.
        waitFor(returned::get);
        return chosen.get();
    }

    @Test
    public void aCustomerOfTheChosenTypeIsAddedWithAValidOib() throws Exception {
        // Leaving with the exit button yields null rather than a type.
        assertNull(chooseCustomerType("Izlaz (Esc)"));
        String type = chooseCustomerType("F2 Kupac");
        assertEquals("F2 Kupac", type);

        // The chosen type string goes straight into the form; the saved row later shows it as
        // tip_kupca with the f2 flag set to 1.
        FirmSupplierForm form = show(onEdt(() -> new FirmSupplierForm(null, true, "Administrator", 0, type)));
        onEdt(() -> {
            form.jTextName.setText("Firma d.o.o.");
            form.jTextAddress.setText("Ilica 1");
            form.jTextCity.setText("Zagreb");
            form.jTextZip.setText("10000");
            form.jTextOib.setText("12345678901");
        });
        click(form, "OK");
        // An OIB that fails the form's check is refused with a message, and nothing is saved under
        // the company's name.
        JOptionPane refused = optionPane();
        assertEquals("OIB kupca nije ispravan!", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        assertEquals(0L, (long) Base.count("customers", "name = 'Firma d.o.o.'"));

        onEdt(() -> {
            form.jTextOib.setText("69829641016");
            // The OIB is now valid, so it is the discount text that makes the next attempt fail.
            form.jTextLoyalityDiscount.setText("5x");
        });
        click(form, "OK");
        refused = optionPane();
        assertEquals("Neispravan format broja", message(refused));
        answer(refused, JOptionPane.OK_OPTION);
        assertEquals(0L, (long) Base.count("customers", "name = 'Firma d.o.o.'"));

        // A comma decimal is accepted and stored as 5.5, as the assertion on
        // loyality_discount_percent shows.
        onEdt(() -> form.jTextLoyalityDiscount.setText("5,5"));
        click(form, "OK");
        // The form closes itself once the save succeeds; isShowing is read on the event thread.
        waitFor(() -> !onEdt(form::isShowing));
        Map<?, ?> customer = Base.findAll("SELECT * FROM customers WHERE name = 'Firma d.o.o.'").get(0);
        assertEquals(5.5, ((Number) customer.get("loyality_discount_percent")).doubleValue(), 0.001);
        assertEquals("Firma d.o.o.", customer.get("name"));
        assertEquals("F2 Kupac", customer.get("tip_kupca"));
        assertEquals(1, ((Number) customer.get("f2")).intValue());
    }

    @Test
    public void aPersonOfACustomerIsAddedAndPickedForAnIzdatnica() throws Exception {
        // Customer 7 is inserted with a fixed id so the new person's customer_id can be checked
        // against it.
        Base.exec("INSERT INTO customers (id, name) VALUES (7, 'Hotel Plaža')");
        PersonsTable persons = show(onEdt(() -> new PersonsTable(null, true)));
        click(persons, "Dodaj");
        JOptionPane entry = optionPane();
        // Confirming the entry pane with no name typed is refused, and a fresh entry pane then
        // opens.
        answer(entry, JOptionPane.OK_OPTION);
        JOptionPane refused = optionPane();
        assertEquals("Popunite naziv", message(refused));
        answer(refused, JOptionPane.OK_OPTION);

        JOptionPane again = optionPane();
        type(again, "Ivo Ivić");
        answer(again, JOptionPane.OK_OPTION);
        // The save happens after the pane is answered, so the test polls the row count rather than
        // reading the table at once.
        waitFor(() -> Base.count("persons") == 1);
        assertEquals(7, ((Number) Base.firstCell("SELECT customer_id FROM persons WHERE name = 'Ivo Ivić'")).intValue());
        // Column 1 of the persons table shows the linked customer's name, not its id.
        assertEquals("Hotel Plaža", onEdt(() -> persons.jTablePersons.getValueAt(0, 1)));
        click(persons, "Izlaz");

        // The third constructor argument opens the table in picker mode: OK stores the selected
        // row in selectedPerson and closes the dialog.
        PersonsTable picker = show(onEdt(() -> new PersonsTable(null, true, true)));
        onEdt(() -> picker.jTablePersons.setRowSelectionInterval(0, 0));
        click(picker, "OK");
        waitFor(() -> !onEdt(picker::isShowing));
        assertEquals("Ivo Ivić", picker.selectedPerson.getString("name"));
        assertEquals(7, (int) picker.selectedPerson.getInteger("customer_id"));
    }
}
