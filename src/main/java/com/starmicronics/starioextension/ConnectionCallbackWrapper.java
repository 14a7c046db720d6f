/*
 * Lets ConnectionResult call back the caller through one type, whichever of the two callback kinds
 * it was given. The caller's callback is held and each event is passed on to it.
 */
package com.starmicronics.starioextension;

/**
 * Holds either kind of connection callback (or none) and passes calls on to it.
 */
class ConnectionCallbackWrapper {
    /**
     * At most one of these is non-null, because each constructor sets the other to null.
     */
    private final ConnectionCallback connectionCallback;
    private final IConnectionCallback iConnectionCallback;

    ConnectionCallbackWrapper(ConnectionCallback callback) {
        this.connectionCallback = callback;
        this.iConnectionCallback = null;
    }

    ConnectionCallbackWrapper(IConnectionCallback callback) {
        this.connectionCallback = null;
        this.iConnectionCallback = callback;
    }

    /**
     * A null callback from the caller leaves both fields null, so this call does nothing.
     */
    void onConnected(ConnectionResult.Result result) {
        if (null != connectionCallback) {
            connectionCallback.onConnected(result);
        }
        if (null != iConnectionCallback) {
            iConnectionCallback.onConnected(result);
        }
    }

    void onDisconnected() {
        if (null != connectionCallback) {
            connectionCallback.onDisconnected();
        }
        if (null != iConnectionCallback) {
            iConnectionCallback.onDisconnected();
        }
    }
}
