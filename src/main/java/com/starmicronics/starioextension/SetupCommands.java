/*
 * Appends fixed printer setup sequences; each method adds one array except addInitAndCodes, which
 * adds three in order.
 */
package com.starmicronics.starioextension;

import java.util.List;

class SetupCommands {

    static void addInitialize(List<byte[]> list) {
        byte[] commandInitialize = new byte[] { 0x1B, 0x40 };  // ESC @
        list.add(commandInitialize);
    }

    /**
     * Emits the same ESC @ bytes as addInitialize.
     */
    static void addInitializeAlt(List<byte[]> list) {
        byte[] commandInitialize = new byte[] { 0x1B, 0x40 };  // ESC @
        list.add(commandInitialize);
    }

    static void addRasterModeStart(List<byte[]> list) {
        // The three commands are packed into one array in a fixed order, so they reach the list as
        // a single entry.
        byte[] commandEnterRaster = new byte[] {
                0x1B, 0x2a, 0x72, 0x41,              // ESC * r A
                0x1B, 0x2A, 0x72, 0x50, 0x30, 0x00,  // ESC * r P 0 0
                0x1B, 0x2A, 0x72, 0x45, 0x31, 0x00   // ESC * r E 1 0
        };

        list.add(commandEnterRaster);
    }

    /**
     * The ESC @ reset is added first so that it does not undo the line spacing and justification
     * set after it.
     */
    static void addInitAndCodes(List<byte[]> list) {
        byte[] commandResetBegin     = new byte[] { 0x1B, 0x40 };             // ESC @
        byte[] commandSetLinespacing = new byte[] { 0x1D, 0x50, (byte)0xB4, (byte)0xB4 }; // GS P 0xB4 0xB4
        byte[] commandSetJustify     = new byte[] { 0x1c, 0x43, 0x31 };       // FS C 1

        list.add(commandResetBegin);
        list.add(commandSetLinespacing);
        list.add(commandSetJustify);
    }
}
