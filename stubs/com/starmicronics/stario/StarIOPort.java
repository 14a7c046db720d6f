/*
 * Stand-in for the Star device library's port (the library is not served by any registry): a
 * printer device kept in memory under its port name. What is written to it is kept in
 * getWritten(); what the device answers is queued with respond() and read back by readPort().
 * Its state (online, cover, paper, drawer) is the public status fields of getStatus().
 */
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {

    private static final Map<String, StarIOPort> DEVICES = new HashMap<String, StarIOPort>();

    private final String portName;
    private final StarPrinterStatus status = new StarPrinterStatus();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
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
        written.write(data, offset, length);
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
    public synchronized void respond(byte[] data) {
        answers.write(data, 0, data.length);
    }

    public synchronized byte[] getWritten() {
        return written.toByteArray();
    }

    private void checkOpen() throws StarIOPortException {
        if (!open) {
            throw new StarIOPortException("Port closed");
        }
    }
}
