package com.starmicronics.starioextension;

import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;

import java.nio.charset.StandardCharsets;

/**
 * UPCE, JAN13 and Code128 drawn by zxing's writers. UPCE takes 7 or 8 digits and JAN13 12 or 13:
 * as for JAN8 and UPCA, a last digit given is replaced by the check digit, which zxing computes.
 * Code128 takes the data of the line mode builders ({A, {B or {C first); zxing picks the code
 * sets. The text under the bars is the data zxing encodes.
 */
class ZxingBarcode extends BarcodeEncoder {
    private final ICommandBuilder.BarcodeSymbology symbology;

    ZxingBarcode(ICommandBuilder.BarcodeSymbology symbology, int position) {
        super(position);
        this.symbology = symbology;
    }

    @Override
    public void render(byte[] data, ICommandBuilder.BarcodeWidth width) {
        String text = data == null ? null : text(data);
        if (text == null) {
            return;
        }
        boolean[] modules;
        try {
            modules = writer().encode(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        StringBuilder pattern = new StringBuilder();
        for (boolean bar : modules) {
            pattern.append(bar ? '1' : '0');
        }
        // as in the other encoders: Mode1..Mode5 and ExtMode1..ExtMode5 are 2..6 dots a module,
        // the other widths 1
        int mode = width.ordinal() % 9;
        appendBinary(pattern.toString(), mode < 5 ? mode + 2 : 1);

        int[] characters = new int[text.length()];
        for (int i = 0; i < characters.length; i++) {
            characters[i] = text.charAt(i);
        }
        renderRaster(characters);
    }

    private String text(byte[] data) {
        switch (symbology) {
            case UPCE:
                return data.length == 7 || data.length == 8 ? new String(data, 0, 7, StandardCharsets.US_ASCII) : null;
            case JAN13:
                return data.length == 12 || data.length == 13 ? new String(data, 0, 12, StandardCharsets.US_ASCII) : null;
            default:
                // The line mode form spells '%' and one character for '%' (0), FNC1..FNC4 (1..4,
                // zxing's U+00F1..U+00F4), DEL (5) and a control character (its code + 0x40).
                byte[] lineMode = BarcodeCommandWriter.encodeCode128(data);
                if (lineMode == null) {
                    return null;
                }
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < lineMode.length; i++) {
                    int c = lineMode[i];
                    if (c == '%') {
                        int escaped = lineMode[++i];
                        c = escaped == '0' ? '%' : escaped == '5' ? 0x7f
                                : escaped <= '4' ? 0xf0 + escaped - '0' : escaped - 0x40;
                    }
                    text.append((char) c);
                }
                return text.toString();
        }
    }

    private OneDimensionalCodeWriter writer() {
        switch (symbology) {
            case UPCE:
                return new UPCEWriter();
            case JAN13:
                return new EAN13Writer();
            default:
                return new Code128Writer();
        }
    }
}
