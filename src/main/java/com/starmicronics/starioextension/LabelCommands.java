/*
 * Static helpers that add label commands to a list the caller supplies. The four empty-label
 * methods leave the list unchanged. appendLabelValidity adds one four-byte ESC RS sequence whose
 * last byte encodes the LabelType.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LabelCommands {
    static void appendEmptyLabelA(List<byte[]> commands, ICommandBuilder.LabelType labelType) {
        // Emits no command.
    }

    static void appendEmptyLabelB(List<byte[]> commands, ICommandBuilder.LabelType labelType) {
        // Emits no command.
    }

    static void appendEmptyLabelC(List<byte[]> commands, ICommandBuilder.LabelType labelType) {
        // Emits no command.
    }

    static void appendEmptyLabelD(List<byte[]> commands, ICommandBuilder.LabelType labelType) {
        // Emits no command.
    }

    static void appendLabelValidity(List<byte[]> commands, ICommandBuilder.LabelType labelType) {
        // Rebuilt on each call: Invalid, Valid and ValidWithDetection map to 0, 1 and 2.
        Map<ICommandBuilder.LabelType, Byte> labelTypes = new HashMap<ICommandBuilder.LabelType, Byte>() {
            {
                put(ICommandBuilder.LabelType.Invalid, (byte) 0x00);
                put(ICommandBuilder.LabelType.Valid, (byte) 0x01);
                put(ICommandBuilder.LabelType.ValidWithDetection, (byte) 0x02);
            }
        };

        byte[] command = new byte[4];
        command[0] = 0x1b; // ESC
        command[1] = 0x1e; // RS
        command[2] = 0x78;
        // A LabelType with no entry, such as null, makes get return null, and unboxing it throws
        // NullPointerException before anything is added to commands.
        command[3] = labelTypes.get(labelType);

        commands.add(command);
    }
}
