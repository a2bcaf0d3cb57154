package be.elmemex.amicimi.utils.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/** Outcomes of a {@link FingerprintHelper}. */
public interface FingerprintCallback {

    void onNoFingerprintHardware();

    void onNoFingerprintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /**
     * errMsgId: FingerprintHelper.CANNOT_RECOGNIZE_ERROR finger not recognised, NON_RECOVERABLE_ERROR
     * error that ends the scan, RECOVERABLE_ERROR hint to retry.
     */
    void onAuthError(int errMsgId, String errString);
}
