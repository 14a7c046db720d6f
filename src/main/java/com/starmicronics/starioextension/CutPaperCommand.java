package com.starmicronics.starioextension;

import java.util.List;

class CutPaperCommand {
    /** ESC d n, n = 0 full cut, 1 partial cut, 2 feed and full cut, 3 feed and partial cut. */
    static void appendCutPaper(List<byte[]> commands, ICommandBuilder.CutPaperAction cutPaperAction) {
        commands.add(new byte[] { 0x1b, 0x64, (byte) cutPaperAction.ordinal() });
    }

    /** GS V 0 full cut, GS V 1 partial cut; with feed GS V 'A' 0 and GS V 'B' 0. */
    static void addCutPaper(List<byte[]> commands, ICommandBuilder.CutPaperAction cutPaperAction) {
        switch (cutPaperAction) {
            case FullCut:
                commands.add(new byte[] { 0x1d, 0x56, 0x00 });
                break;
            case PartialCut:
                commands.add(new byte[] { 0x1d, 0x56, 0x01 });
                break;
            case FullCutWithFeed:
                commands.add(new byte[] { 0x1d, 0x56, 0x41, 0x00 });
                break;
            default:
                commands.add(new byte[] { 0x1d, 0x56, 0x42, 0x00 });
                break;
        }
    }

    /** Nothing is sent in raster mode. */
    static void writeCutPaper(List<byte[]> commands, ICommandBuilder.CutPaperAction cutPaperAction) {
    }
}
