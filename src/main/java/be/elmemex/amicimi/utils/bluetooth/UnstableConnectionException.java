package be.elmemex.amicimi.utils.bluetooth;

/** Passed to {@link RfcommConnectionListener#onError} when an open RFCOMM link drops without being released. */
public class UnstableConnectionException extends Exception {

    public UnstableConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
