package com.starmicronics.starioextension;

/**
 * Builds the bezel (paper presenter) settings of a printer. Made by CommandBuilderFactory.
 */
public interface IBezelCommandBuilder {

    enum Mode {
        Invalid,
        Valid,
        Default
    }

    enum AutomaticPageLengthType {
        Invalid,
        Valid,
        Default
    }

    /** All commands appended so far, in call order. */
    byte[] getCommands();

    void appendBezelMode(Mode mode);

    void appendAutomaticPageLength(AutomaticPageLengthType automaticPageLengthType);
}
