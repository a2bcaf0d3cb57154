/*
 * Runs one FingerprintManager scan and reduces its outcomes to three error codes. startListening()
 * checks the API level, then the hardware, then enrolment, and stops at the first that fails.
 * Otherwise it cancels any earlier scan and starts a new one with its own CancellationSignal.
 * stopListening() cancels the current scan.
 */
package be.elmemex.amicimi.utils.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint scan over FingerprintManager. startListening() reports below-Android-6, missing hardware or no enrolled
 * finger through the matching callback, else scans until success or cancel: a finger not recognised gives
 * CANNOT_RECOGNIZE_ERROR, a help message RECOVERABLE_ERROR, a scan error NON_RECOVERABLE_ERROR.
 */
public class FingerprintHelper {

    /**
     * The errMsgId values passed to onAuthError; callers compare against these constants.
     */
    public static final int CANNOT_RECOGNIZE_ERROR = 456, NON_RECOVERABLE_ERROR = 566, RECOVERABLE_ERROR = 843;

    private final Context context;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Context context, FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerprintHelper create(Context context, FingerprintCallback callback) {
        return new FingerprintHelper(context, callback);
    }

    public void startListening() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onNoFingerprintHardware();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoFingerprintRegistered();
            return;
        }
        // Cancels a scan still running so two authenticate calls never overlap and the field holds
        // only the newest signal.
        stopListening();
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // No CryptoObject is given, so the result's getCryptoObject() and thus onAuthSuccess
        // receive null.
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                // A readable finger that matches none enrolled; the scan keeps running.
                callback.onAuthError(CANNOT_RECOGNIZE_ERROR, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthError(RECOVERABLE_ERROR, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling makes the framework report an error. The check uses this scan's own
                // signal, not the field that a newer scan may have replaced, so stopListening()
                // stays silent.
                if (!signal.isCanceled()) {
                    callback.onAuthError(NON_RECOVERABLE_ERROR, String.valueOf(errString));
                }
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
