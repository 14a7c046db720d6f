package com.starmicronics.starioextension;

import java.util.List;

class PageModeVerticalCommands {
    /** ESC GS P 4 nL nH, the vertical position in dots within the page area (negative counts as 0). */
    static void appendVerticalAbsolutePosition(List<byte[]> commands, int position) {
        position = Math.max(0, position);
        commands.add(new byte[] { 0x1b, 0x1d, 0x50, 0x34, (byte) (position % 256), (byte) (position / 256) });
    }

    /** GS $ nL nH, the vertical position in dots within the page area (negative counts as 0). */
    static void addVerticalPosition(List<byte[]> commands, int position) {
        position = Math.max(0, position);
        commands.add(new byte[] { 0x1d, 0x24, (byte) (position % 256), (byte) (position / 256) });
    }

    /** Raster mode has no page mode; nothing is sent. */
    static void writeVerticalAbsolutePosition(List<byte[]> commands, int position) {
    }
}
