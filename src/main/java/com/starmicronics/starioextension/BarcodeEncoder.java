package com.starmicronics.starioextension;

import java.util.BitSet;

/**
 * Draws a 1-D barcode as one row of dots for raster printing, and its human readable text as 24
 * rows below it. The row starts with position blank dots; render adds the bars after them.
 */
abstract class BarcodeEncoder {
    private static final int RASTER_ROWS = 24;

    private final int position;
    private final BitSet dots = new BitSet();
    private int bitLength;
    private boolean drawn = false;
    private byte[] raster = null;

    BarcodeEncoder(int position) {
        this.position = position < 0 ? 0 : position;
        this.bitLength = this.position;
    }

    /** Draws the data; data it cannot encode draws nothing. */
    public abstract void render(byte[] data, ICommandBuilder.BarcodeWidth width);

    /**
     * One element per character: upper case is a bar, lower case a space, W/w is wide dots wide
     * and any other letter narrow dots wide.
     */
    protected void appendBars(String pattern, int wide, int narrow) {
        for (int i = 0; i < pattern.length(); i++) {
            char element = pattern.charAt(i);
            int width = (element == 'W' || element == 'w') ? wide : narrow;
            appendDots(Character.isUpperCase(element), width);
        }
    }

    /** One module per character: '1' is a bar, anything else a space, each moduleWidth dots. */
    protected void appendBinary(String modules, int moduleWidth) {
        for (int i = 0; i < modules.length(); i++) {
            appendDots(modules.charAt(i) == '1', moduleWidth);
        }
    }

    /** Writes the characters centred under the bars, in HriFont, in the middle of 24 rows. */
    protected void renderRaster(int[] characters) {
        int rowBytes = (bitLength + 7) / 8;
        raster = new byte[RASTER_ROWS * rowBytes];

        int left = position + (bitLength - position - characters.length * HriFont.WIDTH) / 2;
        int top = (RASTER_ROWS - HriFont.HEIGHT) / 2;

        for (int row = 0; row < HriFont.HEIGHT; row++) {
            for (int c = 0; c < characters.length; c++) {
                int glyphRow = HriFont.row(characters[c], row);
                for (int bit = 0; bit < HriFont.WIDTH; bit++) {
                    int x = left + c * HriFont.WIDTH + bit;
                    if ((glyphRow & (0x80 >> bit)) != 0 && x >= 0 && x < rowBytes * 8) {
                        raster[(top + row) * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
        }
    }

    /** The bar row, leftmost dot in the high bit; null when nothing was drawn. */
    byte[] getBuffer() {
        if (!drawn) {
            return null;
        }
        byte[] buffer = new byte[(bitLength + 7) / 8];
        for (int x = dots.nextSetBit(0); x >= 0; x = dots.nextSetBit(x + 1)) {
            buffer[x / 8] |= (byte) (0x80 >> (x % 8));
        }
        return buffer;
    }

    /** Width of the bar row in dots, the leading position included. */
    int getBitLength() {
        return bitLength;
    }

    /** The text rows, 24 times (getBitLength() + 7) / 8 bytes; null when no text was drawn. */
    byte[] getRaster() {
        return raster;
    }

    private void appendDots(boolean bar, int width) {
        if (bar) {
            dots.set(bitLength, bitLength + width);
        }
        bitLength += width;
        drawn = true;
    }

    static class EncoderFactory {
        /** The encoder of the symbology; zxing draws UPCE, JAN13 and Code128. */
        static BarcodeEncoder create(ICommandBuilder.BarcodeSymbology symbology, int position) {
            switch (symbology) {
                case UPCA:
                    return new UpcABarcode(position);
                case JAN8:
                    return new Ean8Barcode(position);
                case Code39:
                    return new NarrowWideBarcode(position);
                case ITF:
                    return new InterleavedTwoOfFiveBarcode(position);
                case Code93:
                    return new Code93Barcode(position);
                case NW7:
                    return new NarrowWideBarcodeEncoder(position);
                default:
                    return new ZxingBarcode(symbology, position);
            }
        }
    }
}
