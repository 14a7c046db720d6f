/*
 * Turns 11 or 12 ASCII digits into a UPC-A module pattern and passes it to the BarcodeEncoder
 * base. render replaces the twelfth digit with one computed by CheckDigitCalculator. encodeDigits
 * then builds a string of '1' and '0' modules. render scales that string through appendBinary by a
 * width multiplier and hands the first eleven digits to renderRaster. A wrong length or a
 * non-digit byte ends render with no output.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import java.util.HashMap;
import java.util.Map;

class UpcABarcode extends BarcodeEncoder {
    UpcABarcode(int column) {
        super(column);
    }

    /**
     * Keys are ASCII '0' to '9' (0x30 to 0x39). Each pattern starts with 0 and ends with 1.
     */
    private static final SparseArray<String> leftCodes = new SparseArray<String>() {{
        append(0x30, "0001101");
        append(0x31, "0011001");
        append(0x32, "0010011");
        append(0x33, "0111101");
        append(0x34, "0100011");
        append(0x35, "0110001");
        append(0x36, "0101111");
        append(0x37, "0111011");
        append(0x38, "0110111");
        append(0x39, "0001011");
    }};

    /**
     * Each pattern is the bitwise inverse of the left one for the same digit: for '0', 0001101
     * becomes 1110010.
     */
    private static final SparseArray<String> rightCodes = new SparseArray<String>() {{
        append(0x30, "1110010");
        append(0x31, "1100110");
        append(0x32, "1101100");
        append(0x33, "1000010");
        append(0x34, "1011100");
        append(0x35, "1001110");
        append(0x36, "1010000");
        append(0x37, "1000100");
        append(0x38, "1001000");
        append(0x39, "1110100");
    }};

    /**
     * Yields 95 modules (3 + 6×7 + 5 + 6×7 + 3), or null at the first byte with no table entry.
     */
    private static String encodeDigits(byte[] code) {
        StringBuilder patternBuilder = new StringBuilder();

        patternBuilder.append("101");

        for (int i = 0; i < 6; i++) {
            String left = leftCodes.get(code[i]);
            if (left == null) {
                return null;
            }
            patternBuilder.append(left);
        }

        patternBuilder.append("01010");

        for (int i = 6; i < 12; i++) {
            String right = rightCodes.get(code[i]);
            if (right == null) {
                return null;
            }
            patternBuilder.append(right);
        }

        patternBuilder.append("101");

        return patternBuilder.toString();
    }

    @Override
    public void render(@NonNull byte[] code, final BarcodeWidth width) {
        if (code == null) {
            return;
        }
        if (code.length != 11 && code.length != 12) {
            return;
        }

        byte[] codes = new byte[12];
        // A 12-byte input's own last digit is ignored, because index 11 always receives the
        // computed digit.
        System.arraycopy(code, 0, codes, 0, 11);
        codes[11] = (byte) CheckDigitCalculator.calculateCheckDigit(code, 11);

        String pattern = encodeDigits(codes);
        if (pattern == null) {
            return;
        }

        // Mode1 to Mode5 and ExtMode1 to ExtMode5 scale each module by 2 to 6; Mode6 to Mode9 and
        // ExtMode6 to ExtMode9 use 1.
        final Map<BarcodeWidth, Integer> multiMap = new HashMap<BarcodeWidth, Integer>() {{
            put(BarcodeWidth.Mode1, 2);
            put(BarcodeWidth.Mode2, 3);
            put(BarcodeWidth.Mode3, 4);
            put(BarcodeWidth.Mode4, 5);
            put(BarcodeWidth.Mode5, 6);
            put(BarcodeWidth.Mode6, 1);
            put(BarcodeWidth.Mode7, 1);
            put(BarcodeWidth.Mode8, 1);
            put(BarcodeWidth.Mode9, 1);
            put(BarcodeWidth.ExtMode1, 2);
            put(BarcodeWidth.ExtMode2, 3);
            put(BarcodeWidth.ExtMode3, 4);
            put(BarcodeWidth.ExtMode4, 5);
            put(BarcodeWidth.ExtMode5, 6);
            put(BarcodeWidth.ExtMode6, 1);
            put(BarcodeWidth.ExtMode7, 1);
            put(BarcodeWidth.ExtMode8, 1);
            put(BarcodeWidth.ExtMode9, 1);
        }};

        appendBinary(pattern, multiMap.get(width));

        // the first 11 digits, without the check digit
        int count = 11;
        // Entries keep the raw byte values, such as 0x31 for '1', not 0 to 9.
        int[] digits = new int[11];
        for (int i = 0; i < count; i++) {
            digits[i] = codes[i];
        }
        renderRaster(digits);
    }
}
