/*
 * Holds fixed 14-byte rows under sparse keys from 0 to 255. Callers look a row up either with a
 * signed byte, which is read as unsigned, or with an int, which is used as is.
 */
package com.starmicronics.starioextension;

import android.util.SparseArray;

class CommandTable {
    /**
     * The byte is read as an unsigned value, so values above 0x7F look up keys 128 to 255. Any key
     * absent from the table returns null.
     */
    static byte[] getRow(byte index) {
        // Masking turns a byte of -1 into key 255, so (byte) 0xFF reaches the last row instead of
        // a negative key that holds no row.
        return rowTable.get(index & 0xFF);
    }

    /**
     * The int is not masked, so negative values or values above 255 find no row and return null.
     */
    static byte[] getRow(int index) {
        return rowTable.get(index);
    }

    /**
     * Rows differ only at positions 5, 6 and 12, and the other eleven bytes match in every row.
     * The arrays returned are the table's own entries, so a caller that writes into one changes it
     * for later lookups.
     */
    private static final SparseArray<byte[]> rowTable = new SparseArray<byte[]>() {{
        append(0, new byte[]{27, 29, 25, 17, 2, 9, 1, 27, 29, 25, 18, 2, 1, 0});
        append(1, new byte[]{27, 29, 25, 17, 2, 8, 2, 27, 29, 25, 18, 2, 1, 0});
        append(3, new byte[]{27, 29, 25, 17, 2, 7, 3, 27, 29, 25, 18, 2, 1, 0});
        append(7, new byte[]{27, 29, 25, 17, 2, 6, 4, 27, 29, 25, 18, 2, 1, 0});
        append(15, new byte[]{27, 29, 25, 17, 2, 5, 5, 27, 29, 25, 18, 2, 1, 0});
        append(16, new byte[]{27, 29, 25, 17, 2, 4, 1, 27, 29, 25, 18, 2, 2, 0});
        append(31, new byte[]{27, 29, 25, 17, 2, 4, 6, 27, 29, 25, 18, 2, 1, 0});
        append(49, new byte[]{27, 29, 25, 17, 2, 3, 2, 27, 29, 25, 18, 2, 2, 0});
        append(56, new byte[]{27, 29, 25, 17, 2, 3, 3, 27, 29, 25, 18, 2, 2, 0});
        append(63, new byte[]{27, 29, 25, 17, 2, 3, 7, 27, 29, 25, 18, 2, 1, 0});
        append(121, new byte[]{27, 29, 25, 17, 2, 2, 4, 27, 29, 25, 18, 2, 2, 0});
        append(127, new byte[]{27, 29, 25, 17, 2, 2, 8, 27, 29, 25, 18, 2, 1, 0});
        append(170, new byte[]{27, 29, 25, 17, 2, 1, 1, 27, 29, 25, 18, 2, 5, 0});
        append(238, new byte[]{27, 29, 25, 17, 2, 1, 3, 27, 29, 25, 18, 2, 3, 0});
        append(247, new byte[]{27, 29, 25, 17, 2, 1, 4, 27, 29, 25, 18, 2, 2, 0});
        append(251, new byte[]{27, 29, 25, 17, 2, 1, 5, 27, 29, 25, 18, 2, 2, 0});
        append(253, new byte[]{27, 29, 25, 17, 2, 1, 6, 27, 29, 25, 18, 2, 2, 0});
        append(254, new byte[]{27, 29, 25, 17, 2, 1, 7, 27, 29, 25, 18, 2, 2, 0});
        append(255, new byte[]{27, 29, 25, 17, 2, 1, 9, 27, 29, 25, 18, 2, 1, 0});
    }};
}
