/*
 * Lazily caches the default Bluetooth adapter and its LE scanner in static fields so that later
 * calls reuse them. Each getter catches any exception, logs its message at debug level and returns
 * null instead.
 */
package be.elmemex.amicimi.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

import common.log.Logger;

public class BluetoothHelper {
    private static BluetoothAdapter adapter;
    private static BluetoothLeScanner leScanner;

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;
        try {
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            bluetoothAdapter = adapter;
        } catch (Exception e) {
            Logger.debug("getBluetoothAdapterInstance: %s", e.getMessage());
        }
        return bluetoothAdapter;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static BluetoothLeScanner getBluetoothLeScanner() {
        BluetoothLeScanner bluetoothLeScanner = null;
        try {
            // A null adapter makes the next line throw, and a null scanner is never stored, so
            // both cases are tried again on the next call.
            if (leScanner == null) {
                leScanner = getBluetoothAdapter().getBluetoothLeScanner();
            }
            bluetoothLeScanner = leScanner;
        } catch (Exception e) {
            Logger.debug("getBluetoothLeScannerInstance 21: %s", e.getMessage());
        }
        return bluetoothLeScanner;
    }
}
