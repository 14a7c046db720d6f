/*
 * Starts the program with two articles and sells both through the keyboard; milk carries a return
 * fee of 0.10. The expected total of 2.80 is 1.50 + 1.20 + 0.10, so the fee is added to the bill.
 * After F8 the test waits for the receipt in the receipt file, then checks the sale, its lines and
 * the stock in the database.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.javalite.activejdbc.Base;
import org.junit.Test;

/**
 * The retail program from its start: log in, two articles by barcode with an unknown barcode in
 * between, paid in cash with F8. The sale, its lines, the stock, and the receipt on the printer.
 */
public class RetailSaleTest {

    @Test
    public void sellsByBarcodeAndCash() throws Exception {
        JFrame main = RetailSession.startAndLogin(
                "INSERT INTO articles (id, barcode, name, display, unit, tax_group_id, amount, price_sell, feedback_compensation) VALUES"
                + " (1, '3850001', 'Kruh', 'Kruh', 'kom', 1, 10, 1.50, 0), (2, '3850002', 'Mlijeko', 'Mlijeko', 'l', 1, 5, 1.20, 0.10)");

        RetailSession.key(main, "3850001", KeyEvent.VK_ENTER);
        // 999 matches no article, so only a warning appears and no line is added.
        RetailSession.key(main, "999", KeyEvent.VK_ENTER);
        JLabel warning = RetailSession.find(main, JLabel.class, "jLabelWarrning");
        RetailSession.waitFor(() -> warning.getText().contains("barcod"), "the unknown-barcode warning");
        RetailSession.key(main, "3850002", KeyEvent.VK_ENTER);
        JLabel total = RetailSession.find(main, JLabel.class, "jLabelSumPrice");
        // The total may be shown with either decimal separator.
        RetailSession.waitFor(() -> "2.80".equals(total.getText()) || "2,80".equals(total.getText()), "the total 2.80");

        RetailSession.key(main, "", KeyEvent.VK_F8);
        RetailSession.waitFor(() -> RetailSession.read(RetailSession.receiptFile).contains("Mlijeko"), "the receipt");

        assertEquals(0, new BigDecimal("2.80").compareTo((BigDecimal) Base.firstCell("SELECT price FROM sales WHERE payment_type_id = 1")));
        // Two lines only: the unknown barcode added none.
        assertEquals(2L, Base.count("retail_items").longValue());
        // The stock goes from 10 to 9 for bread and from 5 to 4 for milk.
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) Base.firstCell("SELECT amount FROM articles WHERE id = 1")));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) Base.firstCell("SELECT amount FROM articles WHERE id = 2")));
        assertTrue(RetailSession.read(RetailSession.receiptFile).contains("Kruh"));
        assertTrue(total.getText().matches("0[.,]00"));
    }
}
