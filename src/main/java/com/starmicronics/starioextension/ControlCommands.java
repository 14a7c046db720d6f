/*
 * Appends printer byte sequences to a list owned by the caller. Only the raster-end step adds
 * bytes; setup and teardown leave the list unchanged.
 */
package com.starmicronics.starioextension;

import java.util.List;

class ControlCommands {
    static void addSetup(List<byte[]> commands) {
    }

    static void addRasterEnd(List<byte[]> commands) {
        byte[] commandData = new byte[4];

        commandData[0] = (byte) 0x1B;
        commandData[1] = (byte) 0x2A;
        commandData[2] = (byte) 0x72;
        commandData[3] = (byte) 0x42;

        commands.add(commandData);
    }

    static void addTeardown(List<byte[]> commands) {
    }
}
