package com.starmicronics.starioextension;

import java.util.List;

class HorizontalTabCommand {
    /** ESC D n1 .. nk NUL, the tab stops in characters. */
    static void appendHorizontalTabPosition(List<byte[]> commands, int[] positions) {
        commands.add(tabStops(positions));
    }

    /** ESC D n1 .. nk NUL, the tab stops in characters. */
    static void addHorizontalTabs(List<byte[]> commands, int[] positions) {
        commands.add(tabStops(positions));
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeHorizontalTabs(List<byte[]> commands, int[] positions) {
    }

    private static byte[] tabStops(int[] positions) {
        byte[] command = new byte[positions.length + 3];
        command[0] = 0x1b;
        command[1] = 0x44;
        for (int i = 0; i < positions.length; i++) {
            command[i + 2] = (byte) positions[i];
        }
        return command;
    }
}
