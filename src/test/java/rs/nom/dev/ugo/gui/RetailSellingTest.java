/*
 * Runs the selling tests in name order on one register window started once; its bill table and
 * total label are shared through static fields. start turns on discount, loyalty, change, tips,
 * product groups and delivery in the settings. It also seeds the articles, a deliverer price, a
 * loyalty customer and an F2 customer with the company's e-invoice data. Milk carries a return fee
 * of 0.10, so one milk makes a total of 1.30. lastSale takes the newest sale to be the one with
 * the highest id.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static rs.nom.dev.ugo.gui.RetailSession.button;
import static rs.nom.dev.ugo.gui.RetailSession.click;
import static rs.nom.dev.ugo.gui.RetailSession.dialog;
import static rs.nom.dev.ugo.gui.RetailSession.find;
import static rs.nom.dev.ugo.gui.RetailSession.key;
import static rs.nom.dev.ugo.gui.RetailSession.onEdt;
import static rs.nom.dev.ugo.gui.RetailSession.waitFor;
import static rs.nom.dev.ugo.gui.RetailSession.waitWindow;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.tsk.KeyPadPanelNapojnica;

/**
 * The selling jobs of the retail window, each from the window's own keys and buttons, on one
 * running program: group buttons and line edits, name search, discount and loyalty with change,
 * card, R1 to a customer, an e-invoice to an F2 customer, a tip with the tips overview, and a
 * delivery at the deliverer's prices. Every job leaves the bill empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RetailSellingTest {

    static JFrame main;
    static JTable bill;
    static JLabel total;

    @BeforeClass
    public static void start() throws Exception {
        main = RetailSession.startAndLogin(
                "UPDATE settings SET value = 'yes' WHERE name IN ('general.discount', 'loyality', 'general.povrat_novca',"
                + " 'napojnica.use', 'general.mp_show_product_groups', 'dostava')",
                "INSERT INTO deliverers (id, name) VALUES (1, 'Dostavko')",
                "INSERT INTO deliverer_prices (product_id, deliverer_id, price) VALUES (1, 1, 2.00)",
                "INSERT INTO article_groups (id, name) VALUES (1, 'Pekara')",
                "INSERT INTO articles (id, barcode, name, display, unit, tax_group_id, article_group_id, amount, price_sell,"
                + " feedback_compensation, touch_button_color) VALUES"
                + " (1, '3850001', 'Kruh', 'Kruh', 'kom', 1, 1, 100, 1.50, 0, 2643072),"
                + " (2, '3850002', 'Mlijeko', 'Mlijeko', 'l', 1, NULL, 100, 1.20, 0.10, NULL)",
                "UPDATE articles SET kpd = '10.51.11' WHERE id = 2",
                "INSERT INTO customers (id, name, oib, tip_kupca, loyality_code, loyality_discount_percent, loyality_active)"
                + " VALUES (1, 'Kupac d.o.o.', '12345678903', 'F1 B2C', 'L-100', 20, 1)",
                // e-invoices: the company's data, and a customer registered for them (F2)
                "UPDATE settings SET value = 'yes' WHERE name = 'general.eracun.enabled'",
                "UPDATE settings SET value = '94577403194' WHERE name = 'general.oib'",
                "UPDATE settings SET value = 'HR94577403194' WHERE name = 'general.eracun.company_vat'",
                "UPDATE settings SET value = 'Trgovina d.o.o.' WHERE name = 'eracun.naziv_frime_F2'",
                "UPDATE settings SET value = 'HR1210010051863000160' WHERE name = 'general.iban'",
                "UPDATE settings SET value = CASE name WHEN 'general.street' THEN 'Ilica' WHEN 'general.str_num' THEN '1'"
                + " WHEN 'general.post' THEN '10000' ELSE 'Zagreb' END"
                + " WHERE name IN ('general.street', 'general.str_num', 'general.post', 'general.resort')",
                "INSERT INTO customers (id, name, address, city, zip, oib, tip_kupca, f2) VALUES"
                + " (2, 'Tvrtka d.o.o.', 'Riva 2', 'Split', '21000', '69435151530', 'F2 Kupac', 1)");
        // The bill table: column 2 holds the article name and column 3 the quantity, as read
        // below.
        bill = find(main, JTable.class, "table");
        total = find(main, JLabel.class, "jLabelSumPrice");
    }

    /**
     * The highest sale id, taken as the sale the test has just made.
     */
    static long lastSale() {
        return ((Number) Base.firstCell("SELECT MAX(id) FROM sales")).longValue();
    }

    static void totalIs(String amount) throws InterruptedException {
        waitFor(() -> total.getText().replace(',', '.').equals(amount), "the total " + amount);
    }

    @Test
    public void a_groupButtonAndLineEdits() throws Exception {
        click(button(main, "Kruh"));
        totalIs("1.50");
        // Page Up adds one loaf: 2 × 1.50 = 3.00. Home opens the quantity keypad, where 5 gives
        // 7.50. Page Down takes one off: 4 × 1.50 = 6.00.
        key(main, "", KeyEvent.VK_PAGE_UP);
        totalIs("3.00");
        key(main, "", KeyEvent.VK_HOME);
        KeyPadPanel quantity = waitWindow(KeyPadPanel.class, w -> true);
        onEdt(() -> {
            quantity.text.setValue(new BigDecimal("5"));
            return null;
        });
        click(button(quantity, "Enter"));
        totalIs("7.50");
        key(main, "", KeyEvent.VK_PAGE_DOWN);
        totalIs("6.00");
        // The quantity is shown with three decimals.
        assertEquals("4.000", bill.getValueAt(0, 3).toString().replace(',', '.'));
        key(main, "", KeyEvent.VK_DELETE);
        totalIs("0.00");
        assertEquals(0, bill.getRowCount());
    }

    @Test
    public void b_nameSearch() throws Exception {
        key(main, "", KeyEvent.VK_F9);
        JDialog search = waitWindow(Search.class, w -> true);
        onEdt(() -> {
            find(search, JTextField.class, null).setText("Mli");
            return null;
        });
        click(button(search, "OK"));
        // Found by "Mli": 1.20 plus the 0.10 return fee.
        totalIs("1.30");
        assertEquals("Mlijeko", bill.getValueAt(0, 2));
        key(main, "", KeyEvent.VK_DELETE);
        totalIs("0.00");
    }

    @Test
    public void c_discountLoyaltyAndChange() throws Exception {
        key(main, "3850001", KeyEvent.VK_ENTER);
        key(main, "3850001", KeyEvent.VK_ENTER);
        // Two loaves make 3.00, and F7 with 10 then brings the total to 2.70.
        totalIs("3.00");
        key(main, "", KeyEvent.VK_F7);
        KeyPadPanel discount = waitWindow(KeyPadPanel.class, w -> true);
        onEdt(() -> {
            discount.text.setValue(new BigDecimal("10"));
            return null;
        });
        click(button(discount, "Enter"));
        totalIs("2.70");

        key(main, "", KeyEvent.VK_F6);
        JDialog card = dialog("Loyality");
        onEdt(() -> {
            find(card, JPasswordField.class, null).setText("L-100");
            return null;
        });
        click(button(card, "OK"));
        RetailSession.closeOption(dialog("Kupac?"));
        // 2.40 is 3.00 less the customer's 20%. The loyalty discount therefore replaces the 10%
        // instead of being taken from 2.70, which would give 2.16.
        totalIs("2.40");

        key(main, "", KeyEvent.VK_F8);
        JDialog change = dialog("POVRAT NOVCA");
        onEdt(() -> {
            find(change, JTextField.class, "jTextFieldUplata").setText("5");
            return null;
        });
        // With 5 paid, the change is 5 - 2.40 = 2.60.
        waitFor(() -> find(change, JTextField.class, "jTextFieldPovrat").getText().replace(',', '.').contains("2.60"), "the change 2.60");
        click(button(change, "jButtonClose"));
        totalIs("0.00");

        long sale = lastSale();
        // The loyalty card made customer 1 the sale's buyer and marked the sale's lines as loyalty
        // lines.
        assertEquals(1, ((Number) Base.firstCell("SELECT customer_id FROM sales WHERE id = ?", sale)).intValue());
        assertEquals(0, new BigDecimal("2.40").compareTo((BigDecimal) Base.firstCell("SELECT price FROM sales WHERE id = ?", sale)));
        assertEquals(1, ((Number) Base.firstCell("SELECT is_loyality FROM retail_items WHERE sale_id = ?", sale)).intValue());
    }

    @Test
    public void d_card() throws Exception {
        key(main, "3850002", KeyEvent.VK_ENTER);
        totalIs("1.30");
        // End opens the payment dialog, and "Kartice" pays by card, which is stored as payment
        // type 2.
        key(main, "", KeyEvent.VK_END);
        click(button(dialog("Račun"), "Kartice"));
        totalIs("0.00");
        assertEquals(2, ((Number) Base.firstCell("SELECT payment_type_id FROM sales WHERE id = ?", lastSale())).intValue());
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains("KARTICE"), "the card receipt");
    }

    @Test
    public void e_r1ToCustomer() throws Exception {
        key(main, "3850002", KeyEvent.VK_ENTER);
        totalIs("1.30");
        // F5 picks a customer for the receipt: type F1 B2C, then the customer, then no remark,
        // then cash.
        key(main, "", KeyEvent.VK_F5);
        click(button(dialog("Odabir tipa kupca"), "F1 B2C"));
        click(button(dialog("Izbor kupca"), "OK"));
        click(button(dialog("Napomena za račun"), "ne želim"));
        click(button(dialog("Račun"), "Gotovina"));
        totalIs("0.00");
        long sale = lastSale();
        assertEquals(1, ((Number) Base.firstCell("SELECT customer_id FROM sales WHERE id = ?", sale)).intValue());
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains("Kupac d.o.o."), "the customer on the receipt");
    }

    @Test
    public void f_eInvoiceToF2Customer() throws Exception {
        key(main, "3850002", KeyEvent.VK_ENTER);
        totalIs("1.30");
        // Without an OIB the F2 customer is refused, and the message has its text.
        Base.exec("UPDATE customers SET oib = '' WHERE id = 2");
        key(main, "", KeyEvent.VK_F5);
        click(button(dialog("Odabir tipa kupca"), "F2 Kupac"));
        click(button(dialog("Izbor kupca"), "OK"));
        JDialog refused = dialog("Greška");
        assertEquals("F2 Kupac mora imati uneseni OIB!", find(refused, JOptionPane.class, null).getMessage());
        RetailSession.closeOption(refused);
        // The OIB is restored before the second try.
        Base.exec("UPDATE customers SET oib = '69435151530' WHERE id = 2");
        key(main, "", KeyEvent.VK_F5);
        click(button(dialog("Odabir tipa kupca"), "F2 Kupac"));
        click(button(dialog("Izbor kupca"), "OK"));
        click(button(dialog("Potvrda F2"), "DA"));
        click(button(dialog("Račun"), "E-RAČUN"));
        click(button(dialog("Napomena za račun"), "ne želim"));
        click(button(waitWindow(ERacunStavkeDialog.class, w -> true), "Kreiraj E-RAČUN"));
        click(button(dialog("Potvrda (Maloprodaja)"), "DA"));
        // The sent e-invoice is confirmed by a dialog whose label holds "Document ID".
        JDialog sent = waitWindow(JDialog.class, w -> labelHolds((JDialog) w, "Document ID"));
        click(button(sent, "OK"));
        // The e-invoice dialog empties the bill; the window's total follows the bill.
        totalIs("0.00");
        assertEquals(0, bill.getRowCount());
        // sent with the chosen customer as the buyer
        assertEquals("69435151530", Base.firstCell("SELECT oib_receiver FROM eracun"));
    }

    /**
     * Searches parent depth first for a label whose text contains text; labels without text are
     * skipped.
     */
    static boolean labelHolds(java.awt.Container parent, String text) {
        for (java.awt.Component c : parent.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(text)) {
                return true;
            }
            if (c instanceof java.awt.Container && labelHolds((java.awt.Container) c, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void g_tip() throws Exception {
        key(main, "3850001", KeyEvent.VK_ENTER);
        totalIs("1.50");
        click(button(main, "jButtonNapojnica"));
        // Only the focused tip keypad is taken.
        KeyPadPanelNapojnica tip = waitWindow(KeyPadPanelNapojnica.class, Window::isFocused);
        onEdt(() -> {
            tip.text.setValue(BigDecimal.ONE);
            return null;
        });
        click(button(tip, "Prihvati"));
        // The tip's payment dialog comes first, then the bill is paid in cash.
        click(button(dialog("NAČIN PLAĆANJA ZA NAPOJNICU"), "jButtonAdd"));
        click(button(dialog("Račun"), "Gotovina"));
        totalIs("0.00");
        // The tip of 1 is stored against the sale.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) Base.firstCell("SELECT iznos FROM tips WHERE sale_id = ?", lastSale())));
        assertFalse(DesktopSession.fiscal.tips.isEmpty());

        click(button(main.getJMenuBar(), "Pregled Napojnica"));
        JDialog overview = dialog("pregled napojnica");
        JTable tips = find(overview, JTable.class, null);
        // Waits until the overview lists the tip, shown as 1.00 in column 1 of row 0.
        waitFor(() -> tips.getRowCount() > 0 && "1.00".equals(String.valueOf(tips.getValueAt(0, 1)).replace(',', '.')), "the tip in the overview");
        click(button(overview, "Izlaz"));
    }

    @Test
    public void h_deliveryAtItsPrices() throws Exception {
        key(main, "3850001", KeyEvent.VK_ENTER);
        totalIs("1.50");
        // The only deliverer is taken without asking.
        click(button(main, "Dostava"));
        click(button(dialog("Račun"), "Gotovina"));
        totalIs("0.00");
        long sale = lastSale();
        assertEquals(1, ((Number) Base.firstCell("SELECT deliverer_id FROM sales WHERE id = ?", sale)).intValue());
        // The sale's 2.00 is the deliverer's price for Kruh, not its sell price of 1.50.
        assertEquals(0, new BigDecimal("2.00").compareTo((BigDecimal) Base.firstCell("SELECT price FROM sales WHERE id = ?", sale)));
    }
}
