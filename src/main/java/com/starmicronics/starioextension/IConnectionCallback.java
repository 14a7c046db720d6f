package com.starmicronics.starioextension;

/**
 * Told the outcome of StarIoExtManager.connect and disconnect, on the manager's handler thread.
 */
public interface IConnectionCallback {

    /** result is ConnectSuccess or one of the ConnectFailure values. */
    void onConnected(ConnectionResult.Result result);

    void onDisconnected();
}
