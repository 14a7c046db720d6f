package com.starmicronics.starioextension;

import java.util.List;

class BitmapCommands {
    /** Appends the converted image as raster lines, shifted right by position dots. */
    static void appendBitmap(List<byte[]> commands, BitmapConverter converter, int position, boolean minimum) {
        RasterImageEncoder.buildOffsetRaster(commands, converter.getBitmapData(), position, minimum);
    }
}
