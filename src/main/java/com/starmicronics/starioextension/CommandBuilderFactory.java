package com.starmicronics.starioextension;

/**
 * The public way to the builders, whose classes are package-private.
 */
public final class CommandBuilderFactory {

    /** The command set a builder writes; each is named after its builder class. */
    public enum Target {
        /** StarCommandBuilder: Star line mode of dot impact printers, 8-dot ESC K images. */
        Star,
        /** PrinterCommandBuilder: Star line mode, 24-dot ESC X images. */
        Printer,
        /** NativeCommandBuilder: Star line mode, ESC GS S raster images, labels. */
        Native,
        /** DefaultCommandBuilder: ESC/POS-style commands. */
        Default,
        /** StarioPrintCommands: Star raster mode; text commands send nothing. */
        StarioPrint
    }

    private CommandBuilderFactory() {
    }

    public static ICommandBuilder createCommandBuilder(Target target) {
        switch (target) {
            case Star:
                return new StarCommandBuilder();
            case Printer:
                return new PrinterCommandBuilder();
            case Native:
                return new NativeCommandBuilder();
            case Default:
                return new DefaultCommandBuilder();
            default:
                return new StarioPrintCommands();
        }
    }

    /** LED times in 100 ms steps, 0..25500 ms. */
    public static ILedCommandBuilder createLedCommandBuilder() {
        return new LedCommandBuilder();
    }

    /** LED times in 50 ms steps, 1..12750 ms. */
    public static ILedCommandBuilder createLedCommandBuilder2() {
        return new LedCommandBuilder2();
    }

    public static IBezelCommandBuilder createBezelCommandBuilder() {
        return new BezelCommandBuilder();
    }
}
