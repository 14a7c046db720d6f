package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeSymbology;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The raster encoders' bars are read back with zxing's readers, which check the symbols and
 * check digits independently.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeEncoderTest {

    private static String decode(BarcodeSymbology symbology, String data, OneDReader reader, Map<DecodeHintType, Object> hints) throws Exception {
        BarcodeEncoder encoder = BarcodeEncoder.EncoderFactory.create(symbology, 40);
        encoder.render(data.getBytes(StandardCharsets.US_ASCII), BarcodeWidth.Mode2);
        byte[] bars = encoder.getBuffer();
        assertEquals((encoder.getBitLength() + 7) / 8, bars.length);
        assertEquals(24 * bars.length, encoder.getRaster().length);

        BitArray row = new BitArray(encoder.getBitLength() + 80);
        for (int x = 0; x < encoder.getBitLength(); x++) {
            if ((bars[x / 8] & (0x80 >> (x % 8))) != 0) {
                row.set(x);
            }
        }
        return reader.decodeRow(0, row, hints).getText();
    }

    @Test
    public void eanAndUpcRecomputeTheCheckDigit() throws Exception {
        assertEquals("12345670", decode(BarcodeSymbology.JAN8, "12345679", new EAN8Reader(), null));
        assertEquals("012345678905", decode(BarcodeSymbology.UPCA, "01234567890", new UPCAReader(), null));
    }

    @Test
    public void zxingDrawsUpcEJan13AndCode128() throws Exception {
        assertEquals("01234565", decode(BarcodeSymbology.UPCE, "0123456", new UPCEReader(), null));
        assertEquals("4901234567894", decode(BarcodeSymbology.JAN13, "4901234567890", new EAN13Reader(), null));
        // code set B, then code set C with 12, 34 and 56 as bytes
        assertEquals("No.123456", decode(BarcodeSymbology.Code128, "{BNo.{C\f\"8", new Code128Reader(), null));
    }

    @Test
    public void code93CarriesItsCheckSymbols() throws Exception {
        assertEquals("TEST93", decode(BarcodeSymbology.Code93, "TEST93", new Code93Reader(), null));
    }

    @Test
    public void code39AndNw7UseNarrowAndWideBars() throws Exception {
        assertEquals("CODE-39", decode(BarcodeSymbology.Code39, "CODE-39", new Code39Reader(), null));
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, Boolean.TRUE);
        assertEquals("A12345B", decode(BarcodeSymbology.NW7, "A12345B", new CodaBarReader(), hints));
    }

    @Test
    public void itfPadsAnOddCountWithALeadingZero() throws Exception {
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.ALLOWED_LENGTHS, new int[] {6});
        assertEquals("012345", decode(BarcodeSymbology.ITF, "12345", new ITFReader(), hints));
    }

    @Test
    public void textIsCentredUnderTheBarsAndUnencodableDataDrawsNothing() {
        BarcodeEncoder encoder = BarcodeEncoder.EncoderFactory.create(BarcodeSymbology.JAN8, 0);
        encoder.render("1234567".getBytes(StandardCharsets.US_ASCII), BarcodeWidth.Mode1);
        // 67 modules of 2 dots, 8 digits of 8 dots: the text starts at (134 - 64) / 2 = 35.
        int rowBytes = 17;
        byte[] raster = encoder.getRaster();
        int leftmost = Integer.MAX_VALUE;
        int rightmost = -1;
        for (int i = 0; i < raster.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((raster[i] & (0x80 >> bit)) != 0) {
                    leftmost = Math.min(leftmost, (i % rowBytes) * 8 + bit);
                    rightmost = Math.max(rightmost, (i % rowBytes) * 8 + bit);
                }
            }
        }
        assertTrue(leftmost >= 35 && rightmost < 35 + 64);

        BarcodeEncoder letters = BarcodeEncoder.EncoderFactory.create(BarcodeSymbology.JAN8, 0);
        letters.render("12345AB".getBytes(StandardCharsets.US_ASCII), BarcodeWidth.Mode1);
        assertNull(letters.getBuffer());
        BarcodeEncoder code128 = BarcodeEncoder.EncoderFactory.create(BarcodeSymbology.Code128, 0);
        code128.render("123".getBytes(StandardCharsets.US_ASCII), BarcodeWidth.Mode1);
        assertNull(code128.getBuffer());
    }
}
