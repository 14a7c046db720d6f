package com.starmicronics.starioextension;

import static com.starmicronics.starioextension.CommandBuilderTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.starmicronics.starioextension.CommandBuilderFactory.Target;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeSymbology;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;
import com.starmicronics.starioextension.ICommandBuilder.BitmapConverterRotation;
import com.starmicronics.starioextension.ICommandBuilder.Pdf417Level;
import com.starmicronics.starioextension.ICommandBuilder.QrCodeLevel;
import com.starmicronics.starioextension.ICommandBuilder.QrCodeModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images in every command set, and the symbols the raster builder draws itself. */
@RunWith(RobolectricTestRunner.class)
public class RasterCommandTest {

    /** 8 x 1 dots, all black. */
    private static Bitmap blackLine() {
        Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    private static String image(Target target) {
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(target);
        builder.appendBitmap(blackLine(), false);
        return hex(builder.getCommands());
    }

    @Test
    public void eachBuilderEncodesAnImageInItsOwnForm() {
        // ESC K 8 0, 8 columns of the top dot, ESC J 1
        assertEquals("1b4b0800" + "8080808080808080" + "1b4a01", image(Target.Star));
        // ESC X 8 0, 8 columns of 3 bytes, ESC I 1
        assertEquals("1b580800" + "800000800000800000800000800000800000800000800000" + "1b4901", image(Target.Printer));
        // ESC GS S 1, 1 byte wide, 1 row, 0, the row
        assertEquals("1b1d5301" + "0100" + "0100" + "00" + "ff", image(Target.Native));
        // ESC L, ESC W 0 0 8 1, ESC X 4 (raw band of its 1 row), ESC X 2 1, FF
        assertEquals("1b4c1b57000000000800" + "0100" + "1b58340101" + "ff" + "1b583201" + "0c", image(Target.Default));
        // b 1 0 and the row
        assertEquals("620100ff", image(Target.StarioPrint));
    }

    @Test
    public void aPositionedImageInPageModeUsesBands() {
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.Native);
        builder.beginPageMode(new Rect(0, 0, 64, 24), BitmapConverterRotation.Normal);
        builder.appendBitmapWithAbsolutePosition(blackLine(), true, 16);
        // ESC GS P 3 area, ESC GS A 16 0, ESC k 1 0 and 24 rows, ESC I 1
        assertEquals("1b1d50330000000040001800" + "1b1d411000" + "1b6b0100" + "ff" + "0000000000000000000000000000000000000000000000"
                + "1b4901", hex(builder.getCommands()));
    }

    /**
     * The raster lines (b nL nH data) of raster mode commands, with each ESC * r Y n NUL feed
     * kept as a line of its digits.
     */
    private static List<String> lines(byte[] commands) {
        List<String> lines = new ArrayList<String>();
        int i = 0;
        while (i < commands.length) {
            if (commands[i] == 'b') {
                int length = (commands[i + 1] & 0xff) + (commands[i + 2] & 0xff) * 256;
                lines.add(hex(Arrays.copyOfRange(commands, i + 3, i + 3 + length)));
                i += 3 + length;
            } else {
                assertEquals("1b2a7259", hex(Arrays.copyOfRange(commands, i, i + 4)));
                int end = i + 4;
                while (commands[end] != 0) {
                    end++;
                }
                lines.add("Y" + new String(commands, i + 4, end - i - 4, StandardCharsets.US_ASCII));
                i = end + 1;
            }
        }
        return lines;
    }

    @Test
    public void rasterBarcodesAreDrawnAsLines() {
        for (BarcodeSymbology symbology : BarcodeSymbology.values()) {
            ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.StarioPrint);
            String data = symbology == BarcodeSymbology.NW7 ? "A12B" : symbology == BarcodeSymbology.UPCA ? "01234567890"
                    : symbology == BarcodeSymbology.JAN13 ? "490123456789" : symbology == BarcodeSymbology.Code128 ? "{B1234567" : "1234567";
            builder.appendBarcodeWithAbsolutePosition(data.getBytes(StandardCharsets.US_ASCII), symbology, BarcodeWidth.Mode1, 3, true, 8);
            List<String> lines = lines(builder.getCommands());
            // 3 bar lines, a 2 dot feed, 24 text lines, an 8 dot feed; the position leaves the
            // first 8 dots of every line blank
            assertEquals(symbology.name(), 3 + 1 + 24 + 1, lines.size());
            assertEquals("Y2", lines.get(3));
            assertEquals("Y8", lines.get(28));
            assertEquals(lines.get(0), lines.get(2));
            assertTrue(lines.get(0).startsWith("00") && !lines.get(0).matches("0*"));
        }
    }

    @Test
    public void rasterPdf417AndQrCodeAreDrawnAsLines() {
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.StarioPrint);
        builder.appendQrCode("ugo".getBytes(StandardCharsets.US_ASCII), QrCodeModel.No2, QrCodeLevel.L, 2);
        // version 1: 21 x 21 modules of 2 dots; the top row of modules opens with a finder
        // pattern of 7 dark modules, a light one, data, a light one and another finder pattern
        List<String> qr = lines(builder.getCommands());
        assertEquals(42, qr.size());
        assertEquals("fffc33cfffc0", qr.get(0));

        builder = CommandBuilderFactory.createCommandBuilder(Target.StarioPrint);
        builder.appendPdf417("ugo".getBytes(StandardCharsets.US_ASCII), 0, 0, Pdf417Level.ECC1, 2, 3);
        List<String> pdf417 = lines(builder.getCommands());
        // every row of modules is 2 x 3 = 6 dots high and opens with the start pattern
        // 11111111 0101010 00, 2 dots per module
        assertEquals(0, pdf417.size() % 6);
        assertTrue(pdf417.get(0), pdf417.get(0).startsWith("ffff" + "3330"));
    }
}
