/*
 * Sends e-invoices built from table orders through ERacunService to the provider that
 * ERacunTestSite sets up. It then checks the stored ERacun and ERacunStavka rows and what the
 * provider holds for each document. The three tests share one class-wide database, so each uses
 * its own order (ids 1, 2 and 3) and adds its own products. The refused-send test swaps in a wrong
 * API key and reloads the service. Its finally block restores both, so any test running after it
 * sends with the right key.
 */
package rs.nom.dev.ugo.eracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.ERacunStavka;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;

/**
 * An e-invoice made from a table's order, sent to the provider stand-in, its status read back.
 */
public class ERacunOrderTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
    }

    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void orderInvoiceIsSentNumberedStoredAndFiscalized() throws Exception {
        // The last argument is the classification code that later appears in the UBL XML as
        // ItemClassificationCode.
        int ribe = ERacunTestSite.product("Riba", "25.00", 1, "10.85.12");
        int sok = ERacunTestSite.product("Sok", "3.00", 2, "11.07.19");
        Order order = Order.findById(1);
        // The order is 2 × 25.00 and 1 × 3.00, prices that include tax. The first line's stored
        // net amount is 40.00, and the provider's total is 50.00 + 3.00 = 53.00.
        order.placeOrder(ribe, new BigDecimal("2"));
        order.placeOrder(sok, BigDecimal.ONE);

        // The expected number is one past the count of rows that already have a number, followed
        // by "/POS1/1". With no numbered row yet, it is "1/POS1/1".
        String number = (ERacun.count("br_racuna IS NOT NULL") + 1) + "/POS1/1";
        ERacunResponse response = ERacunService.getInstance().sendERacunFromOrder(order,
                ERacunTestSite.customer(), null, "NAR-7", null, "Hvala");
        assertTrue(response.getMessage(), response.isSuccess());
        assertEquals(number, response.getBrRacuna());

        ERacun eracun = ERacun.findByDocumentId(response.getDocumentId());
        assertEquals("SENT", eracun.getString("status"));
        assertEquals("Invoice", eracun.getString("tip_poruke"));
        assertEquals(ERacunTestSite.CUSTOMER_OIB, eracun.getString("oib_receiver"));
        List<ERacunStavka> stavke = ERacunStavka.where("eracun_id = ? ORDER BY id", eracun.getId());
        assertEquals(2, stavke.size());
        // compareTo is used instead of equals, so 40.00 matches whatever scale the column returns.
        assertEquals(0, new BigDecimal("40.00").compareTo(stavke.get(0).getBigDecimal("line_extension_amount")));

        PostERacunProvider provider = ERacunTestSite.provider();
        ERacunDocument doc = provider.getStatus(response.getDocumentId());
        assertEquals(number, doc.getDocumentNumber());
        assertEquals(0, new BigDecimal("53.00").compareTo(doc.getTotalAmount()));
        assertEquals("OK", provider.getInternalStatus(response.getDocumentId()));
        assertEquals("FISCALIZATION:OK", provider.getExternalStatus(response.getDocumentId()));
        // The XML the provider returns must be identical to the ubl_xml kept in the row.
        String xml = new String(provider.getDocument(response.getDocumentId()), StandardCharsets.UTF_8);
        assertEquals(eracun.getString("ubl_xml"), xml);
        // The attachment name uses the number with slashes turned into hyphens: "1/POS1/1" gives
        // racun_1-POS1-1.pdf.
        assertTrue(xml.contains("filename=\"racun_" + number.replace("/", "-") + ".pdf\""));
        assertTrue(xml.contains("<cbc:ItemClassificationCode listID=\"CG\">10.85.12</cbc:ItemClassificationCode>"));
    }

    @Test
    public void refusedSendIsKeptAsErrorWithTheProvidersMessage() throws Exception {
        int kava = ERacunTestSite.product("Kava", "2.00", 2, "10.83.12");
        Order order = Order.findById(2);
        order.placeOrder(kava, BigDecimal.ONE);
        // With a wrong key the provider refuses the send with 401. The row is still stored, with
        // status ERROR, that error code and no line items.
        UgoConfig.writeGlobal("general.eracun.api_key", "wrong");
        ERacunService.getInstance().reload();
        try {
            ERacunResponse response = ERacunService.getInstance().sendERacunFromOrder(order, ERacunTestSite.customer());
            assertFalse(response.isSuccess());
            assertEquals("401", response.getErrorCode());
            ERacun eracun = ERacun.findFirst("status = ?", "ERROR");
            assertEquals("401", eracun.getString("error_code"));
            assertEquals(0, ERacunStavka.count("eracun_id = ?", eracun.getId()).intValue());
        } finally {
            UgoConfig.writeGlobal("general.eracun.api_key", ERacunTestSite.KEY);
            ERacunService.getInstance().reload();
        }
    }

    @Test
    public void tableSoldAsEInvoiceIsStoredAsSent() throws Exception {
        Customer kupac = new Customer();
        kupac.set("name", "Kupac d.o.o.", "oib", ERacunTestSite.CUSTOMER_OIB, "address", "Riva 2", "city", "Split", "zip", "21000");
        kupac.saveIt();
        Order order = Order.findById(3);
        order.placeOrder(ERacunTestSite.product("Juha", "4.00", 1, "10.89.11"), BigDecimal.ONE);

        // sellERacun returns the new sale's id. The sale row points to its e-invoice through
        // eracun_id, and that invoice must be stored as SENT.
        long saleId = Sale.sellERacun(order, PaymentType.ID_CASH, kupac.getLongId(), User.findById(1), null, null, null);
        assertTrue(saleId > 0);
        ERacun eracun = ERacun.findById(Sale.findById(saleId).get("eracun_id"));
        assertEquals("SENT", eracun.getString("status"));
        assertEquals("OK", ERacunTestSite.provider().getInternalStatus(eracun.getString("document_id")));
    }
}
