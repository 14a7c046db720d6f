package com.starmicronics.starioextension;

import java.util.List;

class AlignmentCommand {
    /** ESC GS a n, n = 0 left, 1 centre, 2 right. */
    static void appendAlignment(List<byte[]> commands, ICommandBuilder.AlignmentPosition alignmentPosition) {
        commands.add(new byte[] { 0x1b, 0x1d, 0x61, (byte) alignmentPosition.ordinal() });
    }

    /** ESC a n, n = 0 left, 1 centre, 2 right. */
    static void addAlignment(List<byte[]> commands, ICommandBuilder.AlignmentPosition alignmentPosition) {
        commands.add(new byte[] { 0x1b, 0x61, (byte) alignmentPosition.ordinal() });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeAlignment(List<byte[]> commands, ICommandBuilder.AlignmentPosition alignmentPosition) {
    }
}
