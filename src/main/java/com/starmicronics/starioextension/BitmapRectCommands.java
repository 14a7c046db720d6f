/*
 * Builds command bytes for a rectangular region, given as an Android Rect plus a rotation, and
 * appends them to a shared list in send order. Both non-empty methods map the rotation to a byte,
 * split each Rect coordinate and size into a low byte and a high byte, and add the result. The two
 * skip methods take the same arguments and leave the list unchanged.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BitmapRectCommands {

    /**
     * Appends nothing; its signature matches the other methods in this class.
     */
    static void skipRectD(List<byte[]> list,
                              Rect rect,
                              ICommandBuilder.BitmapConverterRotation rotation) {
        // nothing to do
    }

    /**
     * Appends three entries in order: an empty array, ESC T with the rotation byte, then a 10-byte
     * ESC W window built from the Rect.
     */
    static void addRectWindow(List<byte[]> list,
                                  Rect rect,
                                  ICommandBuilder.BitmapConverterRotation rotation) {
        // The map is rebuilt on each call; a null or unmapped rotation makes get return null, and
        // unboxing it on the assignment below throws NullPointerException.
        final Map<ICommandBuilder.BitmapConverterRotation, Byte> rotationEnum = new HashMap<ICommandBuilder.BitmapConverterRotation, Byte>() {
            {
                put(ICommandBuilder.BitmapConverterRotation.Normal,     (byte) 0x30);
                put(ICommandBuilder.BitmapConverterRotation.Left90,     (byte) 0x31);
                put(ICommandBuilder.BitmapConverterRotation.Rotate180,  (byte) 0x32);
                put(ICommandBuilder.BitmapConverterRotation.Right90,    (byte) 0x33);
            }
        };

        // The empty array adds an entry to the list that carries no bytes.
        list.add(new byte[] {});

        byte rotationType = rotationEnum.get(rotation);

        byte[] commandRotation = new byte[] { 0x1B, 0x54, rotationType };  // ESC T n
        list.add(commandRotation);

        byte[] commandWindowDefine = new byte[10];
        // Each value is split low byte first: x = 300 gives x1 = 44 and x2 = 1, while x = -1 gives
        // x1 = 0xFF and x2 = 0, and values above 65535 keep only the bits that fit in the two
        // casts.
        int x = rect.left;  // dots
        byte x1 = (byte)(x % 256);
        byte x2 = (byte)(x / 256);
        int y = rect.top;  // dots
        byte y1 = (byte)(y % 256);
        byte y2 = (byte)(y / 256);
        // Rect.width() and height() are right minus left and bottom minus top, so an inverted Rect
        // gives a negative size here.
        int width = rect.width();  // dots
        byte width1 =  (byte)(width % 256);
        byte width2 =  (byte)(width / 256);
        int height = rect.height();  // dots
        byte height1 =  (byte)(height % 256);
        byte height2 =  (byte)(height / 256);

        commandWindowDefine[0] = (byte)0x1b;  // ESC
        commandWindowDefine[1] = (byte)0x57;     // W
        commandWindowDefine[2] = (byte)x1;
        commandWindowDefine[3] = (byte)x2;
        commandWindowDefine[4] = (byte)y1;
        commandWindowDefine[5] = (byte)y2;
        commandWindowDefine[6] = (byte)width1;
        commandWindowDefine[7] = (byte)width2;
        commandWindowDefine[8] = (byte)height1;
        commandWindowDefine[9] = (byte)height2;

        list.add(commandWindowDefine);
    }

    static void skipRectC(List<byte[]> list,
                              Rect rect,
                              ICommandBuilder.BitmapConverterRotation rotation) {
        // nothing to do
    }

    /**
     * Splits the Rect values the same way as addRectWindow, but emits two empty arrays and a
     * 12-byte ESC GS P 3 sequence.
     */
    static void addRectPrint(List<byte[]> list,
                                 Rect rect,
                                 ICommandBuilder.BitmapConverterRotation rotation) {
        final Map<ICommandBuilder.BitmapConverterRotation, Byte> rotationEnum = new HashMap<ICommandBuilder.BitmapConverterRotation, Byte>() {
            {
                put(ICommandBuilder.BitmapConverterRotation.Normal,     (byte) 0x30);
                put(ICommandBuilder.BitmapConverterRotation.Left90,     (byte) 0x31);
                put(ICommandBuilder.BitmapConverterRotation.Rotate180,  (byte) 0x32);
                put(ICommandBuilder.BitmapConverterRotation.Right90,    (byte) 0x33);
            }
        };

        list.add(new byte[] {});

        // A null or unmapped rotation throws NullPointerException here on unboxing, before any
        // window bytes are added.
        byte rotationType = rotationEnum.get(rotation);

        list.add(new byte[] {});

        byte[] commandWindowDefine = new byte[12];
        int x = rect.left;
        byte x1 = (byte)(x % 256);
        byte x2 = (byte)(x / 256);
        int y = rect.top;
        byte y1 = (byte)(y % 256);
        byte y2 = (byte)(y / 256);
        int width = rect.width();
        byte width1 =  (byte)(width % 256);
        byte width2 =  (byte)(width / 256);
        int height = rect.height();
        byte height1 =  (byte)(height % 256);
        byte height2 =  (byte)(height / 256);

        // The layout is four prefix bytes followed by x, y, width and height, each low byte first,
        // so indices 4 to 11 hold the Rect values.
        commandWindowDefine[0] = (byte)0x1b;  // ESC
        commandWindowDefine[1] = (byte)0x1D;     // GS
        commandWindowDefine[2] = (byte)0x50;
        commandWindowDefine[3] = (byte)0x33;  // 3
        commandWindowDefine[4] = x1;
        commandWindowDefine[5] = x2;
        commandWindowDefine[6] = y1;
        commandWindowDefine[7] = y2;
        commandWindowDefine[8] = width1;
        commandWindowDefine[9] = width2;
        commandWindowDefine[10] = height1;
        commandWindowDefine[11] = height2;

        list.add(commandWindowDefine);
    }
}
