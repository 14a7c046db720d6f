/*
 * Stand-in for the Star device library's port (the library is not served by any registry): a
 * printer device kept in memory under its port name. What the device answers to what is written
 * to it is queued and read back by readPort().
 * Its state (online, cover, paper, drawer) is the public status fields of getStatus().
 * It also answers the queries a status monitor sends, as a printer with a barcode reader does:
 * ESC # * LF NUL (is the printer there), ESC GS B 1 (reader flags: 0x02 reader connected, 0x01
 * scan waiting) and ESC GS B 2 (the oldest scan, after ESC GS B 2 nL nH). The reader is plugged
 * in with setBarcodeReaderConnected() and scans with scan().
 */
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class StarIOPort {

    private static final byte[] PRINTER_QUERY = {0x1b, 0x23, 0x2a, 0x0a, 0x00};
    private static final byte[] PRINTER_ANSWER = {0x1b, 0x23, 0x2a, 0x2c, 'S', 't', 'a', 'n', 'd', '-', 'i', 'n', 0x0a, 0x00};
    private static final byte[] READER_FLAGS_QUERY = {0x1b, 0x1d, 0x42, 0x31};
    private static final byte[] READER_DATA_QUERY = {0x1b, 0x1d, 0x42, 0x32};

    private static final Map<String, StarIOPort> DEVICES = new HashMap<String, StarIOPort>();

    private final String portName;
    private final StarPrinterStatus status = new StarPrinterStatus();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private final LinkedList<byte[]> scans = new LinkedList<byte[]>();
    private boolean barcodeReaderConnected;
    private boolean open;

    private StarIOPort(String portName) {
        this.portName = portName;
        status.rawLength = 9;
    }

    /** The device under that name, created on first use. */
    public static synchronized StarIOPort device(String portName) {
        StarIOPort port = DEVICES.get(portName);
        if (port == null) {
            port = new StarIOPort(portName);
            DEVICES.put(portName, port);
        }
        return port;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis,
            Object context) throws StarIOPortException {
        StarIOPort port = device(portName);
        if (port.open) {
            throw new StarIOPortException("Port in use", -100);
        }
        port.open = true;
        return port;
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.open = false;
        }
    }

    public String getPortName() {
        return portName;
    }

    public StarPrinterStatus getStatus() {
        return status;
    }

    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
        checkOpen();
        StarPrinterStatus copy = new StarPrinterStatus();
        copy.offline = status.offline;
        copy.coverOpen = status.coverOpen;
        copy.compulsionSwitch = status.compulsionSwitch;
        copy.receiptPaperEmpty = status.receiptPaperEmpty;
        copy.receiptPaperNearEmptyInner = status.receiptPaperNearEmptyInner;
        copy.receiptPaperNearEmptyOuter = status.receiptPaperNearEmptyOuter;
        copy.rawLength = status.rawLength;
        return copy;
    }

    public synchronized void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        checkOpen();
        byte[] command = Arrays.copyOfRange(data, offset, offset + length);
        if (Arrays.equals(command, PRINTER_QUERY)) {
            respond(PRINTER_ANSWER);
        } else if (Arrays.equals(command, READER_FLAGS_QUERY)) {
            int flags = (barcodeReaderConnected ? 0x02 : 0) | (scans.isEmpty() ? 0 : 0x01);
            respond(new byte[] {0x1b, 0x1d, 0x42, 0x31, (byte) flags});
        } else if (Arrays.equals(command, READER_DATA_QUERY)) {
            byte[] scan = scans.isEmpty() ? new byte[0] : scans.removeFirst();
            respond(new byte[] {0x1b, 0x1d, 0x42, 0x32, (byte) (scan.length % 256), (byte) (scan.length / 256)});
            respond(scan);
        }
    }

    public synchronized int readPort(byte[] buffer, int offset, int length) throws StarIOPortException {
        checkOpen();
        byte[] pending = answers.toByteArray();
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, n);
        answers.reset();
        answers.write(pending, n, pending.length - n);
        return n;
    }

    /** Queues bytes the device answers with. */
    private void respond(byte[] data) {
        answers.write(data, 0, data.length);
    }

    public synchronized void setBarcodeReaderConnected(boolean connected) {
        barcodeReaderConnected = connected;
    }

    /** The reader reads a code: its bytes wait until fetched with ESC GS B 2. */
    public synchronized void scan(byte[] data) {
        scans.add(data.clone());
    }

    private void checkOpen() throws StarIOPortException {
        if (!open) {
            throw new StarIOPortException("Port closed");
        }
    }
}
