/*
 * Appends a short command that turns inverse printing on or off. writeInvertMode emits ESC
 * followed by 0x34 for true or 0x35 for false. writeReverseColor emits bytes 29 66 followed by 1
 * for true or 0 for false, and writeInvertNoop adds nothing.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InvertWriter {
    static void writeInvertMode(List<byte[]> builderCommands,
                                 boolean data) {
        Map<Boolean, Byte> dict = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x35);
            put(true,  (byte) 0x34);
        }};

        // 'ESC' '4' or 'ESC' '5'
        byte[] command = new byte[] { 0x1b, dict.get(data) };
        builderCommands.add(command);
    }

    static void writeInvertNoop(List<byte[]> builderCommands,
                                boolean data) {
    }

    static void writeReverseColor(List<byte[]> builderCommands,
                            boolean data) {
        Map<Boolean, Byte> dict = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x00);
            put(true,  (byte) 0x01);
        }};

        byte[] command = new byte[] { 29, 66, dict.get(data) };
        builderCommands.add(command);
    }
}
