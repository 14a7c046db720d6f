package com.starmicronics.starioextension;

import java.util.List;

class AbsolutePositionCommand {
    /** ESC GS A nL nH, the position in dots from the left margin (negative counts as 0). */
    static void appendAbsolutePosition(List<byte[]> commands, int position) {
        position = Math.max(0, position);
        commands.add(new byte[] { 0x1b, 0x1d, 0x41, (byte) (position % 256), (byte) (position / 256) });
    }

    /** ESC $ nL nH, the position in dots from the left margin (negative counts as 0). */
    static void addAbsolutePosition(List<byte[]> commands, int position) {
        position = Math.max(0, position);
        commands.add(new byte[] { 0x1b, 0x24, (byte) (position % 256), (byte) (position / 256) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeAbsolutePosition(List<byte[]> commands, int position) {
    }
}
