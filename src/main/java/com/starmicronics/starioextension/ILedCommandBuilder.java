package com.starmicronics.starioextension;

/**
 * Builds the LED commands of a printer. Made by CommandBuilderFactory.
 */
public interface ILedCommandBuilder {

    enum Led {
        Printing,
        Error,
        Idle
    }

    /** All commands appended so far, in call order. */
    byte[] getCommands();

    /** Selects the LEDs that blink by themselves to show the printer's state. */
    void appendAutomaticBlinkMode(Led... leds);

    /** Sets the on and off times in milliseconds of the LED's automatic blinking. */
    void appendAutomaticBlinkInterval(Led led, int onTime, int offTime);

    /** Blinks the LED count times with the on and off times in milliseconds. */
    void appendBlink(Led led, int count, int onTime, int offTime);
}
