package com.starmicronics.starioextension;

import java.util.List;

/**
 * No command for the printable area is known for any of the three command sets, so every form
 * leaves the list as it is.
 */
class PrintableAreaCommand {
    static void appendPrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
    }

    static void addPrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
    }

    static void writePrintableArea(List<byte[]> commands, ICommandBuilder.PrintableAreaType printableAreaType) {
    }
}
