/*
 * Wraps the program's print server for tests. start points both the server and the client config
 * at a free port with the VIRTUAL device, copies the printer byte settings from the start script,
 * and waits for the first empty document. documents polls printer_output.txt, splits it on the
 * separator line, and turns each part back into bytes with IBM852. indexOf and readQrCode search
 * those bytes; readQrCode rebuilds the printed QR image and decodes it with ZXing.
 */
package rs.nom.dev.ugo.print;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;

/**
 * The program's print server on a free port, printing to its VIRTUAL device (printer_output.txt
 * in the working folder), with the print client's settings pointing at it, as the local config
 * of a register would.
 */
public final class VirtualPrinter {

    /**
     * A path relative to the working folder, where the VIRTUAL device writes.
     */
    public static final File OUTPUT = new File("printer_output.txt");
    static final Charset IBM852 = Charset.forName("IBM852");
    /**
     * The tests compare these byte sequences with the printed output, so they must equal what the
     * server sends for the drawer, cut and font commands.
     */
    static final byte[] DRAWER = { 27, 112, 0, 25, (byte) 250 };
    static final byte[] CUTTER = { 29, 86, 1 };
    static final byte[] LARGE = { 27, 33, 48 };
    static final byte[] NORMAL = { 27, 33, 0 };

    private VirtualPrinter() {
    }

    public static void start() throws Exception {
        int port = TestDb.freePort();
        UgoConfig.write("print_server.pos_device", "VIRTUAL");
        UgoConfig.write("print_server.pos_tcpport", String.valueOf(port));
        // the drawer, cut and font bytes of the local config that scripts/start.sh writes
        for (String line : Files.readAllLines(new File(TestDb.projectRoot(), "scripts/start.sh").toPath())) {
            // Copies the lines of print_server.ladica, print_server.sekac and every key ending in
            // _slova, splitting each line at its first '='.
            if (line.matches("print_server\\.(ladica|sekac|\\w+_slova)=.*")) {
                UgoConfig.write(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        UgoConfig.write("print_client.pos_host", "127.0.0.1");
        UgoConfig.write("print_client.pos_tcpport", String.valueOf(port));
        // Removes any output left from an earlier run before the server starts.
        OUTPUT.delete();
        Thread server = new Thread(new UgoPrintServer());
        server.setDaemon(true);
        server.start();
        // an empty document once the server listens, then a clean output
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        documents(1);
        OUTPUT.delete();
    }

    /**
     * The first count documents printed, each as the bytes the printer got, waiting for them.
     */
    static List<byte[]> documents(int count) throws Exception {
        // The line the VIRTUAL device writes between jobs.
        String separator = "\r\n----------\r\n";
        // Polls for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            if (OUTPUT.exists()) {
                String text = new String(Files.readAllBytes(OUTPUT.toPath()), StandardCharsets.UTF_8);
                // Limit -1 keeps a trailing empty part, so a separator after the last job adds one
                // part. parts.length > count therefore means count jobs have each been closed by a
                // separator: "A" plus the separator gives 2 parts, enough for count 1.
                String[] parts = text.split(separator, -1);
                if (parts.length > count) {
                    List<byte[]> documents = new ArrayList<byte[]>();
                    for (int d = 0; d < count; d++) {
                        documents.add(parts[d].getBytes(IBM852));
                    }
                    return documents;
                }
            }
            Thread.sleep(50);
        }
        // Fails the calling test once the wait runs out.
        throw new AssertionError("the printer did not get " + count + " documents");
    }

    static int indexOf(byte[] data, byte[] part) {
        // A plain scan that returns the first match's index, or -1 when there is none.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text of the QR code printed in data, read back from its bit image: ESC * 33 stripes
     * of 24 dots, or a GS v 0 raster.
     */
    static String readQrCode(byte[] data) throws Exception {
        List<boolean[]> rows = new ArrayList<boolean[]>();
        int width = 0;
        // Stops eight bytes short of the end, so the header bytes read below stay inside the
        // array.
        for (int i = 0; i + 8 < data.length; i++) {
            if (data[i] == 27 && data[i + 1] == '*' && data[i + 2] == 33) {
                // Width is two little-endian bytes: 128 and 1 give 128 + 256 = 384 dots.
                width = (data[i + 3] & 0xff) + ((data[i + 4] & 0xff) << 8);
                // Each stripe adds 24 rows below the ones already read.
                int stripe = rows.size();
                for (int r = 0; r < 24; r++) {
                    rows.add(new boolean[width]);
                }
                for (int x = 0; x < width; x++) {
                    for (int b = 0; b < 24; b++) {
                        // Each column has 3 bytes; the dot b from the top is bit 7 − b%8 of byte
                        // b/8.
                        int bits = data[i + 5 + x * 3 + b / 8] & 0xff;
                        rows.get(stripe + b)[x] = (bits & (0x80 >> (b % 8))) != 0;
                    }
                }
                // Together with the loop's own i++, this skips the 5 header bytes and the 3 ×
                // width data bytes.
                i += 4 + width * 3;
            } else if (data[i] == 29 && data[i + 1] == 'v' && data[i + 2] == '0') {
                // The mode byte at i+3 is skipped; the width in bytes and the height follow as
                // little-endian pairs, and the data starts at i+8.
                int bytesWide = (data[i + 4] & 0xff) + ((data[i + 5] & 0xff) << 8);
                int height = (data[i + 6] & 0xff) + ((data[i + 7] & 0xff) << 8);
                width = bytesWide * 8;
                for (int y = 0; y < height; y++) {
                    boolean[] row = new boolean[width];
                    for (int x = 0; x < width; x++) {
                        row[x] = (data[i + 8 + y * bytesWide + x / 8] & (0x80 >> (x % 8))) != 0;
                    }
                    rows.add(row);
                }
                // Together with the loop's i++, this skips the 8 header bytes and bytesWide ×
                // height data bytes.
                i += 7 + bytesWide * height;
            }
        }
        // A 20-pixel white margin on every side gives the decoder a blank border around the code.
        BufferedImage image = new BufferedImage(width + 40, rows.size() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int ry = y - 20;
                int rx = x - 20;
                boolean black = ry >= 0 && ry < rows.size() && rx >= 0 && rx < width && rows.get(ry)[rx];
                image.setRGB(x, y, black ? 0x000000 : 0xffffff);
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
        // decode throws when no QR code is found, which fails the test.
        return new QRCodeReader().decode(bitmap).getText();
    }
}
