package com.starmicronics.starioextension;

/**
 * Like IConnectionCallback, with empty bodies, so a caller overrides only what it needs.
 */
public abstract class ConnectionCallback {

    /** result is ConnectSuccess or one of the ConnectFailure values. */
    public void onConnected(ConnectionResult.Result result) {
    }

    public void onDisconnected() {
    }
}
