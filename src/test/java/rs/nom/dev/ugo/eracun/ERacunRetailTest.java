/*
 * Sends an e-invoice built from one retail item on the retail-side site, which is opened with
 * true. It then checks the stored line and the document the provider holds. The article costs
 * 10.00 a piece including tax, 3 pieces are sold, and the item carries a 10 % discount.
 */
package rs.nom.dev.ugo.eracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.ERacunStavka;
import rs.nom.dev.ugo.umodels.URetailItem;

/**
 * An e-invoice made from a retail sale's items, sent to the provider stand-in, its status read
 * back.
 */
public class ERacunRetailTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(true);
    }

    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void retailInvoiceWithDiscountIsSentAndFiscalized() throws Exception {
        Article article = new Article();
        article.set("name", "Čokolada", "kpd", "10.82.22", "tax_group_id", 1, "price_sell", new BigDecimal("10.00"),
                "amount", new BigDecimal("20"), "no_discount", 0);
        article.saveIt();
        // The gross total is 3 × 10.00 = 30.00, and 10 % off that leaves 27.00, the provider's
        // total. The net price is 8.00 a piece, so the line is 24.00 less 2.40, giving the stored
        // 21.60. The 2.40 discount appears as an Amount in the XML.
        URetailItem item = new URetailItem(article, new BigDecimal("3"));
        item.setPop(new BigDecimal("10"));

        ERacunResponse response = ERacunService.getInstance().sendERacunFromRetailItems(Arrays.asList(item),
                ERacunTestSite.customer(), null, null, null, null);
        assertTrue(response.getMessage(), response.isSuccess());

        ERacunStavka stavka = ERacunStavka.findFirst("eracun_id = ?", response.getEracunId());
        // The stored line keeps the id of the article it came from, along with the discount
        // percent.
        assertEquals(article.getLongId(), stavka.getLong("article_id"));
        assertEquals(0, new BigDecimal("21.60").compareTo(stavka.getBigDecimal("line_extension_amount")));
        assertEquals(0, new BigDecimal("10").compareTo(stavka.getBigDecimal("discount_percent")));

        PostERacunProvider provider = ERacunTestSite.provider();
        ERacunDocument doc = provider.getStatus(response.getDocumentId());
        assertEquals(0, new BigDecimal("27.00").compareTo(doc.getTotalAmount()));
        assertEquals("FISCALIZATION:OK", provider.getExternalStatus(response.getDocumentId()));
        String xml = new String(provider.getDocument(response.getDocumentId()), StandardCharsets.UTF_8);
        // 3 × 8.00 net less 10 % = 21.60
        assertTrue(xml.contains("<cbc:Amount currencyID=\"EUR\">2.40</cbc:Amount>"));
        // The number on the provider's document must match the br_racuna stored for the row.
        assertEquals(ERacun.findById(response.getEracunId()).getString("br_racuna"), doc.getDocumentNumber());
    }
}
