package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a colour bitmap into printable dots: scaled to the given width, rotated, then made black
 * and white by threshold or by error diffusion. Transparent parts count as white paper.
 */
class BitmapConverter {
    private static final int THRESHOLD = 128;

    private final BitmapData bitmapData;

    /**
     * width is the printed width in dots, or -1 to keep the bitmap's width. bothScale scales the
     * height with the width; otherwise the height is kept.
     */
    BitmapConverter(Bitmap bitmap, boolean diffusion, int width, boolean bothScale, ICommandBuilder.BitmapConverterRotation rotation) {
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        int[] colors = new int[sourceWidth * sourceHeight];
        bitmap.getPixels(colors, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        int scaledWidth = width > 0 ? width : sourceWidth;
        int scaledHeight = width > 0 && bothScale ? Math.max(1, sourceHeight * scaledWidth / sourceWidth) : sourceHeight;

        boolean turned = rotation == ICommandBuilder.BitmapConverterRotation.Left90
                || rotation == ICommandBuilder.BitmapConverterRotation.Right90;
        int outWidth = turned ? scaledHeight : scaledWidth;
        int outHeight = turned ? scaledWidth : scaledHeight;

        // Grey level 0 (black) .. 255 (white) of each output dot, sampled from the nearest source
        // pixel.
        int[] grey = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sx;
                int sy;
                switch (rotation) {
                    case Left90:
                        sx = scaledWidth - 1 - y;
                        sy = x;
                        break;
                    case Rotate180:
                        sx = scaledWidth - 1 - x;
                        sy = scaledHeight - 1 - y;
                        break;
                    case Right90:
                        sx = y;
                        sy = scaledHeight - 1 - x;
                        break;
                    default:
                        sx = x;
                        sy = y;
                        break;
                }
                int color = colors[(sy * sourceHeight / scaledHeight) * sourceWidth + sx * sourceWidth / scaledWidth];
                grey[y * outWidth + x] = greyLevel(color);
            }
        }

        bitmapData = new BitmapData(outWidth, outHeight);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int level = grey[y * outWidth + x];
                boolean black = level < THRESHOLD;
                bitmapData.setPixel(x, y, black);
                if (diffusion) {
                    // Floyd-Steinberg: the rounding error goes to the unvisited neighbours.
                    int error = level - (black ? 0 : 255);
                    spread(grey, outWidth, outHeight, x + 1, y, error * 7 / 16);
                    spread(grey, outWidth, outHeight, x - 1, y + 1, error * 3 / 16);
                    spread(grey, outWidth, outHeight, x, y + 1, error * 5 / 16);
                    spread(grey, outWidth, outHeight, x + 1, y + 1, error / 16);
                }
            }
        }
    }

    BitmapData getBitmapData() {
        return bitmapData;
    }

    private static int greyLevel(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        int alpha = Color.alpha(color);
        return 255 - (255 - luminance) * alpha / 255;
    }

    private static void spread(int[] grey, int width, int height, int x, int y, int error) {
        if (x >= 0 && x < width && y < height) {
            grey[y * width + x] += error;
        }
    }
}
