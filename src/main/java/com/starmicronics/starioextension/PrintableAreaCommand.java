package com.starmicronics.starioextension;

import java.util.List;

/**
 * append* writes the Star line mode form, add* the ESC/POS form and write* the raster mode form,
 * as in the other command helpers.
 */
class PrintableAreaCommand {
    /** ESC RS A n (set print region); Standard sends n = 0, the first region of its table. */
    static void appendPrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
        commands.add(new byte[] { 0x1b, 0x1e, 0x41, (byte) printableAreaType.ordinal() });
    }

    /**
     * The ESC/POS reference sets the print area only as a left margin and a width in dots (GS L,
     * GS W), which depend on the printer, and has no standard area to select. Nothing is sent.
     */
    static void addPrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
    }

    /**
     * Star raster mode sets the print area only by its left and right margins (ESC * r m l,
     * ESC * r m r), which ESC * r A of beginDocument resets to the standard area. Nothing is sent.
     */
    static void writePrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
    }
}
