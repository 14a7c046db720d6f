/*
 * Builds a fourteen-byte sound command for one of two channels and appends it as a single array.
 * The first seven bytes carry the channel, pitch and duration, and the next seven carry the
 * channel, the repeat count and a trailing 0. writeSound and writeSoundLegacy clamp and encode in
 * the same way and emit the same bytes. writeSoundUnsupported and writeSoundPlaceholder add
 * nothing.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SoundWriter {
    static void writeSound(List<byte[]> builderCommands,
                          ICommandBuilder.SoundChannel channel,
                          int repeatCount,
                          int pitch,
                          int duration) {
        // SoundChannel to byte map
        Map<ICommandBuilder.SoundChannel, Byte> toValues = new HashMap<ICommandBuilder.SoundChannel, Byte>() {{
            // The channel byte is 49 for No1 and 50 for No2, and it appears in both halves of the
            // command.
            put(ICommandBuilder.SoundChannel.No1, (byte)49);
            put(ICommandBuilder.SoundChannel.No2, (byte)50);
        }};

        // bound checks
        if (repeatCount < 1) {
            repeatCount = 1;
        }
        // The repeat count is held to 1..20, so 0 sends 1 and 50 sends 20.
        if (repeatCount > 20) {
            repeatCount = 20;
        }
        // Pitch and duration are divided by 20 before clamping, with truncation toward zero: 1000
        // gives 50, 19 gives 0, and -30 gives -1, which is then raised to 0.
        pitch = pitch / 20;
        if (pitch < 0) {
            pitch = 0;
        }
        if (pitch > 255) {
            pitch = 255;
        }
        duration = duration / 20;
        if (duration < 0) {
            duration = 0;
        }
        // Any duration from 5100 up reaches 255 after division, so 6000, which divides to 300, is
        // sent as 255.
        if (duration > 255) {
            duration = 255;
        }

        // ESC GS EM n m t, ESC GS EM n (repeat sequence)
        byte[] command = new byte[] { 0x1b, 0x1d, (byte)0x19, 0x11, toValues.get(channel), (byte)pitch, (byte)duration,
                                        0x1b, 0x1d, (byte)0x19, 0x12, toValues.get(channel), (byte)repeatCount, 0};
        builderCommands.add(command);
    }

    static void writeSoundUnsupported(List<byte[]> builderCommands,
                           ICommandBuilder.SoundChannel channel,
                           int repeatCount,
                           int pitch,
                           int duration) {
    }

    /**
     * Same clamping, channel table and byte layout as writeSound.
     */
    static void writeSoundLegacy(List<byte[]> builderCommands,
                           ICommandBuilder.SoundChannel channel,
                           int repeatCount,
                           int pitch,
                           int duration) {
        // SoundChannel to byte map
        Map<ICommandBuilder.SoundChannel, Byte> toValues = new HashMap<ICommandBuilder.SoundChannel, Byte>() {{
            put(ICommandBuilder.SoundChannel.No1, (byte)49);
            put(ICommandBuilder.SoundChannel.No2, (byte)50);
        }};

        // bound checks
        if (repeatCount < 1) {
            repeatCount = 1;
        }
        if (repeatCount > 20) {
            repeatCount = 20;
        }
        pitch = pitch / 20;
        if (pitch < 0) {
            pitch = 0;
        }
        if (pitch > 255) {
            pitch = 255;
        }
        duration = duration / 20;
        if (duration < 0) {
            duration = 0;
        }
        if (duration > 255) {
            duration = 255;
        }

        // ESC GS EM n m t, ESC GS EM n (repeat sequence)
        byte[] command = new byte[] { 0x1b, 0x1d, (byte)0x19, 0x11, toValues.get(channel), (byte)pitch, (byte)duration,
                0x1b, 0x1d, (byte)0x19, 0x12, toValues.get(channel), (byte)repeatCount, 0};
        builderCommands.add(command);
    }

    // Placeholder for unsupported Sound command
    static void writeSoundPlaceholder(List<byte[]> builderCommands,
                                 ICommandBuilder.SoundChannel channel,
                                 int repeatCount,
                                 int pitch,
                                 int duration) {
    }
}
