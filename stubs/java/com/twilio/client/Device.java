// Stand-in for Twilio Client's Device: keeps the capability token and the incoming-call PendingIntent; connect
// records the call's params and connects it; ring() delivers an incoming call through the incoming PendingIntent
// with the device and connection extras, as the host would when someone calls this client.
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Device implements Parcelable {
    public static final String EXTRA_DEVICE = "com.twilio.client.Device";
    public static final String EXTRA_CONNECTION = "com.twilio.client.Connection";

    private final int id = Twilio.register(this);
    private final DeviceListener listener;
    private String token;
    private PendingIntent incomingIntent;
    private boolean listening = true;
    /** The params of every outgoing call placed, in order. */
    public final List<Map<String, String>> calls = new ArrayList<>();

    Device(String token, DeviceListener listener) { this.token = token; this.listener = listener; }

    public void setIncomingIntent(PendingIntent intent) { incomingIntent = intent; }

    public void updateCapabilityToken(String token) { this.token = token; }

    public String getCapabilityToken() { return token; }

    public void unlisten() {
        listening = false;
        Twilio.post(() -> listener.onStopListening(this));
    }

    public Connection connect(Map<String, String> params, ConnectionListener connectionListener) {
        calls.add(params);
        Connection c = new Connection(connectionListener, false);
        Twilio.post(c::connected);
        return c;
    }

    /** An incoming call; null when the device is not listening or has no incoming intent. */
    public Connection ring() {
        if (!listening || incomingIntent == null) return null;
        Connection c = new Connection(null, true);
        try {
            incomingIntent.send(Twilio.context, 0, new Intent().putExtra(EXTRA_DEVICE, this).putExtra(EXTRA_CONNECTION, c));
        } catch (PendingIntent.CanceledException e) { return null; }
        return c;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeInt(id); }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        public Device createFromParcel(Parcel in) { return (Device) Twilio.live.get(in.readInt()); }

        public Device[] newArray(int n) { return new Device[n]; }
    };
}
