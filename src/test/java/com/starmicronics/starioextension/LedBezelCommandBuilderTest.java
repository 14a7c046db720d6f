/*
 * Checks the exact bytes that the LED and bezel command builders from CommandBuilderFactory
 * produce, comparing the hex of getCommands with expected strings. Each test makes fresh builders,
 * so each expected string holds only that test's commands, in call order.
 */
package com.starmicronics.starioextension;

import static com.starmicronics.starioextension.CommandBuilderTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.starmicronics.starioextension.IBezelCommandBuilder.AutomaticPageLengthType;
import com.starmicronics.starioextension.IBezelCommandBuilder.Mode;
import com.starmicronics.starioextension.ILedCommandBuilder.Led;

import org.junit.Test;

public class LedBezelCommandBuilderTest {

    @Test
    public void ledCommandsCountTimeIn100And50MillisecondSteps() {
        ILedCommandBuilder led = CommandBuilderFactory.createLedCommandBuilder();
        led.appendAutomaticBlinkMode(Led.Printing, Led.Error);
        // The first builder counts time in 100 ms steps: 1000 ms gives 0x0a, and 150 ms comes out
        // as 2.
        led.appendAutomaticBlinkInterval(Led.Idle, 150, 1000);
        // A count of 2 writes the same command twice rather than a count byte; 200 and 100 ms
        // become 2 and 1.
        led.appendBlink(Led.Error, 2, 200, 100);
        led.appendBlink(Led.Idle, 1, 100, 100);
        // ESC GS SUB DC1 3 0 0, DC2 Idle 2 10, DC3 Error 2 1 twice, DC3 Idle 1 1
        assertEquals("1b1d1a11030000" + "1b1d1a1203020a" + "1b1d1a13020201" + "1b1d1a13020201" + "1b1d1a13030101",
                hex(led.getCommands()));

        // The second builder counts in 50 ms steps, so 150 and 1000 ms give 3 and 0x14 (20).
        ILedCommandBuilder led2 = CommandBuilderFactory.createLedCommandBuilder2();
        led2.appendAutomaticBlinkInterval(Led.Printing, 150, 1000);
        assertEquals("1b1d1a12010314", hex(led2.getCommands()));
        // The test passes only if the call throws IllegalArgumentException; a normal return
        // reaches fail.
        try {
            led2.appendAutomaticBlinkMode(Led.Idle);
            fail("the second LED builder has no automatic Idle blinking");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bezelSettingsUseEscSyn() {
        IBezelCommandBuilder bezel = CommandBuilderFactory.createBezelCommandBuilder();
        bezel.appendBezelMode(Mode.Valid);
        bezel.appendAutomaticPageLength(AutomaticPageLengthType.Default);
        // Valid mode gives 0x01, and the Default page length gives 0xff.
        assertEquals("1b161101" + "1b1612ff", hex(bezel.getCommands()));
    }
}
