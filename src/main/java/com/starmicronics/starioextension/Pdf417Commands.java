/*
 * Turns raw data bytes into PDF417 barcode output in four ways and appends it to a command list.
 * Three builders clamp the requested columns, rows, module width and module height to fixed
 * limits, then emit printer commands that carry the data itself, each in its own command syntax.
 * The fourth encodes the data with the ZXing PDF417 encoder, draws the module matrix into an
 * Android Bitmap, scales it and hands it to the bitmap command path. Every builder returns without
 * touching the list when data is null, and skipPdf417 never touches it.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.PDF417;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Pdf417Commands {

    /**
     * These class-wide limits are shared by all builders; buildPdf417Bitmap has parameters named
     * maxColumns and minRows, so it can reach these fields only through the class name.
     */
    private static final int minColumns = 3;
    private static final int maxColumns = 90;
    private static final int minRows    = 1;
    private static final int maxRows    = 30;

    /**
     * Emits the four ESC GS x S settings in one array, then the ESC GS x D length header, the data
     * itself and an empty array.
     */
    static void buildPdf417Star(List<byte[]> list, byte[] data, int columns, int rows, ICommandBuilder.Pdf417Level errorLevel, int width, int height) {
        if (data == null) {
            return;
        }

        // Level ECCn maps to byte n; a null errorLevel throws NullPointerException when unboxed
        // into the array below.
        final Map<ICommandBuilder.Pdf417Level, Byte> errorLevelEnum = new HashMap<ICommandBuilder.Pdf417Level, Byte>() {
            {
                put(ICommandBuilder.Pdf417Level.ECC0, (byte) 0x00);
                put(ICommandBuilder.Pdf417Level.ECC1, (byte) 0x01);
                put(ICommandBuilder.Pdf417Level.ECC2, (byte) 0x02);
                put(ICommandBuilder.Pdf417Level.ECC3, (byte) 0x03);
                put(ICommandBuilder.Pdf417Level.ECC4, (byte) 0x04);
                put(ICommandBuilder.Pdf417Level.ECC5, (byte) 0x05);
                put(ICommandBuilder.Pdf417Level.ECC6, (byte) 0x06);
                put(ICommandBuilder.Pdf417Level.ECC7, (byte) 0x07);
                put(ICommandBuilder.Pdf417Level.ECC8, (byte) 0x08);
            }
        };

        // Columns below 3 become 0 and above 90 become 90; rows below 1 become 0 and above 30
        // become 30; if both end at 0, rows is set to 1. For example, columns 2 and rows -5 both
        // become 0, so the command carries columns 0 and rows 1.
        int correctedColumns = columns;
        int correctedRows    = rows;
        //  check number of columns
        if (correctedColumns < minColumns) correctedColumns = 0;
        if (correctedColumns > maxColumns) correctedColumns = maxColumns;
        // check number of rows
        if (correctedRows < minRows) correctedRows = 0;
        if (correctedRows > maxRows) correctedRows = maxRows;
        // If both values are 0, set rows to 1
        if (correctedColumns == 0 && correctedRows == 0) correctedRows = 1;

        // Module width and height are each clamped to 2..8, so 0 becomes 2 and 12 becomes 8.
        int correctedModulusWidth  = width;
        int correctedModulusHeight = height;
        // check modulus width
        if (correctedModulusWidth < 2) correctedModulusWidth = 2;
        if (correctedModulusWidth > 8) correctedModulusWidth = 8;
        // check modulus height
        if (correctedModulusHeight < 2) correctedModulusHeight = 2;
        if (correctedModulusHeight > 8) correctedModulusHeight = 8;

        byte[] commandPdf417Setting = new byte[] {
                0x1B, 0x1D, 0x78, 0x53, 0x30, 0x01, (byte) correctedColumns, (byte) correctedRows,  // ESC GS x S 0
                0x1B, 0x1D, 0x78, 0x53, 0x31, errorLevelEnum.get(errorLevel),                        // ESC GS x S 1
                0x1B, 0x1D, 0x78, 0x53, 0x32, (byte) correctedModulusWidth,                           // ESC GS x S 2
                0x1B, 0x1D, 0x78, 0x53, 0x33, (byte) correctedModulusHeight                           // ESC GS x S 3
        };

        list.add(commandPdf417Setting);

        // The data length is sent low byte first: 300 bytes give dataL 44 and dataH 1; above 65535
        // only dataH mod 256 survives the byte cast.
        int dataL = data.length % 256;
        int dataH = data.length / 256;
        byte[] commandDataSet = new byte[] { 0x1B, 0x1D, 0x78, 0x44, (byte) dataL, (byte) dataH };  // ESC GS x D
        list.add(commandDataSet);
        list.add(data);
        list.add(new byte[] {});
    }

    static void skipPdf417(List<byte[]> list, byte[] data, int columns, int rows, ICommandBuilder.Pdf417Level errorLevel, int width, int height) {
        // nothing to do
    }

    /**
     * Emits five GS ( k setting blocks in one array, then a GS ( k store header, the data and an
     * empty array.
     */
    static void buildPdf417Escpos(List<byte[]> list, byte[] data, int columns, int rows, ICommandBuilder.Pdf417Level errorLevel, int width, int height) {
        if (data == null) {
            return;
        }

        // Unlike the other command builders, level ECCn maps to 0x30 + n here.
        final Map<ICommandBuilder.Pdf417Level, Byte> errorLevelEnum = new HashMap<ICommandBuilder.Pdf417Level, Byte>() {
            {
                put(ICommandBuilder.Pdf417Level.ECC0, (byte) 0x30);
                put(ICommandBuilder.Pdf417Level.ECC1, (byte) 0x31);
                put(ICommandBuilder.Pdf417Level.ECC2, (byte) 0x32);
                put(ICommandBuilder.Pdf417Level.ECC3, (byte) 0x33);
                put(ICommandBuilder.Pdf417Level.ECC4, (byte) 0x34);
                put(ICommandBuilder.Pdf417Level.ECC5, (byte) 0x35);
                put(ICommandBuilder.Pdf417Level.ECC6, (byte) 0x36);
                put(ICommandBuilder.Pdf417Level.ECC7, (byte) 0x37);
                put(ICommandBuilder.Pdf417Level.ECC8, (byte) 0x38);
            }
        };

        int correctedColumns = columns;
        int correctedRows    = rows;
        //  check number of columns
        if (correctedColumns < minColumns) correctedColumns = 0;
        if (correctedColumns > maxColumns) correctedColumns = maxColumns;
        // check number of rows
        if (correctedRows < minRows) correctedRows = 0;
        if (correctedRows > maxRows) correctedRows = maxRows;
        // If both values are 0, set rows to 1
        if (correctedColumns == 0 && correctedRows == 0) correctedRows = 1;

        int correctedModulusWidth  = width;
        int correctedModulusHeight = height;
        // check modulus width
        if (correctedModulusWidth < 2) correctedModulusWidth = 2;
        if (correctedModulusWidth > 8) correctedModulusWidth = 8;
        // check modulus height
        if (correctedModulusHeight < 2) correctedModulusHeight = 2;
        if (correctedModulusHeight > 8) correctedModulusHeight = 8;

        // Rows come before columns here, the reverse of buildPdf417Star; in each block the 0x03
        // 0x00 or 0x04 0x00 pair counts the bytes that follow it in that block.
        byte[] commandPdf417Setting = new byte[] {
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, (byte) correctedRows,           // rows
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, (byte) correctedColumns,        // columns
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, (byte) correctedModulusWidth,   // module width
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, (byte) correctedModulusHeight,  // ratio
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x30, errorLevelEnum.get(errorLevel) // error level
        };

        list.add(commandPdf417Setting);

        // The length counts the three bytes 0x30 0x50 0x30 that follow the length pair as well as
        // the data: 10 data bytes give 13, sent as 0x0D 0x00.
        int length = data.length + 3;
        int dataL  = length % 256;
        int dataH  = length / 256;
        byte[] commandDataSet = new byte[] { 0x1D, 0x28, 0x6B, (byte) dataL, (byte) dataH, 0x30, 0x50, 0x30 };
        list.add(commandDataSet);
        list.add(data);
        list.add(new byte[] {});
    }

    /**
     * Builds one ESC Z header from rows, error level and module height, then appends the data and
     * an empty array.
     */
    static void buildPdf417Legacy(List<byte[]> list,
                                  byte[] data,
                                  int    columns,
                                  int    rows,
                                  ICommandBuilder.Pdf417Level errorLevel,
                                  int    width,
                                  int    height) {
        if (data == null) {
            return;
        }

        final Map<ICommandBuilder.Pdf417Level, Byte> errorLevelEnum = new HashMap<ICommandBuilder.Pdf417Level, Byte>() {
            {
                put(ICommandBuilder.Pdf417Level.ECC0, (byte) 0x00);
                put(ICommandBuilder.Pdf417Level.ECC1, (byte) 0x01);
                put(ICommandBuilder.Pdf417Level.ECC2, (byte) 0x02);
                put(ICommandBuilder.Pdf417Level.ECC3, (byte) 0x03);
                put(ICommandBuilder.Pdf417Level.ECC4, (byte) 0x04);
                put(ICommandBuilder.Pdf417Level.ECC5, (byte) 0x05);
                put(ICommandBuilder.Pdf417Level.ECC6, (byte) 0x06);
                put(ICommandBuilder.Pdf417Level.ECC7, (byte) 0x07);
                put(ICommandBuilder.Pdf417Level.ECC8, (byte) 0x08);
            }
        };

        // Rows below 1 become 1 here rather than 0, so this syntax never receives a zero row
        // count; the upper limit stays 30.
        int correctedRows    = rows;
        // check number of rows
        if (correctedRows < minRows) correctedRows = 1;
        if (correctedRows > maxRows) correctedRows = maxRows;

        int correctedModulusWidth  = width;
        int correctedModulusHeight = height;
        // check modulus width
        if (correctedModulusWidth < 2) correctedModulusWidth = 2;
        if (correctedModulusWidth > 8) correctedModulusWidth = 8;
        // check modulus height
        if (correctedModulusHeight < 2) correctedModulusHeight = 2;
        // Module height tops out at 5 in this syntax instead of 8, so 7 becomes 5.
        if (correctedModulusHeight > 5) correctedModulusHeight = 5;

        list.add(new byte[] {});

        int dataL = data.length % 256;
        int dataH = data.length / 256;

        // The header is ESC Z, rows, byte n for ECCn, module height, then the data length low byte
        // first.
        byte[] commandPrintPdf417 = new byte[] {
                0x1B, 0x5A, (byte) correctedRows, errorLevelEnum.get(errorLevel),
                (byte) correctedModulusHeight, (byte)dataL, (byte)dataH  // ratio
        };

        list.add(commandPrintPdf417);
        list.add(data);
        list.add(new byte[] {});
    }


    /**
     * The parameters maxColumns and minRows shadow the class fields of the same names; pitchWidth
     * and scaleHeight size the drawn modules, and width is passed on to the bitmap appender.
     */
    static void buildPdf417Bitmap(List<byte[]> list, byte[] data, int maxColumns, int minRows, ICommandBuilder.Pdf417Level errorLevel, int pitchWidth, int scaleHeight, int width) {
        if (data == null) {
            return;
        }

        final Map<ICommandBuilder.Pdf417Level, Integer> errorLevelEnum = new HashMap<ICommandBuilder.Pdf417Level, Integer>() {
            {
                put(ICommandBuilder.Pdf417Level.ECC0, 0);
                put(ICommandBuilder.Pdf417Level.ECC1, 1);
                put(ICommandBuilder.Pdf417Level.ECC2, 2);
                put(ICommandBuilder.Pdf417Level.ECC3, 3);
                put(ICommandBuilder.Pdf417Level.ECC4, 4);
                put(ICommandBuilder.Pdf417Level.ECC5, 5);
                put(ICommandBuilder.Pdf417Level.ECC6, 6);
                put(ICommandBuilder.Pdf417Level.ECC7, 7);
                put(ICommandBuilder.Pdf417Level.ECC8, 8);
            }
        };

        // Both scale factors are clamped to 2..8 before encoding, so a pitch of 1 still doubles
        // each module.
        int correctedPitchWidth  = pitchWidth;
        int correctedScaleHeigth = scaleHeight;

        // check modulus width
        if (correctedPitchWidth < 2) correctedPitchWidth = 2;
        if (correctedPitchWidth > 8) correctedPitchWidth = 8;

        // check modulus height
        if (correctedScaleHeigth < 2) correctedScaleHeigth = 2;
        if (correctedScaleHeigth > 8) correctedScaleHeigth = 8;

        PDF417 barcode = new PDF417();

        // Uses the same clamping rules as the command builders, through the class name: 2 columns
        // become 0 and 120 become 90.
        int correctedMaxColumns = maxColumns;
        //  check number of columns
        if (correctedMaxColumns < minColumns) correctedMaxColumns = 0;
        if (correctedMaxColumns > Pdf417Commands.maxColumns) correctedMaxColumns = Pdf417Commands.maxColumns;

        int correctedMinRows = minRows;
        // check number of rows
        if (correctedMinRows < Pdf417Commands.minRows) correctedMinRows = 0;
        if (correctedMinRows > Pdf417Commands.maxRows) correctedMinRows = Pdf417Commands.maxRows;

        // The four branches pick the setDimensions arguments from the corrected values and
        // substitute class limits for whichever of columns or rows is 0; when both are 0, only
        // class limits are used.
        try {
            // If both values are 0, set rows to 1
            if ((correctedMaxColumns == 0) && (correctedMinRows == 0)) {
                barcode.setDimensions(Pdf417Commands.minRows, Pdf417Commands.minRows, Pdf417Commands.maxColumns, Pdf417Commands.minColumns);
            } else if (correctedMaxColumns == 0) {
                barcode.setDimensions(correctedMinRows, correctedMinRows, Pdf417Commands.maxColumns, Pdf417Commands.minColumns);
            } else if (correctedMinRows == 0) {
                barcode.setDimensions(Pdf417Commands.maxRows, Pdf417Commands.minRows, correctedMaxColumns, correctedMaxColumns);
            } else {
                barcode.setDimensions(correctedMinRows, correctedMinRows, correctedMaxColumns, correctedMaxColumns);
            }

            // The encoder takes a String, so the bytes are decoded as UTF-8, which every Java
            // platform supports; malformed sequences are replaced rather than reported.
            String contents = new String(data, "UTF-8");
            barcode.generateBarcodeLogic(contents, errorLevelEnum.get(errorLevel));
        } catch (WriterException | UnsupportedEncodingException e) {
            // If encoding fails, it is retried once with the widest fixed limits; a second failure
            // returns with nothing appended, so the caller gets no output instead of an exception.
            try {
                barcode.setDimensions(Pdf417Commands.maxRows, Pdf417Commands.minRows, Pdf417Commands.maxColumns, Pdf417Commands.minColumns);
                String contents = new String(data, "UTF-8");
                barcode.generateBarcodeLogic(contents, errorLevelEnum.get(errorLevel));
            } catch (WriterException | UnsupportedEncodingException e1) {
                return;
            }
        }


        byte[][] barcodeMatrix;

        // A null matrix or a null first row ends the call with nothing appended.
        if ((barcodeMatrix = barcode.getBarcodeMatrix().getMatrix()) == null) {
            return;
        }

        if (barcodeMatrix[0] == null) {
            return;
        }

        // The bitmap has one pixel per module: its width is the length of the first row and its
        // height is the row count.
        Bitmap barcodeBitmap = Bitmap.createBitmap(barcodeMatrix[0].length,
                barcodeMatrix.length,
                Bitmap.Config.ARGB_8888);

        for (int y = 0; y < barcodeBitmap.getHeight(); ++y) {
            for (int x = 0; x < barcodeBitmap.getWidth(); ++x) {
                barcodeBitmap.setPixel(x, y, barcodeMatrix[y][x] == 1 ? Color.BLACK : Color.WHITE);
            }
        }

        // Width scales by the pitch and height by the pitch times the scale height, so a 100 by 20
        // matrix with pitch 3 and scale 4 becomes 300 by 240 pixels; filtering is off so module
        // edges stay sharp.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(barcodeBitmap,
                barcodeBitmap.getWidth() * correctedPitchWidth,
                barcodeBitmap.getHeight() * correctedPitchWidth * correctedScaleHeigth,
                false);

        // The scaled image goes through BitmapConverter with Normal rotation and is appended as
        // bitmap commands, with width passed through unchanged.
        BitmapConverter converter = new BitmapConverter(resizedBitmap, false, -1, true, ICommandBuilder.BitmapConverterRotation.Normal);
        BitmapCommands.appendBitmap(list, converter, width, true);
    }
}
