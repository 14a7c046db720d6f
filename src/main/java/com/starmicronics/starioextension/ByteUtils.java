package com.starmicronics.starioextension;

class ByteUtils {
    /** The byte read as 0..255. */
    static int toUnsigned(byte value) {
        return value & 0xff;
    }
}
