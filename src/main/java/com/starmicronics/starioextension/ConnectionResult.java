package com.starmicronics.starioextension;

/**
 * The outcome of a connect or disconnect, posted to the manager's handler. It reaches the
 * callback under the manager's listener lock.
 */
public class ConnectionResult implements Runnable {

    public enum Result {
        ConnectSuccess,
        ConnectFailure,
        ConnectFailureInUse,
        ConnectFailureInProcess,
        Disconnect
    }

    private final Result result;
    private final ConnectionCallbackWrapper callback;
    private final Object lock;

    ConnectionResult(Result result, ConnectionCallbackWrapper callback, Object lock) {
        this.result = result;
        this.callback = callback;
        this.lock = lock;
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (result == Result.Disconnect) {
                callback.onDisconnected();
            } else {
                callback.onConnected(result);
            }
        }
    }
}
