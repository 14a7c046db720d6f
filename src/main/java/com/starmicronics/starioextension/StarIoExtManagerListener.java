package com.starmicronics.starioextension;

/**
 * Told of StarIoExtManager's status changes on its handler thread. Every callback has an empty
 * body, so a listener overrides only the ones it needs.
 */
public abstract class StarIoExtManagerListener {

    public void onPrinterImpossible() {
    }

    public void onPrinterOnline() {
    }

    public void onPrinterOffline() {
    }

    public void onPrinterPaperReady() {
    }

    public void onPrinterPaperNearEmpty() {
    }

    public void onPrinterPaperEmpty() {
    }

    public void onPrinterCoverOpen() {
    }

    public void onPrinterCoverClose() {
    }

    public void onCashDrawerOpen() {
    }

    public void onCashDrawerClose() {
    }

    public void onBarcodeReaderImpossible() {
    }

    public void onBarcodeReaderConnect() {
    }

    public void onBarcodeReaderDisconnect() {
    }

    /** The bytes one scan delivered. */
    public void onBarcodeDataReceive(byte[] data) {
    }

    public void onAccessoryConnectSuccess() {
    }

    public void onAccessoryConnectFailure() {
    }

    public void onAccessoryDisconnect() {
    }

    /** The whole status as eight hex digits, sent on each change and at least every 5 minutes. */
    public void onStatusUpdate(String status) {
    }
}
