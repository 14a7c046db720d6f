/*
 * Drives the retail program's back-office menus end to end on one register window, started once in
 * start(). JUnit runs the tests in name order, and each test builds on the database rows, the
 * stock and the receipt file left by the tests before it. The static fields main and total point
 * at the current register window. j_logOff and k_newYear replace that window by logging in again.
 * The helpers open menu items and read the database or the printed receipt file. Every check waits
 * and polls, because clicks and keys take effect on the Swing event thread rather than at once.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rs.nom.dev.ugo.gui.RetailSession.button;
import static rs.nom.dev.ugo.gui.RetailSession.click;
import static rs.nom.dev.ugo.gui.RetailSession.dialog;
import static rs.nom.dev.ugo.gui.RetailSession.find;
import static rs.nom.dev.ugo.gui.RetailSession.key;
import static rs.nom.dev.ugo.gui.RetailSession.onEdt;
import static rs.nom.dev.ugo.gui.RetailSession.waitFor;
import static rs.nom.dev.ugo.gui.RetailSession.waitWindow;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The back-office jobs of the retail window, each opened from its menu on one running program:
 * receipts (reprint, storno), offers, receivings, articles and groups, customers
 * and suppliers, the daily report, cash float and premises, web password and test print, log off
 * and the new year.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RetailBackOfficeTest {

    /**
     * The register window. It is reassigned after each new login, so every test must read it from
     * this field and not keep its own copy.
     */
    static JFrame main;
    /**
     * The bill's total label. It is found again whenever main changes, and checks compare its text
     * with ',' turned into '.', so either decimal separator passes.
     */
    static JLabel total;

    @BeforeClass
    public static void start() throws Exception {
        // Seeds what the tests count on: storno allowed for the barman, one article with id 1,
        // barcode 3850001, stock 100 and sell price 1.50, and one customer for the offer and
        // customer dialogs.
        main = RetailSession.startAndLogin(
                "UPDATE settings SET value = 'yes' WHERE name = 'security.barman_can_storno'",
                "INSERT INTO articles (id, barcode, name, display, unit, tax_group_id, amount, price_buy, price_sell) VALUES"
                + " (1, '3850001', 'Kruh', 'Kruh', 'kom', 1, 100, 1.00, 1.50)",
                "INSERT INTO customers (id, name, oib, tip_kupca) VALUES (1, 'Kupac d.o.o.', '12345678903', 'F1 B2C')");
        total = find(main, JLabel.class, "jLabelSumPrice");
    }

    static void menu(String item) {
        click(button(main.getJMenuBar(), item));
    }

    /**
     * Stock of the seeded article, read on the test thread's connection. A sale takes one off and
     * a storno puts it back.
     */
    static BigDecimal stock() {
        return (BigDecimal) Base.firstCell("SELECT amount FROM articles WHERE id = 1");
    }

    /**
     * Returns the first column of the first row. The waits compare it with null while the expected
     * row is still missing.
     */
    static Object cell(String sql, Object... params) {
        return Base.firstCell(sql, params);
    }

    /**
     * Counts the receipts printed so far as the pieces between "Racun br" headings. An empty file
     * splits into one piece, which gives 0; two headings give three pieces, which gives 2. The
     * copy heading "Kopija racuna br" has a lower-case r, so copies are not counted.
     */
    static int receipts() {
        return RetailSession.read(RetailSession.receiptFile).split("Racun br").length - 1;
    }

    /**
     * A setting as the program sees it, through the window's own connection: the settings forms
     * write without a transaction of their own.
     */
    static String setting(String name) {
        // Any failure is rethrown unchecked, so setting can be called inside the waitFor
        // conditions.
        try {
            return (String) onEdt(() -> Base.firstCell("SELECT value FROM settings WHERE name = ?", name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Precondition: the bill is empty. Only then does a non-zero total prove that the scanned
     * article landed on the bill.
     */
    static void sellOneInCash() throws Exception {
        // Taken before the sale, so the last wait is for this sale's receipt and not for one
        // printed earlier.
        int printed = receipts();
        key(main, "3850001", KeyEvent.VK_ENTER);
        waitFor(() -> !total.getText().replace(',', '.').equals("0.00"), "the bill");
        key(main, "", KeyEvent.VK_F8);
        waitFor(() -> receipts() == printed + 1, "the receipt");
    }

    /** Types into the field as a user does, the field focused first (the forms calculate on focus). */
    static void setText(JTextField field, String text) throws Exception {
        // Focus moves asynchronously after requestFocusInWindow, so the text is set only once the
        // field really owns the focus.
        onEdt(() -> field.requestFocusInWindow());
        waitFor(field::isFocusOwner, "focus in the field");
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /**
     * Sells one loaf, taking the stock from 100 to 99, prints a copy of the receipt, then stornos
     * it. Afterwards the stock is back at 100 and the storno line carries the sale's 1.50 negated.
     */
    @Test
    public void a_receiptReprintAndStorno() throws Exception {
        sellOneInCash();
        assertEquals(0, new BigDecimal("99").compareTo(stock()));
        menu("Pregled Računa");
        JDialog receipts = dialog("Pregled računa");
        JTable list = find(receipts, JTable.class, "rezLista");
        onEdt(() -> {
            // Selects the first row. This test runs first, so the only receipt so far is the one
            // just sold.
            list.setRowSelectionInterval(0, 0);
            return null;
        });
        click(button(receipts, "jBtnPrintCopy"));
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains("Kopija racuna br"), "the copy");
        // Storno works here only because start() turned on the barman storno setting.
        click(button(receipts, "storno"));
        waitFor(() -> new BigDecimal("100").compareTo(stock()) == 0, "the storno's stock");
        assertEquals(0, new BigDecimal("-1.50").compareTo((BigDecimal) cell("SELECT price FROM sales WHERE sale_id_storno IS NOT NULL")));
    }

    /**
     * One offer line of 2 at 1.50 makes a bill of 3.00. Paying it with F8 brings the total back to
     * 0.00 and marks the offer as billed in izdan_racun.
     */
    @Test
    public void c_offerToBill() throws Exception {
        click(button(main.getJMenuBar(), "Ponude"));
        JDialog offers = dialog("Pregled ponuda");
        click(button(offers, "Nova ponuda"));
        click(button(dialog("kup"), "OK"));
        waitFor(() -> ((Number) cell("SELECT COUNT(*) FROM offers")).intValue() == 1, "the offer");
        click(button(offers, "Dodaj"));
        // The predicate accepts the first Search window found.
        Search search = waitWindow(Search.class, w -> true);
        setText(find(search, JTextField.class, null), "Kruh");
        click(button(search, "OK"));
        // The amount is asked in an option dialog and answered with 2.
        JDialog amount = RetailSession.option();
        setText(find(amount, JTextField.class, null), "2");
        click(button(find(amount, JOptionPane.class, null), "OK"));
        waitFor(() -> ((Number) cell("SELECT COUNT(*) FROM offer_items")).intValue() == 1, "the offer line");
        click(button(offers, "Ispis"));
        // The first offer's printed number starts with "1/".
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains("Ponuda broj:  1/"), "the printed offer");
        click(button(offers, "Račun"));
        waitFor(() -> total.getText().replace(',', '.').equals("3.00"), "the offer on the bill");
        key(main, "", KeyEvent.VK_F8);
        waitFor(() -> total.getText().replace(',', '.').equals("0.00"), "the sale");
        assertEquals("1", cell("SELECT izdan_racun FROM offers").toString());
    }

    /** A new receiving's line for the article, picked by name in the search. */
    static ReceivingItemForm receivingLine(JDialog form) throws Exception {
        click(button(form, "add"));
        Search search = waitWindow(Search.class, w -> true);
        setText(find(search, JTextField.class, null), "Kruh");
        click(button(search, "OK"));
        return waitWindow(ReceivingItemForm.class, w -> true);
    }

    /**
     * Enters a receiving of 10 loaves at 0.90 buy and 1.60 sell, posts it, and checks the stock
     * and the article's sell price. A second receiving then shows the last purchase price, and
     * finally the first receiving is unposted.
     */
    @Test
    public void d_receivingPostedUnpostedAndLastPurchasePrice() throws Exception {
        // The stock is taken here because earlier tests have already moved it.
        BigDecimal before = stock();
        menu("Unos nove primke");
        JDialog form = dialog("Dodavanje novog dokumenta");
        ReceivingItemForm item = receivingLine(form);
        setText(item.jTextAmount, "10");
        setText(item.jTextPriceBuy, "0.90");
        setText(item.jTextPriceSell, "1.60");
        setText(item.jTextDiscount, "0");
        click(item.ok);
        waitFor(() -> ((Number) cell("SELECT COUNT(*) FROM receiving_items")).intValue() == 1, "the receiving line");
        click(button(form, "OK"));
        // The form closes once the receiving is saved.
        waitFor(() -> !form.isShowing(), "the receiving saved");

        menu("Popis primki");
        JDialog list = dialog("pregled primki");
        // The list holds the one saved receiving, which is selected as row 0.
        JTable rows = find(list, JTable.class, null);
        onEdt(() -> {
            rows.setRowSelectionInterval(0, 0);
            return null;
        });
        click(button(list, "Proknjiži"));
        // Posting adds the 10 entered, so the stock must equal before + 10.
        waitFor(() -> before.add(BigDecimal.TEN).compareTo(stock()) == 0, "the stock after posting");
        // Posting also copies the line's sell price of 1.60 onto the article.
        assertEquals(0, ((BigDecimal) cell("SELECT price_sell FROM receiving_items")).compareTo(
                (BigDecimal) cell("SELECT price_sell FROM articles WHERE id = 1")));
        click(button(list, "Izlaz"));

        // The next receiving offers the last posted purchase price; leaving drops its draft.
        menu("Unos nove primke");
        JDialog next = dialog("Dodavanje novog dokumenta");
        ReceivingItemForm nextItem = receivingLine(next);
        assertEquals("0.90", nextItem.jTextPriceBuy.getText().replace(',', '.'));
        click(nextItem.exit);
        click(button(next, "Izlaz"));
        waitFor(() -> ((Number) cell("SELECT COUNT(*) FROM receivings")).intValue() == 1, "the draft dropped");

        // Unposted, the receiving's goods leave the stock again.
        menu("Popis primki");
        JDialog again = dialog("pregled primki");
        JTable receivings = find(again, JTable.class, null);
        onEdt(() -> {
            receivings.setRowSelectionInterval(0, 0);
            return null;
        });
        click(button(again, "Otknjiži"));
        // Unposting takes back exactly the 10 that posting added, so the stock equals before
        // again.
        waitFor(() -> before.compareTo(stock()) == 0, "the stock after unposting");
        click(button(again, "Izlaz"));
    }

    /**
     * Creates the group Pića and the article Sok, sells one Sok and deletes the line, then prints
     * its labels from the edit form reached through the name search.
     */
    @Test
    public void e_newArticleGroupAndLabels() throws Exception {
        menu("Dodaj novu grupu artikla");
        JDialog group = dialog("Dodavanje nove grupe artikla");
        setText(find(group, JTextField.class, null), "Pića");
        click(button(group, "OK"));
        waitFor(() -> cell("SELECT id FROM article_groups WHERE name = 'Pića'") != null, "the group");

        menu("Dodaj artikal");
        ProductForm form = waitWindow(ProductForm.class, w -> true);
        setText(form.jTextFieldBarcode, "3850009");
        setText(form.jTextNameLong, "Sok");
        setText(form.jTextFieldPrice, "2.00");
        // The amount is typed with a decimal comma; the check below expects it stored as 5.5.
        setText(form.jTextAmount, "5,5");
        click(button(form, "OK"));
        waitFor(() -> cell("SELECT id FROM articles WHERE barcode = '3850009'") != null, "the article");
        // Only the long name was typed, and the display name is expected to be the same.
        assertEquals("Sok", cell("SELECT display FROM articles WHERE barcode = '3850009'"));
        assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) cell("SELECT amount FROM articles WHERE barcode = '3850009'")));
        key(main, "3850009", KeyEvent.VK_ENTER);
        waitFor(() -> total.getText().replace(',', '.').equals("2.00"), "the new article on the bill");
        // Delete empties the bill again, which sellOneInCash in later tests requires.
        key(main, "", KeyEvent.VK_DELETE);

        // Its labels, from the article opened for editing in the name search.
        int printed = RetailSession.read(RetailSession.receiptFile).length();
        key(main, "", KeyEvent.VK_F9);
        Search search = waitWindow(Search.class, w -> true);
        setText(find(search, JTextField.class, null), "Sok");
        click(button(search, "Izmjeni"));
        ProductForm edit = waitWindow(ProductForm.class, w -> true);
        click(button(edit, "Ispis labela"));
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).substring(printed).contains("3850009"), "the labels");
        click(button(edit, "Izlaz"));
        click(button(search, "Izlaz"));
        waitFor(() -> !search.isShowing(), "the search closed");
    }

    /**
     * Creates a customer of type F1 B2C with address, city, ZIP and OIB, and a supplier with only
     * a name. Each is found by name once saved.
     */
    @Test
    public void f_customerAndSupplier() throws Exception {
        menu("Dodaj novog kupca");
        click(button(dialog("Odabir tipa kupca"), "F1 B2C"));
        FirmSupplierForm customer = waitWindow(FirmSupplierForm.class, w -> true);
        setText(customer.jTextName, "Novi kupac");
        setText(customer.jTextAddress, "Ilica 1");
        setText(customer.jTextCity, "Zagreb");
        setText(customer.jTextZip, "10000");
        setText(customer.jTextOib, "98765432106");
        click(customer.ok);
        waitFor(() -> cell("SELECT id FROM customers WHERE name = 'Novi kupac'") != null, "the customer");

        menu("Dodaj novog dobavljača");
        FirmSupplierForm supplier = waitWindow(FirmSupplierForm.class, w -> true);
        setText(supplier.jTextName, "Dobavljač d.o.o.");
        click(supplier.ok);
        waitFor(() -> cell("SELECT id FROM suppliers WHERE name = 'Dobavljač d.o.o.'") != null, "the supplier");
    }

    @Test
    public void g_dailyReport() throws Exception {
        sellOneInCash();
        // The report is licence-gated and the program is unlicensed: its action is run directly.
        javax.swing.SwingUtilities.invokeLater(() -> button(main.getJMenuBar(), "Dnevni Izvještaj").getAction().actionPerformed(null));
        ReportsRetailForm report = waitWindow(ReportsRetailForm.class, w -> true);
        JTextArea preview = find(report, JTextArea.class, "TxtPreview");
        waitFor(() -> preview.getText().contains("GOTOVINA"), "the sale in the report");
        click(report.jBtnPrint);
        // The preview's first line, trimmed, identifies the printed copy in the receipt file.
        waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains(preview.getText().split("\n")[0].trim()), "the printed report");
        click(report.exit);
    }

    /**
     * A cash float of 100 is stored as the setting "100.00". The premises form saves the OIB it
     * was given as general.oib.
     */
    @Test
    public void h_cashFloatAndPremises() throws Exception {
        menu("Polog blagajne");
        DepositCashForm deposit = waitWindow(DepositCashForm.class, w -> true);
        setText(deposit.jTextAmount, "100");
        click(deposit.jButtonOk);
        // Read through setting(), which uses the window's own connection.
        waitFor(() -> "100.00".equals(setting("general.polog_blagajne")), "the cash float");

        menu("Podaci poslovnog prostora");
        JDialog premises = dialog("Podaci poslovnog prostora");
        setText(find(premises, JTextField.class, null), "11111111119");
        click(button(premises, "Snimi"));
        // Saving shows a message, and the message must be closed before the form goes away.
        RetailSession.closeOption(RetailSession.option());
        waitFor(() -> !premises.isShowing(), "the premises data saved");
        assertEquals("11111111119", setting("general.oib"));
    }

    @Test
    public void i_webPasswordAndTestPrint() throws Exception {
        menu("Lozinka za web");
        JDialog web = dialog("Web");
        // The password field is filled directly on the event thread, without the focus step that
        // setText performs.
        onEdt(() -> {
            find(web, JPasswordField.class, null).setText("tajna-2");
            return null;
        });
        click(button(web, "OK"));
        waitFor(() -> "tajna-2".equals(setting("webreports.izvjestaji.password")), "the web password");

        // The file's byte length before printing. Any growth of the file counts as the QR test
        // print.
        long printed = RetailSession.receiptFile.length();
        menu("Print Test QR Code");
        JDialog qr = dialog("Print QR Code");
        click(button(qr, "OK"));
        waitFor(() -> RetailSession.receiptFile.length() > printed, "the test QR print");
    }

    /**
     * Logs out and back in, then sells once to show that the new window works.
     */
    @Test
    public void j_logOff() throws Exception {
        click(button(main, "jButtonLogout"));
        waitFor(() -> !main.isShowing(), "the register window closed");
        // login returns a new register window, so total must be found again in it.
        main = RetailSession.login(main);
        total = find(main, JLabel.class, "jLabelSumPrice");
        sellOneInCash();
    }

    @Test
    public void k_newYear() throws Exception {
        click(button(main, "jButtonLogout"));
        waitFor(() -> !main.isShowing(), "the register window closed");
        // Last year is the current calendar year minus one. Every sale is moved back one year, and
        // the next login is expected to offer the transfer into a new year.
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The number of sales before the transfer; all of them must end up in last year's copy.
        int sales = ((Number) cell("SELECT COUNT(*) FROM sales")).intValue();
        Base.exec("UPDATE sales SET date = DATE_SUB(date, INTERVAL 1 YEAR)");
        // The copy database is named after the configured one, with "_" and last year appended.
        // For example, name x and last year N give x_N.
        String copy = rs.nom.dev.ugo.UgoConfig.read("db.name") + "_" + lastYear;
        try {
            // The login window is recognised as the frame holding a button named "ok". The PIN
            // 1234 is entered on its digit buttons.
            JFrame login = waitWindow(JFrame.class, w -> find((JFrame) w, javax.swing.AbstractButton.class, "ok") != null);
            for (char digit : "1234".toCharArray()) {
                click(find(login, javax.swing.AbstractButton.class, String.valueOf(digit)));
            }
            click(find(login, javax.swing.AbstractButton.class, "ok"));
            click(button(dialog("prijenos u Novu godinu"), "Da"));
            JDialog done = RetailSession.option();
            assertTrue(labelText(done).contains("Sretna Nova godina"));
            RetailSession.closeOption(done);
            // The new register window is a frame other than the old one that has a barcode field.
            main = waitWindow(JFrame.class, w -> w != main && find((JFrame) w, JTextField.class, "barcode") != null);
            // All sales moved into last year are in the copy, and the live sales table is empty.
            assertEquals(sales, ((Number) cell("SELECT COUNT(*) FROM " + copy + ".sales")).intValue());
            assertEquals(0, ((Number) cell("SELECT COUNT(*) FROM sales")).intValue());
        } finally {
            // The copy is dropped even when the test fails, so a later run can create it again. IF
            // EXISTS covers a failure that happens before the copy was made.
            Base.exec("DROP DATABASE IF EXISTS " + copy);
        }
    }

    /**
     * Joins the texts of all labels under parent, depth first and without separators. A JLabel is
     * not searched further; any other container is.
     */
    static String labelText(java.awt.Container parent) {
        StringBuilder text = new StringBuilder();
        for (java.awt.Component c : parent.getComponents()) {
            if (c instanceof JLabel) {
                text.append(((JLabel) c).getText());
            } else if (c instanceof java.awt.Container) {
                text.append(labelText((java.awt.Container) c));
            }
        }
        return text.toString();
    }
}
