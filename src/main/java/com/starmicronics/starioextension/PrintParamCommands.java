/*
 * Builds short printer byte sequences from integer settings and appends each one to the caller's
 * list. Each method first clamps its argument to 0..255. The density and numeric-parameter
 * builders add nothing when the clamped value is 0; the two feed builders always add a command.
 */
package com.starmicronics.starioextension;

import java.util.Arrays;
import java.util.List;

class PrintParamCommands {
    static void addPrintDensity(List<byte[]> commands, int gradation) {
        if (gradation < 0) {
            gradation = 0;
        }

        if (gradation > 0xFF) {
            gradation = 0xFF;
        }

        if (gradation == 0) {
            return; // Dot density set none is not send.
        }

        byte[] commandPrintDensity = new byte[3];

        commandPrintDensity[0] = (byte) 0x1B;
        commandPrintDensity[1] = (byte) 0x49;
        commandPrintDensity[2] = (byte) gradation;

        commands.add(commandPrintDensity);
    }

    static void addNumericParam(List<byte[]> commands, int param_n) {
        if (param_n < 0) {
            param_n = 0;
        }

        if (param_n > 0xFF) {
            param_n = 0xFF;
        }

        if (param_n == 0) {
            return; // Parameter set none is not send.
        }

        // Holds four prefix bytes, up to three ASCII digits and a trailing zero; since param_n is
        // at most 255, eight bytes always suffice.
        byte[] commandPrintDensity = new byte[]{(byte) 0x1B, (byte) 0x2A, (byte) 0x72, (byte) 0x59, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        int cnt = 4;
        // Digits are ASCII with no leading zeros. For 42, cnt ends at 6, and copying cnt + 1 bytes
        // gives 7 bytes: the prefix, 0x34, 0x32 and one zero.
        if (param_n >= 100) {
            commandPrintDensity[cnt++] = (byte) (param_n / 100 + 0x30); // 100 part
            param_n = param_n % 100;
            commandPrintDensity[cnt++] = (byte) (param_n / 10 + 0x30);  // 10 part
            commandPrintDensity[cnt++] = (byte) (param_n % 10 + 0x30);  // 1 part
        } else if (param_n >= 10) {
            commandPrintDensity[cnt++] = (byte) (param_n / 10 + 0x30);  // 10 part
            commandPrintDensity[cnt++] = (byte) (param_n % 10 + 0x30);  // 1 part
        } else {
            commandPrintDensity[cnt++] = (byte) (param_n + 0x30);  // 1 part
        }

        // keep the terminating NUL after the digits
        commands.add(Arrays.copyOf(commandPrintDensity, cnt + 1));
    }

    static void addFeedDots(List<byte[]> commands, int dots) {
        if (dots < 0) {
            dots = 0;
        }

        // A larger request yields a single command carrying 255; it is not split.
        if (dots > 0xFF) {
            dots = 0xFF;
        }

        byte[] commandFeedDots = new byte[3];

        commandFeedDots[0] = (byte) 0x1B;
        commandFeedDots[1] = (byte) 0x4A;
        commandFeedDots[2] = (byte) dots;

        commands.add(commandFeedDots);
    }

    /**
     * Produces the same three bytes as addFeedDots for the same input, clamp included.
     */
    static void addFeedDotsAlternate(List<byte[]> commands, int dots) {
        if (dots < 0) {
            dots = 0;
        }

        if (dots > 0xFF) {
            dots = 0xFF;
        }

        byte[] commandFeedDots = new byte[3];

        commandFeedDots[0] = (byte) 0x1B;
        commandFeedDots[1] = (byte) 0x4A;
        commandFeedDots[2] = (byte) dots;

        commands.add(commandFeedDots);
    }
}
