package com.starmicronics.starioextension;

import java.util.List;

class RawByteCommands {
    static void appendByte(List<byte[]> commands, byte data) {
        commands.add(new byte[] { data });
    }

    /** A copy is kept, so the caller may reuse its array. */
    static void appendBytes(List<byte[]> commands, byte[] data) {
        commands.add(data.clone());
    }

    static void addRawByte(List<byte[]> commands, byte data) {
        commands.add(new byte[] { data });
    }

    static void addRawBytes(List<byte[]> commands, byte[] data) {
        commands.add(data.clone());
    }
}
