package com.starmicronics.starioextension;

import java.nio.charset.StandardCharsets;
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

    /**
     * ESC * r E n NUL sets the raster EOT mode and ESC FF EOT executes it (Star raster mode): n = 8
     * full cut, 12 partial cut, 9 and 13 the same with the cut feed. ESC * r E 1 NUL then returns
     * to the feed-only mode of beginDocument, so ESC * r B cuts no image printed after this.
     */
    static void writeCutPaper(List<byte[]> commands, ICommandBuilder.CutPaperAction cutPaperAction) {
        int mode = new int[] { 8, 12, 9, 13 }[cutPaperAction.ordinal()];
        commands.add(("\u001b*rE" + mode + "\u0000\u001b\u000c\u0004\u001b*rE1\u0000").getBytes(StandardCharsets.US_ASCII));
    }
}
