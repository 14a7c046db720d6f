/*
 * Appends a hold-print setting command whose last byte encodes the requested mode. The two add
 * methods share one builder and emit identical bytes, while the three skip methods leave the list
 * unchanged.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HoldPrintCommands {

    static void skipHoldPrintD(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        // nothing to do
    }

    /**
     * Delegates to the shared builder, so its output equals that of addHoldPrintOption.
     */
    static void addHoldPrintSetting(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        buildHoldPrintCommand(list, mode);
    }

    static void skipHoldPrintC(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        // nothing to do
    }

    static void skipHoldPrintA(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        // nothing to do
    }

    static void addHoldPrintOption(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        buildHoldPrintCommand(list, mode);
    }

    private static void buildHoldPrintCommand(List<byte[]> list, ICommandBuilder.HoldPrintType mode) {
        final Map<ICommandBuilder.HoldPrintType, Byte> holdPrint = new HashMap<ICommandBuilder.HoldPrintType, Byte>() {
            {
                put(ICommandBuilder.HoldPrintType.Invalid, (byte) 0x00);
                put(ICommandBuilder.HoldPrintType.Valid, (byte) 0x01);
                put(ICommandBuilder.HoldPrintType.Default, (byte) 0xff);
            }
        };

        // Four bytes: the fixed prefix, then the mode byte (Invalid 0x00, Valid 0x01, Default
        // 0xFF); a null or unmapped mode throws NullPointerException when the Byte is unboxed into
        // the array.
        byte[] command = new byte[] { 0x1B, 0x16, 0x13, holdPrint.get(mode) };

        list.add(command);
    }
}
