/*
 * Turns a run of ASCII digits into an Interleaved 2 of 5 element pattern and passes it to the
 * inherited bar and raster routines. render pads odd-length input with a leading '0' so that the
 * digits pair up. encodeInterleavedTwoOfFive then maps each pair to ten alternating elements
 * between a start and a stop pattern. The chosen BarcodeWidth picks two integers from fixed
 * tables, which go with the pattern to appendBars, and the padded digits then go to renderRaster.
 * Any byte outside '0'–'9' ends the call with nothing appended.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

class InterleavedTwoOfFiveBarcode extends BarcodeEncoder {

    InterleavedTwoOfFiveBarcode(int maxWidth) {
        super(maxWidth);
    }

    /**
     * Upper-case letters come from the first digit of each pair and lower-case letters from the
     * second, taken one position at a time in turn. This is how Interleaved 2 of 5 weaves two
     * digits together. The array must have an even length, and the method returns null at the
     * first byte with no entry. Example: the pair '0','1' gives NNWWN and wnnnw, which are woven
     * into NwNnWnWnNw.
     */
    private static String encodeInterleavedTwoOfFive(byte[] b) {
        // upper-case patterns for the first digit of each pair
        final SparseArray<String> wideElements = new SparseArray<String>() {
            {
                append(0x30, "NNWWN");
                append(0x31, "WNNNW");
                append(0x32, "NWNNW");
                append(0x33, "WWNNN");
                append(0x34, "NNWNW");
                append(0x35, "WNWNN");
                append(0x36, "NWWNN");
                append(0x37, "NNNWW");
                append(0x38, "WNNWN");
                append(0x39, "NWNWN");
            }
        };
        // lower-case patterns for the second digit of each pair
        final SparseArray<String> narrowElements = new SparseArray<String>() {
            {
                append(0x30, "nnwwn");
                append(0x31, "wnnnw");
                append(0x32, "nwnnw");
                append(0x33, "wwnnn");
                append(0x34, "nnwnw");
                append(0x35, "wnwnn");
                append(0x36, "nwwnn");
                append(0x37, "nnnww");
                append(0x38, "wnnwn");
                append(0x39, "nwnwn");
            }
        };
        StringBuilder sbElements = new StringBuilder();
        // Start pattern. The result is 4 characters plus 10 per digit pair plus 3, so four digits
        // give 27 characters.
        sbElements.append("NnNn");
        for (int i = 0; i < b.length; i += 2) {
            String wideElement = wideElements.get(b[i]);
            // b[i + 1] is in range because render pads the array to an even length. A byte above
            // 0x7F widens to a negative key and matches neither table.
            String narrowElement = narrowElements.get(b[i + 1]);
            if (wideElement == null || narrowElement == null) {
                // wrong characters
                return null;
            }

            // Alternating between the two patterns keeps each digit's five elements in order while
            // the two digits interleave.
            sbElements.append(wideElement.substring(0, 1));
            sbElements.append(narrowElement.substring(0, 1));
            sbElements.append(wideElement.substring(1, 2));
            sbElements.append(narrowElement.substring(1, 2));
            sbElements.append(wideElement.substring(2, 3));
            sbElements.append(narrowElement.substring(2, 3));
            sbElements.append(wideElement.substring(3, 4));
            sbElements.append(narrowElement.substring(3, 4));
            sbElements.append(wideElement.substring(4, 5));
            sbElements.append(narrowElement.substring(4, 5));
        }
        // Stop pattern. An empty array yields only the start and stop patterns, NnNnWnN.
        sbElements.append("WnN");
        return sbElements.toString();
    }

    @Override
    public void render(@NonNull byte[] data, ICommandBuilder.BarcodeWidth width) {
        if (data == null) {
            return;
        }

        byte[] actualData;
        // Odd counts get a leading 0x30 so that every digit has a partner. For example, 0x31 0x32
        // 0x33 becomes 0x30 0x31 0x32 0x33.
        if (data.length % 2 != 0) {
            // starts with 0x30
            actualData = new byte[data.length + 1];
            actualData[0] = 0x30;
            System.arraycopy(data, 0, actualData, 1, data.length);
        } else {
            actualData = data;
        }

        String encoded = encodeInterleavedTwoOfFive(actualData);
        // A non-digit byte anywhere in the data stops rendering, and neither appendBars nor
        // renderRaster is called.
        if (encoded == null) {
            return;
        }

        // Per-width integer passed as the second argument of appendBars. Each ExtMode entry
        // repeats the value of the Mode with the same number.
        final Map<ICommandBuilder.BarcodeWidth, Integer> characterCount =
                new HashMap<ICommandBuilder.BarcodeWidth, Integer>() {
                    {
                        put(ICommandBuilder.BarcodeWidth.Mode1, 5);
                        put(ICommandBuilder.BarcodeWidth.Mode2, 10);
                        put(ICommandBuilder.BarcodeWidth.Mode3, 15);
                        put(ICommandBuilder.BarcodeWidth.Mode4, 4);
                        put(ICommandBuilder.BarcodeWidth.Mode5, 8);
                        put(ICommandBuilder.BarcodeWidth.Mode6, 12);
                        put(ICommandBuilder.BarcodeWidth.Mode7, 6);
                        put(ICommandBuilder.BarcodeWidth.Mode8, 9);
                        put(ICommandBuilder.BarcodeWidth.Mode9, 12);
                        put(ICommandBuilder.BarcodeWidth.ExtMode1, 5);
                        put(ICommandBuilder.BarcodeWidth.ExtMode2, 10);
                        put(ICommandBuilder.BarcodeWidth.ExtMode3, 15);
                        put(ICommandBuilder.BarcodeWidth.ExtMode4, 4);
                        put(ICommandBuilder.BarcodeWidth.ExtMode5, 8);
                        put(ICommandBuilder.BarcodeWidth.ExtMode6, 12);
                        put(ICommandBuilder.BarcodeWidth.ExtMode7, 6);
                        put(ICommandBuilder.BarcodeWidth.ExtMode8, 9);
                        put(ICommandBuilder.BarcodeWidth.ExtMode9, 12);
                    }
                };

        // Third appendBars argument. Within each group of three modes the two tables keep a fixed
        // ratio: 2.5 for Mode1–3 (5/2, 10/4, 15/6), 2 for Mode4–6 and 3 for Mode7–9.
        final Map<ICommandBuilder.BarcodeWidth, Integer> widthMultiplier =
                new HashMap<ICommandBuilder.BarcodeWidth, Integer>() {
                    {
                        put(ICommandBuilder.BarcodeWidth.Mode1, 2);
                        put(ICommandBuilder.BarcodeWidth.Mode2, 4);
                        put(ICommandBuilder.BarcodeWidth.Mode3, 6);
                        put(ICommandBuilder.BarcodeWidth.Mode4, 2);
                        put(ICommandBuilder.BarcodeWidth.Mode5, 4);
                        put(ICommandBuilder.BarcodeWidth.Mode6, 6);
                        put(ICommandBuilder.BarcodeWidth.Mode7, 2);
                        put(ICommandBuilder.BarcodeWidth.Mode8, 3);
                        put(ICommandBuilder.BarcodeWidth.Mode9, 4);
                        put(ICommandBuilder.BarcodeWidth.ExtMode1, 2);
                        put(ICommandBuilder.BarcodeWidth.ExtMode2, 4);
                        put(ICommandBuilder.BarcodeWidth.ExtMode3, 6);
                        put(ICommandBuilder.BarcodeWidth.ExtMode4, 2);
                        put(ICommandBuilder.BarcodeWidth.ExtMode5, 4);
                        put(ICommandBuilder.BarcodeWidth.ExtMode6, 6);
                        put(ICommandBuilder.BarcodeWidth.ExtMode7, 2);
                        put(ICommandBuilder.BarcodeWidth.ExtMode8, 3);
                        put(ICommandBuilder.BarcodeWidth.ExtMode9, 4);
                    }
                };

        // width must be one of the keys listed above, because both Integer lookups are unboxed for
        // this call.
        appendBars(encoded, characterCount.get(width), widthMultiplier.get(width));

        // Widens each byte to int for renderRaster. It receives the padded digits, so odd-length
        // input arrives with its added leading 0x30.
        int[] dataAsInt = new int[actualData.length];
        for (int i = 0; i < actualData.length; i++) {
            dataAsInt[i] = actualData[i];
        }

        renderRaster(dataAsInt);
    }
}
