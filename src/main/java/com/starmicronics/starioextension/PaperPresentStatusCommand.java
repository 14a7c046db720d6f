package com.starmicronics.starioextension;

import java.util.List;

/**
 * No command for the paper present status is known for any of the three command sets, so every
 * form leaves the list as it is.
 */
class PaperPresentStatusCommand {
    static void appendPaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }

    static void addPaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }

    static void writePaperPresentStatus(List<byte[]> commands, ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
    }
}
