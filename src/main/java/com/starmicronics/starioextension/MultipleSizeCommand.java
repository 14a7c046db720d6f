package com.starmicronics.starioextension;

import java.util.List;

class MultipleSizeCommand {
    /** ESC i n1 n2: height - 1, then width - 1, each size clamped to 1..6. */
    static void appendMultiple(List<byte[]> commands, int width, int height) {
        commands.add(new byte[] { 0x1b, 0x69, (byte) (clamp(height, 6) - 1), (byte) (clamp(width, 6) - 1) });
    }

    /** GS ! n: width - 1 in the high nibble, height - 1 in the low one, each clamped to 1..8. */
    static void addMultiple(List<byte[]> commands, int width, int height) {
        commands.add(new byte[] { 0x1d, 0x21, (byte) ((clamp(width, 8) - 1) << 4 | (clamp(height, 8) - 1)) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeMultiple(List<byte[]> commands, int width, int height) {
    }

    private static int clamp(int size, int max) {
        return Math.max(1, Math.min(max, size));
    }
}
