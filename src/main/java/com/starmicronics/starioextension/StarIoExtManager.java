/*
 * Keeps one connection to a Star printer port open and tracks the printer, paper, cover, cash
 * drawer and barcode reader states by polling the port from background threads. connect and
 * disconnect hand the work to short-lived threads that open or release the port while holding the
 * manager's monitor. Each successful open starts the status and barcode threads that the Type
 * calls for, plus a port-search thread for autoswitch names. A failed status poll starts an
 * automatic disconnect, whose internal connectionCallback starts a retry thread that reopens the
 * port. State changes are posted to the Handler as runnables that call the listener under lock;
 * those arriving while connected is false are dropped.
 */
package com.starmicronics.starioextension;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StarIoExtManager {
    /**
     * These prefixes are only compared against lower-cased port names, so matching is
     * case-insensitive; buildPortNames upper-cases them when it builds new names.
     */
    private static final String TCP_PREFIX = "tcp:";
    private static final String BT_PREFIX = "bt:";
    private static final String USB_PREFIX = "usb:";
    private static final String AUTO_SWITCH_PREFIX = "autoswitch:";

    /**
     * SharedPreferences file and keys that buildPortNames reads for fallback ports; nothing in
     * this class writes them.
     */
    private static final String PREFERENCES_NAME = "stario_preference_key";
    private static final String USB_SERIAL_KEY = "usb_serial_number_key";
    private static final String BLUETOOTH_ADDRESS_KEY = "bluetooth_address_key";

    /**
     * Replaced under lock in setListener and read by StatusEventNotifier.run, which also
     * dispatches under lock.
     */
    private StarIoExtManagerListener listener = null;

    private Type type;
    private String portName;
    private String portSettings;
    private int timeout;
    private Context context;

    /**
     * The currently open port, or null when none is open. openPort sets it, disconnectAsync
     * releases it and PortSearchThread swaps it, each while synchronized on the manager.
     */
    private StarIOPort port = null;
    /**
     * Set to true as soon as a connect starts, not when it succeeds. ManagerThread.isRunning
     * requires it, so clearing it stops every worker thread, and StatusEventNotifier drops events
     * while it is false.
     */
    private boolean connected = false;
    /**
     * Name reported by the opened port itself; buildPortNames works from this rather than
     * portName, so after a port switch the candidate list follows the new port.
     */
    private String activePortName;

    /**
     * All status fields start as Invalid, become Impossible on failure and return to Invalid at
     * the end of every disconnect.
     */
    private PrinterStatus printerOnlineStatus = PrinterStatus.Invalid;
    private PrinterPaperStatus printerPaperStatus = PrinterPaperStatus.Invalid;
    private PrinterCoverStatus printerCoverStatus = PrinterCoverStatus.Invalid;
    private CashDrawerStatus cashDrawerStatus = CashDrawerStatus.Invalid;

    private BarcodeReaderStatus barcodeReaderStatus = BarcodeReaderStatus.Invalid;

    /**
     * Created on the thread that constructs the manager; all results and events are posted here,
     * so listener and callback code runs on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Compared with the status compulsion switch: the drawer is reported Open when the two are
     * equal.
     */
    private boolean cashDrawerOpenActiveHigh = true;

    /**
     * Thread references are replaced with new instances whenever they are null or no longer
     * running, because a stopped Thread cannot be restarted.
     */
    private ConnectionRetryThread connectionRetryThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderThread barcodeReaderThread = null;
    private AutoDisconnectThread autoDisconnectThread = null;
    private PortSearchThread portSearchThread = null;

    /**
     * Guards the listener, and is handed to each ConnectionResult.
     */
    private final Object lock = new Object();

    /**
     * Only AutoDisconnectThread passes this callback. After an automatic disconnect,
     * onDisconnected starts a retry thread unless one is already running; connected stays true
     * then, so the retry thread's isRunning check passes.
     */
    private ConnectionCallbackWrapper connectionCallback = new ConnectionCallbackWrapper(new ConnectionCallback() {
        @Override
        public void onDisconnected() {
            if (null == connectionRetryThread || !connectionRetryThread.isRunning()) {
                connectionRetryThread = new ConnectionRetryThread();
                connectionRetryThread.start();
            }
        }
    });

    /**
     * Decides which threads start: Standard runs only printer polling, OnlyBarcodeReader only
     * barcode polling, WithBarcodeReader runs both.
     */
    public enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader
    }

    public enum PrinterStatus {
        Invalid,        // Status not confirmed yet
        Impossible,     //Failed to detect printer
        Online,         //The printer is online
        Offline,
    }

    public enum PrinterPaperStatus {
        Invalid,        // Status not confirmed yet
        Impossible,     //Failed to detect printer paper status
        Ready,          //Sufficient roll paper available
        NearEmpty,      //Paper is running out
        Empty,          //Out of paper
    }

    public enum PrinterCoverStatus {
        Invalid,        // Status not confirmed yet
        Impossible,     //Failed to detect printer cover status
        Open,           //Printer is open
        Close,          //Printer is closed
    }

    public enum CashDrawerStatus {
        Invalid,        // Status not confirmed yet
        Impossible,     //Failed to detect cash drawer status
        Open,           //Cash drawer is open.
        Close,          //Cash drawer is closed
    }

    public enum BarcodeReaderStatus {
        Invalid,        // Status not confirmed yet
        Impossible,     //Failed to detect barcode reader status
        Connect,        //Barcode reader is connected
        Disconnect,     //Barcode reader is disconnected
    }

    /**
     * Internal event kinds; StatusEventNotifier.run maps each one to a single listener call.
     */
    private enum Event {
        PrinterImpossible,
        AccessoryConnectSuccess,
        AccessoryConnectFailure,
        AccessoryDisconnect,
        PrinterOnline,
        PrinterOffline,
        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,
        PrinterCoverOpen,
        PrinterCoverClose,
        CashDrawerOpen,
        CashDrawerClose,
        BarcodeReaderImpossible,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect,
        BarcodeDataReceive,
        Updated
    }

    /**
     * Only stores the settings; nothing is opened until connect is called.
     */
    public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeout = timeout;
        this.context = context;
    }

    /**
     * Rejects a second connect with ConnectFailureInProcess while connected is true, then opens
     * the port on a new thread and posts the outcome to the Handler.
     */
    private void connectAsync(final ConnectionCallbackWrapper callback) {

        if (connected) {
            ConnectionResult result = new ConnectionResult(ConnectionResult.Result.ConnectFailureInProcess, callback, lock);
            handler.post(result);
            return;
        }

        // Set before the thread starts, so a connect issued while the open is still running is
        // rejected rather than opening the port twice.
        connected = true;

        Thread thread = new Thread() {
            public void run() {
                int result = openPort(false);
                // openPort returns 0 for success and -100 for a port in use; any other value is a
                // plain failure. The flag is cleared only on failure, so a later connect is
                // allowed again.
                if (result == 0) {
                    ConnectionResult connectionResult = new ConnectionResult(ConnectionResult.Result.ConnectSuccess, callback, lock);
                    handler.post(connectionResult);
                } else if (result == -100) {
                    ConnectionResult connectionResult = new ConnectionResult(ConnectionResult.Result.ConnectFailureInUse, callback, lock);
                    handler.post(connectionResult);
                    connected = false;
                } else {
                    ConnectionResult connectionResult = new ConnectionResult(ConnectionResult.Result.ConnectFailure, callback, lock);
                    handler.post(connectionResult);
                    connected = false;
                }
            }
        };

        thread.start();

    }

    /**
     * Opens the port and confirms that it answers with a non-empty status before keeping it; any
     * failure releases it and returns -1, or -100 when the port reports that code. The accessory
     * flag is true only when called from the retry thread, and only then are accessory events
     * posted for bt: and usb: names.
     */
    private int openPort(boolean accessory) {
        synchronized (this) {
            // An already open port counts as success and also skips startWorkerThreads below,
            // since its threads should already exist.
            if (null != port) {
                return 0;
            }

            try {
                port = StarIOPort.getPort(portName, portSettings, timeout, context);
                activePortName = port.getPortName();

                StarPrinterStatus status = port.retreiveStatus();

                // An empty status is turned into an exception so that it goes through the same
                // release path as a failed open.
                if (status.rawLength == 0) {
                    throw new StarIOPortException("Status Length is 0.");
                }

                // The barcode-reader types get this extra command right after opening.
                if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
                    byte[] data = new byte[]{0x1b, 0x1d, 0x42, 0x33};  // <ESC><GS>B3
                    port.writePort(data, 0, data.length);
                }

            } catch (StarIOPortException e) {

                // Releasing and nulling the port makes the next attempt open a fresh one instead
                // of returning early at the null check.
                if (null != port) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e2) {
                    }
                    port = null;
                }

                if (accessory) {
                    if (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                        StatusEventNotifier notifier = new StatusEventNotifier(Event.AccessoryConnectFailure);
                        handler.post(notifier);
                    }
                }

                // The library's error code -100 is passed through so connectAsync can report
                // ConnectFailureInUse.
                if (e.getErrorCode() == -100) {
                    return -100;
                }

                return -1;
            }
        }

        // Success events and worker start happen after the monitor is released, because the
        // started threads synchronize on the manager themselves.
        if (accessory) {
            if (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                StatusEventNotifier notifier = new StatusEventNotifier(Event.AccessoryConnectSuccess);
                handler.post(notifier);
            }
        }

        startWorkerThreads();

        return 0;
    }

    /**
     * forced comes from the public disconnect; it clears connected at once, which makes every
     * worker's isRunning false, and it also stops the retry thread. The non-forced path from
     * AutoDisconnectThread keeps connected true, reports Impossible states and lets the retry
     * thread reopen the port.
     */
    private void disconnectAsync(final boolean forced, final ConnectionCallbackWrapper callback) {

        if (forced) {
            connected = false;
        }

        Thread thread = new Thread() {
            public void run() {
                if (forced) {
                    // Stopping the retry thread first keeps it from reopening the port while it is
                    // being released.
                    stopAndJoin(connectionRetryThread);
                    connectionRetryThread = null;
                }

                // Workers are stopped and joined before the port is released, so no thread reads
                // from a released port.
                stopWorkerThreads();

                synchronized (StarIoExtManager.this) {
                    if (null != port) {
                        try {
                            StarIOPort.releasePort(port);
                        } catch (StarIOPortException e) {
                        }
                        port = null;
                    }
                }

                // Impossible is announced once: if the status thread already marked the printer
                // Impossible, nothing is posted again.
                if (type == Type.Standard || type == Type.WithBarcodeReader) {
                    if (!forced) {
                        PrinterStatus previousPrinterStatus = printerOnlineStatus;

                        if (previousPrinterStatus != PrinterStatus.Impossible) {
                            printerOnlineStatus = PrinterStatus.Impossible;
                            printerPaperStatus = PrinterPaperStatus.Impossible;
                            printerCoverStatus = PrinterCoverStatus.Impossible;
                            cashDrawerStatus = CashDrawerStatus.Impossible;

                            StatusEventNotifier printerNotifier = new StatusEventNotifier(Event.PrinterImpossible);
                            handler.post(printerNotifier);

                            // With the printer Impossible, postStatusUpdate reports "08000000".
                            postStatusUpdate();
                        }
                    }
                }

                if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
                    if (!forced) {
                        BarcodeReaderStatus previousBarcodeReaderStatus = barcodeReaderStatus;

                        if (previousBarcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                            barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                            StatusEventNotifier barcodeReaderNotifier = new StatusEventNotifier(Event.BarcodeReaderImpossible);
                            handler.post(barcodeReaderNotifier);
                        }
                    }
                }

                // After any notifications, every status goes back to Invalid, whether or not the
                // disconnect was forced.
                printerOnlineStatus = PrinterStatus.Invalid;
                printerPaperStatus = PrinterPaperStatus.Invalid;
                printerCoverStatus = PrinterCoverStatus.Invalid;
                cashDrawerStatus = CashDrawerStatus.Invalid;

                barcodeReaderStatus = BarcodeReaderStatus.Invalid;

                if (!forced) {
                    if (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                        StatusEventNotifier notifier = new StatusEventNotifier(Event.AccessoryDisconnect);
                        handler.post(notifier);
                    }
                }

                // A Disconnect result is posted in both cases; after an automatic disconnect the
                // callback is connectionCallback.
                ConnectionResult result = new ConnectionResult(ConnectionResult.Result.Disconnect, callback, lock);
                handler.post(result);
            }
        };

        thread.start();
    }

    /**
     * Starts only the threads that the Type calls for and only if the current instance is missing
     * or not running; isRunning is also false when connected is false.
     */
    private void startWorkerThreads() {
        if (type == Type.Standard || type == Type.WithBarcodeReader) {
            if (null == printerStatusThread || !printerStatusThread.isRunning()) {
                printerStatusThread = new PrinterStatusThread();
                printerStatusThread.start();
            }
        }

        if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
            if (null == barcodeReaderThread || !barcodeReaderThread.isRunning()) {
                barcodeReaderThread = new BarcodeReaderThread();
                barcodeReaderThread.start();
            }
        }

        // Only ports opened through an autoswitch name get a thread that looks for other ports to
        // move to.
        if (isAutoSwitchAddress()) {
            if (null == portSearchThread || !portSearchThread.isRunning()) {
                portSearchThread = new PortSearchThread(buildPortNames());
                portSearchThread.start();
            }
        }
    }

    /**
     * Builds the list of ports the search thread tries. When the active port is USB the list is
     * empty, which makes the search thread stop. Otherwise it holds a USB entry built from the
     * stored serial number, plus a Bluetooth entry when the active port is TCP and an address is
     * stored. Example: active TCP, serial S and address A stored gives ["USB:SN:S", "BT:A"];
     * active BT gives ["USB:SN:S"].
     */
    private String[] buildPortNames() {
        List<String> ports = new ArrayList<>();

        if (activePortName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
            // USB port has priority
            return ports.toArray(new String[0]);
        }

        String usbSerialNumber = null;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        usbSerialNumber = preferences.getString(USB_SERIAL_KEY, null);

        // Upper-casing the prefix yields names such as "USB:SN:" followed by the serial.
        ports.add(USB_PREFIX.toUpperCase(Locale.ENGLISH) + "SN:" + usbSerialNumber);

        if (activePortName.toLowerCase(Locale.ENGLISH).startsWith(TCP_PREFIX)) {
            String bluetoothAddress = preferences.getString(BLUETOOTH_ADDRESS_KEY, null);

            if (null != bluetoothAddress) {
                ports.add(BT_PREFIX.toUpperCase(Locale.ENGLISH) + bluetoothAddress);
            }
        }

        return ports.toArray(new String[0]);
    }

    /**
     * The search thread is joined first, because its handlePort stops and restarts the other two
     * threads and could otherwise start them again after they are stopped here.
     */
    private void stopWorkerThreads() {
        stopAndJoin(portSearchThread);

        stopAndJoin(barcodeReaderThread, printerStatusThread);

        // Nulling the references lets startWorkerThreads create fresh threads on the next open.
        barcodeReaderThread = null;
        printerStatusThread = null;
        portSearchThread = null;
    }

    /**
     * Clears every flag before joining any of them, so the threads wind down in parallel rather
     * than one after another; null entries are skipped and interrupts are ignored.
     */
    private void stopAndJoin(ManagerThread... threads) {
        for (ManagerThread thread : threads) {
            if (null != thread) {
                thread.setRunning(false);
            }
        }

        for (ManagerThread thread : threads) {
            if (null != thread) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Writes the probe command and then polls readPort every 10 ms until any byte arrives. It
     * returns true on any reply, whatever its content, and false after 15000 ms of silence or on a
     * port exception.
     */
    private boolean isPrinterResponding(StarIOPort port) {
        try {
            byte[] command = new byte[]{0x1b, 0x23, 0x2a, 0x0a, 0x00};  //ESC,#,*,\n,NUL
            port.writePort(command, 0, command.length);

            byte[] response = new byte[1024];

            long startTime = System.currentTimeMillis();

            while (0 == port.readPort(response, 0, response.length)) {
                long currentTime = System.currentTimeMillis();
                if (15000L < (currentTime - startTime)) {
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            return true;
        } catch (StarIOPortException e) {
            return false;
        }
    }

    private boolean isAutoSwitchAddress() {
        return portName.toLowerCase(Locale.ENGLISH).startsWith(AUTO_SWITCH_PREFIX);
    }

    /**
     * Packs the current states into a bitmask and posts it as eight hex digits. Example: printer
     * offline with paper empty gives 0x08000000 | 0x0000000c = "0800000c"; all normal gives
     * "00000000".
     */
    private void postStatusUpdate() {
        int status = 0;

        if (printerOnlineStatus != PrinterStatus.Impossible) {
            if (printerOnlineStatus == PrinterStatus.Offline) {
                status |= 0x08000000;
            }

            // Empty sets 0x0c, which includes the 0x04 bit that NearEmpty sets alone.
            if (printerPaperStatus == PrinterPaperStatus.Empty) {
                status |= 0x0000000c;
            } else if (printerPaperStatus == PrinterPaperStatus.NearEmpty) {
                status |= 0x00000004;
            }

            if (printerCoverStatus == PrinterCoverStatus.Open) {
                status |= 0x20000000;
            }

            if (cashDrawerStatus == CashDrawerStatus.Open) {
                status |= 0x04000000;
            }
        } else {
            status |= 0x08000000;
        }

        // Zero-padded to eight lower-case hex digits, e.g. 0x04000000 becomes "04000000".
        String text = String.format("%08x", status);

        StatusEventNotifier notifier = new StatusEventNotifier(Event.Updated);
        notifier.setStatus(text);
        handler.post(notifier);
    }

    /**
     * Called when a barcode poll fails. It acts only while the thread is still meant to run, so
     * failures during a stop are not reported, and it announces Impossible only once.
     * OnlyBarcodeReader has no printer status thread to start an automatic disconnect, so this
     * method starts one itself.
     */
    private void handleReaderThreadStop(BarcodeReaderThread thread) {
        if (thread.isRunning()) {
            BarcodeReaderStatus previousBarcodeReaderStatus = barcodeReaderStatus;

            if (previousBarcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                StatusEventNotifier notifier = new StatusEventNotifier(Event.BarcodeReaderImpossible);
                handler.post(notifier);

                if (type == Type.OnlyBarcodeReader) {
                    if (null == autoDisconnectThread || !autoDisconnectThread.isAlive()) {
                        autoDisconnectThread = new AutoDisconnectThread();
                        autoDisconnectThread.start();
                    }
                }
            }
        }
    }

    /**
     * Set under lock so the listener cannot change in the middle of a dispatch.
     */
    public void setListener(StarIoExtManagerListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * May return null, or a port that the search thread replaces later.
     */
    public StarIOPort getPort() {
        return port;
    }

    /**
     * Takes effect at the status thread's next poll, which compares the compulsion switch with
     * this value.
     */
    public void setCashDrawerOpenActiveHigh(boolean cashDrawerOpenActiveHigh) {
        this.cashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
    }

    public boolean getCashDrawerOpenActiveHigh() {
        return cashDrawerOpenActiveHigh;
    }

    public PrinterStatus getPrinterOnlineStatus() {
        return printerOnlineStatus;
    }

    public PrinterPaperStatus getPrinterPaperReadyStatus() {
        return printerPaperStatus;
    }

    public PrinterCoverStatus getPrinterCoverOpenStatus() {
        return printerCoverStatus;
    }

    public CashDrawerStatus getCashDrawerOpenStatus() {
        return cashDrawerStatus;
    }

    public BarcodeReaderStatus getBarcodeReaderConnectStatus() {
        return barcodeReaderStatus;
    }

    /**
     * Both connect overloads only wrap the callback and start an asynchronous open.
     */
    public void connect(final ConnectionCallback cb) {
        ConnectionCallbackWrapper cbw = new ConnectionCallbackWrapper(cb);
        connectAsync(cbw);
    }

    public void connect(final IConnectionCallback cb) {
        ConnectionCallbackWrapper cbw = new ConnectionCallbackWrapper(cb);
        connectAsync(cbw);
    }

    /**
     * Public disconnects are always forced, so no Impossible or accessory events are sent and no
     * retry happens.
     */
    public void disconnect(ConnectionCallback cb) {
        ConnectionCallbackWrapper cbw = new ConnectionCallbackWrapper(cb);
        disconnectAsync(true, cbw);
    }

    public void disconnect(IConnectionCallback cb) {
        ConnectionCallbackWrapper cbw = new ConnectionCallbackWrapper(cb);
        disconnectAsync(true, cbw);
    }

    /**
     * Base class for the cooperative worker threads: they loop while isRunning and are stopped by
     * clearing the flag, not by interrupts.
     */
    private class ManagerThread extends Thread {
        protected boolean running = true;

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        synchronized boolean isRunning() {
            // Both this thread's flag and the manager's connected flag must be set, so a forced
            // disconnect stops all workers at once.
            return this.running && StarIoExtManager.this.connected;
        }

        /**
         * Sleeps in 10 ms steps and returns early once isRunning turns false, so a stop waits at
         * most about 10 ms rather than the whole interval.
         */
        protected void sleepWhileRunning(int milliseconds) {
            long startTime = System.currentTimeMillis();
            while (true) {
                if (!isRunning()) {
                    break;
                }

                long currentTime = System.currentTimeMillis();
                if (milliseconds <= (currentTime - startTime)) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Every 500 ms tries to open each candidate port. When one opens it is offered to handlePort,
     * and the candidate list is rebuilt from the new active port; an empty list ends the thread.
     */
    private class PortSearchThread extends ManagerThread {
        private List<String> portNames;

        PortSearchThread(String... portNames) {
            super();
            this.portNames = Arrays.asList(portNames);
        }

        /**
         * Stops the other workers so nothing uses the current port during the swap, then, under
         * the manager's monitor, adopts the new port only if it answers the probe. A silent
         * candidate is released and the old port is probed instead, with the result ignored. The
         * workers are restarted afterwards.
         */
        private void handlePort(StarIOPort port) {
            if (null == port) {
                return;
            }

            // These threads now report not running, so startWorkerThreads below replaces them;
            // this thread is still running, so no second search thread is created.
            stopAndJoin(barcodeReaderThread, printerStatusThread, connectionRetryThread);

            synchronized (StarIoExtManager.this) {
                if (isPrinterResponding(port)) {
                    try {
                        StarIOPort.releasePort(StarIoExtManager.this.port);
                    } catch (StarIOPortException e) {
                    }

                    StarIoExtManager.this.port = port;
                    StarIoExtManager.this.activePortName = port.getPortName();
                } else {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e) {
                    }

                    isPrinterResponding(StarIoExtManager.this.port);
                }
            }

            startWorkerThreads();
        }

        /**
         * The list is replaced from run after each switch, so access goes through synchronized
         * accessors.
         */
        synchronized void setPortNames(String... portNames) {
            this.portNames = Arrays.asList(portNames);
        }

        synchronized List<String> getPortNames() {
            return this.portNames;
        }

        @Override
        public void run() {
            while (isRunning()) {
                StarIOPort port = null;

                // An empty list means there is nowhere better to go, e.g. after a switch to USB,
                // so the thread stops itself.
                if ((null == getPortNames()) || (0 == getPortNames().size())) {
                    setRunning(false);
                    break;
                }

                // A failed attempt leaves port unchanged, so after the loop it holds the port from
                // the last name that opened.
                for (String portName : getPortNames()) {
                    try {
                        port = StarIOPort.getPort(portName, StarIoExtManager.this.portSettings, StarIoExtManager.this.timeout, StarIoExtManager.this.context);
                    } catch (StarIOPortException e) {
                    }
                }

                if (null != port) {
                    handlePort(port);
                    setPortNames(buildPortNames());
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Polls the printer status about once a second under the manager's monitor. It posts an event
     * only when a state changes, and posts a status update when anything changed or 300000 ms
     * (five minutes) have passed since the last one. A poll failure marks everything Impossible
     * and starts an automatic disconnect.
     */
    private class PrinterStatusThread extends ManagerThread {
        private final int statusIntervalMs = 1000;
        private final int refreshIntervalMs = 300000;

        @Override
        public void run() {
            // Time of the last posted status update, used for the five-minute refresh.
            long accumulatedTime = System.currentTimeMillis();

            while (isRunning()) {
                synchronized (StarIoExtManager.this) {
                    boolean notify = false;

                    try {
                        if (null != port) {
                            StarPrinterStatus status = new StarPrinterStatus();
                            status.offline = true;
                            status = port.retreiveStatus();

                            // A zero-length status is handled like a port error in the catch
                            // branch below.
                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            if (status.offline == false) {
                                if (printerOnlineStatus != PrinterStatus.Online) {
                                    printerOnlineStatus = PrinterStatus.Online;
                                    StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterOnline);
                                    handler.post(notifier);
                                    notify = true;
                                }
                            } else {
                                if (printerOnlineStatus != PrinterStatus.Offline) {
                                    printerOnlineStatus = PrinterStatus.Offline;
                                    StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterOffline);
                                    handler.post(notifier);
                                    notify = true;
                                }
                            }

                            if (status.rawLength != 0) {
                                // Paper empty takes precedence over near empty, and either
                                // near-empty sensor is enough to report NearEmpty.
                                if (status.receiptPaperEmpty == true) {
                                    if (printerPaperStatus != PrinterPaperStatus.Empty) {
                                        printerPaperStatus = PrinterPaperStatus.Empty;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterPaperEmpty);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                } else if (status.receiptPaperNearEmptyInner == true || status.receiptPaperNearEmptyOuter == true) {
                                    if (printerPaperStatus != PrinterPaperStatus.NearEmpty) {
                                        printerPaperStatus = PrinterPaperStatus.NearEmpty;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterPaperNearEmpty);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                } else {
                                    if (printerPaperStatus != PrinterPaperStatus.Ready) {
                                        printerPaperStatus = PrinterPaperStatus.Ready;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterPaperReady);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                }

                                if (status.coverOpen == true) {
                                    if (printerCoverStatus != PrinterCoverStatus.Open) {
                                        printerCoverStatus = PrinterCoverStatus.Open;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterCoverOpen);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                } else {
                                    if (printerCoverStatus != PrinterCoverStatus.Close) {
                                        printerCoverStatus = PrinterCoverStatus.Close;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterCoverClose);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                }

                                // Example: with cashDrawerOpenActiveHigh false, a switch reading
                                // of false reports Open and true reports Close.
                                if (status.compulsionSwitch == cashDrawerOpenActiveHigh) {
                                    if (cashDrawerStatus != CashDrawerStatus.Open) {
                                        cashDrawerStatus = CashDrawerStatus.Open;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.CashDrawerOpen);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                } else {
                                    if (cashDrawerStatus != CashDrawerStatus.Close) {
                                        cashDrawerStatus = CashDrawerStatus.Close;
                                        StatusEventNotifier notifier = new StatusEventNotifier(Event.CashDrawerClose);
                                        handler.post(notifier);
                                        notify = true;
                                    }
                                }
                            }
                        }
                    } catch (StarIOPortException e) {
                        // Failures after a stop has begun are not reported, and the Impossible
                        // check keeps repeated failures from posting again.
                        if (isRunning() && printerOnlineStatus != PrinterStatus.Impossible) {
                            printerOnlineStatus = PrinterStatus.Impossible;
                            printerPaperStatus = PrinterPaperStatus.Impossible;
                            printerCoverStatus = PrinterCoverStatus.Impossible;
                            cashDrawerStatus = CashDrawerStatus.Impossible;

                            StatusEventNotifier notifier = new StatusEventNotifier(Event.PrinterImpossible);
                            handler.post(notifier);
                            notify = true;

                            // AutoDisconnectThread is a plain Thread, so isAlive is used here
                            // instead of isRunning.
                            if (null == autoDisconnectThread || !autoDisconnectThread.isAlive()) {
                                autoDisconnectThread = new AutoDisconnectThread();
                                autoDisconnectThread.start();
                            }
                        }
                    }

                    long currentTime = System.currentTimeMillis();

                    if (refreshIntervalMs <= (currentTime - accumulatedTime)) {
                        notify = true;
                    }
                    if (notify == true) {
                        postStatusUpdate();
                        accumulatedTime = System.currentTimeMillis();
                    }
                }

                // Sleeping outside the monitor lets the barcode thread and the port swap take the
                // port between polls.
                sleepWhileRunning(statusIntervalMs);
            }
        }
    }

    /**
     * Every 200 ms, under the manager's monitor, clears pending input and sends a query, then
     * waits for a 5-byte reply: 1b 1d 42 31 followed by a flag byte. Bit 0x02 of that byte sets
     * the reader state; bit 0x01 means data is waiting, which is fetched with a second command
     * whose reply is 1b 1d 42 32, a two-byte length, then the payload. A missing reply or a port
     * error goes to handleReaderThreadStop.
     */
    private class BarcodeReaderThread extends ManagerThread {

        private final int pollIntervalMs = 200;
        private final int responseTimeoutMs = 1000;
        private final int maxBufferSize = 65536;

        @Override
        public void run() {
            while (isRunning()) {
                int readLen = 0;
                int dataLen = 0;
                // Room for the largest accepted payload, 65536 bytes, plus 8 spare bytes for the
                // header.
                int bufferLen = maxBufferSize + 8;
                byte[] buffer = new byte[bufferLen];

                try {
                    // Leaving this loop on stop or on a null port returns to the outer loop, which
                    // checks isRunning again.
                    while (true) {
                        sleepWhileRunning(pollIntervalMs);

                        if (!isRunning()) {
                            break;
                        }

                        synchronized (StarIoExtManager.this) {
                            if (null == port) {
                                break;
                            }

                            long currentTime = System.currentTimeMillis();
                            long startTime = currentTime;

                            // For USB ports the clear command is sent and input is drained until
                            // 100 ms pass with no data; draining for more than 5000 ms raises an
                            // error.
                            if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                                // Clear buffer
                                byte[] data = new byte[]{0x1b, 0x1e, 0x61, 0x00};  // <ESC><RS>a<NUL>
                                port.writePort(data, 0, data.length);

                                long lastReadTime = System.currentTimeMillis();
                                while (true) {
                                    // A non-zero read resets the idle timer, so draining continues
                                    // as long as data keeps arriving.
                                    if (0 != port.readPort(buffer, 0, bufferLen)) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                        }

                                        lastReadTime = System.currentTimeMillis();
                                    }

                                    if (100L < (System.currentTimeMillis() - lastReadTime)) {
                                        break;
                                    }

                                    if (5000L < (System.currentTimeMillis() - startTime)) {
                                        throw new StarIOPortException("Error");
                                    }
                                }
                            }

                            // Clear buffer
                            port.readPort(buffer, 0, bufferLen);

                            {
                                // Queries the reader; a plain read just before this discards stale
                                // input.
                                byte[] data = new byte[]{0x1b, 0x1d, 0x42, 0x31};  // <ESC><GS>B1
                                port.writePort(data, 0, data.length);
                            }

                            boolean responseFound = false;
                            readLen = 0;

                            currentTime = System.currentTimeMillis();
                            startTime = currentTime;
                            // Reads accumulate at readLen and the whole buffer is rescanned for
                            // the header after each read; the wait ends after 1000 ms without a
                            // reply.
                            while (isRunning()) {
                                readLen += port.readPort(buffer, readLen, bufferLen - readLen);

                                if (5 <= readLen) {
                                    for (int i = 0; i <= (readLen - 5); i++) {
                                        if (buffer[i] != (byte) 0x1b) {
                                            continue;
                                        }

                                        if (buffer[i + 1] != (byte) 0x1d) {
                                            continue;
                                        }

                                        if (buffer[i + 2] != (byte) 0x42) {
                                            continue;
                                        }

                                        if (buffer[i + 3] != (byte) 0x31) {
                                            continue;
                                        }

                                        responseFound = true;
                                        // Here dataLen holds the reply's flag byte, not a length.
                                        dataLen = (int) buffer[i + 4];
                                        break;
                                    }
                                }

                                if (true == responseFound) {
                                    break;
                                }

                                currentTime = System.currentTimeMillis();
                                if (responseTimeoutMs < (currentTime - startTime)) {
                                    break;
                                }
                            }

                            if (true == responseFound) {
                                {
                                    BarcodeReaderStatus previousBarcodeReaderStatus = barcodeReaderStatus;

                                    // Example: a flag byte of 0x03 reports the reader connected
                                    // and also fetches data below; 0x02 only reports it connected.
                                    if ((dataLen & 0x02) != 0) {
                                        if (previousBarcodeReaderStatus != BarcodeReaderStatus.Connect) {
                                            barcodeReaderStatus = BarcodeReaderStatus.Connect;

                                            StatusEventNotifier barcodeReaderNotifier = new StatusEventNotifier(Event.BarcodeReaderConnect);
                                            handler.post(barcodeReaderNotifier);
                                        }
                                    } else {
                                        if (previousBarcodeReaderStatus != BarcodeReaderStatus.Disconnect) {
                                            barcodeReaderStatus = BarcodeReaderStatus.Disconnect;

                                            StatusEventNotifier barcodeReaderNotifier = new StatusEventNotifier(Event.BarcodeReaderDisconnect);
                                            handler.post(barcodeReaderNotifier);
                                        }
                                    }
                                }

                                // Bit 0x01 marks barcode data waiting to be fetched.
                                if ((dataLen & 0x01) != 0) {
                                    {
                                        // Clear buffer
                                        port.readPort(buffer, 0, bufferLen);
                                    }

                                    {
                                        byte[] data = new byte[]{0x1b, 0x1d, 0x42, 0x32};  // <ESC><GS>B2
                                        port.writePort(data, 0, data.length);
                                    }

                                    dataLen = 0;
                                    readLen = 0;

                                    // This scan has no timeout of its own; it ends only when the
                                    // header is found or the thread stops.
                                    boolean dataHeaderFound = false;

                                    while (isRunning()) {
                                        readLen += port.readPort(buffer, readLen, bufferLen - readLen);

                                        if (6 <= readLen) {
                                            boolean dataHeaderFinded = false;

                                            for (int i = 0; i <= (readLen - 6); i++) {
                                                if (buffer[i] != (byte) 0x1b) {
                                                    continue;
                                                }

                                                if (buffer[i + 1] != (byte) 0x1d) {
                                                    continue;
                                                }

                                                if (buffer[i + 2] != (byte) 0x42) {
                                                    continue;
                                                }

                                                if (buffer[i + 3] != (byte) 0x32) {
                                                    continue;
                                                }

                                                dataHeaderFinded = true;
                                                dataHeaderFound = dataHeaderFinded;

                                                // The length is little-endian: bytes 0a 00 give 10,
                                                // and 00 01 give 256.
                                                dataLen = ByteUtils.toUnsigned(buffer[i + 4]) +
                                                        ByteUtils.toUnsigned(buffer[i + 5]) * 256;

                                                // Moves the bytes after the header to the start of
                                                // the buffer so readLen counts payload bytes only.
                                                // Example: header at i = 2 with readLen 20 moves 12
                                                // bytes and leaves readLen = 12.
                                                System.arraycopy(buffer, i + 6, buffer, 0, readLen - (i + 6));
                                                readLen -= i + 6;

                                                break;
                                            }

                                            if (dataHeaderFinded == true) {
                                                break;
                                            }
                                        }
                                    }

                                    // Skips to the next poll when the scan ended without a header
                                    // or the length exceeds 65536.
                                    if ((dataHeaderFound == false) || (maxBufferSize < dataLen)) {
                                        continue;
                                    }

                                    currentTime = System.currentTimeMillis();
                                    startTime = currentTime;

                                    // Keeps reading until the declared length has arrived or 1000
                                    // ms have passed.
                                    while (!isInterrupted() && dataLen > readLen) {
                                        readLen += port.readPort(buffer, readLen, bufferLen - readLen);

                                        currentTime = System.currentTimeMillis();
                                        if (responseTimeoutMs < (currentTime - startTime)) {
                                            break;
                                        }
                                    }

                                    // A reply longer than its declared length is dropped.
                                    if (readLen > dataLen) {
                                        continue;
                                    }

                                    // Copies exactly the bytes received, so a read that timed out
                                    // posts fewer bytes than declared.
                                    byte[] data = new byte[readLen];
                                    System.arraycopy(buffer, 0, data, 0, readLen);

                                    StatusEventNotifier barcodeDataNotifier = new StatusEventNotifier(Event.BarcodeDataReceive);
                                    barcodeDataNotifier.setData(data);
                                    handler.post(barcodeDataNotifier);
                                }
                            } else {
                                // No reply while still running is treated as a reader failure.
                                if (isRunning()) {
                                    handleReaderThreadStop(this);
                                }
                            }
                        }
                    }
                } catch (StarIOPortException e) {
                    // Port errors, including the 5000 ms USB drain limit, are handled the same way
                    // as a missing reply.
                    handleReaderThreadStop(this);
                }
            }
        }
    }

    /**
     * Calls openPort(true) until it returns 0, waiting 50 × 100 ms, about five seconds, between
     * attempts and checking isRunning at each step. It ends on success, on a forced disconnect, or
     * when stopped by the search thread.
     */
    private class ConnectionRetryThread extends ManagerThread {
        private final int retryDelayMs = 100;
        private final int retryCount = 50;

        @Override
        public void run() {
            int result;

            while (isRunning()) {
                synchronized (StarIoExtManager.this) {
                    // openPort synchronizes on the manager too; the nested lock is re-entrant. A
                    // successful open also starts the worker threads.
                    result = openPort(true);
                }
                if (0 == result) {
                    // Reconnected
                    setRunning(false);
                    break;
                }

                for (int i = 0; i < retryCount; i++) {
                    if (isRunning()) {
                        sleepWhileRunning(retryDelayMs);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runnable posted to the Handler that carries one event plus an optional barcode payload or
     * status text, and delivers it to the listener.
     */
    private class StatusEventNotifier implements Runnable {
        private Event event;

        private byte[] data = null;
        private String status;

        StatusEventNotifier(Event event) {
            this.event = event;
        }

        /**
         * Cloned because the barcode thread reuses its buffer for the next poll.
         */
        synchronized void setData(byte[] data) {
            this.data = data.clone();
        }

        synchronized byte[] getData() {
            return this.data;
        }

        synchronized void setStatus(String status) {
            this.status = status;
        }

        synchronized String getStatus() {
            return this.status;
        }

        @Override
        public void run() {
            // connected is checked when the runnable runs on the Handler thread, not when it is
            // posted, so events still queued at a forced disconnect are dropped.
            if (!StarIoExtManager.this.connected) {
                // ignore event
                return;
            }

            if (null == listener) {
                return;
            }

            // Dispatch happens under lock, so setListener cannot swap the listener during a
            // callback.
            synchronized (lock) {
                switch (event) {
                    case PrinterImpossible:
                        listener.onPrinterImpossible();
                        break;
                    case PrinterOnline:
                        listener.onPrinterOnline();
                        break;
                    case PrinterOffline:
                        listener.onPrinterOffline();
                        break;
                    case PrinterPaperReady:
                        listener.onPrinterPaperReady();
                        break;
                    case PrinterPaperNearEmpty:
                        listener.onPrinterPaperNearEmpty();
                        break;
                    case PrinterPaperEmpty:
                        listener.onPrinterPaperEmpty();
                        break;
                    case PrinterCoverOpen:
                        listener.onPrinterCoverOpen();
                        break;
                    case PrinterCoverClose:
                        listener.onPrinterCoverClose();
                        break;
                    case CashDrawerOpen:
                        listener.onCashDrawerOpen();
                        break;
                    case CashDrawerClose:
                        listener.onCashDrawerClose();
                        break;
                    case BarcodeReaderImpossible:
                        listener.onBarcodeReaderImpossible();
                        break;
                    case BarcodeReaderConnect:
                        listener.onBarcodeReaderConnect();
                        break;
                    case BarcodeReaderDisconnect:
                        listener.onBarcodeReaderDisconnect();
                        break;
                    case BarcodeDataReceive:
                        // A data event without a payload and an update without status text are
                        // dropped.
                        if (null != data) {
                            listener.onBarcodeDataReceive(getData());
                        }
                        break;
                    case Updated:
                        if (null != status) {
                            listener.onStatusUpdate(getStatus());
                        }
                        break;
                    case AccessoryConnectSuccess:
                        listener.onAccessoryConnectSuccess();
                        break;
                    case AccessoryConnectFailure:
                        listener.onAccessoryConnectFailure();
                        break;
                    case AccessoryDisconnect:
                        listener.onAccessoryDisconnect();
                        break;
                }
            }
        }
    }

    /**
     * Runs a non-forced disconnect with connectionCallback, which keeps connected true and lets
     * the retry thread reopen the port; it does nothing when a forced disconnect has already
     * cleared connected.
     */
    private class AutoDisconnectThread extends Thread {
        public void run() {
            if (!StarIoExtManager.this.connected) {
                // ignore event
                return;
            }

            disconnectAsync(false, connectionCallback);
        }
    }
}
