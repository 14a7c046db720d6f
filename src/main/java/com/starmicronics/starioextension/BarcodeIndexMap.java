/*
 * Maps a code from 0x00 to 0x0F to a second number through a fixed sparse table; for example 0x05
 * gives 0x10 (16).
 */
package com.starmicronics.starioextension;

import android.util.SparseArray;

class BarcodeIndexMap {
    static int mapIndex(int code) {
        // Every value here is also a key of CommandTable's row table, such as 0x0a giving 121.
        return codeIndexMap.get(code);
    }

    private static final SparseArray<Integer> codeIndexMap = new SparseArray<Integer>() {{
        append(0x00, 0);
        append(0x01, 1);
        append(0x02, 3);
        append(0x03, 7);
        append(0x04, 0xf);
        append(0x05, 0x10);
        append(0x06, 0x1f);
        append(0x07, 0x31);
        append(0x08, 0x38);
        append(0x09, 0x3f);
        append(0x0a, 0x79);
        append(0x0b, 0x7f);
        append(0x0c, 0xaa);
        append(0x0d, 0xee);
        append(0x0e, 0xf7);
        append(0x0f, 0xfb);
    }};
}
