package com.starmicronics.starioextension;

import java.util.List;

class FontStyleCommand {
    /** ESC RS F n, n = 0 for font A and 1 for font B. */
    static void appendFontStyle(List<byte[]> commands, ICommandBuilder.FontStyleType fontStyleType) {
        commands.add(new byte[] { 0x1b, 0x1e, 0x46, fontNumber(fontStyleType) });
    }

    /** ESC M n, n = 0 for font A and 1 for font B. */
    static void addFontStyle(List<byte[]> commands, ICommandBuilder.FontStyleType fontStyleType) {
        commands.add(new byte[] { 0x1b, 0x4d, fontNumber(fontStyleType) });
    }

    /** Raster mode prints no text; nothing is sent. */
    static void writeFontStyle(List<byte[]> commands, ICommandBuilder.FontStyleType fontStyleType) {
    }

    private static byte fontNumber(ICommandBuilder.FontStyleType fontStyleType) {
        return (byte) (fontStyleType == ICommandBuilder.FontStyleType.B ? 1 : 0);
    }
}
