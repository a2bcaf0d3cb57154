package be.elmemex.amicimi.utils.bluetooth;

/**
 * Subclasses must handle connect and disconnect; the start, error, stop, pause and resume hooks do
 * nothing unless overridden.
 */
public abstract class ConnectionListener2 {

    public abstract void onConnected(RfcommConnection connection);

    public abstract void onDisconnected(RfcommConnection connection);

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
