/*
 * Sends one invoice built from an order, then makes a storno and a copy from the XML the provider
 * returns for it, passing the original's number and issue date. The storno takes the next number
 * and negates quantities and amounts. A second storno of the same original is refused with
 * ALREADY_STORNOED. The copy keeps the original's number and takes no number of its own.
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

import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.ERacunStavka;
import rs.nom.dev.ugo.models.Order;

/**
 * Storno and copy of a sent invoice, from its XML as the provider returns it.
 */
public class ERacunStornoKopijaTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
    }

    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void stornoNegatesTheOriginalOnceAndACopyKeepsItsNumber() throws Exception {
        Order order = Order.findById(1);
        // The order is 2 × 12.50 = 25.00 including tax. The storno total is therefore -25.00, and
        // its line is -2 pieces with a net amount of -20.00.
        order.placeOrder(ERacunTestSite.product("Pizza", "12.50", 1, "10.85.19"), new BigDecimal("2"));
        ERacunService service = ERacunService.getInstance();
        ERacunResponse original = service.sendERacunFromOrder(order, ERacunTestSite.customer());
        assertTrue(original.getMessage(), original.isSuccess());
        String br = original.getBrRacuna();
        PostERacunProvider provider = ERacunTestSite.provider();
        ERacunDocument doc = provider.getStatus(original.getDocumentId());
        String originalXml = new String(provider.getDocument(original.getDocumentId()), StandardCharsets.UTF_8);

        // The storno row stores the original's number as its reference, and is numbered right
        // after the original.
        ERacunResponse storno = service.sendStornoXml(originalXml, br, doc.getIssueDate());
        assertTrue(storno.getMessage(), storno.isSuccess());
        ERacun stornoRow = ERacun.findById(storno.getEracunId());
        assertEquals("Storno", stornoRow.getString("tip_poruke"));
        assertEquals(br, stornoRow.getString("reference"));
        assertEquals("2/POS1/1", stornoRow.getString("br_racuna"));
        ERacunDocument stornoDoc = provider.getStatus(storno.getDocumentId());
        assertEquals("2/POS1/1", stornoDoc.getDocumentNumber());
        assertEquals(0, new BigDecimal("-25.00").compareTo(stornoDoc.getTotalAmount()));
        String stornoXml = new String(provider.getDocument(storno.getDocumentId()), StandardCharsets.UTF_8);
        // The storno XML carries type code 384 and an InvoiceDocumentReference to the original's
        // number.
        assertTrue(stornoXml.contains("<cbc:InvoiceTypeCode>384</cbc:InvoiceTypeCode>"));
        assertTrue(stornoXml.contains("<cac:InvoiceDocumentReference><cbc:ID>" + br + "</cbc:ID>"));
        List<ERacunStavka> lines = ERacunStavka.where("eracun_id = ?", storno.getEracunId());
        assertEquals(0, new BigDecimal("-2").compareTo(lines.get(0).getBigDecimal("quantity")));
        assertEquals(0, new BigDecimal("-20.00").compareTo(lines.get(0).getBigDecimal("line_extension_amount")));

        // The same original is sent for storno a second time; this time the send fails with
        // ALREADY_STORNOED.
        ERacunResponse again = service.sendStornoXml(originalXml, br, doc.getIssueDate());
        assertFalse(again.isSuccess());
        assertEquals("ALREADY_STORNOED", again.getErrorCode());

        // The copy is sent with CopyIndicator true and the original's single line. The original
        // took number 1 and the storno took 2, so the next number is still 3 after the copy.
        ERacunResponse kopija = service.sendKopija(originalXml, br, doc.getIssueDate());
        assertTrue(kopija.getMessage(), kopija.isSuccess());
        assertEquals(br, kopija.getBrRacuna());
        String kopijaXml = new String(provider.getDocument(kopija.getDocumentId()), StandardCharsets.UTF_8);
        assertTrue(kopijaXml.contains("<cbc:CopyIndicator>true</cbc:CopyIndicator>"));
        assertEquals(1, ERacunStavka.count("eracun_id = ?", kopija.getEracunId()).intValue());
        // The copy takes no number of its own.
        assertEquals("3", ERacun.getNextBrOznRac(0L));
    }
}
