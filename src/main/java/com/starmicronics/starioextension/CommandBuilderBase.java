package com.starmicronics.starioextension;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the command list the builders append to. The public bitmap calls convert the bitmap and
 * hand it to the builder's own image encoding in appendBitmap(BitmapData, ...).
 */
abstract class CommandBuilderBase implements ICommandBuilder {

    protected List<byte[]> commands = new ArrayList<byte[]>();

    @Override
    public byte[] getCommands() {
        return CommandConcatenator.concatenate(commands);
    }

    @Override
    public void appendBitmap(Bitmap bitmap, boolean diffusion) {
        appendBitmap(convert(bitmap, diffusion), 0, false, true);
    }

    @Override
    public void appendBitmapWithAbsolutePosition(Bitmap bitmap, boolean diffusion, int position) {
        appendBitmap(convert(bitmap, diffusion), position, true, true);
    }

    /**
     * Encodes one image. position is the left position in dots; positionSetting sends the
     * position even when it is 0; minimum trims blank space at the right of each band.
     */
    protected abstract void appendBitmap(BitmapData bitmapData, int position, boolean positionSetting, boolean minimum);

    private static BitmapData convert(Bitmap bitmap, boolean diffusion) {
        return new BitmapConverter(bitmap, diffusion, -1, true, BitmapConverterRotation.Normal).getBitmapData();
    }
}
