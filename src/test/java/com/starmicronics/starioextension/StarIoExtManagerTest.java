/*
 * Connects a StarIoExtManager to in-memory devices that the tests get from StarIOPort.device and
 * change directly, then checks what the manager reports through its listener and its connection
 * callback. Both anonymous callback objects add a short tag for each event to one shared list.
 * await idles the main looper until a given tag shows up, so callbacks posted there run on the
 * test thread. Each test first shapes the device, then connects, changes the device, waits for the
 * matching tags, and finally disconnects or releases the port.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.starioextension.ConnectionResult.Result;
import com.starmicronics.starioextension.StarIoExtManager.Type;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manager over the in-memory device of the stand-in device library. */
@RunWith(RobolectricTestRunner.class)
public class StarIoExtManagerTest {

    /**
     * Copy-on-write, so tags can be added from any thread while await calls contains on the test
     * thread, without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /**
     * Each printer callback adds a fixed tag. onBarcodeDataReceive adds the scanned bytes as ASCII
     * text, and onStatusUpdate adds the status string as given, and the tests match these tags
     * exactly.
     */
    private final StarIoExtManagerListener listener = new StarIoExtManagerListener() {
        @Override
        public void onPrinterOnline() {
            events.add("online");
        }

        @Override
        public void onPrinterCoverOpen() {
            events.add("cover open");
        }

        @Override
        public void onPrinterCoverClose() {
            events.add("cover closed");
        }

        @Override
        public void onBarcodeReaderConnect() {
            events.add("reader");
        }

        @Override
        public void onBarcodeDataReceive(byte[] data) {
            events.add("scan " + new String(data, StandardCharsets.US_ASCII));
        }

        @Override
        public void onStatusUpdate(String status) {
            events.add("status " + status);
        }
    };

    /**
     * Connection outcomes are recorded by the Result constant's name, such as "ConnectSuccess" or
     * "ConnectFailureInUse".
     */
    private final IConnectionCallback callback = new IConnectionCallback() {
        @Override
        public void onConnected(Result result) {
            events.add(result.name());
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }
    };

    /** Runs what the manager's threads posted to the main looper until the event comes. */
    private void await(String event) throws InterruptedException {
        // Waits at most 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so
        // that the callbacks queued there run.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The failure message lists every event recorded so far, to show what did arrive instead.
        assertTrue(event + " in " + events, events.contains(event));
    }

    private StarIoExtManager connect(Type type, String portName) throws InterruptedException {
        // The listener is set before connect, so events from the connection itself are recorded
        // from the start.
        StarIoExtManager manager = new StarIoExtManager(type, portName, "", 10000, RuntimeEnvironment.getApplication());
        manager.setListener(listener);
        manager.connect(callback);
        return manager;
    }

    @Test
    public void connectsAndReportsThePrinterStatus() throws Exception {
        StarIOPort device = StarIOPort.device("TCP:receipt-printer");
        // The cover is set open before connecting, so the first status the manager reads already
        // shows it.
        device.getStatus().coverOpen = true;
        StarIoExtManager manager = connect(Type.Standard, "TCP:receipt-printer");
        await("ConnectSuccess");
        await("status 20000000");
        assertEquals(StarIoExtManager.PrinterStatus.Online, manager.getPrinterOnlineStatus());
        assertEquals(StarIoExtManager.PrinterCoverStatus.Open, manager.getPrinterCoverOpenStatus());
        assertEquals(StarIoExtManager.CashDrawerStatus.Close, manager.getCashDrawerOpenStatus());
        assertTrue(events.contains("online") && events.contains("cover open"));

        // These changes happen while the manager is connected, so they must come back as a new
        // status string and a "cover closed" event.
        device.getStatus().coverOpen = false;
        device.getStatus().receiptPaperEmpty = true;
        await("status 0000000c");
        assertTrue(events.contains("cover closed"));

        manager.disconnect(callback);
        await("disconnected");
        // After a disconnect, getPort is null and the online status falls back to Invalid.
        assertNull(manager.getPort());
        assertEquals(StarIoExtManager.PrinterStatus.Invalid, manager.getPrinterOnlineStatus());
    }

    @Test
    public void aPortHeldElsewhereIsReportedInUse() throws Exception {
        // The test holds the port itself first, so the manager's own open of the same name fails
        // with the in-use result. The port is released afterwards so that other tests can open it.
        StarIOPort held = StarIOPort.getPort("BT:00:11:62:00:00:01", "", 10000, null);
        connect(Type.Standard, "BT:00:11:62:00:00:01");
        await("ConnectFailureInUse");
        StarIOPort.releasePort(held);
    }

    @Test
    public void passesOnWhatTheBarcodeReaderScans() throws Exception {
        StarIOPort device = StarIOPort.device("TCP:printer-with-reader");
        // The reader is marked as connected before connect so that the manager reports "reader". A
        // scan then comes back as a scan event carrying the same ASCII text.
        device.setBarcodeReaderConnected(true);
        StarIoExtManager manager = connect(Type.OnlyBarcodeReader, "TCP:printer-with-reader");
        await("reader");
        device.scan("4006381333931".getBytes(StandardCharsets.US_ASCII));
        await("scan 4006381333931");
        manager.disconnect(callback);
        await("disconnected");
    }
}
