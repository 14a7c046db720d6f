/*
 * Renders a barcode in which each input character maps to a fixed eight-letter narrow/wide
 * pattern. render first encodes the whole input and stops with no output if any character lacks a
 * pattern. Otherwise it hands the concatenated pattern to the inherited appendBars, with a bar
 * width and a gap width chosen by thinBarWidth, and then passes the input characters as ints to
 * renderRaster. The constructor only forwards the height to BarcodeEncoder.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

class NarrowWideBarcodeEncoder extends BarcodeEncoder {
    NarrowWideBarcodeEncoder(int height) {
        super(height);
    }

    // Returns null when a character has no narrow/wide pattern.
    private static String encodeNarrowWide(@NonNull byte[] barcode) {
        // The table is rebuilt on every call, and its keys are ASCII character codes. Each byte is
        // widened with its sign, so a byte with the top bit set is negative and never matches.
        // Lowercase a to d share the patterns of A to D, so case does not change the output.
        SparseArray<String> narrowWideEncodeDictionary = new SparseArray<String>(){{
            append('$',"NnWwNnNn");
            append('+',"NnWnWnWn");
            append('-',"NnNwWnNn");
            append('.',"WnWnWnNn");
            append('/',"WnWnNnWn");
            append('0',"NnNnNwWn");
            append('1',"NnNnWwNn");
            append('2',"NnNwNnWn");
            append('3',"WwNnNnNn");
            append('4',"NnWnNwNn");
            append('5',"WnNnNwNn");
            append('6',"NwNnNnWn");
            append('7',"NwNnWnNn");
            append('8',"NwWnNnNn");
            append('9',"WnNwNnNn");
            append(':',"WnNnWnWn");
            append('A',"NnWwNwNn");
            append('B',"NwNwNnWn");
            append('C',"NnNwNwWn");
            append('D',"NnNwWwNn");
            append('a',"NnWwNwNn");
            append('b',"NwNwNnWn");
            append('c',"NnNwNwWn");
            append('d',"NnNwWwNn");
        }};

        // Example: input "A1" gives "NnWwNwNn" followed by "NnNnWwNn", 16 letters in all. An empty
        // input returns an empty string, not null, so render still goes on to appendBars with no
        // pattern.
        final StringBuilder patternStrBuffer = new StringBuilder();
        for (byte chB : barcode) {
            String ptrnStr = narrowWideEncodeDictionary.get(chB);
            if (ptrnStr == null)
                return null;

            patternStrBuffer.append(ptrnStr);
        }

        return patternStrBuffer.toString();
    }

    @Override
    public void render(@NonNull byte[] barcode, ICommandBuilder.BarcodeWidth thinBarWidth) {
        // A null array returns without output, despite the annotation.
        if (barcode == null)
            return;

        final String encodedBarcode = encodeNarrowWide(barcode);
        // One character without a pattern drops the whole barcode: nothing is appended and no
        // error is raised.
        if (encodedBarcode == null)
            return;

        // Bar width for each mode; each ExtMode entry repeats the value of the Mode with the same
        // number. Together with widthGaps below, Mode2 gives a bar of 9 and a gap of 3, and Mode7
        // gives 4 and 2.
        final Map<ICommandBuilder.BarcodeWidth, Integer> widthBars = new HashMap<ICommandBuilder.BarcodeWidth, Integer>() {{
            put(ICommandBuilder.BarcodeWidth.Mode1,  6);
            put(ICommandBuilder.BarcodeWidth.Mode2,  9);
            put(ICommandBuilder.BarcodeWidth.Mode3, 12);
            put(ICommandBuilder.BarcodeWidth.Mode4,  5);
            put(ICommandBuilder.BarcodeWidth.Mode5,  8);
            put(ICommandBuilder.BarcodeWidth.Mode6, 10);
            put(ICommandBuilder.BarcodeWidth.Mode7,  4);
            put(ICommandBuilder.BarcodeWidth.Mode8,  6);
            put(ICommandBuilder.BarcodeWidth.Mode9,  8);

            put(ICommandBuilder.BarcodeWidth.ExtMode1,  6);
            put(ICommandBuilder.BarcodeWidth.ExtMode2,  9);
            put(ICommandBuilder.BarcodeWidth.ExtMode3, 12);
            put(ICommandBuilder.BarcodeWidth.ExtMode4,  5);
            put(ICommandBuilder.BarcodeWidth.ExtMode5,  8);
            put(ICommandBuilder.BarcodeWidth.ExtMode6, 10);
            put(ICommandBuilder.BarcodeWidth.ExtMode7,  4);
            put(ICommandBuilder.BarcodeWidth.ExtMode8,  6);
            put(ICommandBuilder.BarcodeWidth.ExtMode9,  8);
        }};
        final Map<ICommandBuilder.BarcodeWidth, Integer> widthGaps = new HashMap<ICommandBuilder.BarcodeWidth, Integer>() {{
            put(ICommandBuilder.BarcodeWidth.Mode1,  2);
            put(ICommandBuilder.BarcodeWidth.Mode2,  3);
            put(ICommandBuilder.BarcodeWidth.Mode3,  4);
            put(ICommandBuilder.BarcodeWidth.Mode4,  2);
            put(ICommandBuilder.BarcodeWidth.Mode5,  3);
            put(ICommandBuilder.BarcodeWidth.Mode6,  4);
            put(ICommandBuilder.BarcodeWidth.Mode7,  2);
            put(ICommandBuilder.BarcodeWidth.Mode8,  3);
            put(ICommandBuilder.BarcodeWidth.Mode9,  4);

            put(ICommandBuilder.BarcodeWidth.ExtMode1,  2);
            put(ICommandBuilder.BarcodeWidth.ExtMode2,  3);
            put(ICommandBuilder.BarcodeWidth.ExtMode3,  4);
            put(ICommandBuilder.BarcodeWidth.ExtMode4,  2);
            put(ICommandBuilder.BarcodeWidth.ExtMode5,  3);
            put(ICommandBuilder.BarcodeWidth.ExtMode6,  4);
            put(ICommandBuilder.BarcodeWidth.ExtMode7,  2);
            put(ICommandBuilder.BarcodeWidth.ExtMode8,  3);
            put(ICommandBuilder.BarcodeWidth.ExtMode9,  4);
        }};

        appendBars(encodedBarcode, widthBars.get(thinBarWidth), widthGaps.get(thinBarWidth));
        // Each byte becomes an int with sign extension. Encoding has already succeeded, so every
        // byte is one of the table's ASCII characters and all the values are positive.
        final int[] rasterData = new int[barcode.length];
        for (int j = 0; j < barcode.length; j++) {
            rasterData[j] = barcode[j];
        }
        renderRaster(rasterData);
    }
}
