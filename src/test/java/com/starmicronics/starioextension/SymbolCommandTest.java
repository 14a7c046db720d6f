package com.starmicronics.starioextension;

import static com.starmicronics.starioextension.CommandBuilderTest.hex;
import static org.junit.Assert.assertEquals;

import com.starmicronics.starioextension.CommandBuilderFactory.Target;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeSymbology;
import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;
import com.starmicronics.starioextension.ICommandBuilder.Pdf417Level;
import com.starmicronics.starioextension.ICommandBuilder.QrCodeLevel;
import com.starmicronics.starioextension.ICommandBuilder.QrCodeModel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Barcodes, PDF417 and QR codes in the line mode and ESC/POS-style command sets. */
public class SymbolCommandTest {

    private static final byte[] DATA = "ugo".getBytes(StandardCharsets.US_ASCII);

    private static byte[] barcodeData(BarcodeSymbology symbology) {
        return (symbology == BarcodeSymbology.Code128 ? "{B12" : "12").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void lineModeBarcodesUseEscB() {
        for (Target target : new Target[] {Target.Star, Target.Printer}) {
            for (BarcodeSymbology symbology : BarcodeSymbology.values()) {
                ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(target);
                builder.appendBarcode(barcodeData(symbology), symbology, BarcodeWidth.Mode2, 40, true);
                // ESC b symbology (0x30 + ordinal), HRI '2', width '2', height 40, data, RS
                assertEquals(symbology.name(), String.format("1b62%02x32322831321e", 0x30 + symbology.ordinal()),
                        hex(builder.getCommands()));
            }
        }
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.Printer);
        builder.appendBarcode(new byte[] {'A', 0x09}, BarcodeSymbology.Code93, BarcodeWidth.Mode1, 40, false);
        // Code93 control characters go as '%' + letter: TAB is %I
        assertEquals("1b6237313128" + "412549" + "1e", hex(builder.getCommands()));
    }

    @Test
    public void escPosBarcodesUseGsK() {
        String[] codes = {"42", "41", "44", "43", "45", "46", "49", "48", "47"};
        for (BarcodeSymbology symbology : BarcodeSymbology.values()) {
            ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.Default);
            builder.appendBarcode(barcodeData(symbology), symbology, BarcodeWidth.Mode2, 40, true);
            // GS H 1, GS h 40, GS w 3, GS k m n and the data ("{B12" for Code128, else "12"), LF
            String data = symbology == BarcodeSymbology.Code128 ? "047b423132" : "023132";
            assertEquals(symbology.name(), "1d48011d68281d7703" + "1d6b" + codes[symbology.ordinal()] + data + "0a",
                    hex(builder.getCommands()));
        }
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(Target.Default);
        builder.appendBarcode(new byte[] {'{', 'C', 12, 34, '{', '1', '{', 'B', '{', '{'}, BarcodeSymbology.Code128,
                BarcodeWidth.Mode2, 40, true);
        // Code128 data goes as given: code set C with 12 and 34 as bytes, FNC1, code set B, '{'
        assertEquals("1d48011d68281d7703" + "1d6b490a" + "7b430c22" + "7b31" + "7b42" + "7b7b" + "0a",
                hex(builder.getCommands()));
    }

    @Test
    public void pdf417InLineModeAndEscPos() {
        ICommandBuilder printer = CommandBuilderFactory.createCommandBuilder(Target.Native);
        printer.appendPdf417(DATA, 4, 0, Pdf417Level.ECC2, 3, 5);
        // ESC GS x S 0 1 4 0, S 1 2, S 2 3, S 3 5, ESC GS x D 3 0 "ugo"
        assertEquals("1b1d7853300104001b1d785331021b1d785332031b1d78533305" + "1b1d78440300" + "75676f",
                hex(printer.getCommands()));

        ICommandBuilder escPos = CommandBuilderFactory.createCommandBuilder(Target.Default);
        escPos.appendPdf417(DATA, 4, 0, Pdf417Level.ECC2, 3, 5);
        // ESC Z rows (0 -> 1) level height nL nH "ugo"
        assertEquals("1b5a0102050300" + "75676f", hex(escPos.getCommands()));

        ICommandBuilder dotImpact = CommandBuilderFactory.createCommandBuilder(Target.Star);
        dotImpact.appendPdf417(DATA, 4, 0, Pdf417Level.ECC2, 3, 5);
        assertEquals("", hex(dotImpact.getCommands()));
    }

    @Test
    public void qrCodeInLineModeAndEscPos() {
        ICommandBuilder dotImpact = CommandBuilderFactory.createCommandBuilder(Target.Star);
        dotImpact.appendQrCodeWithAbsolutePosition(DATA, QrCodeModel.No2, QrCodeLevel.Q, 5, 16);
        // ESC GS A 16 0, ESC GS y S 0 2, S 1 2, S 2 5, ESC GS y D 1 0 3 0 "ugo", ESC GS y P
        assertEquals("1b1d411000" + "1b1d795330021b1d795331021b1d795332051b1d79443100" + "0300" + "75676f" + "1b1d7950",
                hex(dotImpact.getCommands()));

        ICommandBuilder escPos = CommandBuilderFactory.createCommandBuilder(Target.Default);
        escPos.appendQrCode(DATA, QrCodeModel.No2, QrCodeLevel.Q, 5);
        // GS ( k: model '2', cell 5, level '2', store "ugo", print
        assertEquals("1d286b0400314132" + "00" + "1d286b0300314305" + "1d286b0300314532"
                + "1d286b0600315030" + "75676f" + "1d286b0300315130", hex(escPos.getCommands()));
    }
}
