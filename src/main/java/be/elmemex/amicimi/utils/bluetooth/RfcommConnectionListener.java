/*
 * Receives the events of an RfcommConnection. No callback carries data, so a listener reads state
 * back from the connection it is given, for example getReceivedBytes() or isSending(). Some calls
 * arrive on the reader or writer thread.
 */
package be.elmemex.amicimi.utils.bluetooth;

/**
 * Callbacks of an {@link RfcommConnection}. Subclasses must handle sending-state and connection-state changes; the
 * other hooks do nothing unless overridden.
 */
public abstract class RfcommConnectionListener {

    /**
     * Raised twice for each queued write on the writer thread: first with isSending() true, then
     * false, even when the write failed.
     */
    public abstract void onSendingStateChanged(RfcommConnection connection);

    public abstract void onConnectionStateChanged(RfcommConnection connection);

    /**
     * getReceivedBytes() holds this chunk only until the reader's next read replaces it.
     */
    public void onDataReceived(RfcommConnection connection) {

    }

    public void onSocketReady(RfcommConnection connection) {

    }

    public void onRssiUpdate(RfcommConnection connection) {

    }

    public void onBrspStateChanged(RfcommConnection connection) {

    }

    public void onConnected(RfcommConnection connection) {

    }

    public void onDisconnected(RfcommConnection connection) {

    }

    public void onStart(RfcommConnection connection) {

    }

    public void onError(RfcommConnection connection, Exception exception) {

    }

    public void onStop(RfcommConnection connection) {

    }

    public void onPause(RfcommConnection connection) {

    }

    public void onResume(RfcommConnection connection) {

    }
}
