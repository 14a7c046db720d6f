/*
 * Maps a page-mode rotation to a parameter byte from 0x30 to 0x33 and appends it in one of two
 * command forms. appendPageModeRotation adds a five-byte sequence and appendRotation adds a
 * three-byte one. The two reserve methods take the same arguments and append nothing.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;

class PageModeRotationCommands {
    static void appendPageModeRotation(List<byte[]> commands,
                                       ICommandBuilder.BitmapConverterRotation rotation){
        // The map is rebuilt on each call. A null rotation makes get return null, and unboxing
        // that into the byte throws NullPointerException before anything is appended.
        byte rotationArg = new HashMap<ICommandBuilder.BitmapConverterRotation, Byte>() {{
            put(ICommandBuilder.BitmapConverterRotation.Normal,             (byte)0x30);
            put(ICommandBuilder.BitmapConverterRotation.Left90,             (byte)0x31);
            put(ICommandBuilder.BitmapConverterRotation.Rotate180,         (byte)0x32);
            put(ICommandBuilder.BitmapConverterRotation.Right90,             (byte)0x33);
        }}.get(rotation);
        // Example: Left90 appends {0x1b, 0x1d, 0x50, 0x32, 0x31}.
        commands.add(new byte[]{0x1b,0x1d,0x50,0x32,rotationArg});
    }

    // Emits nothing.
    static void reserveRotationD(List<byte[]> commands,
                                 ICommandBuilder.BitmapConverterRotation rotation) {
    }

    static void appendRotation(List<byte[]> commands,
                               ICommandBuilder.BitmapConverterRotation rotation) {
        byte rotationArg = new HashMap<ICommandBuilder.BitmapConverterRotation, Byte>() {{
            put(ICommandBuilder.BitmapConverterRotation.Normal,             (byte)0x30);
            put(ICommandBuilder.BitmapConverterRotation.Left90,             (byte)0x31);
            put(ICommandBuilder.BitmapConverterRotation.Rotate180,         (byte)0x32);
            put(ICommandBuilder.BitmapConverterRotation.Right90,             (byte)0x33);
        }}.get(rotation);
        // Example: Right90 appends {0x1b, 0x54, 0x33}.
        commands.add(new byte[]{0x1b,0x54,rotationArg});
    }

    // Emits nothing.
    static void reserveRotationC(List<byte[]> commands,
                                 ICommandBuilder.BitmapConverterRotation rotation) {
    }
}
