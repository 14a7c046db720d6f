/*
 * Appends commands that drive peripheral channels No1 and No2, converting millisecond arguments to
 * the units each command uses and clamping them to its byte range. Each method has its own
 * channel-to-byte table, and the skip method leaves the list unchanged.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PeripheralCommands {

    static void skipPeripheral(List<byte[]> list,
                                   ICommandBuilder.PeripheralChannel channel,
                                   int                               time) {
        // nothing to do
    }

    /**
     * The time argument is in milliseconds; the command carries it in 2 ms units, twice, as both
     * bytes after the channel.
     */
    static void addPeripheralPulse(List<byte[]> list,
                                       ICommandBuilder.PeripheralChannel channel,
                                       int                               time) {
        final Map<ICommandBuilder.PeripheralChannel, Byte> peripheralChannelEnum = new HashMap<ICommandBuilder.PeripheralChannel, Byte>() {
            {
                put(ICommandBuilder.PeripheralChannel.No1, (byte) 0x30);
                put(ICommandBuilder.PeripheralChannel.No2, (byte) 0x31);
            }
        };

        // Integer division truncates: 100 ms gives 50, 1 ms gives 0 and is raised to 1, and 1000
        // ms gives 500 and is capped at 255.
        int correctedTime = time / 2; // [milliseconds] to [x 2 millseconds]
        if (correctedTime < 1) correctedTime = 1;
        if (correctedTime > 255) correctedTime = 255;

        byte[] peripheralPulse = new byte[] {
                0x1B, 0x70, peripheralChannelEnum.get(channel),
                (byte) correctedTime, (byte) correctedTime
        };

        list.add(peripheralPulse);
    }

    /**
     * Emits ESC * r D with channel byte 0x31 or 0x32 and a trailing 0x00.
     */
    static void addPeripheralSelect(List<byte[]> list,
                                        ICommandBuilder.PeripheralChannel channel,
                                        int                               select) {
        final Map<ICommandBuilder.PeripheralChannel, Byte> peripheralChannelEnum = new HashMap<ICommandBuilder.PeripheralChannel, Byte>() {
            {
                put(ICommandBuilder.PeripheralChannel.No1, (byte) 0x31);
                put(ICommandBuilder.PeripheralChannel.No2, (byte) 0x32);
            }
        };

        byte[] peripheralLevel = new byte[] {
                0x1b, 0x2a, 0x72, 0x44, peripheralChannelEnum.get(channel), 0x00
        };

        list.add(peripheralLevel);
    }

    static void addPeripheralTimed(List<byte[]> list,
                                       ICommandBuilder.PeripheralChannel channel,
                                       int                               delay) {
        final Map<ICommandBuilder.PeripheralChannel, Byte> peripheralChannelEnum = new HashMap<ICommandBuilder.PeripheralChannel, Byte>() {
            {
                put(ICommandBuilder.PeripheralChannel.No1, (byte) 0x07);
                put(ICommandBuilder.PeripheralChannel.No2, (byte) 0x1a);
            }
        };

        // The delay is sent in 10 ms units clamped to 1..127: 500 ms gives 50, 5 ms gives 0 and
        // becomes 1, and 2000 ms gives 200 and becomes 127.
        int correctedDelay = delay / 10; // [millseconds] to [x10 millsec]
        if (correctedDelay < 1) correctedDelay = 1;
        if (correctedDelay > 127) correctedDelay = 127;

        // The delay byte appears twice, followed by channel byte 0x07 for No1 or 0x1A for No2; a
        // null channel throws NullPointerException on unboxing.
        byte[] commandControlLHDielay = new byte[] {
                0x1b, 0x07, (byte) correctedDelay, (byte) correctedDelay,
                peripheralChannelEnum.get(channel)
        };

        list.add(commandControlLHDielay);
    }
}
