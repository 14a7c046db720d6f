package com.starmicronics.starioextension;

import java.util.List;

class EndPageModeCommand {
    /**
     * ESC GS P 7: prints the page and returns to standard mode; the page mode sub-commands are
     * ASCII digits, as '2' (direction) and '3' (area) in PageModeRotationCommands and
     * BitmapRectCommands.
     */
    static void appendEndPageMode(List<byte[]> commands) {
        commands.add(new byte[] { 0x1b, 0x1d, 0x50, 0x37 });
    }

    /** FF: prints the page and returns to standard mode, as RasterImageEncoder.buildPageRaster ends its page. */
    static void addEndPageMode(List<byte[]> commands) {
        commands.add(new byte[] { 0x0c });
    }

    /** Raster mode has no page mode; nothing is sent. */
    static void writeEndPageMode(List<byte[]> commands) {
    }
}
