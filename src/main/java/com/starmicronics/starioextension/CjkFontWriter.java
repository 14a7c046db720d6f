/*
 * Turns CJK font choices into a font selection command. writeCjkFontSelection appends a fixed
 * seven-byte header and then a separate four-byte array of font codes, in that order.
 * buildFontCodes maps each font to a code from 1 to 4, drops repeats while keeping first-seen
 * order, and leaves unused slots at zero. The other three entry points take the same arguments and
 * add nothing.
 */
package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class CjkFontWriter {
    static void writeCjkFontSelection(List<byte[]> builderCommands, ICommandBuilder.CjkUnifiedIdeographFont... cjkUnifiedIdeographFont) {
        byte[] cjkFontCodes = buildFontCodes(cjkUnifiedIdeographFont);

        // ESC GS ( U 5 0 A, followed by the four font codes
        byte[] fontCodeHeader = new byte[] { 0x1b, 0x1d, '(', 'U', (byte)0x05, (byte)0x00, 'A' };
        builderCommands.add(fontCodeHeader);

        builderCommands.add(cjkFontCodes);
    }

    static void writeCjkFontIgnored(List<byte[]> builderCommands, ICommandBuilder.CjkUnifiedIdeographFont... cjkUnifiedIdeographFont) {
    }

    static void writeCjkFontEmpty(List<byte[]> builderCommands, ICommandBuilder.CjkUnifiedIdeographFont... cjkUnifiedIdeographFont) {
    }

    static void writeCjkFontSkipped(List<byte[]> builderCommands, ICommandBuilder.CjkUnifiedIdeographFont... cjkUnifiedIdeographFont) {
    }

    private static byte[] buildFontCodes(ICommandBuilder.CjkUnifiedIdeographFont... fonts) {
        Map<ICommandBuilder.CjkUnifiedIdeographFont, Byte> fontNumberMap = new HashMap<ICommandBuilder.CjkUnifiedIdeographFont, Byte>() {{
            put(ICommandBuilder.CjkUnifiedIdeographFont.Japanese,                 (byte) 0x01);
            put(ICommandBuilder.CjkUnifiedIdeographFont.SimplifiedChinese,        (byte) 0x02);
            put(ICommandBuilder.CjkUnifiedIdeographFont.TraditionalChinese,       (byte) 0x03);
            put(ICommandBuilder.CjkUnifiedIdeographFont.Hangul,                   (byte) 0x04);
        }};

        byte[] buffer = new byte[4];
        // With no fonts, all four codes stay zero, so the command still carries a full four-byte
        // field.
        if (fonts.length == 0) return buffer;

        // get distinct set of values
        List<ICommandBuilder.CjkUnifiedIdeographFont> fontList = new ArrayList<ICommandBuilder.CjkUnifiedIdeographFont>(new LinkedHashSet<ICommandBuilder.CjkUnifiedIdeographFont>(Arrays.asList(fonts)));

        for(int i = 0; i < fontList.size(); i++) {
            buffer[i] = fontNumberMap.get(fontList.get(i));
        }
        return buffer;
    }
}
