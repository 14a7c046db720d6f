package com.starmicronics.starioextension;

import java.util.List;

class UnderLineCommand {
    /** ESC - n, n = 1 on, 0 off. */
    static void appendUnderLine(List<byte[]> commands, boolean on) {
        commands.add(new byte[] { 0x1b, 0x2d, (byte) (on ? 1 : 0) });
    }

    /** ESC - n, n = 1 on, 0 off. */
    static void addUnderLine(List<byte[]> commands, boolean on) {
        commands.add(new byte[] { 0x1b, 0x2d, (byte) (on ? 1 : 0) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeUnderLine(List<byte[]> commands, boolean on) {
    }
}
