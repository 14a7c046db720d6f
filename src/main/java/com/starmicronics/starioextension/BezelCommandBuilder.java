/*
 * Builds printer command bytes for two settings. Each setting is appended as a four-byte ESC SYN
 * sequence whose last byte comes from an enum-to-byte map built on each call. The commands pile up
 * in call order, and getCommands hands the whole list to CommandConcatenator to get one array.
 */
package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BezelCommandBuilder implements IBezelCommandBuilder{
    /**
     * Grows with each append call and is never cleared, so getCommands covers every command
     * appended so far, oldest first.
     */
    private List<byte[]> commands = new ArrayList<>();

    BezelCommandBuilder() { }

    @Override
    public byte[] getCommands() {
        return CommandConcatenator.concatenate(commands);
    }

    @Override
    public void appendBezelMode(Mode bezelMode) {
        Map<Mode, Byte> bezelModes = new HashMap<Mode, Byte>() {
            {
                put(Mode.Invalid, (byte)0x00);
                put(Mode.Valid, (byte)0x01);
                put(Mode.Default, (byte)0xff);
            }
        };

        byte[] command = new byte[4];
        command[0] = 0x1b; // ESC
        command[1] = 0x16; // SYN
        command[2] = 0x11;
        // Default maps to 0xff. A null mode has no entry, so get returns null and unboxing it
        // throws NullPointerException before anything is added.
        command[3] = bezelModes.get(bezelMode);

        commands.add(command);
    }

    @Override
    public void appendAutomaticPageLength(AutomaticPageLengthType pageLengthType) {
        Map<AutomaticPageLengthType, Byte> pageLengthTypes = new HashMap<AutomaticPageLengthType, Byte>() {
            {
                put(AutomaticPageLengthType.Invalid, (byte)0x00);
                put(AutomaticPageLengthType.Valid, (byte)0x01);
                put(AutomaticPageLengthType.Default, (byte)0xff);
            }
        };

        byte[] command = new byte[4];
        command[0] = 0x1b; // ESC
        command[1] = 0x16; // SYN
        command[2] = 0x12;
        command[3] = pageLengthTypes.get(pageLengthType);

        commands.add(command);
    }
}
