/*
 * Checks that stock of a raw article leaves through a product's normative once its e-invoice gets
 * a status from the provider. The test builds an article with stock and a product whose normative
 * uses 0.3 of it, then orders two of the product and sends the e-invoice. It asks the sync dialog
 * for the invoice's state before and after the provider's statuses are stored. After the statuses
 * are stored it reads the resulting stock line from the receivings tables. obradjeno() builds a
 * fresh dialog each time, presses its load button and reads the last cell of the first row; find()
 * walks the component tree to reach the dialog's controls.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.eracun.ERacunDocument;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.eracun.ERacunTestSite;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.User;

/**
 * Stock of the ingredients of e-invoiced products: once the invoice is fiscalized its lines go to
 * a stock document and the sync dialog shows them as done.
 */
public class SkladisteSyncDialogTest {

    /**
     * Runs once for the class: opens the e-invoice test site with false and sets the desktop
     * view's static user to user 1, so code reading UgoDesktopView.user sees that user.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
        UgoDesktopView.user = User.findById(1);
    }

    /**
     * Closes the test site after every test of the class has run.
     */
    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void fiscalizedInvoiceLinesLeaveStockThroughTheirNormative() throws Exception {
        Article flour = new Article();
        // Ten units in stock at a buy price of 1.00, with isService 0, so the article is a stocked
        // good and not a service.
        flour.set("name", "Brašno", "amount", new BigDecimal("10"), "price_buy", new BigDecimal("1.00"), "isService", 0);
        flour.saveIt();
        int pizza = ERacunTestSite.product("Pizza", "10.00", 1, "10.85.19");
        // Normative line: each pizza takes 0.3 of flour, so the two pizzas ordered below take 0.6.
        Base.exec("INSERT INTO product_items (product_id, article_id, amount) VALUES (?, ?, ?)", pizza, flour.getId(), 0.3);
        Order order = Order.findById(1);
        order.placeOrder(pizza, new BigDecimal("2"));
        ERacunResponse sent = ERacunService.getInstance().sendERacunFromOrder(order, ERacunTestSite.customer());
        assertTrue(sent.getMessage(), sent.isSuccess());
        // Right after sending, the stored status does not take part in the sync, so the dialog's
        // last column holds the refusal text and not "DA".
        assertEquals("NE - status ne ulazi u sinkronizaciju", obradjeno());

        // The status read back from the provider, as ERacunService.checkStatus stores it
        ERacunDocument doc = ERacunTestSite.provider().getStatus(sent.getDocumentId());
        // Storing the provider's statuses on the invoice is the only step between the two dialog
        // reads, and the stock line is checked only after it.
        ERacun.findByDocumentId(sent.getDocumentId()).updateStatuses(doc.getInternalStatus(), doc.getExternalStatus());

        // The stock document is the receiving of type 6 whose note is "ERACUN_ID:" followed by the
        // invoice's id; its line for the flour holds the amount moved.
        Object moved = Base.firstCell("SELECT ri.amount FROM receiving_items ri JOIN receivings r ON ri.receiving_id = r.id"
                + " WHERE r.type = 6 AND r.note = ? AND ri.article_id = ?", "ERACUN_ID:" + sent.getEracunId(), flour.getId());
        // 2 pizzas × 0.3 = 0.6 leaves stock, stored as −0.6; compareTo ignores scale, so −0.60 or
        // −0.600 also match.
        assertEquals(0, new BigDecimal("-0.6").compareTo((BigDecimal) moved));
        assertEquals("DA", obradjeno());
    }

    /**
     * The "Obrađeno" column of the dialog's overview by e-invoice, after "Učitaj" (on this thread,
     * which holds the database connection the dialog reads through).
     */
    private static String obradjeno() {
        // Built without an owner window, on the calling thread, so its load reads through the
        // connection this thread holds.
        SkladisteSyncDialog dialog = new SkladisteSyncDialog(null, false);
        find(dialog.getContentPane(), AbstractButton.class, "Učitaj").doClick();
        JTable table = find(dialog.getContentPane(), JTable.class, "Obrađeno");
        // Row 0 is taken as the invoice sent above; the column count minus one is the "Obrađeno"
        // column that find matched on.
        String value = (String) table.getValueAt(0, table.getColumnCount() - 1);
        // Disposed after each read, so the next call builds and loads a new dialog instead of
        // reusing stale rows.
        dialog.dispose();
        return value;
    }

    /**
     * Depth-first search of the container tree. Buttons match on their text; any other component
     * of the wanted type is cast to JTable and matches when its last column's name equals the
     * text, so only AbstractButton and JTable may be asked for. Returns null when nothing matches.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (c instanceof AbstractButton ? text.equals(((AbstractButton) c).getText())
                    : ((JTable) c).getColumnName(((JTable) c).getColumnCount() - 1).equals(text))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
