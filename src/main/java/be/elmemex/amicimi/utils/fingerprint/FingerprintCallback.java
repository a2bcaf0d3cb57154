package be.elmemex.amicimi.utils.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/** Outcomes of a {@link FingerprintHelper}. */
public interface FingerprintCallback {

    void onNoFingerprintHardware();

    void onNoFingerprintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /** errMsgId: 456 finger not recognised, 566 error that ends the scan, 843 hint to retry (see FingerprintHelper). */
    void onAuthError(int errMsgId, String errString);
}
