package rs.nom.dev.ugo.print;

import java.awt.image.BufferedImage;

/**
 * A picture as the printer's dots: 1 for a black dot, 0 for none, and the 24-dot columns the
 * bit-image mode (ESC * 33) prints one stripe of.
 */
public class Image {

    /**
     * Pixels darker than this (0 black, 255 white) print as a dot.
     */
    private static final int THRESHOLD = 127;

    /**
     * The dots of the picture, [row][column], read pixel by pixel.
     */
    public int[][] getPixelsSlow(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[][] result = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = isBlack(image.getRGB(col, row)) ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * The column x of the 24 rows from y down, as three bytes, the top dot in the highest bit of
     * the first byte. Rows past the picture's end are blank.
     */
    public byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = new byte[3];
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                slice |= (byte) ((col == 1 ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    private static boolean isBlack(int argb) {
        int alpha = (argb >> 24) & 0xff;
        int red = (argb >> 16) & 0xff;
        int green = (argb >> 8) & 0xff;
        int blue = argb & 0xff;
        // a transparent pixel is the paper
        if (alpha < 128) {
            return false;
        }
        int luminance = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
        return luminance < THRESHOLD;
    }
}
