/*
 * Converts a one-bit bitmap into printer command byte arrays, with one static method per command
 * set, each appending its commands to the caller's list in print order. Every method clamps the
 * width and the feed value, reads pixels only through BitmapData.isPixelSet, and packs them most
 * significant bit first into bands of one, 8 or 24 rows. All methods except the page-mode one
 * collapse rows or bands without dots into a pending skip count; that count is flushed just before
 * the next printed band and once more after the last one. Outside page mode, setting minimum cuts
 * each band after its rightmost dot and lowers the width field to match. The two compressing
 * methods build a run-length form beside the raw one and send whichever is shorter.
 */
package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Internal encoder for raster image printing.
 * Each method appends the command byte arrays of one command set to the given list.
 */
class RasterImageEncoder {

    // Longest run of the ESC GS X compression
    private static final int MAX_RUN_LENGTH = 128;
    // Longest run of the page-mode ESC X 3 compression
    private static final int MAX_PAGE_RUN_LENGTH = 58;

    // =========================================================================
    // Raster  (ESC GS S, up to 8 rows per command)
    // =========================================================================

    static void buildRasterData(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Width is clamped to 1024 dots and feed to 0..1024, so the high byte of every two-byte
        // operand built from them stays at most 4.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        // Counts blank rows not yet sent; it grows while rows are skipped and is drained into ESC
        // I (0x1b 0x49) commands before the next printed band, so vertical spacing survives
        // without empty raster data.
        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y++) {
            // Width is rounded up to whole bytes, e.g. 100 dots give (100 + 7) / 8 = 13 bytes; the
            // buffer holds a 9-byte header plus up to 8 such rows.
            int nBytePerLine = (nWidth + 7) / 8;
            byte[] byData = new byte[8 * nBytePerLine + 9];
            byData[0] = 0x1b;
            byData[1] = 0x1d;
            byData[2] = 0x53;
            byData[3] = 0x01;
            // Header bytes 4-5 hold the bytes per row (low, high) and bytes 6-7 the row count; the
            // 8 written here is overwritten once the band's real height is known.
            byData[4] = (byte) (nBytePerLine % 256);
            byData[5] = (byte) (nBytePerLine / 256);
            byData[6] = 8;
            byData[7] = 0;
            byData[8] = 0x00;

            int bitmapcount = 9;
            int valuemark = -1;
            int mark = -1;

            // A band has at most 8 rows and fewer at the bottom: with height 20 and no blank rows
            // the bands start at y = 0, 8 and 16, and the last one has 4 rows.
            int nLine = nHeight - y;
            if (nLine >= 8) nLine = 8;

            // collects rows until the first blank row
            int addy;
            for (addy = 0; addy < nLine; ++addy) {
                mark = -1;
                for (int x = 0; x < nWidth; x += 8) {
                    int data = 0;
                    for (int bit = 0; bit < 8; ++bit) {
                        data <<= 1;
                        if (bitmapData.isPixelSet(x + bit, y + addy)) data |= 0x01;
                    }
                    // mark is the rightmost nonzero byte of the current row only and is reset for
                    // every row, while valuemark keeps the maximum over the whole band; mark still
                    // -1 after a row means that row is blank.
                    if (data != 0) {
                        mark = x / 8;
                        if (valuemark < mark) valuemark = mark;
                    }
                    byData[bitmapcount++] = (byte) data;
                }
                // A blank row ends the band early, leaving addy as the number of rows before it.
                if (mark == -1) break;
            }
            // valuemark is still -1 only when the band's first row is blank, so that single row
            // joins the skip count and the next pass starts one row lower.
            if (valuemark == -1) {
                bitmapaddcount++;
                continue;
            }

            // When minimum is false, short-circuit evaluation skips the increment. Otherwise the
            // increment turns the index of the rightmost dot byte into a byte count, and rows are
            // packed in place from offset 9 + r * nBytePerLine to 9 + r * valuemark. Example: 13
            // bytes per row with the last dot in byte 4 gives 5 bytes per row, so a 3-row band
            // drops from 39 to 15 data bytes. Row 0 is already in place, and each target lies at
            // or before its source.
            if (minimum && ++valuemark < nBytePerLine) {
                byData[4] = (byte) (valuemark % 256);
                byData[5] = (byte) (valuemark / 256);
                int nout = valuemark + 9;
                int nin = nBytePerLine + 9;
                for (int line = 1; line < addy; ++line) {
                    System.arraycopy(byData, nin, byData, nout, valuemark);
                    nin += nBytePerLine;
                    nout += valuemark;
                }
                bitmapcount = valuemark * addy + 9;
            }
            // The row count is written last because addy is known only once row gathering has
            // stopped.
            byData[6] = (byte) (addy % 256);
            byData[7] = (byte) (addy / 256);

            // The pending skip goes out in chunks of at most 255 and before this band, keeping the
            // order of the rows; 600 pending rows become 255, 255 and 90.
            while (bitmapaddcount != 0) {
                byte[] byAdd = new byte[3];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x49;
                byAdd[2] = (byte) 255;
                if (255 < bitmapaddcount) bitmapaddcount -= 255;
                else {
                    byAdd[2] = (byte) (bitmapaddcount - 0);
                    bitmapaddcount = 0;
                }
                source.add(byAdd);
            }

            // The feed command goes before every printed band when feed is nonzero; feedSetting
            // forces it even when feed is 0.
            if (feed != 0 || feedSetting) {
                byte[] byAdd = new byte[5];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x1d;
                byAdd[2] = 0x41;
                byAdd[3] = (byte) (feed % 256);
                byAdd[4] = (byte) (feed / 256);
                source.add(byAdd);
            }

            // Only the used prefix is sent, so a trimmed band loses its unused tail.
            byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
            source.add(byAppend);

            // With the loop's own y++, y moves down by addy rows. If the band stopped on a blank
            // row, that row is also stepped over and counted as pending. Example: rows 0-2 have
            // dots and row 3 is blank; y becomes 2, then 3 with one pending row, and the next band
            // starts at row 4.
            y += addy - 1;
            if (mark == -1) {
                y++;
                bitmapaddcount++;
            }
        }
        // Blank rows at the bottom of the image are flushed here, so the printed length matches
        // the image height.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x49;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // Compressed raster  (ESC GS S, or ESC GS X when the compressed form is shorter)
    // =========================================================================

    static void buildCompressedRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Gathers bands, trims under minimum and counts skipped rows exactly as buildRasterData
        // does; only the choice of output form differs.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y++) {
            int nBytePerLine = (nWidth + 7) / 8;
            byte[] byData = new byte[8 * nBytePerLine + 9];
            byData[0] = 0x1b;
            byData[1] = 0x1d;
            byData[2] = 0x53;
            byData[3] = 0x01;
            byData[4] = (byte) (nBytePerLine % 256);
            byData[5] = (byte) (nBytePerLine / 256);
            byData[6] = 8;
            byData[7] = 0;
            byData[8] = 0x00;

            int bitmapcount = 9;
            int valuemark = -1;
            int mark = -1;

            int nLine = nHeight - y;
            if (nLine >= 8) nLine = 8;

            // collects rows until the first blank row
            int addy;
            for (addy = 0; addy < nLine; ++addy) {
                mark = -1;
                for (int x = 0; x < nWidth; x += 8) {
                    int data = 0;
                    for (int bit = 0; bit < 8; ++bit) {
                        data <<= 1;
                        if (bitmapData.isPixelSet(x + bit, y + addy)) data |= 0x01;
                    }
                    if (data != 0) {
                        mark = x / 8;
                        if (valuemark < mark) valuemark = mark;
                    }
                    byData[bitmapcount++] = (byte) data;
                }
                if (mark == -1) break;
            }
            if (valuemark == -1) {
                bitmapaddcount++;
                continue;
            }

            if (minimum && ++valuemark < nBytePerLine) {
                byData[4] = (byte) (valuemark % 256);
                byData[5] = (byte) (valuemark / 256);
                int nout = valuemark + 9;
                int nin = nBytePerLine + 9;
                for (int line = 1; line < addy; ++line) {
                    System.arraycopy(byData, nin, byData, nout, valuemark);
                    nin += nBytePerLine;
                    nout += valuemark;
                }
                bitmapcount = valuemark * addy + 9;
            }
            byData[6] = (byte) (addy % 256);
            byData[7] = (byte) (addy / 256);

            // byAppendOpt collects run-length packets for the band's data bytes (header excluded),
            // and nCompressLine is their total length.
            List<byte[]> byAppendOpt = new ArrayList<>();
            int nCompressLine = 0;

            int count = bitmapcount - 9;
            int ptr = 9;

            // A lone final byte becomes the pair 0, b, which is a literal packet of length one,
            // since literal count bytes hold n - 1.
            while (count != 0) {
                if (count < 2) {
                    byte bData = byData[ptr];
                    byte[] byAdd = new byte[2];
                    byAdd[0] = 0;
                    byAdd[1] = bData;
                    byAppendOpt.add(byAdd);
                    nCompressLine += 2;
                    ptr++;
                    count--;
                } else {
                    // Two or more equal bytes become a repeat packet: the count byte 1 - n
                    // followed by the value, with runs capped at MAX_RUN_LENGTH. Example: four
                    // 0x00 bytes give (byte) -3, 0x00, and a 128-byte run gives -127.
                    if (byData[ptr] == byData[ptr + 1]) {
                        int nLen = 2;
                        byte bData = byData[ptr];
                        ptr += 2;
                        count -= 2;
                        for (; count != 0; ++ptr, --count) {
                            if (nLen >= MAX_RUN_LENGTH) break;
                            if (bData != byData[ptr]) break;
                            ++nLen;
                        }
                        byAppendOpt.add(new byte[]{(byte) (1 - nLen), bData});
                        nCompressLine += 2;
                    } else {
                        // A literal packet is the count byte n - 1 followed by n bytes. It grows
                        // until two adjacent equal bytes begin, which then start a repeat packet,
                        // or until 128 bytes. Example: 01 02 03 03 yields the literal 1, 01, 02
                        // and then a repeat packet for 03 03.
                        int nLen = 1;
                        --count;
                        int index = ptr + 1;
                        int rest = count;
                        while (rest != 0 && nLen < MAX_RUN_LENGTH) {
                            if (rest > 1) {
                                if (byData[index] == byData[index + 1]) break;
                            }
                            ++nLen;
                            ++index;
                            --rest;
                        }
                        byAppendOpt.add(new byte[]{(byte) (nLen - 1)});
                        byAppendOpt.add(Arrays.copyOfRange(byData, ptr, ptr + nLen));
                        nCompressLine += nLen + 1;
                        ptr = index;
                        count = rest;
                    }
                }
            }
            // Pending blank rows are flushed in chunks of at most 255 before the feed command and
            // the band, the same way buildRasterData does it.
            while (bitmapaddcount != 0) {
                byte[] byAdd = new byte[3];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x49;
                byAdd[2] = (byte) 255;
                if (255 < bitmapaddcount) bitmapaddcount -= 255;
                else {
                    byAdd[2] = (byte) (bitmapaddcount - 0);
                    bitmapaddcount = 0;
                }
                source.add(byAdd);
            }

            if (feed != 0 || feedSetting) {
                byte[] byAdd = new byte[5];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x1d;
                byAdd[2] = 0x41;
                byAdd[3] = (byte) (feed % 256);
                byAdd[4] = (byte) (feed / 256);
                source.add(byAdd);
            }

            // The raw form costs bitmapcount bytes, header included, and the compressed form costs
            // nCompressLine plus 13 header bytes (4 + 4 + 5). Example: 9 + 40 raw bytes against 30
            // packet bytes compares 49 with 43, so compression wins; on a tie the compressed form
            // is sent too.
            if (bitmapcount < nCompressLine + 13) {
                byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
                source.add(byAppend);
            } else {
                byte[] byAppend = new byte[4];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x1d;
                byAppend[2] = 0x58;
                byAppend[3] = 0x01;
                source.add(byAppend);

                // Bytes 4-7 of the raw header are reused, so the width and row count here reflect
                // any trimming by minimum.
                byAppend = Arrays.copyOfRange(byData, 4, 8);
                source.add(byAppend);

                // The packet length comes first as a low and a high byte, followed by three zero
                // bytes.
                byAppend = new byte[5];
                byAppend[0] = (byte) (nCompressLine % 256);
                byAppend[1] = (byte) (nCompressLine / 256);
                byAppend[2] = 0x00;
                byAppend[3] = 0x00;
                byAppend[4] = 0x00;
                source.add(byAppend);

                source.addAll(byAppendOpt);
            }
            // Rows advance exactly as in buildRasterData, including stepping over the blank row
            // that ended the band.
            y += addy - 1;
            if (mark == -1) {
                y++;
                bitmapaddcount++;
            }
        }
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x49;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // Band raster  (ESC k, 24 rows per band)
    // =========================================================================

    static void buildBandRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        // Pending blank rows are counted and drained in chunks of at most 255, as in the other
        // methods.
        long bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y++) {
            int nBytePerLine = (nWidth + 7) / 8;
            // The 4-byte header holds the bytes per row as a low and a high byte; no row count is
            // sent.
            byte[] byData = new byte[24 * nBytePerLine + 4];
            byData[0] = 0x1b;
            byData[1] = 0x6b;
            byData[2] = (byte) (nBytePerLine % 256);
            byData[3] = (byte) (nBytePerLine / 256);

            int bitmapcount = 4;
            int valuemark = -1;

            int nLine = nHeight - y;
            if (nLine >= 24) nLine = 24;

            // Rows are not stopped at blank rows inside the band; only a blank first row ends the
            // gathering, through the check below.
            for (int addy = 0; addy < nLine; ++addy) {
                for (int x = 0; x < nWidth; x += 8) {
                    int data = 0;
                    for (int bit = 0; bit < 8; ++bit) {
                        data <<= 1;
                        if (bitmapData.isPixelSet(x + bit, y + addy)) data |= 0x01;
                    }
                    if (data != 0) {
                        if (valuemark < x / 8) valuemark = x / 8;
                    }
                    byData[bitmapcount] = (byte) data;
                    ++bitmapcount;
                }
                if (addy == 0 && valuemark == -1) break;
            }
            // A blank first row adds one pending row, and the next pass starts one row lower, so
            // every printed band begins with a row that has a dot.
            if (valuemark == -1) {
                bitmapaddcount++;
                continue;
            }
            // the band is always sent with 24 rows
            for (int adddata = nLine; adddata < 24; ++adddata)
                bitmapcount += nBytePerLine;

            // Trimming packs all 24 rows, including padding rows that are zero from array
            // initialisation. Example: 16 bytes per row with the last dot in byte 5 gives 6 bytes
            // per row, so 144 data bytes are sent instead of 384.
            if (minimum && ++valuemark < nBytePerLine) {
                byData[2] = (byte) (valuemark % 256);
                byData[3] = (byte) (valuemark / 256);
                int nout = valuemark + 4;
                int nin = nBytePerLine + 4;
                for (int line = 1; line < 24; ++line) {
                    System.arraycopy(byData, nin, byData, nout, valuemark);
                    nin += nBytePerLine;
                    nout += valuemark;
                }
                bitmapcount = valuemark * 24 + 4;
            }

            // The pending skip is flushed before the band, at most 255 rows per command.
            while (bitmapaddcount != 0) {
                byte[] byAdd = new byte[3];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x49;
                byAdd[2] = (byte) 255;
                if (255 < bitmapaddcount) bitmapaddcount -= 255;
                else {
                    byAdd[2] = (byte) (bitmapaddcount - 0);
                    bitmapaddcount = 0;
                }
                source.add(byAdd);
            }

            if (feed != 0 || feedSetting) {
                byte[] byAdd = new byte[5];
                byAdd[0] = (byte) 0x1b;
                byAdd[1] = (byte) 0x1d;
                byAdd[2] = (byte) 0x41;
                byAdd[3] = (byte) (feed % 256);
                byAdd[4] = (byte) (feed / 256);
                source.add(byAdd);
            }

            byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
            source.add(byAppend);

            byAppend = new byte[3];
            byAppend[0] = 0x1b;
            byAppend[1] = 0x49;
            byAppend[2] = (byte) nLine;
            source.add(byAppend);
            y += nLine - 1;
        }

        // Trailing blank rows are flushed after the last band.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = (byte) 0x1b;
            byAdd[1] = (byte) 0x49;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // Column raster  (ESC X, 3 bytes per column)
    // =========================================================================

    static void buildColumnRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Columns are sent by ESC X with the width in dots as a two-byte count, and each column
        // takes 3 bytes, so one command covers up to 24 rows.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y++) {
            // The buffer is zero-filled, so column bytes that are never written stay blank.
            byte[] byData = new byte[4 + 3 * nWidth];
            byData[0] = 0x1b;
            byData[1] = 0x58;
            byData[2] = (byte) (nWidth % 256);
            byData[3] = (byte) (nWidth / 256);

            int bitmapcount = 4;
            int nLine;
            // A band has at most 24 rows and fewer at the bottom of the image.
            if (nHeight - y < 24) {
                nLine = nHeight - y;
            } else {
                nLine = 24;
            }
            // rightmost dot of the first row; -1 when the row is blank
            int checkcount = nWidth - 1;
            while (true) {
                if (checkcount < 0) {
                    checkcount = -1;
                    break;
                }
                if (bitmapData.isPixelSet(checkcount, y)) break;
                --checkcount;
            }
            // A band whose first row has no dot is skipped one row at a time, like in
            // buildBandRaster; otherwise checkcount starts at the first row's rightmost dot and
            // grows below.
            if (checkcount == -1) {
                bitmapaddcount++;
                continue;
            } else {
                // Each column's nLine dots are split top to bottom into (nLine + 7) / 8 bytes,
                // with the upper row in the high bit; bitmapcount then jumps over the unused bytes
                // of the column's 3-byte slot.
                for (int x = 0; x < nWidth; ++x) {
                    int nByteCount = (nLine + 7) / 8;
                    for (int count = 0; count < nByteCount; ++count) {
                        int data = 0;
                        int max = 8;
                        // The last byte holds only the rows left over. Example: nLine 20 gives 3
                        // bytes, and the last one reads 20 - 16 = 4 rows.
                        if (count == nByteCount - 1) {
                            if (nLine / 8 == 0) {
                                max = 8;
                            } else {
                                max = nLine - count * 8;
                            }
                        }
                        for (int bit = 0; bit < max; ++bit) {
                            data <<= 1;
                            if (bitmapData.isPixelSet(x, y + (8 * count + bit))) data |= 0x01;
                        }
                        // The shift left-aligns a partial byte, so the 4 rows in the example land
                        // in bits 7-4; for a full byte the shift is 0.
                        byte bData = (byte) (data << 8 - max);
                        // checkcount becomes the rightmost column with a dot in any row of the
                        // band, not just the first row.
                        if (bData != 0 && checkcount < x) checkcount = x;
                        byData[bitmapcount] = bData;
                        ++bitmapcount;
                    }
                    bitmapcount += 3 - nByteCount;
                }
            }
            // Trimming keeps columns 0..checkcount and rewrites the width field. Example: width
            // 200 with the last dot in column 119 sends 120 columns, which is 360 data bytes plus
            // the 4-byte header.
            if (minimum && checkcount + 1 < nWidth) {
                byData[2] = (byte) ((checkcount + 1) % 256);
                byData[3] = (byte) ((checkcount + 1) / 256);
                bitmapcount = (checkcount + 1) * 3;
                System.arraycopy(byData, 4, byData, 4, bitmapcount);
                bitmapcount += 4;
            }
            while (bitmapaddcount != 0) {
                byte[] byAdd = new byte[3];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x49;
                byAdd[2] = (byte) 255;
                if (255 < bitmapaddcount) bitmapaddcount -= 255;
                else {
                    byAdd[2] = (byte) (bitmapaddcount - 0);
                    bitmapaddcount = 0;
                }
                source.add(byAdd);
            }

            if (feed != 0 || feedSetting) {
                byte[] byAdd = new byte[5];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x1d;
                byAdd[2] = 0x41;
                byAdd[3] = (byte) (feed % 256);
                byAdd[4] = (byte) (feed / 256);
                source.add(byAdd);
            }

            byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
            source.add(byAppend);

            byAppend = new byte[3];
            byAppend[0] = 0x1b;
            byAppend[1] = 0x49;
            byAppend[2] = (byte) nLine;
            source.add(byAppend);
            y += nLine - 1;
        }
        // Trailing blank rows are flushed in chunks of at most 255.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x49;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // Line-by-line raster  (b n1 n2, one row per command)
    // =========================================================================

    static void buildOffsetRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean minimum) {
        // Sends one row per command; here feed is a count of zero bits placed in front of each row
        // rather than a separate feed command.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;
        // Offset and pixels together must fit in 1024 bits, so feed 100 with width 1000 cuts the
        // width to 924.
        if (1024 < feed + nWidth) nWidth = 1024 - feed;

        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; ++y) {
            // The byte count covers offset and pixels: feed 100 plus width 924 gives (1024 + 7) /
            // 8 = 128 bytes.
            int nBytePerLine = (feed + nWidth + 7) / 8;
            byte[] byData = new byte[nBytePerLine + 3];
            byData[0] = 0x62;
            byData[1] = (byte) (nBytePerLine % 256);
            byData[2] = (byte) (nBytePerLine / 256);

            // index of the last byte holding a dot
            int addy = -1;
            int bitmapcount = 3;
            int x;
            // Writes one zero byte for each started group of 8 offset bits; feed 12 writes 2
            // bytes.
            for (x = 0; x < feed; x += 8) {
                byData[bitmapcount++] = 0x00;
            }
            // When feed is not a multiple of 8, the last zero byte is taken back, and its low 8 -
            // feed % 8 bits take the first pixels. x then holds how many pixels were used.
            // Example: feed 12 leaves 4 offset bits and places pixels 0-3 in the second byte, so
            // the main loop starts at pixel 4.
            if (feed % 8 != 0) {
                // the first pixels share a byte with the offset bits
                x = 8 - feed % 8;
                --bitmapcount;
                int data = 0;
                for (int bit = 0; bit < x; ++bit) {
                    data <<= 1;
                    if (bitmapData.isPixelSet(bit, y)) data |= 0x01;
                }
                // addy tracks the index of the last byte holding a dot, measured in the whole
                // buffer including the 3-byte header.
                if ((byte) data != 0) addy = bitmapcount;
                byData[bitmapcount++] = (byte) data;
            } else {
                x = 0;
            }
            for (; x < nWidth; x += 8) {
                int data = 0;
                for (int bit = 0; bit < 8; ++bit) {
                    data <<= 1;
                    if (bitmapData.isPixelSet(x + bit, y)) data |= 0x01;
                }
                if ((byte) data != 0) addy = bitmapcount;
                byData[bitmapcount++] = (byte) data;
            }
            // Trimming cuts after the last dot byte, so leading offset bytes are kept, and the
            // length field is rewritten to match.
            if (addy != -1) {
                if (minimum) {
                    bitmapcount = addy + 1;
                    nBytePerLine = bitmapcount - 3;
                    byData[1] = (byte) (nBytePerLine % 256);
                    byData[2] = (byte) (nBytePerLine / 256);
                }
                // Pending blank rows go out as ESC * r Y commands with three ASCII digits and a
                // NUL. The default digits stand for 100 rows; a smaller remainder is written digit
                // by digit, adding 48 to each one. Example: 250 pending rows become 100, 100 and
                // then the digits 0, 5, 0.
                while (bitmapaddcount != 0) {
                    byte[] byAdd = new byte[8];
                    byAdd[0] = 0x1b;
                    byAdd[1] = 0x2a;
                    byAdd[2] = 0x72;
                    byAdd[3] = 0x59;
                    byAdd[4] = 0x31;
                    byAdd[5] = 0x30;
                    byAdd[6] = 0x30;
                    byAdd[7] = 0x00;
                    int adddata = 100;
                    if (adddata <= bitmapaddcount) bitmapaddcount -= adddata;
                    else {
                        byAdd[4] = (byte) ((bitmapaddcount - 0) / 100 + 48);
                        byAdd[5] = (byte) ((bitmapaddcount - 0) % 100 / 10 + 48);
                        byAdd[6] = (byte) ((bitmapaddcount - 0) % 100 % 10 + 48);
                        bitmapaddcount = 0;
                    }
                    source.add(byAdd);
                }
                byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
                source.add(byAppend);
            } else {
                // A row without dots is not sent at all; it only increases the pending count.
                bitmapaddcount++;
            }
        }
        // Trailing blank rows are flushed after the loop, at most 100 per command.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[8];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x2a;
            byAdd[2] = 0x72;
            byAdd[3] = 0x59;
            byAdd[4] = 0x31;
            byAdd[5] = 0x30;
            byAdd[6] = 0x30;
            byAdd[7] = 0x00;
            int adddata = 100;
            if (adddata <= bitmapaddcount) bitmapaddcount -= adddata;
            else {
                byAdd[4] = (byte) ((bitmapaddcount - 0) / 100 + 48);
                byAdd[5] = (byte) ((bitmapaddcount - 0) % 100 / 10 + 48);
                byAdd[6] = (byte) ((bitmapaddcount - 0) % 100 % 10 + 48);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // GS v 0 raster
    // =========================================================================

    static void buildGsV0Raster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Follows buildRasterData's band, trim and advance logic with an 8-byte header; skipped
        // rows go out as ESC J (0x1b 0x4a) and the feed value as ESC $ (0x1b 0x24).
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y++) {
            int nBytePerLine = (nWidth + 7) / 8;
            // Header bytes 4-5 hold the bytes per row and bytes 6-7 the row count, both as a low
            // and a high byte.
            byte[] byData = new byte[8 * nBytePerLine + 8];
            byData[0] = 0x1d;
            byData[1] = 0x76;
            byData[2] = 0x30;
            byData[3] = 0x00;
            byData[4] = (byte) (nBytePerLine % 256);
            byData[5] = (byte) (nBytePerLine / 256);
            byData[6] = 8;
            byData[7] = 0;

            int bitmapcount = 8;
            int valuemark = -1;
            int mark = -1;

            int nLine = nHeight - y;
            if (nLine >= 8) nLine = 8;

            // collects rows until the first blank row
            int addy;
            for (addy = 0; addy < nLine; ++addy) {
                mark = -1;
                for (int x = 0; x < nWidth; x += 8) {
                    int data = 0;
                    for (int bit = 0; bit < 8; ++bit) {
                        data <<= 1;
                        if (bitmapData.isPixelSet(x + bit, y + addy)) data |= 0x01;
                    }
                    if (data != 0) {
                        mark = x / 8;
                        if (valuemark < mark) valuemark = mark;
                    }
                    byData[bitmapcount++] = (byte) data;
                }
                if (mark == -1) break;
            }
            if (valuemark == -1) {
                bitmapaddcount++;
                continue;
            }

            // Compaction offsets are based on the 8-byte header; otherwise this is the same
            // in-place packing as in buildRasterData.
            if (minimum && ++valuemark < nBytePerLine) {
                byData[4] = (byte) (valuemark % 256);
                byData[5] = (byte) (valuemark / 256);
                int nout = valuemark + 8;
                int nin = nBytePerLine + 8;
                for (int line = 1; line < addy; ++line) {
                    System.arraycopy(byData, nin, byData, nout, valuemark);
                    nin += nBytePerLine;
                    nout += valuemark;
                }
                bitmapcount = valuemark * addy + 8;
            }
            byData[6] = (byte) (addy % 256);
            byData[7] = (byte) (addy / 256);

            // The pending skip goes out before the band in chunks of at most 255.
            while (bitmapaddcount != 0) {
                byte[] byAdd = new byte[3];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x4a;
                byAdd[2] = (byte) 255;
                if (255 < bitmapaddcount) bitmapaddcount -= 255;
                else {
                    byAdd[2] = (byte) (bitmapaddcount - 0);
                    bitmapaddcount = 0;
                }
                source.add(byAdd);
            }

            // ESC $ carries feed as a low and a high byte and is sent before every printed band
            // when feed is nonzero or feedSetting is true.
            if (feed != 0 || feedSetting) {
                byte[] byAdd = new byte[4];
                byAdd[0] = 0x1b;
                byAdd[1] = 0x24;
                byAdd[2] = (byte) (feed % 256);
                byAdd[3] = (byte) (feed / 256);
                source.add(byAdd);
            }

            byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
            source.add(byAppend);

            // y moves down by addy rows, plus the blank row that ended the band, which is counted
            // as pending.
            y += addy - 1;
            if (mark == -1) {
                y++;
                bitmapaddcount++;
            }
        }
        // Trailing blank rows are flushed after the last band.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x4a;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // 24-dot bit image  (ESC * 33)
    // =========================================================================

    static void buildDoubleDensityBand(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Prints 24-row bands of 3 bytes per column; y always steps by 24, and a band without dots
        // adds 24 to the pending skip.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        int bitmapaddcount = 0;

        for (int y = 0; y < nHeight; y += 24) {
            // The 5-byte header ends with the column count as a low and a high byte.
            byte[] byData = new byte[3 * nWidth + 5];
            byData[0] = (byte) 27;
            byData[1] = (byte) 42;
            byData[2] = (byte) 33;
            byData[3] = (byte) (nWidth % 256);
            byData[4] = (byte) (nWidth / 256);
            // last column holding a dot
            int y1 = -1;
            int bitmapcount = 5;

            byte addy;
            if (nHeight - y < 24) {
                addy = (byte) (nHeight - y);
            } else {
                addy = 24;
            }
            // Rows are read bottom-up, and each one is inserted at bit 23 before the earlier ones
            // shift right, so row y ends up in bit 23 and row y + k in bit 23 - k. The three bytes
            // are then taken from bits 23-16, 15-8 and 7-0. For a 10-row band, rows land in bits
            // 23-14 and the lower bits stay zero.
            for (int x = 0; x < nWidth; ++x) {
                long data = 0;
                for (int bit = addy; bit > 0; bit--) {
                    data = (data >> 1);
                    if (bitmapData.isPixelSet(x, y + (bit - 1))) data |= 0x800000;
                }
                // y1 ends as the last column holding any dot.
                if (data != 0) y1 = x;
                byData[bitmapcount++] = (byte) (data >> 16);
                data <<= 8;
                byData[bitmapcount++] = (byte) (data >> 16);
                data <<= 8;
                byData[bitmapcount++] = (byte) (data >> 16);
            }
            if (y1 != -1) {
                // Trimming keeps columns 0..y1 and rewrites the column count to y1 + 1.
                if (minimum && y1 + 1 < nWidth) {
                    byData[3] = (byte) ((y1 + 1) % 256);
                    byData[4] = (byte) ((y1 + 1) / 256);
                    bitmapcount = 3 * (y1 + 1) + 5;
                }
                // The pending blank height goes out through ESC J in steps of at most 255.
                while (bitmapaddcount != 0) {
                    byte[] byAdd = new byte[3];
                    byAdd[0] = 0x1b;
                    byAdd[1] = 0x4a;
                    byAdd[2] = (byte) 255;
                    if (255 < bitmapaddcount) bitmapaddcount -= 255;
                    else {
                        byAdd[2] = (byte) (bitmapaddcount - 0);
                        bitmapaddcount = 0;
                    }
                    source.add(byAdd);
                }

                if (feed != 0 || feedSetting) {
                    byte[] byAdd = new byte[4];
                    byAdd[0] = 0x1b;
                    byAdd[1] = 0x24;
                    byAdd[2] = (byte) (feed % 256);
                    byAdd[3] = (byte) (feed / 256);
                    source.add(byAdd);
                }

                byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
                source.add(byAppend);

                // After the band, ESC J moves down by the band's real height, addy.
                byAppend = new byte[3];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x4a;
                byAppend[2] = addy;
                source.add(byAppend);
            } else {
                // A blank band adds 24 pending rows and sends nothing.
                bitmapaddcount += 24;
            }
        }
        // Trailing blank height is flushed in steps of at most 255.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x4a;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }

    // =========================================================================
    // Page-mode raster  (ESC L … ESC X 2/3/4 + FF)
    // =========================================================================

    static void buildPageRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum, boolean pageOption) {
        // Page mode neither skips blank bands nor uses minimum; every band is sent compressed or
        // raw.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 1024) nWidth = 1024;
        // Width is rounded up to a multiple of 8 so rows fill whole bytes; 100 dots become 104.
        nWidth = (nWidth + 7) / 8 * 8;
        if (feed < 0) feed = 0;
        if (feed > 1024) feed = 1024;

        // Without pageOption, the method opens the page itself with a 12-byte command whose four
        // two-byte fields are feed, 0, the width in dots and the image height, and closes it with
        // a form feed at the end.
        if (!pageOption) {
            byte[] byPageCommand = new byte[12];
            byPageCommand[0] = 0x1b;
            byPageCommand[1] = 0x4c;
            byPageCommand[2] = 0x1b;
            byPageCommand[3] = 0x57;
            byPageCommand[4] = (byte) (feed % 256);
            byPageCommand[5] = (byte) (feed / 256);
            byPageCommand[6] = 0x00;
            byPageCommand[7] = 0x00;
            byPageCommand[8] = (byte) (nWidth % 256);
            byPageCommand[9] = (byte) (nWidth / 256);
            byPageCommand[10] = (byte) (nHeight % 256);
            byPageCommand[11] = (byte) (nHeight / 256);
            source.add(byPageCommand);
            // feed has already been placed in the opening command, so zeroing it stops per-band
            // feed commands unless feedSetting is set.
            feed = 0;
        }

        for (int y = 0; y < nHeight; y += 24) {
            int nLine;
            byte[] byAppend;
            // The band buffer holds data only; the band's command header is sent as a separate
            // array.
            byte[] byData = new byte[24 * (nWidth / 8)];
            int bitmapcount = 0;

            if (nHeight - y < 24) {
                nLine = nHeight - y;
            } else {
                nLine = 24;
            }
            for (int line = 0; line < nLine; ++line) {
                int i = y + line;
                if (i < nHeight) {
                    for (int i2 = 0; i2 < nWidth; i2 += 8) {
                        int data = 0;
                        for (int bit = 0; bit < 8; ++bit) {
                            data <<= 1;
                            if (bitmapData.isPixelSet(i2 + bit, i)) data |= 0x01;
                        }
                        byData[bitmapcount++] = (byte) data;
                    }
                }
            }

            // Page-mode packets carry their length in the count byte: 0xC0 | n before a repeated
            // value, 0x80 | n before n literal bytes. Runs are capped at MAX_PAGE_RUN_LENGTH, so n
            // stays below 0x40.
            List<Byte> byAppendOpt = new ArrayList<>();

            int checkcount = 0;
            int bitmapcount2 = bitmapcount - 0;
            while (bitmapcount2 != 0) {
                // A lone final byte becomes 0x81 followed by that byte.
                if (bitmapcount2 < 2) {
                    byte bData = byData[checkcount];
                    byAppendOpt.add((byte) 0x81);
                    byAppendOpt.add(bData);
                    checkcount++;
                    bitmapcount2--;
                } else if (byData[checkcount] == byData[checkcount + 1]) {
                    byte nLen = 2;
                    byte bData = byData[checkcount];
                    checkcount += 2;
                    bitmapcount2 -= 2;
                    while (bitmapcount2 > 0) {
                        if (nLen >= MAX_PAGE_RUN_LENGTH) break;
                        if (bData != byData[checkcount]) break;
                        ++nLen;
                        ++checkcount;
                        --bitmapcount2;
                    }
                    byAppendOpt.add((byte) (nLen | 0xc0));
                    byAppendOpt.add(bData);
                } else {
                    // Because of the break below, a literal packet usually holds one byte, so a
                    // non-repeating byte costs two bytes.
                    byte nLen = 1;
                    --bitmapcount2;
                    int index = checkcount + 1;
                    while (bitmapcount2 > 0 && nLen < MAX_PAGE_RUN_LENGTH) {
                        // a literal run only takes in the final byte of the band
                        if (bitmapcount2 > 1) break;
                        ++nLen;
                        ++index;
                        --bitmapcount2;
                    }
                    byAppendOpt.add((byte) (nLen | 0x80));
                    byte[] bytes = Arrays.copyOfRange(byData, checkcount, checkcount + nLen);
                    for (byte aByte : bytes) byAppendOpt.add(aByte);
                    checkcount = index;
                }
            }

            // When the packets are longer than the raw data, the raw form is sent instead; equal
            // sizes keep the compressed form.
            if (byAppendOpt.size() > bitmapcount) {
                byAppendOpt = null;
            }

            // With pageOption set, feed is still nonzero here and goes out before each band as ESC
            // $.
            if (feed != 0 || feedSetting) {
                byAppend = new byte[4];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x24;
                byAppend[2] = (byte) (feed % 256);
                byAppend[3] = (byte) (feed / 256);
                source.add(byAppend);
            }

            // Width in bytes and row count are single bytes; after clamping and rounding the width
            // is at most 1024 / 8 = 128.
            if (byAppendOpt != null) {
                byAppend = new byte[5];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x58;
                byAppend[2] = 0x33;
                byAppend[3] = (byte) (nWidth / 8);
                byAppend[4] = (byte) nLine;
                source.add(byAppend);
                byte[] bytes = new byte[byAppendOpt.size()];
                for (int i = 0; i < byAppendOpt.size(); ++i) bytes[i] = byAppendOpt.get(i);
                source.add(bytes);
            } else {
                byAppend = new byte[5];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x58;
                byAppend[2] = 0x34;
                byAppend[3] = (byte) (nWidth / 8);
                byAppend[4] = (byte) nLine;
                source.add(byAppend);
                source.add(Arrays.copyOfRange(byData, 0, bitmapcount));
            }

            // This command ends each band with its real height, nLine.
            byAppend = new byte[4];
            byAppend[0] = 0x1b;
            byAppend[1] = 0x58;
            byAppend[2] = 0x32;
            byAppend[3] = (byte) nLine;
            source.add(byAppend);
        }
        // The form feed closes the page opened at the top when pageOption is false.
        if (!pageOption) {
            byte[] byAppend = new byte[1];
            byAppend[0] = 12;
            source.add(byAppend);
        }
    }

    // =========================================================================
    // Single-density raster  (ESC K)
    // =========================================================================

    static void buildSingleDensityRaster(List<byte[]> source, BitmapData bitmapData, int feed, boolean feedSetting, boolean minimum) {
        // Width and feed are clamped to 255 because the column count is sent in a single byte,
        // with byte 3 fixed at 0.
        int nWidth = bitmapData.getWidth();
        int nHeight = bitmapData.getHeight();
        if (nWidth > 255) nWidth = 255;
        if (feed < 0) feed = 0;
        if (feed > 255) feed = 255;

        int bitmapaddcount = 0;

        // Bands are 8 rows tall and use one byte per column, with the top row in the high bit.
        for (int y = 0; y < nHeight; y += 8) {
            byte[] byData = new byte[nWidth + 4];
            byData[0] = 27;
            byData[1] = 75;
            byData[2] = (byte) nWidth;
            byData[3] = 0;

            int bitmapcount = 4;
            int checkcount = -1;

            byte addy;
            if (nHeight - y < 8) {
                addy = (byte) (nHeight - y);
            } else {
                addy = 8;
            }
            // Each column reads only the band's addy rows, so nothing below the image is
            // requested.
            for (int x = 0; x < nWidth; ++x) {
                int data = 0;
                for (int bit = 0; bit < addy; ++bit) {
                    data <<= 1;
                    if (bitmapData.isPixelSet(x, y + bit)) data |= 0x01;
                }
                // A short final band is left-aligned: with 5 rows, bits 7-3 hold the dots and bits
                // 2-0 are zero.
                if (addy < 8) data <<= (8 - addy);
                if ((byte) data != 0) checkcount = x;
                byData[bitmapcount++] = (byte) data;
            }
            // checkcount is the last column with a dot, or -1 when the whole band is blank.
            if (checkcount != -1) {
                if (minimum && checkcount + 1 < nWidth) {
                    byData[2] = (byte) (checkcount + 1);
                    bitmapcount = checkcount + 1 + 4;
                }
                while (bitmapaddcount != 0) {
                    byte[] byAdd = new byte[3];
                    byAdd[0] = 0x1b;
                    byAdd[1] = 0x4a;
                    byAdd[2] = (byte) 255;
                    if (255 < bitmapaddcount) bitmapaddcount -= 255;
                    else {
                        byAdd[2] = (byte) (bitmapaddcount - 0);
                        bitmapaddcount = 0;
                    }
                    source.add(byAdd);
                }

                // The feed command carries its operand as a low and a high byte; after the 255
                // clamp the high byte is always 0.
                if (feed != 0 || feedSetting) {
                    byte[] byAdd = new byte[5];
                    byAdd[0] = 0x1b;
                    byAdd[1] = 0x1d;
                    byAdd[2] = 0x41;
                    byAdd[3] = (byte) (feed % 256);
                    byAdd[4] = (byte) (feed / 256);
                    source.add(byAdd);
                }

                byte[] byAppend = Arrays.copyOfRange(byData, 0, bitmapcount);
                source.add(byAppend);

                // After the band, ESC J moves down by the band's real height, addy.
                byAppend = new byte[3];
                byAppend[0] = 0x1b;
                byAppend[1] = 0x4a;
                byAppend[2] = addy;
                source.add(byAppend);
            } else {
                // A blank band adds 8 pending rows, even when it is the shorter final band.
                bitmapaddcount += 8;
            }
        }
        // Trailing blank height goes out in steps of at most 255.
        while (bitmapaddcount != 0) {
            byte[] byAdd = new byte[3];
            byAdd[0] = 0x1b;
            byAdd[1] = 0x4a;
            byAdd[2] = (byte) 255;
            if (255 < bitmapaddcount) bitmapaddcount -= 255;
            else {
                byAdd[2] = (byte) (bitmapaddcount - 0);
                bitmapaddcount = 0;
            }
            source.add(byAdd);
        }
    }
}
