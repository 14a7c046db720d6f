package com.starmicronics.starioextension;

import java.util.List;

class LineSpaceCommand {
    /** ESC 3 n, n clamped to 0..255. */
    static void appendLineSpace(List<byte[]> commands, int space) {
        commands.add(new byte[] { 0x1b, 0x33, (byte) clamp(space) });
    }

    /** ESC 3 n, n clamped to 0..255. */
    static void addLineSpace(List<byte[]> commands, int space) {
        commands.add(new byte[] { 0x1b, 0x33, (byte) clamp(space) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeLineSpace(List<byte[]> commands, int space) {
    }

    private static int clamp(int space) {
        return Math.max(0, Math.min(255, space));
    }
}
