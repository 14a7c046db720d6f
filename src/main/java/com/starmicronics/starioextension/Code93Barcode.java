/*
 * Turns a byte array into a Code 93 barcode drawing. render first calls encodeBarcode, which maps
 * each ASCII byte to one or two symbol values, brackets them with the start/stop value 47 and adds
 * the C and K check values. toBarPattern then turns every value into a nine-character module
 * string and adds a closing module. render passes that string, with a module width taken from the
 * BarcodeWidth, to appendBinary, then hands renderRaster the data framed by 0x80 markers. If any
 * step fails, render returns without appending anything.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Code93Barcode extends BarcodeEncoder {

    /**
     * Default that SparseIntArray.get returns when a byte has no table entry; every real entry is
     * zero or more, so -1 cannot clash with one.
     */
    private static final int NOT_FOUND = -1;

    Code93Barcode(int codePage) {
        super(codePage);
    }

    /**
     * Returns the list of symbol values, or null for null data or for any byte outside 0x00 to
     * 0x7F. For data "A" the result is 47, 10, 10, 30, 47: start, the value of A, check C, check K
     * and stop.
     */
    private byte[] encodeBarcode(byte[] data) {
        if (data == null) {
            return null;
        }

        // Code 93 full ASCII: one value, or shift value * 100 + value
        SparseIntArray encodeTable = new SparseIntArray() {
            {
                // Keys are appended in ascending order, which is the cheap path for
                // SparseIntArray.append; a four-digit value such as 4610 for 'a' stands for two
                // symbols, 46 then 10.
                append(0x00, 4430); // NUL
                append(0x01, 4310); // SOH
                append(0x02, 4311); // STX
                append(0x03, 4312); // ETX
                append(0x04, 4313); // EOT
                append(0x05, 4314); // ENQ
                append(0x06, 4315); // ACK
                append(0x07, 4316); // BEL
                append(0x08, 4317); // BS
                append(0x09, 4318); // HT
                append(0x0A, 4319); // LF
                append(0x0B, 4320); // VT
                append(0x0C, 4321); // FF
                append(0x0D, 4322); // CR
                append(0x0E, 4323); // SO
                append(0x0F, 4324); // SI
                append(0x10, 4325); // DLE
                append(0x11, 4326); // DC1
                append(0x12, 4327); // DC2
                append(0x13, 4328); // DC3
                append(0x14, 4329); // DC4
                append(0x15, 4330); // NAK
                append(0x16, 4331); // SYN
                append(0x17, 4332); // ETB
                append(0x18, 4333); // CAN
                append(0x19, 4334); // EM
                append(0x1A, 4335); // SUB
                append(0x1B, 4410); // ESC
                append(0x1C, 4411); // FS
                append(0x1D, 4412); // GS
                append(0x1E, 4413); // RS
                append(0x1F, 4414); // US
                append(0x20, 38);    // Space
                append(0x21, 4510); // !
                append(0x22, 4511); // "
                append(0x23, 4512); // #
                append(0x24, 39);    // $
                append(0x25, 42);    // %
                append(0x26, 4515); // &
                append(0x27, 4516); // '
                append(0x28, 4517); // (
                append(0x29, 4518); // )
                append(0x2A, 4519); // *
                append(0x2B, 41);    // +
                append(0x2C, 4521); // ,
                append(0x2D, 36);    // -
                append(0x2E, 37);    // .
                append(0x2F, 40);    // /
                append(0x30, 0);        // 0
                append(0x31, 1);        // 1
                append(0x32, 2);        // 2
                append(0x33, 3);        // 3
                append(0x34, 4);        // 4
                append(0x35, 5);        // 5
                append(0x36, 6);        // 6
                append(0x37, 7);        // 7
                append(0x38, 8);        // 8
                append(0x39, 9);        // 9
                append(0x3A, 4535); // :
                append(0x3B, 4415); // ;
                append(0x3C, 4416); // <
                append(0x3D, 4417); // =
                append(0x3E, 4418); // >
                append(0x3F, 4419); // ?
                append(0x40, 4431); // @
                append(0x41, 10);    // A
                append(0x42, 11);    // B
                append(0x43, 12);    // C
                append(0x44, 13);    // D
                append(0x45, 14);    // E
                append(0x46, 15);   // F
                append(0x47, 16);   // G
                append(0x48, 17);   // H
                append(0x49, 18);   // I
                append(0x4A, 19);   // J
                append(0x4B, 20);   // K
                append(0x4C, 21);   // L
                append(0x4D, 22);   // M
                append(0x4E, 23);   // N
                append(0x4F, 24);   // O
                append(0x50, 25);   // P
                append(0x51, 26);   // Q
                append(0x52, 27);   // R
                append(0x53, 28);   // S
                append(0x54, 29);   // T
                append(0x55, 30);   // U
                append(0x56, 31);   // V
                append(0x57, 32);   // W
                append(0x58, 33);   // X
                append(0x59, 34);   // Y
                append(0x5A, 35);   // Z
                append(0x5B, 4420); // [
                append(0x5C, 4421); // backslash
                append(0x5D, 4422); // ]
                append(0x5E, 4423); // ^
                append(0x5F, 4424); // _
                append(0x60, 4432); // `
                append(0x61, 4610); // a
                append(0x62, 4611); // b
                append(0x63, 4612); // c
                append(0x64, 4613); // d
                append(0x65, 4614); // e
                append(0x66, 4615); // f
                append(0x67, 4616); // g
                append(0x68, 4617); // h
                append(0x69, 4618); // i
                append(0x6A, 4619); // j
                append(0x6B, 4620); // k
                append(0x6C, 4621); // l
                append(0x6D, 4622); // m
                append(0x6E, 4623); // n
                append(0x6F, 4624); // o
                append(0x70, 4625); // p
                append(0x71, 4626); // q
                append(0x72, 4627); // r
                append(0x73, 4628); // s
                append(0x74, 4629); // t
                append(0x75, 4630); // u
                append(0x76, 4631); // v
                append(0x77, 4632); // w
                append(0x78, 4633); // x
                append(0x79, 4634); // y
                append(0x7A, 4635); // z
                append(0x7B, 4425); // {
                append(0x7C, 4426); // |
                append(0x7D, 4427); // }
                append(0x7E, 4428); // ~
                append(0x7F, 4429); // DEL
            }
        };

        // Code 93 Start/Stop
        List<Byte> barcodeList = new ArrayList<>();
        // 0x2F is value 47, the start/stop entry in the pattern table; it stays at index 0, and
        // both checksum loops skip it by starting at 1.
        barcodeList.add((byte)0x2F);

        // Encode
        for (byte b : data) {
            int h;

            // The byte widens to int with its sign, so bytes 0x80 to 0xFF become negative keys,
            // miss the table and make the whole encoding return null.
            if ((h = encodeTable.get(b, NOT_FOUND)) == NOT_FOUND) {
                return null;
            }

            // Values of 100 or more carry a shift: 4610 emits 46 then 10, while 38 for a space
            // emits only 38, so every emitted value stays within 0 to 46.
            if (100 <= h) {
                barcodeList.add((byte)(h / 100));
            }
            barcodeList.add((byte)(h % 100));
        }

        // Checksum C
        int c = 0;
        // Weights count from the right: the last value gets 1, the one before it 2, and so on,
        // wrapping back to 1 after 20. For "A" the list is [47, 10], so c = 10 * 1 = 10.
        for (int i = 1; i < barcodeList.size(); i++) {
            c += barcodeList.get(i) * (((barcodeList.size() - i - 1) % 20) + 1);
        }
        // Taken modulo 47, so the check value is always a symbol from 0 to 46 and has a pattern.
        barcodeList.add((byte)(c % 47));

        // Checksum K
        int k = 0;
        // K covers the data plus the C value just added, with weights wrapping after 15. For "A"
        // the list [47, 10, 10] gives k = 10 * 2 + 10 * 1 = 30.
        for (int i = 1; i < barcodeList.size(); i++) {
            k += barcodeList.get(i) * (((barcodeList.size() - i - 1) % 15) + 1);
        }
        barcodeList.add((byte)(k % 47));

        // Code 93 Start/Stop
        barcodeList.add((byte)0x2F);


        // Convert List<Byte> to byte[]
        byte[] barcode = new byte[barcodeList.size()];
        for (int i = 0; i < barcodeList.size(); i++) {
            barcode[i] = barcodeList.get(i);
        }

        return barcode;
    }

    /**
     * Joins the nine-character module string of each symbol value in order, then appends a single
     * '1' after the last symbol. Returns null if any value has no pattern.
     */
    private static String toBarPattern(byte[] barcode) {
        // Code 93 pattern
        SparseArray<String> pattern = new SparseArray<String>() {
            {
                // Indexed by symbol value 0 to 47, where 47 is the start/stop value that
                // encodeBarcode places at both ends.
                append(0,"100010100");
                append(1,"101001000");
                append(2,"101000100");
                append(3,"101000010");
                append(4,"100101000");
                append(5,"100100100");
                append(6,"100100010");
                append(7,"101010000");
                append(8,"100010010");
                append(9,"100001010");
                append(10,"110101000");
                append(11,"110100100");
                append(12,"110100010");
                append(13,"110010100");
                append(14,"110010010");
                append(15,"110001010");
                append(16,"101101000");
                append(17,"101100100");
                append(18,"101100010");
                append(19,"100110100");
                append(20,"100011010");
                append(21,"101011000");
                append(22,"101001100");
                append(23,"101000110");
                append(24,"100101100");
                append(25,"100010110");
                append(26,"110110100");
                append(27,"110110010");
                append(28,"110101100");
                append(29,"110100110");
                append(30,"110010110");
                append(31,"110011010");
                append(32,"101101100");
                append(33,"101100110");
                append(34,"100110110");
                append(35,"100111010");
                append(36,"100101110");
                append(37,"111010100");
                append(38,"111010010");
                append(39,"111001010");
                append(40,"101101110");
                append(41,"101110110");
                append(42,"110101110");
                append(43,"100100110");
                append(44,"111011010");
                append(45,"111010110");
                append(46,"100110010");
                append(47,"101011110");
            }
        };

        StringBuilder b = new StringBuilder();
        for (byte v : barcode) {
            String s;
            // encodeBarcode only yields values 0 to 47, so this fails only for other input, such
            // as a negative byte or one above 47.
            if ((s = pattern.get(v)) == null) {
                return null;
            }
            b.append(s);
        }

        // The closing '1' follows the stop symbol; for "A" the pattern is five symbols of nine
        // characters plus this one, 46 characters in all.
        b.append("1");

        return b.toString();
    }

    @Override
    public void render(@NonNull byte[] data, ICommandBuilder.BarcodeWidth width) {
        // Although data is marked @NonNull, it is still checked. Null data, an unencodable byte or
        // a missing pattern all end render quietly, with nothing appended and no raster drawn.
        if (data == null) {
            return;
        }

        byte[] barcode;
        if ((barcode = encodeBarcode(data)) == null) {
            return;
        }

        String barPattern;
        if ((barPattern = toBarPattern(barcode)) == null) {
            return;
        }

        // Two extra slots hold the 0x80 markers before and after the data; for data "AB" the
        // raster is {0x80, 0x41, 0x42, 0x80}.
        int barcodeSymbolNimimum = 2;
        int[] raster = new int[data.length + barcodeSymbolNimimum];
        raster[0] = 0x80;
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the byte's sign, but encodeBarcode has already rejected bytes above
            // 0x7F, so each value here is 0 to 127.
            raster[i+1] = (int)data[i];
        }
        raster[data.length + barcodeSymbolNimimum - 1] = 0x80;

        // Module Width
        Map<ICommandBuilder.BarcodeWidth, Integer> scale = new HashMap<ICommandBuilder.BarcodeWidth, Integer>() {
            {
                // Mode1 to Mode5 and ExtMode1 to ExtMode5 give widths 2 to 6, while Mode6 to Mode9
                // and ExtMode6 to ExtMode9 all map to 1.
                put(ICommandBuilder.BarcodeWidth.Mode1, 2);
                put(ICommandBuilder.BarcodeWidth.Mode2, 3);
                put(ICommandBuilder.BarcodeWidth.Mode3, 4);
                put(ICommandBuilder.BarcodeWidth.Mode4, 5);
                put(ICommandBuilder.BarcodeWidth.Mode5, 6);
                put(ICommandBuilder.BarcodeWidth.Mode6, 1);
                put(ICommandBuilder.BarcodeWidth.Mode7, 1);
                put(ICommandBuilder.BarcodeWidth.Mode8, 1);
                put(ICommandBuilder.BarcodeWidth.Mode9, 1);
                put(ICommandBuilder.BarcodeWidth.ExtMode1, 2);
                put(ICommandBuilder.BarcodeWidth.ExtMode2, 3);
                put(ICommandBuilder.BarcodeWidth.ExtMode3, 4);
                put(ICommandBuilder.BarcodeWidth.ExtMode4, 5);
                put(ICommandBuilder.BarcodeWidth.ExtMode5, 6);
                put(ICommandBuilder.BarcodeWidth.ExtMode6, 1);
                put(ICommandBuilder.BarcodeWidth.ExtMode7, 1);
                put(ICommandBuilder.BarcodeWidth.ExtMode8, 1);
                put(ICommandBuilder.BarcodeWidth.ExtMode9, 1);
            }
        };

        // The bar pattern is appended before renderRaster receives the framed data; this order
        // holds on every successful path.
        appendBinary(barPattern, scale.get(width));

        renderRaster(raster);
    }
}
