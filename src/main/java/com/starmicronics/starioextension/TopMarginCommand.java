package com.starmicronics.starioextension;

import java.nio.charset.StandardCharsets;
import java.util.List;

class TopMarginCommand {
    /** No line mode command is known for the top margin; nothing is sent. */
    static void appendTopMargin(List<byte[]> commands, int margin) {
    }

    /** No ESC/POS command is known for the top margin; nothing is sent. */
    static void addTopMargin(List<byte[]> commands, int margin) {
    }

    /**
     * ESC * r T, the margin (clamped to 0..255) as ASCII digits, NUL; the same layout as the raster
     * feed ESC * r Y of PrintParamCommands.addNumericParam.
     */
    static void writeTopMargin(List<byte[]> commands, int margin) {
        margin = Math.max(0, Math.min(255, margin));
        commands.add(("\u001b*rT" + margin + "\u0000").getBytes(StandardCharsets.US_ASCII));
    }
}
