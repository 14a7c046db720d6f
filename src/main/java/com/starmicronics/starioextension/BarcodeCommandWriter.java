package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BarcodeCommandWriter {

    private enum CodeSet {
        A,
        B,
        C,
        ShiftA,
        ShiftB
    };

    static void appendEscBarcode(final List<byte[]> commandList,
                                 final byte[] barcodeData,
                                 final ICommandBuilder.BarcodeSymbology symbology,
                                 final ICommandBuilder.BarcodeWidth width,
                                 int height,
                                 final boolean hri) {

        if (barcodeData == null) {
            return;
        }

        final Map<ICommandBuilder.BarcodeSymbology, Byte> symbolDictionary = new HashMap<ICommandBuilder.BarcodeSymbology, Byte>() {{
            put(ICommandBuilder.BarcodeSymbology.UPCE, (byte) 0x30);
            put(ICommandBuilder.BarcodeSymbology.UPCA, (byte) 0x31);
            put(ICommandBuilder.BarcodeSymbology.JAN8, (byte) 0x32);
            put(ICommandBuilder.BarcodeSymbology.JAN13, (byte) 0x33);
            put(ICommandBuilder.BarcodeSymbology.Code39, (byte) 0x34);
            put(ICommandBuilder.BarcodeSymbology.ITF, (byte) 0x35);
            put(ICommandBuilder.BarcodeSymbology.Code128, (byte) 0x36);
            put(ICommandBuilder.BarcodeSymbology.Code93, (byte) 0x37);
            put(ICommandBuilder.BarcodeSymbology.NW7, (byte) 0x38);
        }};

        final Map<ICommandBuilder.BarcodeWidth, Byte> widthDictionary = new HashMap<ICommandBuilder.BarcodeWidth, Byte>() {{
            put(ICommandBuilder.BarcodeWidth.Mode1, (byte) 0x31);
            put(ICommandBuilder.BarcodeWidth.Mode2, (byte) 0x32);
            put(ICommandBuilder.BarcodeWidth.Mode3, (byte) 0x33);
            put(ICommandBuilder.BarcodeWidth.Mode4, (byte) 0x34);
            put(ICommandBuilder.BarcodeWidth.Mode5, (byte) 0x35);
            put(ICommandBuilder.BarcodeWidth.Mode6, (byte) 0x36);
            put(ICommandBuilder.BarcodeWidth.Mode7, (byte) 0x37);
            put(ICommandBuilder.BarcodeWidth.Mode8, (byte) 0x38);
            put(ICommandBuilder.BarcodeWidth.Mode9, (byte) 0x39);

            put(ICommandBuilder.BarcodeWidth.ExtMode1, (byte) 0x31);
            put(ICommandBuilder.BarcodeWidth.ExtMode2, (byte) 0x32);
            put(ICommandBuilder.BarcodeWidth.ExtMode3, (byte) 0x33);
            put(ICommandBuilder.BarcodeWidth.ExtMode4, (byte) 0x34);
            put(ICommandBuilder.BarcodeWidth.ExtMode5, (byte) 0x35);
            put(ICommandBuilder.BarcodeWidth.ExtMode6, (byte) 0x36);
            put(ICommandBuilder.BarcodeWidth.ExtMode7, (byte) 0x37);
            put(ICommandBuilder.BarcodeWidth.ExtMode8, (byte) 0x38);
            put(ICommandBuilder.BarcodeWidth.ExtMode9, (byte) 0x39);
        }};

        final Map<Boolean, Byte> hriDictionary = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x31);
            put(true, (byte) 0x32);
        }};

        if (height < 1) {
            height = 1;
        }

        if (height > 255) {
            height = 255;
        }

        byte selectedSymbol = symbolDictionary.get(symbology);
        byte selectedHRI = hriDictionary.get(hri);
        byte selectedWidth = widthDictionary.get(width);

        if (symbology == ICommandBuilder.BarcodeSymbology.Code128) {
            byte[] code128Data = encodeCode128(barcodeData);

            if (code128Data != null) {
                final byte[] barcodeCommand = new byte[]{0x1b, 0x62, selectedSymbol, selectedHRI, selectedWidth, (byte) height};
                commandList.add(barcodeCommand);
                commandList.add(code128Data);
            }
        } else if (symbology == ICommandBuilder.BarcodeSymbology.Code93) {
            byte[] code93Data = encodeCode93(barcodeData);

            if (code93Data != null) {
                final byte[] barcodeCommand = new byte[]{0x1b, 0x62, selectedSymbol, selectedHRI, selectedWidth, (byte) height};
                commandList.add(barcodeCommand);
                commandList.add(code93Data);
            }
        } else {
            final byte[] barcodeCommand = new byte[]{0x1b, 0x62, selectedSymbol, selectedHRI, selectedWidth, (byte) height};
            commandList.add(barcodeCommand);
            commandList.add(barcodeData);
        }

        final byte[] barcodeFinalizeCommand = new byte[]{0x1e};
        commandList.add(barcodeFinalizeCommand);
    }

    /** Draws the barcode as raster lines; barcodeWidth is its left position in dots. */
    static void appendRasterBarcode(final List<byte[]> commandList,
                                    final byte[] barcodeData,
                                    final ICommandBuilder.BarcodeSymbology symbology,
                                    final ICommandBuilder.BarcodeWidth width,
                                    int height,
                                    final boolean hri,
                                    final int barcodeWidth) {

        if (barcodeData == null) {
            return;
        }

        final BarcodeEncoder barcodeEncoder = BarcodeEncoder.EncoderFactory.create(symbology, barcodeWidth);

        barcodeEncoder.render(barcodeData, width);

        final byte[] bitImage;
        if ((bitImage = barcodeEncoder.getBuffer()) == null) {
            return;
        }

        final int xlWidth = (barcodeEncoder.getBitLength() + 7) / 8;

        for (int i = 0; i < height; i++) {
            final byte[] barcodeCommand = new byte[]{'b', (byte) (xlWidth % 256), (byte) (xlWidth / 256)};

            commandList.add(barcodeCommand);
            commandList.add(bitImage);
        }

        if (hri) {

            final byte[] raster;

            if ((raster = barcodeEncoder.getRaster()) == null) {
                return;
            }

            byte[] barcodeCommand = new byte[]{0x1b, 0x2a, 'r', 'Y', '2', '\u0000'};

            commandList.add(barcodeCommand);

            for (int i = 0; i < 24; i++) {

                barcodeCommand = new byte[]{'b', (byte) (xlWidth % 256), (byte) (xlWidth / 256)};

                commandList.add(barcodeCommand);
                commandList.add(Arrays.copyOfRange(raster, xlWidth * i, xlWidth * (i + 1)));
            }

            barcodeCommand = new byte[]{0x1b, 0x2a, 'r', 'Y', '8', '\u0000'};

            commandList.add(barcodeCommand);
        }
    }

    static void appendStandardBarcode(final List<byte[]> commandList,
                                      final byte[] barcodeData,
                                      final ICommandBuilder.BarcodeSymbology symbology,
                                      final ICommandBuilder.BarcodeWidth width,
                                      int height,
                                      final boolean hri) {

        if (barcodeData == null) {
            return;
        }

        final Map<ICommandBuilder.BarcodeSymbology, Byte> symbolDictionary = new HashMap<ICommandBuilder.BarcodeSymbology, Byte>() {{
            put(ICommandBuilder.BarcodeSymbology.UPCE, (byte) 0x42);
            put(ICommandBuilder.BarcodeSymbology.UPCA, (byte) 0x41);
            put(ICommandBuilder.BarcodeSymbology.JAN8, (byte) 0x44);
            put(ICommandBuilder.BarcodeSymbology.JAN13, (byte) 0x43);
            put(ICommandBuilder.BarcodeSymbology.Code39, (byte) 0x45);
            put(ICommandBuilder.BarcodeSymbology.ITF, (byte) 0x46);
            put(ICommandBuilder.BarcodeSymbology.Code128, (byte) 0x49);
            put(ICommandBuilder.BarcodeSymbology.Code93, (byte) 0x48);
            put(ICommandBuilder.BarcodeSymbology.NW7, (byte) 0x47);
        }};

        final Map<ICommandBuilder.BarcodeWidth, Byte> widthDictionary = new HashMap<ICommandBuilder.BarcodeWidth, Byte>() {{
            put(ICommandBuilder.BarcodeWidth.Mode1, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode2, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode3, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.Mode4, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode5, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode6, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.Mode7, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode8, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode9, (byte) 0x04);

            put(ICommandBuilder.BarcodeWidth.ExtMode1, (byte) 0x01);
            put(ICommandBuilder.BarcodeWidth.ExtMode2, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.ExtMode3, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.ExtMode4, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.ExtMode5, (byte) 0x05);
            put(ICommandBuilder.BarcodeWidth.ExtMode6, (byte) 0x06);
            put(ICommandBuilder.BarcodeWidth.ExtMode7, (byte) 0x01);
            put(ICommandBuilder.BarcodeWidth.ExtMode8, (byte) 0x01);
            put(ICommandBuilder.BarcodeWidth.ExtMode9, (byte) 0x01);
        }};

        final Map<Boolean, Byte> hriDictionary = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x30);
            put(true, (byte) 0x32);
        }};

        if (height < 1) {
            height = 1;
        }

        if (height > 255) {
            height = 255;
        }

        final byte[] barcodeCommand = new byte[]{0x1d, 0x48, hriDictionary.get(hri), 0x1d, 0x68, (byte) height, 0x1d, 0x77, widthDictionary.get(width), 0x1d, 0x6b, symbolDictionary.get(symbology), (byte) barcodeData.length};
        commandList.add(barcodeCommand);
        commandList.add(barcodeData);
    }

    static void appendGsBarcode(final List<byte[]> commandList,
                                byte[] barcodeData,
                                final ICommandBuilder.BarcodeSymbology symbology,
                                final ICommandBuilder.BarcodeWidth width,
                                int height,
                                final boolean hri) {

        if (barcodeData == null) {
            return;
        }

        final Map<ICommandBuilder.BarcodeSymbology, Byte> symbolDictionary = new HashMap<ICommandBuilder.BarcodeSymbology, Byte>() {{
            put(ICommandBuilder.BarcodeSymbology.UPCE, (byte) 0x42);
            put(ICommandBuilder.BarcodeSymbology.UPCA, (byte) 0x41);
            put(ICommandBuilder.BarcodeSymbology.JAN8, (byte) 0x44);
            put(ICommandBuilder.BarcodeSymbology.JAN13, (byte) 0x43);
            put(ICommandBuilder.BarcodeSymbology.Code39, (byte) 0x45);
            put(ICommandBuilder.BarcodeSymbology.ITF, (byte) 0x46);
            put(ICommandBuilder.BarcodeSymbology.Code128, (byte) 0x49);
            put(ICommandBuilder.BarcodeSymbology.Code93, (byte) 0x48);
            put(ICommandBuilder.BarcodeSymbology.NW7, (byte) 0x47);
        }};

        final Map<ICommandBuilder.BarcodeWidth, Byte> widthDictionary = new HashMap<ICommandBuilder.BarcodeWidth, Byte>() {{
            put(ICommandBuilder.BarcodeWidth.Mode1, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode2, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode3, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.Mode4, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode5, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode6, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.Mode7, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.Mode8, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.Mode9, (byte) 0x04);

            put(ICommandBuilder.BarcodeWidth.ExtMode1, (byte) 0x01);
            put(ICommandBuilder.BarcodeWidth.ExtMode2, (byte) 0x02);
            put(ICommandBuilder.BarcodeWidth.ExtMode3, (byte) 0x03);
            put(ICommandBuilder.BarcodeWidth.ExtMode4, (byte) 0x04);
            put(ICommandBuilder.BarcodeWidth.ExtMode5, (byte) 0x05);
            put(ICommandBuilder.BarcodeWidth.ExtMode6, (byte) 0x06);
            put(ICommandBuilder.BarcodeWidth.ExtMode7, (byte) 0x07);
            put(ICommandBuilder.BarcodeWidth.ExtMode8, (byte) 0x08);
            put(ICommandBuilder.BarcodeWidth.ExtMode9, (byte) 0x01);
        }};

        final Map<Boolean, Byte> hriDictionary = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x00);
            put(true, (byte) 0x01);
        }};

        if (height < 1) {
            height = 1;
        }

        if (height > 255) {
            height = 255;
        }

        final byte[] barcodeSetupCommand = new byte[]{0x1d, 0x48, hriDictionary.get(hri), 0x1d, 0x68, (byte) height, 0x1d, 0x77, widthDictionary.get(width)};
        commandList.add(barcodeSetupCommand);

        if (symbology == ICommandBuilder.BarcodeSymbology.Code128) {
            barcodeData = encodeCode128Alt(barcodeData);

            if (barcodeData != null) {
                final byte[] barcodeCommand = new byte[]{0x1d, 0x6b, symbolDictionary.get(symbology), (byte) barcodeData.length};
                commandList.add(barcodeCommand);
                commandList.add(barcodeData);
            }
        } else {
            final byte[] barcodeCommand = new byte[]{0x1d, 0x6b, symbolDictionary.get(symbology), (byte) barcodeData.length};
            commandList.add(barcodeCommand);
            commandList.add(barcodeData);
        }

        final byte[] barcodeFinalizeCommand = new byte[]{0x0a};
        commandList.add(barcodeFinalizeCommand);
    }

    static void appendEmptyBarcode(final List<byte[]> commandList,
                                         final byte[] barcodeData,
                                         final ICommandBuilder.BarcodeSymbology symbology,
                                         final ICommandBuilder.BarcodeWidth width,
                                         int height,
                                         final boolean hri) {
    }

    static byte[] encodeCode128(final byte[] code128) {

        if (code128.length <= 1) {
            return null;
        }

        if (code128[0] != '{') {
            return null;
        }

        final List<Byte> encoded = new ArrayList<>();

        int dataIndex = 2;

        CodeSet currentCodeSet = CodeSet.B;

        switch (code128[1]) {
            case 'A':
                currentCodeSet = CodeSet.A;
                break;
            case 'B':
                currentCodeSet = CodeSet.B;
                break;
            case 'C':
                currentCodeSet = CodeSet.C;
                break;
            default:
                return null;
        }

        for (int i = 2; i < code128.length; i++, dataIndex++) {
            byte nextByte = 0;

            if (code128[dataIndex] == '{') {
                dataIndex++;
                i++;

                if (code128.length <= i) {
                    return null;
                }

                final byte databyte = code128[dataIndex];

                switch (currentCodeSet) {
                    case ShiftB:
                        currentCodeSet = CodeSet.A;

                        if (databyte == 'S') {
                            return null;
                        }
                        // no break here
                    case B:
                        switch (databyte) {
                            case 'A':
                                currentCodeSet = CodeSet.A;
                                continue;
                            case 'C':
                                currentCodeSet = CodeSet.C;
                                continue;
                            case 'S':
                                currentCodeSet = CodeSet.ShiftA;
                                continue;
                            case '{':
                                nextByte = '{';
                                break;
                            case '1':
                                encoded.add((byte) '%');
                                nextByte = '1';
                                break;
                            case '2':
                                encoded.add((byte) '%');
                                nextByte = '2';
                                break;
                            case '3':
                                encoded.add((byte) '%');
                                nextByte = '3';
                                break;
                            case '4':
                                encoded.add((byte) '%');
                                nextByte = '4';
                                break;
                            default:
                                return null;
                        }
                        break;
                    case C:
                        switch (databyte) {
                            case '1':
                                encoded.add((byte) '%');
                                nextByte = '1';
                                break;
                            case 'A':
                                currentCodeSet = CodeSet.A;
                                continue;
                            case 'B':
                                currentCodeSet = CodeSet.B;
                                continue;
                            default:
                                return null;
                        }
                        break;
                    case ShiftA:
                        currentCodeSet = CodeSet.B;

                        if (databyte == 'S') {
                            return null;
                        }
                        // no break here
                    case A:
                        switch (databyte) {
                            case 'B':
                                currentCodeSet = CodeSet.B;
                                continue;
                            case 'C':
                                currentCodeSet = CodeSet.C;
                                continue;
                            case 'S':
                                currentCodeSet = CodeSet.ShiftB;
                                continue;
                            case '1':
                                encoded.add((byte) '%');
                                nextByte = '1';
                                break;
                            case '2':
                                encoded.add((byte) '%');
                                nextByte = '2';
                                break;
                            case '3':
                                encoded.add((byte) '%');
                                nextByte = '3';
                                break;
                            case '4':
                                encoded.add((byte) '%');
                                nextByte = '4';
                                break;
                            default:
                                return null;
                        }
                        break;
                }
            } else {
                final byte databyte = code128[dataIndex];

                switch (currentCodeSet) {
                    case ShiftB:
                        currentCodeSet = CodeSet.A;
                        // no break here
                    case B:
                        if (databyte == '%') {
                            encoded.add((byte) '%');
                            nextByte = '0';
                        } else if (databyte == 127) {
                            encoded.add((byte) '%');
                            nextByte = (byte) '5';
                        } else if (32 <= databyte && databyte <= 126) {
                            nextByte = code128[dataIndex];
                        } else {
                            return null;
                        }
                        break;
                    case ShiftA:
                        currentCodeSet = CodeSet.B;
                        // no break here
                    case A:
                        if (databyte == '%') {
                            encoded.add((byte) '%');
                            nextByte = '0';
                        } else if (0 <= databyte && databyte <= 31) {
                            encoded.add((byte) '%');
                            nextByte = (byte) (0x40 + databyte);
                        } else if (32 <= databyte && databyte <= 95) {
                            nextByte = code128[dataIndex];
                        } else {
                            return null;
                        }
                        break;
                    case C:
                        if (0 <= databyte && databyte <= 99) {
                            encoded.add((byte) (0x30 + (databyte / 10)));
                            nextByte = (byte) (0x30 + (databyte % 10));
                        } else {
                            return null;
                        }
                }
            }

            encoded.add(nextByte);
        }

        final byte[] code128Bytes = new byte[encoded.size()];

        for (int i = 0; i < encoded.size(); i++) {
            code128Bytes[i] = encoded.get(i);
        }

        return code128Bytes;
    }

    private static byte[] encodeCode93(final byte[] code93) {
        final List<Byte> encoded = new ArrayList<>();

        for (final byte row : code93) {
            final byte data = row;

            if (data == '%') {
                encoded.add((byte) '%');
                encoded.add((byte) '0');
            } else if (data == 127) {
                encoded.add((byte) '%');
                encoded.add((byte) '5');
            } else if (0 <= data && data <= 31) {
                encoded.add((byte) '%');
                encoded.add((byte) (0x40 + data));
            } else {
                encoded.add(data);
            }
        }

        final byte[] code93Bytes = new byte[encoded.size()];

        for (int i = 0; i < encoded.size(); i++) {
            code93Bytes[i] = encoded.get(i);
        }

        return code93Bytes;
    }

    private static byte[] encodeCode128Alt(final byte[] code128) {

        if (code128.length <= 1) {
            return null;
        }

        if (code128[0] != '{') {
            return null;
        }

        final List<Byte> encoded = new ArrayList<>();

        int dataIndex = 2;

        CodeSet currentCodeSet = CodeSet.B;

        switch (code128[1]) {
            case 'A':
                currentCodeSet = CodeSet.A;
                break;
            case 'B':
                currentCodeSet = CodeSet.B;
                break;
            case 'C':
                currentCodeSet = CodeSet.C;
                break;
            default:
                return null;
        }
        // GS k CODE128 data starts with the code set selection character ({A, {B or {C)
        encoded.add(code128[0]);
        encoded.add(code128[1]);

        for (int i = 2; i < code128.length; i++, dataIndex++) {

            if (code128[dataIndex] == '{') {
                dataIndex++;
                i++;

                if (code128.length <= i) {
                    return null;
                }

                final byte databyte = code128[dataIndex];
                // GS k sends the special characters as given: '{' and one character
                encoded.add((byte) '{');
                encoded.add(databyte);

                switch (currentCodeSet) {
                    case ShiftB:
                        currentCodeSet = CodeSet.A;

                        if (databyte == 'S') {
                            return null;
                        }
                        // no break here
                    case B:
                        switch (databyte) {
                            case 'A':
                                currentCodeSet = CodeSet.A;
                                continue;
                            case 'C':
                                currentCodeSet = CodeSet.C;
                                continue;
                            case 'S':
                                currentCodeSet = CodeSet.ShiftA;
                                continue;
                            case '{':
                                break;
                            case '1':
                                break;
                            case '2':
                                break;
                            case '3':
                                break;
                            case '4':
                                break;
                            default:
                                return null;
                        }
                        break;
                    case C:
                        switch (databyte) {
                            case '1':
                                break;
                            case 'A':
                                currentCodeSet = CodeSet.A;
                                continue;
                            case 'B':
                                currentCodeSet = CodeSet.B;
                                continue;
                            default:
                                return null;
                        }
                        break;
                    case ShiftA:
                        currentCodeSet = CodeSet.B;

                        if (databyte == 'S') {
                            return null;
                        }
                        // no break here
                    case A:
                        switch (databyte) {
                            case 'B':
                                currentCodeSet = CodeSet.B;
                                continue;
                            case 'C':
                                currentCodeSet = CodeSet.C;
                                continue;
                            case 'S':
                                currentCodeSet = CodeSet.ShiftB;
                                continue;
                            case '1':
                                break;
                            case '2':
                                break;
                            case '3':
                                break;
                            case '4':
                                break;
                            default:
                                return null;
                        }
                        break;
                }
            } else {
                final byte databyte = code128[dataIndex];

                switch (currentCodeSet) {
                    case ShiftB:
                        currentCodeSet = CodeSet.A;
                        // no break here
                    case B:
                        if (32 <= databyte && databyte <= 126) {
                            encoded.add(code128[dataIndex]);
                        } else {
                            return null;
                        }
                        break;
                    case ShiftA:
                        currentCodeSet = CodeSet.B;
                        // no break here
                    case A:
                        if (0 <= databyte && databyte <= 95) {
                            encoded.add(code128[dataIndex]);
                        } else {
                            return null;
                        }
                        break;
                    case C:
                        if (0 <= databyte && databyte <= 99) {
                            encoded.add(databyte);
                        } else {
                            return null;
                        }
                        break;
                }
            }
        }

        final byte[] code128Bytes = new byte[encoded.size()];

        for (int i = 0; i < encoded.size(); i++) {
            code128Bytes[i] = encoded.get(i);
        }

        return code128Bytes;
    }

}
