/*
 * Writes a three-line UBL invoice, loads it into the import dialog of a register that has a table
 * selected, adds the lines to that table's order, and checks the sale items stored for the order.
 * Two lines name seeded products with a different spelling, and the third names no product and is
 * expected to be left out. Both expected base prices equal the invoice's PriceAmount with the
 * line's 25 percent added: 1.60 × 1.25 = 2.00 and 2.40 × 1.25 = 3.00. The seeded product prices
 * are 1.80 and 3.00.
 */
package rs.nom.dev.ugo.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.eracun.ERacunTestSite;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;

/**
 * Lines of a UBL e-invoice matched to products by name and added to the selected table.
 */
public class ERacunXmlImportDialogTest {

    /**
     * Format arguments in order are line ID, quantity, line extension amount, item name and price
     * amount. Every line carries tax category S at 25 percent.
     */
    private static final String LINE = "<cac:InvoiceLine><cbc:ID>%d</cbc:ID><cbc:InvoicedQuantity unitCode=\"H87\">%s</cbc:InvoicedQuantity>"
            + "<cbc:LineExtensionAmount currencyID=\"EUR\">%s</cbc:LineExtensionAmount><cac:Item><cbc:Name>%s</cbc:Name>"
            + "<cac:ClassifiedTaxCategory><cbc:ID>S</cbc:ID><cbc:Percent>25</cbc:Percent></cac:ClassifiedTaxCategory></cac:Item>"
            + "<cac:Price><cbc:PriceAmount currencyID=\"EUR\">%s</cbc:PriceAmount></cac:Price></cac:InvoiceLine>";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void foundLinesLandOnTheTableAtTheInvoicePrice() throws Exception {
        // The invoice names differ from these products in case, in a hyphen for a space and in a
        // decimal comma for a dot.
        ERacunTestSite.product("Espresso", "1.80", 1, "56.30.10");
        ERacunTestSite.product("Coca Cola 0.25", "3.00", 1, "11.07.19");
        // A relative path, so the file lands in the working directory and is overwritten on each
        // run.
        File xml = new File("import.xml");
        // The lines are quantity 2 at 1.60, quantity 3 at 2.40, and one at 5.00 whose name matches
        // no product.
        Files.write(xml.toPath(), ("<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\""
                + " xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\""
                + " xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">"
                + String.format(LINE, 1, "2", "3.20", "ESPRESSO", "1.60")
                + String.format(LINE, 2, "3", "7.20", "Coca-Cola 0,25", "2.40")
                + String.format(LINE, 3, "1", "5.00", "Nepoznato", "5.00")
                + "</Invoice>").getBytes(StandardCharsets.UTF_8));

        Kasa kasa = new Kasa(1);
        kasa.setUser(User.findById(1));
        // The dialog adds to this table, and its order is where the items are read back from.
        kasa.selectedTable = Kasa.allTables.get(1);
        ERacunXmlImportDialog dialog = new ERacunXmlImportDialog(null, true, kasa);
        // The file has to be loaded before dodajNaRacun, which adds what was loaded.
        dialog.ucitaj(xml);
        dialog.dodajNaRacun();
        dialog.dispose();

        // ORDER BY id keeps insertion order, so index 0 is the espresso line.
        List<SaleItem> items = SaleItem.where("order_id = ? ORDER BY id", kasa.selectedTable.order.getId());
        assertEquals(2, items.size());
        // compareTo ignores scale, so 2 matches a stored 2.00, which BigDecimal.equals would not.
        assertEquals(0, new BigDecimal("2").compareTo(items.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("2.00").compareTo(items.get(0).getBigDecimal("base_price")));
        assertEquals(0, new BigDecimal("3").compareTo(items.get(1).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("3.00").compareTo(items.get(1).getBigDecimal("base_price")));
    }
}
