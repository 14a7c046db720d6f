package com.starmicronics.starioextension;

import java.util.List;

class EmphasisCommand {
    /** ESC E to start, ESC F to end emphasis. */
    static void appendEmphasis(List<byte[]> commands, boolean on) {
        commands.add(new byte[] { 0x1b, (byte) (on ? 0x45 : 0x46) });
    }

    /** ESC E n, n = 1 on, 0 off. */
    static void addEmphasis(List<byte[]> commands, boolean on) {
        commands.add(new byte[] { 0x1b, 0x45, (byte) (on ? 1 : 0) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeEmphasis(List<byte[]> commands, boolean on) {
    }
}
