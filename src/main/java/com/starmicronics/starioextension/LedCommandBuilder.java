/*
 * Collects LED control commands in a private list, one seven-byte array per appended command.
 * getCommands hands that list to CommandConcatenator.concatenate for its output. All commands
 * share the prefix 1b 1d 1a, and the fourth byte tells them apart: 0x11 for automatic blink mode,
 * 0x12 for the automatic blink interval and 0x13 for a blink. Times arrive in milliseconds and are
 * stored as 100 ms units rounded up, so they fit in one byte.
 */
package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LedCommandBuilder implements ILedCommandBuilder {
    private List<byte[]> commands = new ArrayList<byte[]>();

    @Override
    public byte[] getCommands() {
        return CommandConcatenator.concatenate(commands);
    }

    @Override
    public void appendAutomaticBlinkMode(Led... params) {
        List<Led> list = Arrays.asList(params);
        int n = 0;

        // All three LEDs give 4. Without Idle, Printing plus Error gives 3, Printing alone gives
        // 1, Error alone gives 2, and no LEDs leave n at 0. Idle with anything short of all three
        // throws.
        if (list.contains(Led.Printing) && list.contains(Led.Error) && list.contains(Led.Idle)) {
            n = 4;
        }
        else if (!list.contains(Led.Idle)) {
            if (list.contains(Led.Printing) && list.contains(Led.Error)) {
                n = 3;
            }
            else if (list.contains(Led.Printing)) {
                n = 1;
            }
            else if (list.contains(Led.Error)) {
                n = 2;
            }
        }
        else {
            throw new IllegalArgumentException("Unavailable combination of LED(s).");
        }
        commands.add(new byte[] { 0x1b, 0x1d, 0x1a, 0x11, (byte)n, 0x00, 0x00 });
    }

    @Override
    public void appendAutomaticBlinkInterval(final Led led, int onTime, int offTime) {
        Map<Led, Byte> map = new HashMap<Led, Byte>() {{
            put(Led.Printing, (byte) 0x01);
            put(Led.Error, (byte) 0x02);
            put(Led.Idle, (byte) 0x03);
        }};

        if (onTime < 0 || onTime > 25500) {
            throw new IllegalArgumentException(String.format("OnTime %d is out of range. (0-25500)", onTime));
        }

        // Rounding up to 100 ms units makes 150 into 2 and 1 into 1, and the 25500 cap gives 255,
        // the largest value one byte holds.
        onTime = (onTime + 99) / 100;

        if (offTime < 0 || offTime > 25500) {
            throw new IllegalArgumentException(String.format("OffTime %d is out of range. (0-25500)", offTime));
        }

        offTime = (offTime + 99) / 100;

        commands.add(new byte[] { 0x1b, 0x1d, 0x1a, 0x12, map.get(led), (byte)onTime, (byte)offTime });
    }

    @Override
    public void appendBlink(Led led, int count, int onTime, int offTime) {
        Map<Led, Byte> map = new HashMap<Led, Byte>() {{
            put(Led.Printing, (byte) 0x01);
            put(Led.Error, (byte) 0x02);
            put(Led.Idle, (byte) 0x03);
        }};

        if (count < 0) {
            throw new IllegalArgumentException(String.format("Repeat %d is out of range. (0 or more)", count));
        }

        // Unlike the interval setting, a blink needs at least 1 ms for each phase, which rounds up
        // to one unit.
        if (onTime < 1 || onTime > 25500) {
            throw new IllegalArgumentException(String.format("OnTime %d is out of range. (1-25500)", onTime));
        }

        onTime = (onTime + 99) / 100;

        if (offTime < 1 || offTime > 25500) {
            throw new IllegalArgumentException(String.format("OffTime %d is out of range. (1-25500)", offTime));
        }

        offTime = (offTime + 99) / 100;

        // The same array is appended count times, so a count of 0 adds nothing, though the times
        // have still been checked.
        for (int i = 0; i < count; i++) {
            commands.add(new byte[] { 0x1b, 0x1d, 0x1a, 0x13, map.get(led), (byte)onTime, (byte)offTime });
        }
    }
}
