/*
 * Builds UBL invoice XML from an order holding two lunches at 15.00 and checks the due date,
 * references, attachment link and total it carries. It also renders that XML to PDF and reads the
 * text back with PDFBox. A second test switches on transfer of tax liability and checks that VAT
 * drops out of the total. Both tests share the order and site that the class setup creates once.
 */
package rs.nom.dev.ugo.eracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.models.Order;

/**
 * The UBL XML an order exports (due date, references, attachment link) and the PDF made from it;
 * transfer of tax liability (PPO) turns the VAT into category AE at 0 %.
 */
public class UBLExportPdfTest {

    /**
     * Shared by both tests and filled once in setUp; neither test changes its items.
     */
    private static Order order;

    @BeforeClass
    public static void setUp() throws Exception {
        ERacunTestSite.open(false);
        order = Order.findById(1);
        // Tax group 1 is 25 %, so two items at 15.00 make a payable amount of 30.00 with VAT
        // included.
        order.placeOrder(ERacunTestSite.product("Ručak", "15.00", 1, "56.10.11"), new BigDecimal("2"));
    }

    @AfterClass
    public static void tearDown() {
        ERacunTestSite.close();
    }

    @Test
    public void exportedXmlCarriesTheChosenDueDateAndItsPdfShowsTheInvoice() throws Exception {
        Date due = new SimpleDateFormat("yyyy-MM-dd").parse("2031-03-15");
        String xml = UBLXmlBuilder.generateUBLXmlFromOrder(order, due, ERacunTestSite.customer(),
                "https://example.org/prilog.pdf", null, "NAR-1", "OTP-2");
        assertTrue(xml.contains("<cbc:ID>1/POS1/1</cbc:ID>"));
        assertTrue(xml.contains("<cbc:DueDate>2031-03-15</cbc:DueDate>"));
        // The order reference must follow its opening tag on the next line with two-space
        // indentation, so the check depends on the builder's output formatting.
        assertTrue(xml.contains("<cac:OrderReference>\n  <cbc:ID>NAR-1</cbc:ID>"));
        assertTrue(xml.contains("<cbc:URI>https://example.org/prilog.pdf</cbc:URI>"));
        assertTrue(xml.contains("<cbc:PayableAmount currencyID=\"EUR\">30.00</cbc:PayableAmount>"));

        // The PDF is generated in memory and parsed back; the due date is expected in the
        // day.month.year form, 15.03.2031.
        try (PDDocument pdf = Loader.loadPDF(ERacunPdfGenerator.generatePdfToBytes(xml))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("1/POS1/1"));
            assertTrue(text, text.contains("15.03.2031"));
            assertTrue(text, text.contains("30.00 EUR"));
        }
        // a received invoice that names a DTD is shown without the DTD being fetched
        String withDtd = xml.replaceFirst("<Invoice", "<!DOCTYPE Invoice SYSTEM \"invoice.dtd\">\n<Invoice");
        try (PDDocument pdf = Loader.loadPDF(ERacunPdfGenerator.generatePdfToBytes(withDtd))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("1/POS1/1"));
        }
        // Writes to a file in the working directory and reads it back to check the
        // incoming-invoice heading.
        File sample = new File("eracun_test.pdf");
        ERacunPdfGenerator.generatePdf("", sample, false);
        try (PDDocument pdf = Loader.loadPDF(sample)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Ulazni e-ra"));
        }
    }

    @Test
    public void transferOfTaxLiabilityInvoicesNetAmountsWithoutVat() throws Exception {
        // PPO mode is static state on the builder, so the finally block resets it and the other
        // test keeps seeing normal VAT.
        UBLXmlBuilder.setPpoMode(true);
        try {
            String xml = UBLXmlBuilder.generateUBLXmlFromOrder(order, new Date(), ERacunTestSite.customer(), null,
                    null, null, null);
            assertTrue(xml.contains("<cbc:ID>AE</cbc:ID>"));
            assertTrue(xml.contains("<cbc:TaxAmount currencyID=\"EUR\">0.00</cbc:TaxAmount>"));
            // The net amount is the gross total without its 25 %: 30.00 / 1.25 = 24.00, with the
            // tax amount at 0.00.
            assertTrue(xml.contains("<cbc:PayableAmount currencyID=\"EUR\">24.00</cbc:PayableAmount>"));
        } finally {
            UBLXmlBuilder.resetPpoMode();
        }
    }
}
