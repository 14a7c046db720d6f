package com.starmicronics.starioextension;

import java.nio.charset.StandardCharsets;
import java.util.List;

class TopMarginCommand {
    /**
     * The Star Line Mode Command Specifications set the top margin only in raster mode
     * (ESC * r T, kept by line mode after ESC * r B); line mode has no command for it. Nothing is
     * sent.
     */
    static void appendTopMargin(List<byte[]> commands, int margin) {
    }

    /**
     * The ESC/POS reference has no top margin for receipt paper: its print starting position
     * (GS ( F, FS ( L) applies to label and black mark paper only. Nothing is sent.
     */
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
