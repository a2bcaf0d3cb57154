// Stand-in for Twilio Client's Twilio (a voice host, not rebuilt): initialization and device creation. Callbacks
// come on the main thread. Devices and connections cross Parcels by id, so an extra read back is the same object.
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class Twilio {
    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    static Context context;
    static final List<Object> live = new ArrayList<>();

    public static boolean isInitialized() { return context != null; }

    public static void initialize(Context c, InitListener listener) {
        context = c.getApplicationContext();
        post(listener::onInitialized);
    }

    public static void setLogLevel(int level) { }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        Device device = new Device(capabilityToken, listener);
        post(() -> listener.onStartListening(device));
        return device;
    }

    public static String getVersion() { return "stand-in"; }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static synchronized int register(Object o) { live.add(o); return live.size() - 1; }
}
