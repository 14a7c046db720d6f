package com.starmicronics.starioextension;

import java.util.List;

/**
 * append* writes the Star line mode form, add* the ESC/POS form and write* the raster mode form,
 * as in the other command helpers.
 */
class InitializationCommand {
    /** ESC @ */
    static void appendInitialization(List<byte[]> commands, ICommandBuilder.InitializationType initializationType) {
        commands.add(new byte[] { 0x1b, 0x40 });
    }

    /** ESC @ */
    static void addInitialization(List<byte[]> commands, ICommandBuilder.InitializationType initializationType) {
        commands.add(new byte[] { 0x1b, 0x40 });
    }

    /** Raster mode is set up by beginDocument; nothing is sent. */
    static void writeInitialization(List<byte[]> commands, ICommandBuilder.InitializationType initializationType) {
    }
}
