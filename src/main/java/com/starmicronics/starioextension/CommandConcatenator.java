package com.starmicronics.starioextension;

import java.io.ByteArrayOutputStream;
import java.util.List;

class CommandConcatenator {
    /** Joins the commands in list order into one array. */
    static byte[] concatenate(List<byte[]> commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] command : commands) {
            out.write(command, 0, command.length);
        }
        return out.toByteArray();
    }
}
