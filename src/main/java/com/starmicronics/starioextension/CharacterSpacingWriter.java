/*
 * Builds short spacing commands from a level clamped to 0..7 and adds each one as a single byte
 * array to the caller's list. The styled and pitch variants emit ESC SP, ESC s and ESC t together,
 * the kanji variant emits ESC SP followed by an FS sequence, and the unsupported variant adds
 * nothing.
 */
package com.starmicronics.starioextension;

import java.util.List;

class CharacterSpacingWriter {
    static void writeCharacterSpacingStyled(List<byte[]> builderCommands, Integer segmentIndex) {
        // Out-of-range levels are pulled to the nearest end, so -2 becomes 0 and 12 becomes 7.
        if (segmentIndex < 0) {
            segmentIndex = 0;
        }
        if (segmentIndex > 7) {
            segmentIndex = 7;
        }

        int item1 = segmentIndex;
        int item2 = segmentIndex * 2;

        byte[] command = new byte[] { 0x1b, 0x20, (byte)item1, 0x1b, 115, 0, (byte)item2, 0x1b, 116, 0, (byte)item1 };
        builderCommands.add(command);
    }

    static void writeCharacterSpacingUnsupported(List<byte[]> builderCommands, Integer segmentIndex) {
    }

    static void writeKanjiSpacing(List<byte[]> builderCommands, Integer segmentIndex) {
        if (segmentIndex < 0) {
            segmentIndex = 0;
        }
        if (segmentIndex > 7) {
            segmentIndex = 7;
        }

        int item1 = segmentIndex;
        int item2 = segmentIndex * 2;

        byte[] command = new byte[] { 0x1b, 0x20, (byte)item1, 0x1c, 83, 0, (byte)item2 };
        builderCommands.add(command);
    }

    static void writeCharacterSpacingPitch(List<byte[]> builderCommands, Integer segmentIndex) {
        if (segmentIndex < 0) {
            segmentIndex = 0;
        }
        if (segmentIndex > 7) {
            segmentIndex = 7;
        }

        int item1 = segmentIndex;
        // Level 3 gives a middle value of 4+2*3=10 and a last byte of 10/2=5, where the styled
        // variant would send 6 and 3.
        int item2 = 4 + (segmentIndex * 2);

        byte[] command = new byte[] { 0x1b, 0x20, (byte)item1, 0x1b, 115, 0, (byte)item2, 0x1b, 116, 0, (byte)(item2 / 2) };
        builderCommands.add(command);
    }
}
