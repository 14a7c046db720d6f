package com.starmicronics.starioextension;

import java.util.List;

/**
 * The command manuals have no setting for the paper present status, so every form leaves the list
 * as it is: the Star Line Mode Command Specifications report paper at the outlet only as a status
 * bit (presenter paper detector, printer status 5 of the automatic status) and their presenter
 * commands (ESC SYN 0, 1, 3) set no status; the Star raster mode commands (ESC * r ...) have none;
 * the ESC/POS reference reports paper only through its status commands (DLE EOT, GS r, GS a).
 */
class PaperPresentStatusCommand {
    static void appendPaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }

    static void addPaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }

    static void writePaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }
}
