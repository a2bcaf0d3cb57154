// Stand-in for Twilio Client's Connection: one call. accept/disconnect change its state and tell its listener on
// the main thread. Parcelable by id (the same object comes back).
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {
    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    private final int id = Twilio.register(this);
    private ConnectionListener listener;
    private State state;

    Connection(ConnectionListener listener, boolean incoming) {
        this.listener = listener;
        state = incoming ? State.PENDING : State.CONNECTING; // incoming calls wait to be accepted
    }

    public void setConnectionListener(ConnectionListener l) { listener = l; }

    public State getState() { return state; }

    public void accept() {
        if (state == State.PENDING) { state = State.CONNECTING; Twilio.post(this::connected); }
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        Twilio.post(() -> { if (listener != null) listener.onDisconnected(this); });
    }

    void connected() {
        if (state != State.CONNECTING) return;
        if (listener != null) listener.onConnecting(this);
        state = State.CONNECTED;
        if (listener != null) listener.onConnected(this);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeInt(id); }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        public Connection createFromParcel(Parcel in) { return (Connection) Twilio.live.get(in.readInt()); }

        public Connection[] newArray(int n) { return new Connection[n]; }
    };
}
