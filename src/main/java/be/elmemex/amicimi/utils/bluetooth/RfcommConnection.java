package be.elmemex.amicimi.utils.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serial (SPP) link to the ECG recorder over a Bluetooth RFCOMM socket. A connect thread opens the socket, a reader
 * thread delivers each chunk of incoming bytes ({@link #getReceivedBytes()} during onDataReceived) and a writer thread
 * sends queued writes. All listener callbacks are raised from these background threads.
 * getState() uses the BluetoothProfile STATE_* values; getBrspState() is 1 while the streams are open for data.
 */
public class RfcommConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final RfcommConnectionListener listener;
    private final int readBufferSize;
    private final int connectTimeoutMs;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile int brspState;
    private volatile boolean sending, running;
    private volatile byte[] receivedBytes;
    private volatile ExecutorService writer;
    private Thread reader;

    /** @param readBufferSize largest chunk read at once (bytes); @param connectTimeoutMs connect attempt abandoned after this. */
    public RfcommConnection(RfcommConnectionListener listener, int readBufferSize, int connectTimeoutMs) {
        this.listener = listener;
        this.readBufferSize = readBufferSize;
        this.connectTimeoutMs = connectTimeoutMs;
    }

    /** Starts connecting to the device's SPP service; false if a link is already open or the socket can't be made. */
    public synchronized boolean connect(Context context, BluetoothDevice device) {
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }
        final BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | SecurityException e) {
            listener.onError(this, e);
            return false;
        }
        socket = s;
        running = true;
        setState(BluetoothProfile.STATE_CONNECTING);
        timeoutHandler.postDelayed(() -> {
            if (state == BluetoothProfile.STATE_CONNECTING) {
                listener.onError(this, new IOException("connect timed out"));
            }
            close();
        }, connectTimeoutMs);
        reader = new Thread(() -> run(s), "RfcommConnection");
        reader.start();
        return true;
    }

    private void run(BluetoothSocket s) {
        InputStream in;
        try {
            s.connect();
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException | SecurityException e) {
            timeoutHandler.removeCallbacksAndMessages(null);
            if (running) {
                listener.onError(this, e);
            }
            running = false;
            closeSocket(s);
            if (socket == s) {
                setState(BluetoothProfile.STATE_DISCONNECTED);
            }
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        writer = Executors.newSingleThreadExecutor();
        setState(BluetoothProfile.STATE_CONNECTED);
        listener.onConnected(this);
        listener.onSocketReady(this);
        brspState = 1;
        listener.onBrspStateChanged(this);
        byte[] buf = new byte[readBufferSize];
        try {
            int n;
            while (running && (n = in.read(buf)) >= 0) {
                if (n == 0) {
                    continue;
                }
                receivedBytes = Arrays.copyOf(buf, n);
                listener.onDataReceived(this);
            }
            if (running) {
                throw new IOException("stream closed by the device");
            }
        } catch (IOException e) {
            if (running) {
                listener.onError(this, new UnstableConnectionException("RFCOMM link lost", e));
            }
        }
        if (socket == s) {
            running = false;
            brspState = 0;
            stopThreads();
            closeSocket(s);
            setState(BluetoothProfile.STATE_DISCONNECTED);
            listener.onDisconnected(this);
        }
    }

    /** Queues bytes for the writer thread; onSendingStateChanged fires as the write starts and ends. */
    public void write(final byte[] bytes) throws IOException {
        final OutputStream o = out;
        final ExecutorService w = writer;
        if (o == null || w == null || brspState != 1) {
            throw new IOException("not connected");
        }
        w.execute(() -> {
            sending = true;
            listener.onSendingStateChanged(this);
            try {
                o.write(bytes);
                o.flush();
            } catch (IOException e) {
                listener.onError(this, e);
            }
            sending = false;
            listener.onSendingStateChanged(this);
        });
    }

    /** The chunk delivered by the current onDataReceived, or null before any data. */
    public byte[] getReceivedBytes() {
        return receivedBytes;
    }

    public int getState() {
        return state;
    }

    public int getBrspState() {
        return brspState;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public boolean isSending() {
        return sending;
    }

    /** RFCOMM gives no signal strength; 0 = unknown. */
    public int getRssi() {
        return 0;
    }

    /** Ends the connect phase: abandons a connect attempt still pending, leaves an open link as it is. */
    public void close() {
        timeoutHandler.removeCallbacksAndMessages(null);
        if (state == BluetoothProfile.STATE_CONNECTING) {
            running = false;
            closeSocket(socket);
        }
    }

    /** Stops the reader and writer threads (the reader ends once release() closes the socket). */
    public void stopThreads() {
        running = false;
        if (writer != null) {
            writer.shutdownNow();
        }
        if (reader != null) {
            reader.interrupt();
        }
    }

    /** Closes the socket and returns to the disconnected state. */
    public void release() {
        timeoutHandler.removeCallbacksAndMessages(null);
        BluetoothSocket s = socket;
        boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
        stopThreads();
        socket = null;
        out = null;
        writer = null;
        brspState = 0;
        closeSocket(s);
        setState(BluetoothProfile.STATE_DISCONNECTED);
        if (wasConnected) {
            listener.onDisconnected(this);
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        listener.onConnectionStateChanged(this);
    }

    private static void closeSocket(BluetoothSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
