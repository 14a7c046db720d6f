package com.starmicronics.starioextension;

import java.util.List;

/**
 * append* writes the Star line mode form, add* the ESC/POS form and write* the raster mode form,
 * as in the other command helpers.
 */
class BlackMarkCommand {
    /**
     * ESC RS m n (enable, disable black mark detection): n = 0 invalid, 1 valid, 2 valid with a
     * top of form to the mark and a cut.
     */
    static void appendBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
        commands.add(new byte[] { 0x1b, 0x1e, 0x6d, (byte) blackMarkType.ordinal() });
    }

    /**
     * FS ( L, function 33 (paper layout setting): layout reference "0" (receipt without black mark)
     * or "3" (receipt with black mark, its top edge), the six layout values left out. The ESC/POS
     * setting has no form that also feeds to the mark, so ValidWithDetection sends Valid.
     */
    static void addBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
        byte reference = (byte) (blackMarkType == ICommandBuilder.BlackMarkType.Invalid ? '0' : '3');
        commands.add(new byte[] { 0x1c, 0x28, 0x4c, 0x08, 0x00, 0x21, reference, ';', ';', ';', ';', ';', ';' });
    }

    /**
     * The Star raster mode commands have no black mark setting: raster mode follows the line mode
     * setting (ESC * r E: with black mark valid, the form feed detects the mark). Nothing is sent.
     */
    static void writeBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
    }
}
