package com.starmicronics.starioextension;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class QrCodeCommand {

    /**
     * ESC GS y S 0 model, ESC GS y S 1 level, ESC GS y S 2 cell, ESC GS y D 1 0 nL nH data, then
     * ESC GS y P to print. The level is 0..3 for L..H and the cell is clamped to 1..8 dots.
     */
    static void appendQrCode(List<byte[]> commands, byte[] data, ICommandBuilder.QrCodeModel model, ICommandBuilder.QrCodeLevel level, int cell) {
        if (data == null) {
            return;
        }
        commands.add(new byte[] {
                0x1b, 0x1d, 0x79, 0x53, 0x30, modelNumber(model),
                0x1b, 0x1d, 0x79, 0x53, 0x31, (byte) level.ordinal(),
                0x1b, 0x1d, 0x79, 0x53, 0x32, (byte) clampCell(cell),
                0x1b, 0x1d, 0x79, 0x44, 0x31, 0x00, (byte) (data.length % 256), (byte) (data.length / 256)
        });
        commands.add(data.clone());
        commands.add(new byte[] { 0x1b, 0x1d, 0x79, 0x50 });
    }

    /**
     * The GS ( k functions of symbol '1': model (fn 'A'), cell size (fn 'C'), level (fn 'E', '0'..'3'
     * for L..H), store the data (fn 'P'), print (fn 'Q').
     */
    static void addQrCode(List<byte[]> commands, byte[] data, ICommandBuilder.QrCodeModel model, ICommandBuilder.QrCodeLevel level, int cell) {
        if (data == null) {
            return;
        }
        int length = data.length + 3;
        commands.add(new byte[] {
                0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, (byte) (0x30 + modelNumber(model)), 0x00,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) clampCell(cell),
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + level.ordinal()),
                0x1d, 0x28, 0x6b, (byte) (length % 256), (byte) (length / 256), 0x31, 0x50, 0x30
        });
        commands.add(data.clone());
        commands.add(new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 });
    }

    /**
     * Draws the symbol itself (model 2, the bytes taken as ISO-8859-1) with cell dots per module,
     * clamped to 1..8, and appends it as raster lines shifted right by position dots. Data too
     * long for a symbol sends nothing.
     */
    static void buildQrCode(List<byte[]> commands, byte[] data, ICommandBuilder.QrCodeModel model, ICommandBuilder.QrCodeLevel level, int cell, int position) {
        if (data == null) {
            return;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1),
                    ErrorCorrectionLevel.valueOf(level.name()), hints).getMatrix();
        } catch (WriterException e) {
            return;
        }

        int dots = clampCell(cell);
        BitmapData bitmapData = new BitmapData(matrix.getWidth() * dots, matrix.getHeight() * dots);
        for (int y = 0; y < bitmapData.getHeight(); y++) {
            for (int x = 0; x < bitmapData.getWidth(); x++) {
                bitmapData.setPixel(x, y, matrix.get(x / dots, y / dots) == 1);
            }
        }
        RasterImageEncoder.buildOffsetRaster(commands, bitmapData, position, true);
    }

    private static byte modelNumber(ICommandBuilder.QrCodeModel model) {
        return (byte) (model == ICommandBuilder.QrCodeModel.No1 ? 1 : 2);
    }

    private static int clampCell(int cell) {
        return Math.max(1, Math.min(8, cell));
    }
}
