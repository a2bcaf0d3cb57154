/*
 * Singleton that drives a Bluetooth ECG recorder: it finds the recorder by scanning, keeps its
 * address in PrefsHelper, sends carriage-return-terminated text commands, gathers the buffered
 * packets into a private file and uploads that file with tus before reporting the upload URL to
 * the app's API. There are two routes to the device. In the first, RfcommConnection callbacks feed
 * replies into dispatchResponse, which picks a handler by `mode` and compares each reply with
 * `lastCommand`. In the second, each public step runs on AsyncTask.execute over a plain RFCOMM
 * socket: it writes a command, sleeps, reads one reply and chains to the next step according to
 * the alarmActive, autoLinkMode, autoReadPackets and serviceMode flags. setContext and then reset
 * must run before most other calls, because reset creates the connection and fetches the adapter.
 * busyCount and the notification are shared by every step so that the UI and the status bar track
 * the work in progress.
 */
package be.elmemex.amicimi.utils.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.EcgActivity;
import be.elmemex.amicimi.NotificationActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.PrefsHelper;
import be.elmemex.amicimi.utils.upload.EcgFileSource;
import be.elmemex.amicimi.utils.upload.TusPreferencesURLStore;

import com.github.kevinsawicki.http.HttpRequest;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class BluetoothEcgManager {

    /**
     * Built from the runtime class name, so the tag stays correct if the class is renamed;
     * DeviceDiscoveryReceiver also reads it through its owner field.
     */
    private final String LOG_TAG = "BRSPTERM." + getClass().getSimpleName();
    /**
     * Created eagerly when the class loads and reached only through getInstance; the constructor
     * is private. All state below sits on this one object and is read and written from the main
     * thread, the AsyncTask pool and the upload threads.
     */
    private static BluetoothEcgManager INSTANCE = new BluetoothEcgManager();

    /**
     * Well-known Serial Port Profile UUID. Every socket on the blocking route is created from it,
     * whether through the secure or the insecure factory method.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Passed to showNotification by the alarm starters and used by updateNotification, so every
     * status change replaces one status-bar entry instead of adding new ones.
     */
    public int NOTIFICATION_ID = 3331;

    /**
     * Listener-driven link used by startDownload and by the dispatch handlers. It is null until
     * reset runs, and sendEditable, sendBytes and connectDevice dereference it without a check.
     */
    private RfcommConnection connection;

    public int packetOffset;

    /**
     * Holds the 32-bit little-endian count decoded from bytes 3 to 6 of the reply to wbaglp. It is
     * written by handlePacketData and by readLastPacketNumber; the activity spinner is refreshed
     * right after each write, and the alarm path subtracts packetThreshold from it.
     */
    public int lastPacketNumber;
    /**
     * Context for system services, files and notifications. It must be set before reset, scans or
     * notifications run, since all of them call into it without a null check.
     */
    Context context;
    /**
     * May be null at any time. Almost every UI touch is guarded, and stopEcgSession clears it from
     * a runnable on the main thread.
     */
    EcgActivity activity;
    /**
     * Number of packets to fetch, counted back from the last packet. It is set by startDownload,
     * startAlarm, startAlarmRecording and startServiceMode (300), and is multiplied by 84 to get
     * the byte count the listener route waits for.
     */
    public int packetThreshold;
    /**
     * Set only by requestDeviceClear. setDeviceOms then chains to setDeviceClear instead of its
     * usual next step, and clears the flag once the device has replied.
     */
    private boolean clearPending;
    private boolean autoLinkMode;
    /**
     * Ensures only the first matching scan result after startAutoLink stores an address and starts
     * the link chain. startAutoLink clears it, and it stays false when the result has an empty
     * address.
     */
    private boolean autoLinked;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Socket for the blocking route. Most steps close and recreate it before writing, while
     * startRecording, readLastPacketNumber and setBluetoothInterval reuse whatever streams the
     * previous step left open.
     */
    private BluetoothSocket socket;

    private UploadTask uploadTask;

    private TusClient tusClient;

    /**
     * Stamped when readLastPacketNumber starts and sent as "timestamp" in the upload command, so
     * it marks when the packet read began, not when the file was written.
     */
    private long recordingTimestamp;

    private BluetoothDevice device;
    private OutputStream outputStream;
    private InputStream inputStream;

    private boolean readingEcg;
    /**
     * Name only, without a directory. getEcgFile returns null until prepareEcgFile builds the
     * first name, which is the user id followed by the current millisecond and ".dat".
     */
    private String ecgFileName;
    /**
     * Set once handlePacketData has written and handed off a complete file. handleDefaultResponse
     * then ignores every further reply until startDownload clears it.
     */
    private boolean packetsComplete;
    /**
     * Set by startAutoReadPackets and cleared by stopEcgSession and resetState. It steers
     * connectToButton, startRecording, setDeviceOms and setBluetoothInterval towards reading the
     * last packet number and showing the upload dialog.
     */
    private boolean autoReadPackets;
    private Notification notification;

    private boolean pendingAlarm;
    public boolean alarmActive;

    public int readPacketIndex;

    private String alertId;

    private UserData userSession;
    /**
     * Created on the main thread by startPlayback once the device has accepted the playback
     * command. stopEcgSession and resetState cancel it.
     */
    private PacketReader packetReader = null;
    public boolean serviceMode;
    private boolean notificationShown;
    private DeviceDiscoveryReceiver deviceReceiver;
    /**
     * One-shot 60 s timer with 1 s ticks; ticks do nothing. When it finishes it re-runs startAlarm
     * with retry set and no new timer, which goes through connectToButton. It is started only when
     * startAlarm is asked to, and cancelled by reset, by any data on the listener route and by
     * uploadEcg.
     */
    private CountDownTimer retryAlarmTimer = new CountDownTimer(60000, 1000) {//60 sec

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            Log.d(LOG_TAG, "retryAlarmTimer finished, retrying alarm...");
            startAlarm(alertId, true, packetThreshold, false);
        }
    };
    /**
     * Reference count of busy steps. Each setBusy(true) should be matched by setBusy(false), and
     * updateBusyUi clamps the count at zero, so an extra decrement cannot push the UI into a
     * negative state.
     */
    public int busyCount = 0;
    /**
     * Device chosen by onDeviceFound for connectDevice, which only connects while this is set and
     * the connection is fully disconnected.
     */
    private BluetoothDevice pendingDevice;
    private int bytesRead;
    /**
     * Set to packetThreshold times 84, or to (packet count minus one) times 84 when fewer packets
     * exist than wanted. Reception stops once bytesRead reaches or passes it.
     */
    private int expectedBytes;
    /**
     * Makes handlePacketData drop the first chunk that arrives after the start-packet command
     * without counting or storing it.
     */
    private boolean firstSetSkipped;
    /**
     * Set true only in the autoReadPackets branch of setDeviceOms. startRecording then reads the
     * last packet number directly instead of first setting the interval.
     */
    private boolean intervalSet;
    /**
     * Reply text of wbabat with its echo and carriage returns removed, for example "85". It is
     * cleared to "" when a session stops or service mode starts, and shown by
     * activity.updateBattery.
     */
    public String batteryLevel;

    /**
     * What the listener route sent last. Every dispatch handler compares the incoming reply with
     * it, and an empty value makes the handlers begin by sending wbagom. sendEditable sets it;
     * disconnect, reset, startDownload and the alarm starters clear it.
     */
    private String lastCommand;

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that first initialises this class. PacketReader receives it and posts status codes under the
     * "status" key, which are only logged here.
     */
    private final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int statusCode = msg.getData().getInt("status");
            Log.d(LOG_TAG, "received status in handler: " + statusCode);
        }
    };

    /**
     * Becomes true in onReady when the device first answers on the blocking route; reset,
     * deactivate and stopEcgSession clear it. activity.updateLinkState is refreshed after it is
     * set.
     */
    public boolean activeSession;
    /**
     * When true, onDeviceFound saves a matching device's address instead of connecting to it.
     * startAutoLink sets it, and startDownload and startServiceMode clear it.
     */
    private boolean linkRequested;
    /**
     * Selects the reply handler in dispatchResponse. Only 0, 2, 3, 5 and 6 have handlers; any
     * other value makes replies vanish silently.
     */
    private int mode;

    private BluetoothEcgManager() {
    }

    public static BluetoothEcgManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called before reset and before anything that scans, reads files or posts
     * notifications, because those paths use this context without checking it.
     */
    public void setContext(Context c) {
        context = c;
    }

    public void setActivity(EcgActivity ecgActivity) {
        activity = ecgActivity;
    }

    /**
     * Routes every reply on the listener route. Modes 0 and 5 share the download handler, 2
     * handles the power-off exchange, 3 the wbaom9 exchange and 6 the wbasst exchange. Connection
     * callbacks call it with "" to start an exchange, and onDataReceived calls it with the reply
     * text after carriage returns are stripped.
     */
    private void dispatchResponse(String data) {
        switch (mode) {
            case 0:
                handleDefaultResponse(data);
                break;
            case 2:
                handleShutdownResponse(data);
                break;
            case 3:
                handleRecordResponse(data);
                break;
            case 5:
                handleDefaultResponse(data);
                break;
            case 6:
                handleIntervalResponse(data);
                break;
        }
    }

    /**
     * Sets activeSession at once on the calling thread, but posts updateLinkState to the main
     * looper because it is called from the background runnable in connectToButton and the activity
     * call touches views.
     */
    private void onReady() {
        activeSession = true;
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.updateLinkState();
                }
            });
        }
    }

    /**
     * Prepares the manager for a new session: it reloads the user record that later supplies the
     * auth token and user id for the upload command, stops the alarm retry timer and clears the
     * session flags. The adapter is fetched only the first time, while a fresh RfcommConnection
     * bound to connectionListener is created on every call, replacing the previous one.
     */
    public void reset() {
        userSession = AlarmDatabase.getInstance().getUserData();
        retryAlarmTimer.cancel();
        activeSession = false;
        sendingCommand = false;
        setReadingEcg(false);
        linkRequested = false;
        lastCommand = "";
        serviceMode = false;
        alarmActive = false;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }
        connection = new RfcommConnection(connectionListener, 10000, 10000);
    }

    /* Call this from the main activity to shutdown the connection */
    public void closeBluetooth() {
        Log.d(LOG_TAG, "KillBluetooth");

        // Close the communication channel
        if (socket != null) {

            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (device != null) {
            device = null;
        }
    }

    public void deactivate() {
        activeSession = false;
    }

    /**
     * Full teardown of a session: it stops scanning, disconnects the listener route, cancels the
     * packet reader, zeroes the busy count and clears every mode flag. The posted runnable
     * refreshes the battery view first, so the emptied batteryLevel is shown, and only then
     * detaches the activity; code running before that runnable still sees the activity.
     */
    public void stopEcgSession() {
        // No need to keep listening
        Log.d(LOG_TAG, "KillFaros called");
        activeSession = false;
        batteryLevel = "";
        stopLeScan();
        disconnect();
        if (packetReader != null) {
            packetReader.cancel();
        }
        setProgressVisible(false);
        busyCount = 0;
        serviceMode = false;
        linkRequested = false;
        autoLinkMode = false;
        autoReadPackets = false;
        updateBusyUi();
        refreshActivity();
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.updateBattery();
                    activity = null;
                }
            });
        }
    }

    /**
     * Same teardown as stopEcgSession, except that activeSession, batteryLevel and the activity
     * reference are kept, so the screen stays attached and can start a new step.
     */
    public void resetState() {
        // No need to keep listening
        stopLeScan();
        disconnect();
        if (packetReader != null) {
            packetReader.cancel();
        }
        setProgressVisible(false);
        busyCount = 0;
        serviceMode = false;
        linkRequested = false;
        autoLinkMode = false;
        autoReadPackets = false;
        updateBusyUi();
    }


    /**
     * Resets the progress display with the lost-connection text and drops every busy count at
     * once, whatever steps were still in flight.
     */
    public void onLostConnection() {
        showMessage(AmicimiApplication.getInstance().getString(R.string.txt_ecg_lost_connection));
        busyCount = 0;
        updateBusyUi();
        setProgressVisible(false);

    }

    /**
     * Callbacks from the listener-route connection. Data and readiness events feed
     * dispatchResponse, and write completions advance multi-step commands.
     */
    private RfcommConnectionListener connectionListener = new RfcommConnectionListener() {
        @Override
        public void onSendingStateChanged(RfcommConnection connection) {
            Log.d(LOG_TAG, "onSendingStateChanged thread id:" + connection.isSending());
            if (sendingCommand && !connection.isSending()) {
                sendNextStep();
            }
        }

        @Override
        public void onConnectionStateChanged(RfcommConnection connection) {
            Log.d(LOG_TAG, "onConnectionStateChanged state:" + connection.getState() + " thread id:");
            if (connection.getSocket() != null && connection.getState() == BluetoothProfile.STATE_CONNECTED) {
                connection.close();
                dispatchResponse("");
            }
        }

        @Override
        public void onDataReceived(RfcommConnection connection) {
            Log.d(LOG_TAG, "onDataReceived thread id:");
            receivedBytes = connection.getReceivedBytes();
            if (receivedBytes != null) {
                String packetText = new String(receivedBytes).replace("\r", "");
                Log.d(LOG_TAG, "received data: " + packetText);
                if (retryAlarmTimer != null) {
                    retryAlarmTimer.cancel();
                }
                dispatchResponse(packetText);
            }
            super.onDataReceived(connection);
        }

        @Override
        public void onError(RfcommConnection connection, Exception e) {
            Log.e(LOG_TAG, "onError:" + e.getMessage() + " thread id:");
            super.onError(connection, e);
            if (e instanceof UnstableConnectionException) {
                Log.d(LOG_TAG, "Unstable Caught");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Bluetooth has become unstable! Restarting Adapter...", Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

        @Override
        public void onSocketReady(RfcommConnection connection) {
            super.onSocketReady(connection);
        }

        @Override
        public void onRssiUpdate(RfcommConnection connection) {
            Log.d(LOG_TAG, "onRssiUpdate thread id:");
            super.onRssiUpdate(connection);
            Log.d(LOG_TAG, "Remote device RSSI:" + connection.getRssi());
        }

        @Override
        public void onBrspStateChanged(RfcommConnection connection) {
            super.onBrspStateChanged(connection);
            int state = connection.getBrspState();
            Log.d(LOG_TAG, "onBrspStateChanged thread id: State:" + state);
            connection.close();
            if (connection.getBrspState() == 1) {
                Log.d(LOG_TAG, "BRSP READY");
                dispatchResponse(""); // This in turn calls to open the peripheral and download packets
            } else {
                Log.d(LOG_TAG, "BRSP NOT READY");
            }
        }
    };

    /**
     * receivedBytes is the latest chunk from the listener route; packetBuffer grows chunk by chunk
     * into the ECG file contents and is reset for each new read.
     */
    byte[] receivedBytes, packetBuffer;

    /**
     * Low-energy scan results all go to onDeviceFound, which filters them by name.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.v(LOG_TAG, "Scan found device" + bluetoothDevice.getAddress() + " - Linked: " + PrefsHelper.getFarosPeripheral());
            Log.d(LOG_TAG, "onLeScan called from thread id:");
            onDeviceFound(bluetoothDevice, rssi);
        }
    };

    public void setReadingEcg(boolean readingEcg) {
        this.readingEcg = readingEcg;
    }

    public void setLinkRequested(boolean linkRequested) {
        this.linkRequested = linkRequested;
    }

    /**
     * Starts the chain that ends with the upload dialog: connectToButton checks the device state;
     * a buffering device goes straight to readLastPacketNumber, while an idle one goes to
     * startRecording, then setBluetoothInterval, then readLastPacketNumber.
     */
    public void startAutoReadPackets() {
        autoReadPackets = true;
        getInstance().alarmActive = false;
        getInstance().serviceMode = false;
        getInstance().connectToButton(false);
    }

    /**
     * First command of every listener-route exchange; each handler decides its next step from the
     * reply to it.
     */
    private void openPeripheral() {
        Timber.d("peripheralOpen");
        sendText("wbagom");
    }

    private void sendText(String text) {
        sendEditable(new SpannableStringBuilder(text), true);
    }

    /**
     * Records lastCommand before writing, so a failed write still changes what the next reply is
     * compared with. Nothing is sent for empty text or while the link state is not 1. For "wbagom"
     * the payload is "wbagom\r"; for "\r" itself lastCommand becomes "\r" and the payload is
     * "\r\r".
     */
    private void sendEditable(Editable editable, boolean addNewLine) {
        if (editable.length() > 0 && connection.getBrspState() == 1) {
            lastCommand = editable.toString();
            String command = editable.toString();
            String payload = addNewLine ? editable.append("\r").toString() : command;
            try {
                connection.write(payload.getBytes());
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }
    }

    /**
     * Writes raw bytes without a carriage return and without touching lastCommand, so during a
     * three-part command lastCommand still holds the command name while its payload goes out.
     */
    private void sendBytes(byte[] bytes) {
        if (connection.getBrspState() == 1) {
            try {
                connection.write(bytes);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * State for one three-part command: sendingCommand tells onSendingStateChanged to continue,
     * commandName and commandBytes hold the parts, and commandStep says which part goes next.
     */
    private boolean sendingCommand;
    private byte[] commandBytes;
    private int commandStep;
    private String commandName;

    /**
     * Connects only when a device was chosen and the link is fully disconnected; the bond state is
     * only logged. The connect call runs 200 ms later on the main looper.
     */
    private void connectDevice() {
        if (pendingDevice != null && connection.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            String bondStateStr = "";
            switch (pendingDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    bondStateStr = "BOND_NONE";
                    break;
                case BluetoothDevice.BOND_BONDING:
                    bondStateStr = "BOND_BONDING";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    bondStateStr = "BOND_BONDED";
                    break;
            }
            Log.d(LOG_TAG, "Bond State:" + bondStateStr);
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            boolean result = connection.connect(context.getApplicationContext(), pendingDevice);
                            Log.d(LOG_TAG, "Connect result:" + result);
                        }
                    }, 200);

        }
    }

    /**
     * Always clears lastCommand so the next exchange starts again from wbagom, but stops the
     * threads and releases the link only when it is not already disconnected.
     */
    private void disconnect() {
        lastCommand = "";
        if (connection != null && (connection.getState() != BluetoothProfile.STATE_DISCONNECTED)) {
            Log.d(LOG_TAG, "Atempting to disconnect");
            connection.stopThreads();
            connection.release();
        }
    }

    /**
     * BLE support is only logged and does not stop the scan from starting. An earlier LE scan with
     * the same callback is stopped first unless classic discovery is running, then a new one
     * starts.
     */
    private void startLeScan() {

        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "BLE SUPPORTED!");
                }
            });

        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "BLE not supported");
                }
            });
        }

        if (bluetoothAdapter!= null) {
            if (!bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
            Log.d(LOG_TAG, "Starting scan on thread id:");
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            Log.e(LOG_TAG,"Bluetooth adapter is null");
        }
    }

    /**
     * Besides stopping the LE scan, it unregisters the discovery receiver; a failing unregister is
     * logged and leaves the field set, so a later call tries again.
     */
    private void stopLeScan() {
        if (bluetoothAdapter!= null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (deviceReceiver!=null) {
            try {
                context.getApplicationContext().unregisterReceiver(deviceReceiver);
                deviceReceiver = null;
            }catch (Exception e){
                Timber.d(e);
            }

        }
    }

    /**
     * Handles each scan result whose name contains either of two fixed lowercase substrings; all
     * other devices and unnamed results are ignored. In auto-link or service mode the first match
     * saves its address and starts the next step. The scan then stops, and the device is either
     * connected, when its address is the saved one and no link was asked for, or merely saved when
     * a link was asked for.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi) {
        DeviceInfo deviceInfo = new DeviceInfo(device);
        deviceInfo.rssi = rssi;

        if (deviceInfo.name != null) {
            Log.d(LOG_TAG, "Device name: " + deviceInfo.name);

            if (deviceInfo.name.toLowerCase().contains("aatos") || deviceInfo.name.toLowerCase().contains("faros")) {
                Log.d(LOG_TAG, "Device found!");


                if (autoLinkMode || serviceMode) {
                    // Guards against several scan results for the same start: only the first one
                    // with a non-empty address gets past, and its setBusy(false) balances the
                    // increment made by startAutoLink.
                    if (!autoLinked) {

                        String address = device.getAddress();
                        if (address.equals("")) {
                            Log.d(LOG_TAG, "link: empty mac!");
                            autoLinked = false;
                            return;
                        } else {
                            setBusy(false);
                            Log.d(LOG_TAG, "Busy: autoLink/addDeviceItem -");
                        }

                        Log.d(LOG_TAG, "link > connect to button" + deviceInfo.name);
                        getInstance().alarmActive = false;
                        PrefsHelper.setFarosPeripheral(context, address);
                        autoLinked = true;
                        // Auto-link continues with setDeviceOms, which goes on to version checks
                        // and settings; service mode goes straight to connectToButton.
                        if (autoLinkMode) {
                            setDeviceOms(false);
                        } else {
                            getInstance().connectToButton(false);
                        }

                    }

                }

                // Stops scanning after any matching device, so a second matching device that
                // appears later is never seen by this scan.
                stopLeScan();
                // Only the saved device is connected, and only when no link was asked for. During
                // auto-link linkRequested is true, so the next branch runs instead and saves the
                // same address again.
                if (!linkRequested && PrefsHelper.getFarosPeripheral().equals(device.getAddress())) {
                    Log.d(LOG_TAG, "Connecting to device...");
                    this.stopLeScan();
                    this.disconnect();
                    pendingDevice = device;
                    this.connectDevice();
                } else if (deviceInfo.name != null && linkRequested && (deviceInfo.name.toLowerCase().contains("aatos") || deviceInfo.name.toLowerCase().contains("faros"))) {
                    Log.d(LOG_TAG, "Device linked: " + device.getAddress());
                    PrefsHelper.setFarosPeripheral(context, device.getAddress());
                    if (activity != null) {
                        activity.updateLinkState();
                    }
                    this.stopLeScan();
                    this.disconnect();
                }
            }
        }
    }

    /**
     * Download exchange on the listener route. "" leads to wbagom; a wbaoms reply to that leads to
     * wbaom9; a wbaom9 or wbav10 reply leads into handlePacketData, which sends wbaglp. The reply
     * to wbaglp carries the packet count, after which the start-packet command and the ECG data go
     * through handlePacketData too.
     */
    private void handleDefaultResponse(String data) {
        if (packetsComplete) {
            return;
        }

        if (lastCommand.equals("wbagom")) {
            if (data.equals("wbaoms")) {
                sendText("wbaom9");
            } else if (data.equals("wbaom9")) {
                handlePacketData();
            } else {
                Log.d(LOG_TAG, "processPacketCount unexpected wbagom response " + data);
            }
        } else if (lastCommand.equals("wbaom9")) {
            if (data.equals("wbav10")) {
                handlePacketData();
            } else {
                Log.d(LOG_TAG, "processPacketCount unexpected wbaom9 response " + data);
            }
        } else if (lastCommand.equals("wbaglp") || lastCommand.equals("wbasdp")) {
            handlePacketData();
        } else if (lastCommand.equals("\r")) {
            // "\r" is the last part of the three-part wbasdp command, so every data chunk arriving
            // after it is treated as packet data.
            handlePacketData();
        } else {
            this.openPeripheral();
        }
    }

    /**
     * Decodes the packet count, asks for the wanted range, and collects the reply bytes into the
     * ECG file. With any other lastCommand it sends wbaglp, which is how the download first asks
     * for the count.
     */
    private void handlePacketData() {
        if (lastCommand.equals("wbaglp")) {
            // The count is little-endian in bytes 3 to 6 of the reply. For example bytes 2C 01 00
            // 00 give 44 + 1 * 256 = 300. A byte 6 of 128 or more makes the int product wrap to a
            // negative value.
            if (receivedBytes.length >= 7) {
                String countByte0 = String.valueOf(receivedBytes[3] & 0xff);
                String countByte1 = String.valueOf(receivedBytes[4] & 0xff);
                String countByte2 = String.valueOf(receivedBytes[5] & 0xff);
                String countByte3 = String.valueOf(receivedBytes[6] & 0xff);
                int packetCount = Integer.parseInt(countByte0) + Integer.parseInt(countByte1) * 256 + Integer.parseInt(countByte2) * 256 * 256 + Integer.parseInt(countByte3) * 256 * 256 * 256;

                lastPacketNumber = packetCount;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            activity.populatePacketSpinner();
                        }
                    }
                });

                // Count-only request: the count is shown as a toast and the link is dropped
                // without starting a read.
                if (!readingEcg) {
                    final int packetCountFinal = packetCount;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, packetCountFinal + "", Toast.LENGTH_LONG).show();
                            if (activity != null) {
                                activity.populatePacketSpinner();
                            }
                        }
                    });
                    this.disconnect();
                } else {
                    // Each packet counts as 84 bytes. With 1000 packets and a threshold of 300 the
                    // read starts at packet 700 and waits for 25200 bytes. With only 100 packets
                    // it starts at packet 1 and waits for 99 * 84 = 8316 bytes.
                    expectedBytes = packetThreshold * 84;
                    bytesRead = 0;
                    firstSetSkipped = false;
                    packetBuffer = new byte[0];
                    int firstPacket;
                    if (packetCount < packetThreshold) {
                        firstPacket = 1;
                        packetCount--;
                        expectedBytes = packetCount * 84;
                    } else {
                        firstPacket = packetCount - packetThreshold;
                    }

                    // Little-endian bytes of the start packet; for 700 (0x2BC) they are BC 02 00
                    // 00.
                    int p1 = ((firstPacket >> 0) & 0xff);
                    int p2 = ((firstPacket >> 8) & 0xff);
                    int p3 = ((firstPacket >> 16) & 0xff);
                    int p4 = ((firstPacket >> 24) & 0xff);

                    // A carriage return byte would end the command early
                    if (p1 == 13) {
                        p1 = 12;
                    }
                    if (p2 == 13) {
                        p2 = 12;
                    }
                    if (p3 == 13) {
                        p3 = 12;
                    }
                    if (p4 == 13) {
                        p4 = 12;
                    }
                    byte[] packet = new byte[]{(byte) p1, (byte) p2, (byte) p3, (byte) p4};
                    // Begins the three-part write: step 0 goes out now, and steps 1 and 2 follow
                    // from onSendingStateChanged as each write completes.
                    sendingCommand = true;
                    commandName = "wbasdp";
                    commandBytes = packet;
                    commandStep = 0;
                    sendNextStep();
                }
            } else {
                Log.d(LOG_TAG, "wbaglp response bytes length too short");
            }
        } else if ((lastCommand.equals("\r") || lastCommand.equals("wbasdp")) && readingEcg) {
            // The first chunk after the start command is dropped uncounted, so it never reaches
            // the file.
            if (!firstSetSkipped) {
                Log.d(LOG_TAG, "Ignoring first set of bytes...");
                firstSetSkipped = true;
            } else if (bytesRead < expectedBytes) {
                bytesRead += receivedBytes.length;
                Log.d(LOG_TAG, "readBytesCount : " + bytesRead + "/" + expectedBytes);
                packetBuffer = concatBytes(packetBuffer, receivedBytes);
                if (bytesRead >= expectedBytes) {
                    Log.d(LOG_TAG, "Read all packets");
                    // The previous recording is deleted and a freshly named file receives the
                    // whole buffer. Then the upload starts, and packetsComplete together with
                    // disconnect stops any further reply from being handled.
                    prepareEcgFile();
                    try {
                        FileOutputStream ecgOut = new FileOutputStream(getEcgFile());
                        ecgOut.write(packetBuffer);
                        ecgOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadEcg();
                    packetsComplete = true;
                    this.disconnect();
                }
            }
        } else {
            this.sendText("wbaglp");
        }
    }

    /**
     * Packs each int into four little-endian bytes, so the result is four times as long as the
     * input; for example 0x01020304 becomes 04 03 02 01.
     */
    public static byte[] intsToBytes(int[] x) {
        int n = x.length;
        byte[] b = new byte[n << 2];
        for (int i = 0, j = 0; i < n; ++i) {
            int v = x[i];
            b[j++] = (byte) (v >>> 0);
            b[j++] = (byte) (v >>> 8);
            b[j++] = (byte) (v >>> 16);
            b[j++] = (byte) (v >>> 24);
        }
        return b;
    }

    /**
     * Resolves the current name inside the app-private directory returned by getDir for "dataDir",
     * which Android creates if needed. It returns null until prepareEcgFile has built a name.
     */
    public File getEcgFile() {
        if (ecgFileName == null) {
            return null;
        }

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());

        File directory = cw.getDir("dataDir", Context.MODE_PRIVATE);

        File ecgFile = new File(directory, ecgFileName);
        return ecgFile;
    }

    public void showProgress(int percent, String status) {
        if (activity != null) {
            activity.updateProgress(percent, status);
        }
    }

    public void showMessage(String message) {
        if (activity != null) {
            activity.resetProgress(message);
        }
    }

    /**
     * Deletes the file under the previous name, if any, then builds a new timestamped name and
     * creates an empty file for it. Because the name contains the current millisecond, the exists
     * branch is rarely taken.
     */
    private void prepareEcgFile() {
        //Delete old
        File ecgFile = getEcgFile();
        if (ecgFile == null) {
            Log.d(LOG_TAG, "File is null, can't delete new ecgdata.dat file");
        } else {
            if (ecgFile.exists()) {
                Log.d(LOG_TAG, "ecgdata.dat file exists, deleting");
                ecgFile.delete();
            }
        }

        //Create new
        ecgFileName = buildEcgFileName();
        ecgFile = getEcgFile();
        if (ecgFile == null) {
            Log.d(LOG_TAG, "File is null, can't create new ecgdata.dat file");
        } else {
            if (!ecgFile.exists()) {
                Log.d(LOG_TAG, "Creating new ecgdata.dat file");
                try {
                    ecgFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(LOG_TAG, "ecgdata.dat still exists! Can't create new file");
            }
        }
    }

    /**
     * Marks the alarm as handled and stops its retry timer, then builds the tus client on a new
     * thread, because the work that follows may block. Resuming is backed by the "tus"
     * preferences, so an interrupted upload of the same source can continue. If no file name
     * exists yet, getEcgFile returns null, the length call throws, and the user sees the same
     * connection-problem toast as for network errors.
     */
    public void uploadEcg() {
        if (activity != null) {
            setProgressVisible(true);
        }

        Log.d(LOG_TAG, "Upload ECG");

        alarmActive = false;

        if (retryAlarmTimer != null) {
            retryAlarmTimer.cancel();
        }

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    File ecgFile = getEcgFile();
                    Log.d(LOG_TAG, "ECG File size: " + ecgFile.length());
                    SharedPreferences tusPrefs = AmicimiApplication.getInstance().getSharedPreferences("tus", Context.MODE_PRIVATE);
                    tusClient = new TusClient();
                    // Creation URL comes from a system property, with a fixed default used when
                    // the property is unset.
                    tusClient.setUploadCreationURL(new URL(System.getProperty("amicimi.tus_url", "http://203.0.113.10:1080/files/")));
                    tusClient.enableResuming(new TusPreferencesURLStore(tusPrefs));

                    uploadFile(getEcgFile());
                } catch (Exception e) {
                    Message message = new Message();
                    message.obj = context.getResources().getString(R.string.txt_problem_internet_connection);
                    if (activity != null) {
                        activity.toastHandler.sendMessage(message);
                    }
                    e.printStackTrace();
                    if (activity != null) {
                        activity.loadingHandler.sendEmptyMessage(0);
                    }

                    if (pendingAlarm) {
                    }
                }
            }
        });

        uploadThread.start();

    }


    /**
     * Listener-route connect to the saved address. It does nothing without an adapter or a saved
     * address, and connects 200 ms later on the main looper.
     */
    private void connectSavedDevice() {
        if (bluetoothAdapter == null) return;
        if (!PrefsHelper.getFarosPeripheral().equals("")) {
            final BluetoothDevice savedDevice = bluetoothAdapter.getRemoteDevice(PrefsHelper.getFarosPeripheral());
            if (savedDevice != null) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                boolean result = connection.connect(context.getApplicationContext(), savedDevice);
                                Log.d(LOG_TAG, "Connect result:" + result);

                            }
                        }, 200);
            }
        }
    }

    /**
     * Entry point of the listener-route download: it resets the exchange and selects mode 0. Once
     * the link is ready, onConnectionStateChanged or onBrspStateChanged sends an empty dispatch,
     * and handleDefaultResponse takes it from there.
     */
    public void startDownload(int packets) {
        lastCommand = "";
        packetsComplete = false;
        setLinkRequested(false);
        setPacketThreshold(packets);
        setReadingEcg(true);
        setMode(0);
        connectSavedDevice();
    }

    /**
     * Starts the auto-link chain. The increment here is matched by setBusy(false) in onDeviceFound
     * when the first valid device is found; onDeviceFound then calls setDeviceOms, which continues
     * through getDeviceVersion or setDeviceSettings to connectToButton.
     */
    public void startAutoLink() {
        setBusy(true);
        Log.d(LOG_TAG, "Busy: autoLink +");
        linkRequested = true;
        autoLinkMode = true;
        autoLinked = false;
        serviceMode = false;
        autoReadPackets = false;
        startLeScan();
    }

    /**
     * Power-off exchange in mode 2: "" leads to wbagom, any reply to that leads to wbaom0, and the
     * reply to wbaom0 chooses the success or failure message; a wbaack reply counts as success.
     * The link is dropped in both cases.
     */
    private void handleShutdownResponse(String data) {
        if (lastCommand.equals("wbaom0")) {
            if (data.equals("wbaack")) {
                if (context != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.txt_faros_shutdown_ok, Toast.LENGTH_LONG).show();
                        }
                    });
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_faros_shutdown_ok));
                    }

                }
            } else {
                if (context != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.txt_faros_shutdown_fail, Toast.LENGTH_LONG).show();
                        }
                    });
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_faros_shutdown_fail));
                    }
                }
            }
            this.disconnect();
        } else if (lastCommand.equals("wbagom")) {
            this.sendText("wbaom0");
        } else {
            this.openPeripheral();
        }
    }

    /**
     * Mode-3 exchange: the reply to wbagom leads to wbaom9, and a wbaom9 or wbav10 reply counts as
     * success. Unlike the other handlers, an unmatched non-empty reply is ignored instead of
     * restarting the exchange.
     */
    private void handleRecordResponse(String data) {
        if (lastCommand.equals("wbaom9")) {
            if (data.equals("wbaom9") || data.equals("wbav10")) {

                if (context != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.txt_faros_record_ok, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                if (context != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.txt_faros_record_fail, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            this.disconnect();
        } else if (lastCommand.equals("wbagom")) {
            this.sendText("wbaom9");
        } else if (data.equals("")) {
            this.openPeripheral();
        }
    }


    public void setPacketThreshold(int count) {
        packetThreshold = count;
    }

    /**
     * Always flags the alarm and shows the searching notification. A retry goes through the
     * blocking route with the given packet count, while a first attempt goes through startDownload
     * on the listener route, which overwrites packetThreshold with 300 whatever packetCount was
     * passed.
     */
    public void startAlarm(String alertId, boolean retry, int packetCount, boolean startRetryTimer) {

        //We should always set alarmActive to true, even for non-retry alarms
        alarmActive = true;
        packetThreshold = packetCount;
        lastCommand = "";
        pendingAlarm = true;
        this.alertId = alertId;
        notificationShown = false;
        getInstance().showNotification(AmicimiApplication.getInstance().getString(R.string.txt_ecg_looking_for_device), getInstance().NOTIFICATION_ID);

        if (retry) {
            connectToButton(false);
        } else {
            startDownload(300);
        }

        if (startRetryTimer) {
            retryAlarmTimer.start();
        }

    }

    /**
     * Alarm recording without an alert id and without a retry timer; it always takes the blocking
     * route through connectToButton.
     */
    public void startAlarmRecording(int packets) {

        alarmActive = true;
        packetThreshold = packets;
        lastCommand = "";
        pendingAlarm = true;
        alertId = "";
        getInstance().showNotification(AmicimiApplication.getInstance().getString(R.string.txt_ecg_looking_for_device), getInstance().NOTIFICATION_ID);
        connectToButton(false);
    }

    /**
     * Service mode reads 300 packets' worth of settings context and goes straight to
     * connectToButton. There the device state decides whether the interval is set at once or after
     * startRecording.
     */
    public void startServiceMode() {
        batteryLevel = "";
        if (activity != null) {
            activity.setStatusText(activity.getString(R.string.txt_ecg_looking_for_device));
        }
        serviceMode = true;
        linkRequested = false;
        autoLinkMode = false;
        packetThreshold = 300;
        connectToButton(false);
    }

    /**
     * Mode-6 exchange: "" leads to wbagom, a reply to that starts the three-part wbasst command,
     * and any wbaack reply drops the link with the success toast. Because wbaack is handled first
     * whatever lastCommand holds, the wbasst branch only receives other replies, and those show
     * the failure toast.
     */
    private void handleIntervalResponse(String data) {


        if (data.equals("wbaack")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.txt_faros_bluetooth_interval_ok, Toast.LENGTH_LONG).show();
                }
            });
            this.disconnect();
        } else if (lastCommand.equals("wbasst")) {
            if (data.equals("wbaack")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.txt_faros_shutdown_ok, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.txt_faros_shutdown_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            this.disconnect();
        } else if (lastCommand.equals("wbagom")) {
            sendingCommand = true;
            commandName = "wbasst";
            // Same four payload bytes that setBluetoothInterval writes on the blocking route.
            commandBytes = new byte[]{65, 1, 0, 0};
            commandStep = 0;
            sendNextStep();
        } else {
            this.openPeripheral();
        }

    }

    /**
     * Allocates a new array on every call. Collecting a read of N chunks therefore copies the
     * earlier bytes again each time.
     */
    byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Step 0 sends the name through sendText, which appends a carriage return, step 1 sends the
     * raw bytes, and step 2 clears sendingCommand and sends "\r". Since the increment after step 2
     * leaves commandStep at 1, every starter sets it back to 0 before calling this.
     */
    private void sendNextStep() {
        switch (commandStep) {
            case 0:
                sendText(commandName);
                break;
            case 1:
                sendBytes(commandBytes);
                break;
            case 2:
                sendingCommand = false;
                commandStep = 0;//Reset
                sendText("\r");
                break;
        }
        commandStep++;
    }

    /**
     * Core connect step of the blocking route. It starts classic discovery, drops any registered
     * receiver, then on a background thread opens a secure socket to the saved address and sends
     * wbagom. The reply after 3 s decides the next step from the mode flags. A failed connect is
     * retried once only while an alarm is active; a missing reply is always retried once, and each
     * retry rebuilds the socket.
     */
    public void connectToButton(boolean retry) {

        Log.d(LOG_TAG, "connectToButtonBluetooth - Connecting...");
        if (activity != null) {
            setProgressVisible(true);
        }

        if (activity != null) {
        }

        setBusy(true);
        Log.d(LOG_TAG, "Busy: connectToButtonBluetooth +");

        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        if (deviceReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(deviceReceiver);
                deviceReceiver = null;
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        AsyncTask.execute(new Runnable() {
            public void run() {

                try {
                    if (socket != null) {
                        Log.d(LOG_TAG, "closing btSocket");
                        socket.close();
                        socket = null;
                    }

                    if (activity != null) {
                        setProgressVisible(true);
                    }

                    BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                    Log.d(LOG_TAG, "btDevice found");
                    socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    Log.d(LOG_TAG, "btSocket created");
                    try {
                        socket.connect();
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "_btSocket Error: " + e.getStackTrace() + e.getMessage());
                        setBusy(false);
                        if (activity != null) {
                            setProgressVisible(true);
                        }
                        if (alarmActive && !retry) {
                            connectToButton(true);
                        } else {
                            if (activity != null) {
                                setProgressVisible(false);
                            }
                            if (activity != null) {
                            }
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                            }
                            alarmActive = false;
                            updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_failed), 0);
                        }
                        return;
                    }
                    Log.d(LOG_TAG, "btSocket connected");
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    // Streams are taken here and reused by later steps that do not reopen the
                    // socket, such as startRecording, readLastPacketNumber and
                    // setBluetoothInterval.
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    stopLeScan();
                    sendCommand("wbagom");
                    if (activity != null) {
                        setProgressVisible(true);
                    }
                    try {
                        // Fixed wait instead of a blocking read, so a reply slower than 3 s counts
                        // as no reply and triggers the retry below.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: connectToButtonBluetooth -");
                    if (inputStream.available() > 0) {
                        // The reading notification replaces the searching one only once per alarm;
                        // startAlarm resets notificationShown.
                        if (alarmActive && !notificationShown) {
                            notificationShown = true;
                            showNotification(context.getString(R.string.txt_ecg_reading_notification), NOTIFICATION_ID);
                        }
                        onReady();

                        // Reads at most 32 bytes. Carriage returns become a literal backslash-r so
                        // the reply logs on one line, and the prefix checks below still work
                        // because the status text comes first.
                        final int BUF_LEN = 32;
                        byte[] buf = new byte[BUF_LEN];
                        int read = inputStream.read(buf);
                        Log.d(LOG_TAG, "Bytes read: " + read);
                        String wbaResp = "";
                        for (int i = 0; i < read; i++) {
                            if (i < buf.length) {
                                if (buf[i] != '\r') {
                                    wbaResp += (char) buf[i];
                                } else {
                                    wbaResp += "\\r";
                                }
                            }
                        }
                        Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                        // A wbaom9 or wbaomx reply takes the buffering branch: an alarm reads the
                        // last packet number, auto-link and service mode set the interval, and
                        // auto-read reads the packet number. setBluetoothInterval runs on this
                        // same thread, so its IOException falls into the catch below.
                        if (wbaResp.startsWith("wbaom9") || wbaResp.startsWith("wbaomx")) {
                            Log.d(LOG_TAG, "In Buffering Mode");
                            if (activity != null) {
                            }
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_buffering_ecg));
                            }
                            if (alarmActive) {
                                Log.d(LOG_TAG, "Alarm: connectToBluetoothButton");
                                readLastPacketNumber(false);
                            } else {
                                if (activity != null) {
                                    setProgressVisible(false);
                                }
                                if (autoLinkMode) {
                                    Log.d(LOG_TAG, "connectToBluetoothButton autoLinkMode - setBluetoothInterval");
                                    setBluetoothInterval(false);
                                } else if (autoReadPackets) {
                                    if (wbaResp.startsWith("wbaomx")) {
                                    }
                                    Log.d(LOG_TAG, "autoReadPackets: connectToBluetoothButton - get packets");
                                    readLastPacketNumber(false);
                                } else if (serviceMode) {
                                    setBluetoothInterval(false);
                                }

                            }
                        } else {
                            // Every flag combination in the idle branch ends in startRecording;
                            // the flags only change the log line.
                            Log.d(LOG_TAG, "In Idle Mode");
                            if (activity != null) {
                            }
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_ecg_idle));
                            }
                            if (activity != null)
                                setProgressVisible(false);

                            if (alarmActive) {
                                Log.d(LOG_TAG, "Alarm: connectToBluetoothButton");
                                startRecording(false);
                            } else if (autoReadPackets) {
                                Log.d(LOG_TAG, "autoReadPackets: connectToBluetoothButton - start recording");
                                startRecording(false);
                            } else if (autoLinkMode) {
                                Log.d(LOG_TAG, "connectToBluetoothButton autoLinkMode - startRecordingBluetooth");
                                startRecording(false);
                            } else if (serviceMode) {
                                Log.d(LOG_TAG, "Service: connectToBluetoothButton");
                                startRecording(false);
                            } else {
                                startRecording(false);
                            }
                        }

                    } else {
                        // No bytes within the wait: the first time, the whole connect is repeated
                        // with retry set; the second time, only a failure toast is shown and the
                        // busy count is not decremented again.
                        Log.d(LOG_TAG, "No response received");
                        if (!retry) {
                            Log.d(LOG_TAG, "Retrying...");
                            setBusy(false);
                            connectToButton(true);
                        } else {
                            Log.d(LOG_TAG, "Already retried, stopping");
                            if (activity != null) {
                                activity.showToast(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_connection_failed));
                            }
                            if (activity != null) {
                                setProgressVisible(false);
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception during write", e);
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.showToast(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_connection_failed));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: connectToButtonBluetooth -");
                }
            }
        });

    }


    /**
     * Sends wbaglp on the already open streams, waits 2 s and decodes the packet count from bytes
     * 3 to 6 of the reply. The buffer is freshly zeroed, so a reply shorter than 7 bytes gives
     * zeros in the missing positions. Auto-read then shows the upload dialog and closes the socket
     * and output stream; an alarm goes on to readPackets or stops the session.
     */
    public void readLastPacketNumber(boolean retry) {
        Log.d(LOG_TAG, "readLastPacketNumberBluetooth");
        if (activity != null) {
            setProgressVisible(true);
        }

        // Stamped before the command goes out; this value is later sent as the recording's start
        // timestamp.
        recordingTimestamp = System.currentTimeMillis();
        setBusy(true);
        Log.d(LOG_TAG, "Busy: readLastPacketNumberBluetooth +");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    BluetoothEcgManager.getInstance().sendCommand("wbaglp");
                    if (activity != null) {
                        setProgressVisible(true);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: readLastPacketNumberBluetooth -");
                    if (inputStream.available() > 0) {
                        final int BUF_LEN = 32;
                        byte[] buf = new byte[BUF_LEN];
                        int read = inputStream.read(buf);
                        Log.d(LOG_TAG, "Bytes read: " + read);
                        String wbaResp = "";
                        for (int i = 0; i < read; i++) {
                            if (i < buf.length) {
                                if (buf[i] != '\r') {
                                    wbaResp += (char) buf[i];
                                } else {
                                    wbaResp += "\\r";
                                }
                            }
                        }
                        Log.i(LOG_TAG, "wbaResp: " + wbaResp);

                        String countByte0 = String.valueOf(buf[3] & 0xff);
                        String countByte1 = String.valueOf(buf[4] & 0xff);
                        String countByte2 = String.valueOf(buf[5] & 0xff);
                        String countByte3 = String.valueOf(buf[6] & 0xff);
                        int packetCount = Integer.parseInt(countByte0) + Integer.parseInt(countByte1) * 256 + Integer.parseInt(countByte2) * 256 * 256 + Integer.parseInt(countByte3) * 256 * 256 * 256;
                        Log.d(LOG_TAG, "Last Packet Number is " + packetCount);
                        lastPacketNumber = packetCount;
                        if (activity != null) {
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    activity.populatePacketSpinner();
                                }
                            }
                        });

                        if (autoReadPackets) {
                            Log.d(LOG_TAG, "readLastPacketNumberBluetooth");
                            if (activity != null) {
                                activity.showUploadDialog();
                            }

                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (alarmActive) {
                            Log.d(LOG_TAG, "Alarm: readLastPacketNumberBluetooth");

                            // For example, with a last packet of 1000 and a threshold of 300, the
                            // read starts at packet 700. A last packet below the threshold cancels
                            // the alarm instead, while exactly equal values start at packet 0.
                            int firstPacket = (getInstance().lastPacketNumber - packetThreshold);

                            if (getInstance().lastPacketNumber < packetThreshold) {
                                Log.d(LOG_TAG, "readLastPacketNumberBluetooth - not enough data to start alarm");
                                updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_cancelled), 0);
                                BluetoothEcgManager.getInstance().stopEcgSession();
                            } else {
                                readPackets(firstPacket, false);
                            }
                        }

                    } else {
                        Log.d(LOG_TAG, "No response received");
                        if (!retry) {
                            Log.d(LOG_TAG, "Retrying...");
                            setBusy(false);
                            readLastPacketNumber(true);
                        } else {
                            Log.d(LOG_TAG, "Already retried, stopping");
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                            }
                            setBusy(false);
                            Log.d(LOG_TAG, "Busy: readLastPacketNumberBluetooth -");
                        }
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception during write", e);
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: readLastPacketNumberBluetooth -");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: readLastPacketNumberBluetooth -");
                }
            }
        });


    }

    /**
     * Calls the hidden removeBond method of BluetoothDevice through reflection, since it is not in
     * the public API. Every failure, including a missing saved address, is only logged.
     */
    public void removeBond() {
        try {
            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
            Method m = bluetoothDevice.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The saved address is "" when no device has been linked.
     */
    public boolean hasSavedDevice() {
        return !PrefsHelper.getFarosPeripheral().equals("");
    }


    /**
     * Prepares a fresh file and empty buffer, then on a background thread reopens a secure socket
     * and calls startPlayback. Any exception repeats the whole step once with retry set; after the
     * second failure only the status text reports it.
     */
    public void readPackets(final int firstPacket, boolean retry) {
        Log.d(LOG_TAG, "readPacketsBluetooth");
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: readPacketsBluetooth +");
        prepareEcgFile();
        packetBuffer = new byte[0];
        readPacketIndex = 0;
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    }

                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }

                    if (activity != null) {
                        setProgressVisible(true);
                    }
                    BluetoothEcgManager.getInstance().startPlayback(firstPacket);
                    if (activity != null) {
                        setProgressVisible(true);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: readPacketsBluetooth -");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception during write", e);
                    Log.d(LOG_TAG, "Error: " + e.toString());

                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        readPackets(firstPacket, true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: readPacketsBluetooth -");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        readPackets(firstPacket, true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: readPacketsBluetooth -");
                    }
                }
            }
        });


    }

    /**
     * Blocking-route counterpart of the three-part wbasdp command. It writes the name byte by byte
     * with 10 ms gaps, then the four little-endian bytes of firstPacket, then a carriage return;
     * unlike handlePacketData, bytes equal to 13 are sent unchanged. For example, 700 goes out as
     * BC 02 00 00. After 2 s it checks the reply and starts a PacketReader on the socket.
     */
    private void startPlayback(int firstPacket) throws IOException {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: startPlayback +");
        Log.d(LOG_TAG, "startPlayback");

        byte[] buffer = "wbasdp".getBytes();
        Log.d(LOG_TAG, "Sending wbasdp command...");
        for (int i = 0; i < buffer.length; i++) {
            try {
                outputStream.write(buffer[i]);
            } catch (Exception e) {
                showMessage(AmicimiApplication.getInstance().getString(R.string.txt_ecg_lost_connection));
                e.printStackTrace();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte b1 = (byte) (firstPacket & 0xFF);

        byte b2 = (byte) ((firstPacket >> 8) & 0xFF);

        byte b3 = (byte) ((firstPacket >> 16) & 0xFF);

        byte b4 = (byte) ((firstPacket >> 24) & 0xFF);

        Log.d(LOG_TAG, "startPlayback() from " + firstPacket);
        try {
            outputStream.write(b1);
            Thread.sleep(10);
            outputStream.write(b2);
            Thread.sleep(10);
            outputStream.write(b3);
            Thread.sleep(10);
            outputStream.write(b4);
            Thread.sleep(10);
            outputStream.write('\r');
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (activity != null) {
            setProgressVisible(false);
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
        }
        if (inputStream.available() > 0) {
            final int BUF_LEN = 32;
            byte[] buf = new byte[BUF_LEN];
            // Reads at most 7 bytes, enough for the wbaack check; everything after them is left in
            // the stream for PacketReader.
            int read = inputStream.read(buf, 0, 7);

            Log.d(LOG_TAG, "Bytes read: " + read);
            String wbaExtra = "";
            byte[] ecgBytes = new byte[Math.max(read - 6, 0)];
            String wbaResp = "";

            for (int i = 0; i < read; i++) {
                if (i < buf.length) {
                    if (i > 6) {
                        wbaExtra += (char) buf[i];
                        ecgBytes[i - 6] = buf[i];
                    }

                    if (buf[i] != '\r') {
                        wbaResp += (char) buf[i];
                    } else {
                        wbaResp += "\\r";
                    }
                }
            }
            Log.i(LOG_TAG, "wbaResp startPlayback: " + wbaResp);
            Log.i(LOG_TAG, "wbaExtra startPlayback: " + wbaExtra);

            // With a version starting "3", the reader starts only after wbaack. With any other
            // version it starts whether or not wbaack came. When no bytes arrive at all, no reader
            // starts and nothing reports it.
            if (PrefsHelper.getEcgVersion().startsWith("3")) {
                if (wbaResp.contains("wbaack")) {
                    Log.i(LOG_TAG, "startPlayback: received wbaack for firmware 3, starting read");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            packetReader = new PacketReader(socket, PacketReader.ProtocolVersion.AW_PROTOCOL_V_1_0, null, statusHandler);
                            packetReader.start();
                        }
                    });
                } else {
                    Log.i(LOG_TAG, "startPlayback: did not receive wbaack for firmware 3");
                }

            } else {
                if (wbaResp.contains("wbaack")) {
                    Log.i(LOG_TAG, "startPlayback: starting read for old firmware with wbaack");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            packetReader = new PacketReader(socket, PacketReader.ProtocolVersion.AW_PROTOCOL_V_1_0, null, statusHandler);
                            packetReader.start();
                        }
                    });
                } else {
                    Log.i(LOG_TAG, "startPlayback: starting read for old firmware without wbaack");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            packetReader = new PacketReader(socket, PacketReader.ProtocolVersion.AW_PROTOCOL_V_1_0, null, statusHandler);
                            packetReader.start();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, here the background runnable of getBatteryLevel. It opens an
     * insecure socket and sends wbasdt followed by the current Unix time in seconds as four
     * little-endian bytes; 305419896 (0x12345678) would go out as 78 56 34 12. The reply is only
     * logged, and every exception is logged and swallowed.
     */
    private void setDateTime() {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setDateTimeBluetooth +");
        Log.d(LOG_TAG, "setDateTimeBluetooth");
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (socket == null) {
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            }
            if (!socket.isConnected()) {
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            }
            byte[] buffer = "wbasdt".getBytes();
            Log.d(LOG_TAG, "Sending wbasdt command...");
            for (int i = 0; i < buffer.length; i++) {
                try {
                    outputStream.write(buffer[i]);
                } catch (Exception e) {
                    showMessage(AmicimiApplication.getInstance().getString(R.string.txt_ecg_lost_connection));
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Current time in seconds, sent little-endian
            long time = System.currentTimeMillis() / 1000;
            byte b1 = (byte) ((time >> 0) & 0xFF);
            byte b2 = (byte) ((time >> 8) & 0xFF);
            byte b3 = (byte) ((time >> 16) & 0xFF);
            byte b4 = (byte) ((time >> 24) & 0xFF);

            try {
                outputStream.write(b1);
                Thread.sleep(10);
                outputStream.write(b2);
                Thread.sleep(10);
                outputStream.write(b3);
                Thread.sleep(10);
                outputStream.write(b4);
                Thread.sleep(10);
                outputStream.write('\r');
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (activity != null) {
                setProgressVisible(false);
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
            }
            if (inputStream.available() > 0) {
                final int BUF_LEN = 32;
                byte[] buf = new byte[BUF_LEN];
                int read = inputStream.read(buf, 0, 7);

                Log.d(LOG_TAG, "Bytes read: " + read);
                String wbaResp = "";
                for (int i = 0; i < read; i++) {
                    if (i < buf.length) {
                        if (buf[i] != '\r') {
                            wbaResp += (char) buf[i];
                        } else {
                            wbaResp += "\\r";
                        }
                    }
                }
                Log.i(LOG_TAG, "wbaResp setDateTimeBluetooth: " + wbaResp);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "setDateTimeBluetooth: " + e.getMessage());
        }

        Log.d(LOG_TAG, "Busy: setDateTimeBluetooth -");
        setBusy(false);
    }

    /**
     * Runs on the caller's thread with the streams already open and lets IOException reach the
     * caller. It sends wbasst with four fixed bytes, waits 2 s, and on a reply ends auto-link and
     * service mode. Auto-read then reads the packet number; otherwise the socket closes and, for a
     * version starting "3", getBatteryLevel follows, which in turn calls setDateTime. A missing
     * reply retries once by calling itself.
     */
    public void setBluetoothInterval(boolean retry) throws IOException {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setBluetoothIntervalBluetooth +");
        Log.d(LOG_TAG, "setBluetoothIntervalBluetooth");

        byte[] buffer = "wbasst".getBytes();
        Log.d(LOG_TAG, "Sending wbasst command...");
        for (int i = 0; i < buffer.length; i++) {
            outputStream.write(buffer[i]);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            outputStream.write(65);
            Thread.sleep(10);
            outputStream.write(1);
            Thread.sleep(10);
            outputStream.write(0);
            Thread.sleep(10);
            outputStream.write(0);
            Thread.sleep(10);
            outputStream.write('\r');
        } catch (InterruptedException e) {
            e.printStackTrace();

        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
        }
        if (inputStream.available() > 0) {
            final int BUF_LEN = 32;
            byte[] buf = new byte[BUF_LEN];
            int read = inputStream.read(buf);
            Log.d(LOG_TAG, "Bytes read: " + read);
            String wbaResp = "";
            for (int i = 0; i < read; i++) {
                if (i < buf.length) {
                    if (buf[i] != '\r') {
                        wbaResp += (char) buf[i];
                    } else {
                        wbaResp += "\\r";
                    }
                }
            }
            Log.i(LOG_TAG, "wbaResp: " + wbaResp);

            if (activity != null) {
            }

            if (autoLinkMode) {
                autoLinkMode = false;
            }
            if (serviceMode) {
                serviceMode = false;
            }
            if (autoReadPackets) {
                Log.d(LOG_TAG, "autoReadPackets: setBluetoothIntervalBluetooth - get packets");
                readLastPacketNumber(false);
            } else {
                if (socket != null) {
                    socket.close();
                }
                outputStream.close();
                if (PrefsHelper.getEcgVersion().startsWith("3")) {
                    getBatteryLevel(false);
                }
            }
        } else {
            Log.d(LOG_TAG, "No response received");
            if (!retry) {
                Log.d(LOG_TAG, "Retrying...");
                setBusy(false);
                setBluetoothInterval(true);
            } else {
                Log.d(LOG_TAG, "Already retried, stopping");
                if (activity != null) {
                    activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                }
                setBusy(false);
            }
        }
        if (activity != null) {
            setProgressVisible(false);
        }
        setBusy(false);
        Log.d(LOG_TAG, "Busy: setBluetoothIntervalBluetooth -");
    }

    /**
     * Opens an insecure socket and sends wbainf. An empty reply is turned into an IOException so
     * that it takes the same single retry as a transport error. A version starting "3" is stored
     * and setDeviceOms runs again, which now continues to setDeviceSettings; any other reply
     * stores "0" and goes straight to connectToButton.
     */
    public void getDeviceVersion(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: getDeviceVersion +");
        Log.d(LOG_TAG, "getDeviceVersion");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }

                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }

                    sendCommand("wbainf");

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    if (inputStream.available() == 0) {
                        throw new IOException("No response received");
                    }

                    final int BUF_LEN = 32;
                    byte[] buf = new byte[BUF_LEN];
                    int read = inputStream.read(buf);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        if (i < buf.length) {
                            if (buf[i] != '\r') {
                                wbaResp += (char) buf[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    Log.i(LOG_TAG, "ECG version: " + wbaResp);
                    if (wbaResp != "" && wbaResp.startsWith("3")) {
                        PrefsHelper.setEcgVersion(wbaResp);
                        Log.d(LOG_TAG, "getDevice > setDeviceOms...");
                        BluetoothEcgManager.getInstance().setDeviceOms(false);
                    } else {
                        PrefsHelper.setEcgVersion("0");
                        Log.d(LOG_TAG, "getDevice > connectToButtonBluetooth...");
                        BluetoothEcgManager.getInstance().connectToButton(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: getDeviceVersion -");

                } catch (IOException e) {

                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        getDeviceVersion(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }

                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: getDeviceVersion -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }

                } catch (Exception e) {

                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        getDeviceVersion(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }

                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: getDeviceVersion -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }

                }
            }

        });
    }

    /**
     * Sends wbabat on a fresh insecure socket, treats no reply as an IOException for the single
     * retry, and stores the reply without its echo and carriage-return markers; "wbabat85" plus a
     * carriage return becomes "85". Then it closes the socket and sets the date and time on this
     * thread.
     */
    public void getBatteryLevel(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: getBatteryLevelBluetooth +");
        Log.d(LOG_TAG, "getBatteryLevelBluetooth");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbabat");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    if (inputStream.available() == 0) {
                        throw new IOException("No response received");
                    }
                    byte[] buffer = new byte[32];
                    int read = inputStream.read(buffer);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        Log.d(LOG_TAG, "Byte: " + buffer[i] + " > " + (char) buffer[i]);
                        if (i < buffer.length) {
                            if (buffer[i] != '\r') {
                                wbaResp += (char) buffer[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    String wbaBat = wbaResp.replace("\\r", "").replace("wbabat", "");
                    Log.i(LOG_TAG, "Battery level: " + wbaBat);
                    batteryLevel = wbaBat;
                    refreshActivity();
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: getBatteryLevelBluetooth -");
                    if (socket != null) {
                        socket.close();
                    }

                    outputStream.close();

                    setDateTime();

                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        getBatteryLevel(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: getBatteryLevelBluetooth -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        getBatteryLevel(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: getBatteryLevelBluetooth -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Sends "wbasds" joined with a fixed numeric string on a fresh insecure socket. After 200 ms
     * it reads without an availability check, so the read blocks until data arrives or the socket
     * fails. The reply is only logged before connectToButton runs.
     */
    public void setDeviceSettings(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setDeviceSettings +");
        Log.d(LOG_TAG, "setDeviceSettings");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbasds" + 18101410);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                    }
                    byte[] buffer = new byte[32];
                    int read = inputStream.read(buffer);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        if (i < buffer.length) {
                            if (buffer[i] != '\r') {
                                wbaResp += (char) buffer[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    Log.i(LOG_TAG, "Device Settings Response: " + wbaResp);
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: setDeviceSettings -");

                    Log.d(LOG_TAG, "setDeviceSettings > connectToButtonBluetooth...");
                    BluetoothEcgManager.getInstance().connectToButton(false);

                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceSettings(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceSettings -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceSettings(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceSettings -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Sends wbaoms on a fresh secure socket, waits 1.5 s and, on any reply, picks the next step: a
     * pending clear goes to setDeviceClear, auto-read marks the interval as set and starts
     * recording, auto-link without a stored version asks for the version, auto-link with a version
     * writes settings, and every other case reconnects through connectToButton. No reply or an
     * exception retries once.
     */
    public void setDeviceOms(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setDeviceOms +");
        Log.d(LOG_TAG, "setDeviceOms");

        AsyncTask.execute(new Runnable() {
            public void run() {

                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbaoms");
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                    }

                    byte[] buffer = new byte[32];
                    if (inputStream.available() > 0) {
                        int read = inputStream.read(buffer);
                        Log.d(LOG_TAG, "Bytes read: " + read);
                        String wbaResp = "";
                        for (int i = 0; i < read; i++) {
                            if (i < buffer.length) {
                                if (buffer[i] != '\r') {
                                    wbaResp += (char) buffer[i];
                                } else {
                                    wbaResp += "\\r";
                                }
                            }
                        }

                        Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                        if (activity != null) {
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                        Log.i(LOG_TAG, "Device OMS Response: " + wbaResp);

                        if (clearPending) {
                            Log.d(LOG_TAG, "setDeviceOms > setDeviceClr...");
                            setDeviceClear(false);
                        } else if (autoReadPackets) {
                            intervalSet = true;
                            startRecording(false);
                        } else {
                            Log.d(LOG_TAG, "setDeviceOms > setDeviceSettings...");
                            if (autoLinkMode && PrefsHelper.getEcgVersion().equals("")) {
                                getDeviceVersion(false);
                            } else if (autoLinkMode) {
                                setDeviceSettings(false);
                            } else {
                                connectToButton(false);
                            }
                        }
                        clearPending = false;
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceOms -");
                    } else {
                        Log.d(LOG_TAG, "No response received");
                        if (!retry) {
                            Log.d(LOG_TAG, "Retrying...");
                            setBusy(false);
                            setDeviceOms(true);
                        } else {
                            Log.d(LOG_TAG, "Already retried, stopping");
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                            }
                            setBusy(false);
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                    }


                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceOms(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceOms -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceOms(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceOms -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Entry point for wiping the device: the OMS step runs first and then chains to setDeviceClear
     * because of the flag.
     */
    public void requestDeviceClear() {
        clearPending = true;
        setDeviceOms(false);
    }

    /**
     * Sends wbaclr on a fresh insecure socket and reads the reply with a blocking read. A version
     * starting "3" continues to setDeviceRemoveFiles; any other version goes straight to
     * startRecording. Exceptions retry the whole step once.
     */
    public void setDeviceClear(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setDeviceClr +");
        Log.d(LOG_TAG, "setDeviceClr");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {

                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbaclr");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceClr -");
                        Log.e(LOG_TAG, e1.getMessage());
                    }

                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: setDeviceClr -");

                    byte[] buffer = new byte[32];
                    int read = inputStream.read(buffer);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        if (i < buffer.length) {
                            if (buffer[i] != '\r') {
                                wbaResp += (char) buffer[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    if (PrefsHelper.getEcgVersion().startsWith("3")) {
                        Log.d(LOG_TAG, "setDeviceClr > setDeviceRmf...");
                        setDeviceRemoveFiles(false);
                    } else {
                        Log.d(LOG_TAG, "setDeviceClr > startRecordingBluetooth");
                        startRecording(false);
                    }

                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceClear(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceClr -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceClear(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceClr -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }


    /**
     * Sends "wbarmf *" on a fresh insecure socket, logs the reply from a blocking read and always
     * continues with startRecording; exceptions retry once.
     */
    public void setDeviceRemoveFiles(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: setDeviceRmf +");
        Log.d(LOG_TAG, "setDeviceRmf");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {

                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbarmf *");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    byte[] buffer = new byte[32];
                    int read = inputStream.read(buffer);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        if (i < buffer.length) {
                            if (buffer[i] != '\r') {
                                wbaResp += (char) buffer[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: setDeviceRmf -");
                    Log.d(LOG_TAG, "setDeviceRmf > startRecordingBluetooth");
                    startRecording(false);

                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceRemoveFiles(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceRmf -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        setDeviceRemoveFiles(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: setDeviceRmf -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }


    /**
     * Sends wbaom0 on a fresh insecure socket and shows the shutdown status whatever the reply
     * says. Unlike the other steps there is no retry, and the socket is left open.
     */
    public void shutdownDevice() {

        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: shutdownBluetooth +");
        Log.d(LOG_TAG, "shutdownBluetooth");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {

                        socket.close();
                        socket = null;
                    }
                    if (socket == null) {
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrefsHelper.getFarosPeripheral());
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    BluetoothEcgManager.getInstance().sendCommand("wbaom0");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: shutdownBluetooth -");
                        Log.d(LOG_TAG, e1.getMessage());
                    }
                    byte[] buffer = new byte[32];
                    int read = inputStream.read(buffer);
                    Log.d(LOG_TAG, "Bytes read: " + read);
                    String wbaResp = "";
                    for (int i = 0; i < read; i++) {
                        if (i < buffer.length) {
                            if (buffer[i] != '\r') {
                                wbaResp += (char) buffer[i];
                            } else {
                                wbaResp += "\\r";
                            }
                        }
                    }
                    Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                    if (activity != null) {
                    }
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_ecg_shutdown));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    Log.d(LOG_TAG, "Disconnected");
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: shutdownBluetooth -");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception during write", e);
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: shutdownBluetooth -");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (activity != null) {
                        activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: shutdownBluetooth -");
                }
            }
        });
    }

    /**
     * Sends wbaom9 on the streams left open by the previous step and waits 3 s; the reply content
     * is not checked, so any bytes count as buffering started. The follow-up checks are separate
     * ifs, so more than one can fire, for example an alarm together with service mode. No reply or
     * an exception retries once.
     */
    public void startRecording(boolean retry) {
        if (activity != null) {
            setProgressVisible(true);
        }
        setBusy(true);
        Log.d(LOG_TAG, "Busy: startRecordingBluetooth +");
        Log.d(LOG_TAG, "startRecordingBluetooth");

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    BluetoothEcgManager.getInstance().sendCommand("wbaom9");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                    if (inputStream.available() > 0) {
                        final int BUF_LEN = 32;
                        byte[] buf = new byte[BUF_LEN];
                        int read = inputStream.read(buf);
                        Log.d(LOG_TAG, "Bytes read: " + read);
                        String wbaResp = "";
                        for (int i = 0; i < read; i++) {
                            if (i < buf.length) {
                                if (buf[i] != '\r') {
                                    wbaResp += (char) buf[i];
                                } else {
                                    wbaResp += "\\r";
                                }
                            }

                        }
                        Log.i(LOG_TAG, "wbaResp: " + wbaResp);
                        if (activity != null) {
                        }
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_buffering_ecg));
                        }

                        Log.d(LOG_TAG, "Buffering started");
                        if (alarmActive) {
                            Log.d(LOG_TAG, "Alarm: startRecordingBluetooth");
                            readLastPacketNumber(false);
                        }
                        // Auto-read runs this twice in the usual chain: first with intervalSet
                        // false, which sets the interval; setBluetoothInterval in turn reads the
                        // packet number while auto-read is on.
                        if (autoReadPackets && !intervalSet) {
                            Log.d(LOG_TAG, "autoReadPackets: startRecordingBluetooth - set bluetooth interval");
                            setBluetoothInterval(false);
                        }
                        if (autoReadPackets && intervalSet) {
                            Log.d(LOG_TAG, "autoReadPackets: startRecordingBluetooth > readLastPacketNumberBluetooth");
                            readLastPacketNumber(false);
                        }
                        if (autoLinkMode) {
                            Log.d(LOG_TAG, "startRecordingBluetooth autoLinkMode - setBluetoothInterval");
                            setBluetoothInterval(false);
                        }
                        if (serviceMode) {
                            setBluetoothInterval(false);
                        }

                        if (activity != null) {
                            setProgressVisible(false);
                        }


                    } else {
                        Log.d(LOG_TAG, "No response received");
                        if (!retry) {
                            Log.d(LOG_TAG, "Retrying...");
                            setBusy(false);
                            startRecording(true);
                        } else {
                            Log.d(LOG_TAG, "Already retried, stopping");
                            if (activity != null) {
                                activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                            }
                            setBusy(false);
                        }
                        if (activity != null) {
                            setProgressVisible(false);
                        }
                    }
                    setBusy(false);
                    Log.d(LOG_TAG, "Busy: startRecordingBluetooth -");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception during write", e);
                    Log.d(LOG_TAG, "Error: " + e.toString());

                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        startRecording(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: startRecordingBluetooth -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error: " + e.toString());
                    if (!retry) {
                        Log.d(LOG_TAG, "Retrying...");
                        setBusy(false);
                        startRecording(true);
                    } else {
                        Log.d(LOG_TAG, "Already retried, stopping");
                        if (activity != null) {
                            activity.setStatusText(activity.getString(R.string.txt_error_try_again));
                        }
                        setBusy(false);
                        Log.d(LOG_TAG, "Busy: startRecordingBluetooth -");
                    }
                    if (activity != null) {
                        setProgressVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Writes the command one byte at a time with 10 ms gaps and then a carriage return; for
     * "wbagom" that is about 60 ms of writes. It silently does nothing before a socket has been
     * opened, and every write error is only logged, so callers learn of failures only through a
     * missing reply.
     */
    public void sendCommand(String command) {
        try {
            if (activity != null) {
                setProgressVisible(true);
            }
            if (this.outputStream == null) {
                Log.d(LOG_TAG, "Can't send command, have you connected to the button?");
                return;
            }
            byte[] buffer = command.getBytes();
            Log.d(LOG_TAG, "Sending " + command + " command...");
            for (int i = 0; i < buffer.length; i++) {
                outputStream.write(buffer[i]);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            outputStream.write('\r');
            if (activity != null) {
                setProgressVisible(false);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "megaSendCommand: " + e.getMessage());
        }

    }


    /**
     * Same paced write as sendCommand but without the closing carriage return, and write errors
     * reach the caller as IOException.
     */
    public void sendCommandRaw(String command) throws IOException {
        if (this.outputStream == null) {
            Log.d(LOG_TAG, "Can't send command, have you connected to the button?");
            return;
        }
        byte[] buffer = command.getBytes();
        Log.d(LOG_TAG, "Sending " + command + " command...");
        for (int i = 0; i < buffer.length; i++) {
            outputStream.write(buffer[i]);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces "<userId>_<millis>.dat" from the stored user record and the current clock.
     */
    private String buildEcgFileName() {
        String fileName = AlarmDatabase.getInstance().getUserData().getUserId() + "";
        fileName += "_" + System.currentTimeMillis() + ".dat";
        return fileName;
    }

    public void setProgressVisible(boolean visible) {
        if (activity != null) {
        }
    }

    /**
     * Applies one busy increment or decrement and pushes the result to the activity; calls come
     * from the main thread and from background steps alike.
     */
    public void setBusy(boolean isBusy) {
        if (isBusy) {
            busyCount++;
        } else {
            busyCount--;
        }
        Log.d(LOG_TAG, "Busy: " + busyCount);
        updateBusyUi();
    }

    /**
     * Clamps the counter at zero before deciding, so the screen leaves the busy state once every
     * step has balanced its increment or extra decrements have occurred.
     */
    public void updateBusyUi() {
        if (busyCount < 0) {
            busyCount = 0;
        }
        if (busyCount == 0) {
            if (activity != null) {
                activity.setBusy(false);
                activity.setProgressVisible(false);
            }
        } else {
            if (activity != null) {
                activity.setBusy(true);
                activity.setProgressVisible(true);
            }

        }
    }


    /**
     * EcgFileSource is used as the TusUpload for the file. The task uses the tusClient built by
     * uploadEcg, so this must run after that setup; a construction failure is only logged.
     */
    public void uploadFile(File file) {
        try {
            EcgFileSource source = new EcgFileSource(file, AmicimiApplication.getInstance().getApplicationContext());
            uploadTask = new UploadTask(tusClient, source);
            uploadTask.execute();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Acts only after showNotification has built the notification. The searching text shows an
     * indeterminate bar; any other text shows a 0 to 100 bar at the given progress. Re-posting
     * under NOTIFICATION_ID replaces the visible entry.
     */
    public void updateNotification(String text, int progress) {
        if (notification != null) {
            NotificationManager notifyManager = (NotificationManager) AmicimiApplication.getInstance().getSystemService(AmicimiApplication.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(AmicimiApplication.getInstance().getApplicationContext()).setContentText(text);

            if (text.equals(AmicimiApplication.getInstance().getString(R.string.txt_ecg_looking_for_device))) {
                notification.contentView.setProgressBar(R.id.progressBar, 0, 0, true);
            } else {
                notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
            }
            notification.contentView.setTextViewText(R.id.text, text);
            notifyManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Builds the custom progress notification and keeps it in the notification field for later
     * updates. A tap opens NotificationActivity, and FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent with request code 0.
     */
    public void showNotification(String text, int notificationId) {
        Intent intent = new Intent(AmicimiApplication.getInstance(), NotificationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(AmicimiApplication.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        int notificationIcon = AmicimiApplication.getInstance().getNotificationIcon();

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.ecg_notif_progress);

        notification = new NotificationCompat.Builder(AmicimiApplication.getInstance())
                .setSmallIcon(notificationIcon)
                .setContentTitle(AmicimiApplication.getInstance().getString(R.string.txt_amicimi))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setVibrate(null)
                .setContent(remoteView)
                .build();

        NotificationManager notifyManager = (NotificationManager) AmicimiApplication.getInstance().getSystemService(AmicimiApplication.NOTIFICATION_SERVICE);
        notification.contentView.setTextViewText(R.id.text, text);
        if (text.equals(AmicimiApplication.getInstance().getString(R.string.txt_ecg_looking_for_device))) {
            notification.contentView.setProgressBar(R.id.progressBar, 0, 0, true);
        }
        notifyManager.notify(notificationId, notification);
    }

    /**
     * Posts updateBattery to the main looper because callers include background steps such as
     * getBatteryLevel.
     */
    public void refreshActivity() {
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.updateBattery();
                }
            });
        }
    }

    /**
     * Uploads one file with the tus protocol off the main thread. Progress is published as pairs
     * of offset and total size, the resulting URL goes to sendUploadCommand, and a failure cancels
     * the task so that onCancelled runs instead of onPostExecute.
     */
    private class UploadTask extends AsyncTask<Void, Long, URL> {
        private Exception uploadError;
        private TusClient tusClient;
        private TusUpload uploadSession;

        public UploadTask(TusClient tusClient, TusUpload uploadSession) {
            this.tusClient = tusClient;
            this.uploadSession = uploadSession;
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "TUS - onPreExecute");
            setProgressVisible(true);
        }

        /**
         * Resumes an earlier upload of the same source when the URL store knows it, otherwise
         * creates one, and sends 10240-byte chunks until uploadChunk returns zero or less or the
         * task is cancelled. Any exception is stored and the task cancelled, which returns null.
         */
        protected URL uploadInBackground(Void... params) {
            URL uploadURL = null;
            try {

                TusUploader uploader = tusClient.resumeOrCreateUpload(uploadSession);
                long totalBytes = uploadSession.getSize();
                uploader.getOffset();
                uploader.setChunkSize(10240);
                // For a 25200-byte file the loop reports 10240, 20480 and 25200 out of 25200
                // before finishing.
                while (!isCancelled() && uploader.uploadChunk() > 0) {
                    publishProgress(uploader.getOffset(), totalBytes);
                }
                uploader.finish();
                uploadURL = uploader.getUploadURL();
            } catch (Exception e) {
                uploadError = e;
                cancel(true);
            }
            return uploadURL;
        }

        @Override
        protected void onPostExecute(URL url) {
            // Runs on the main thread, so the API call below is moved to its own thread.
            sendUploadCommand(url);
        }

        /**
         * Reports the uploaded file to the API as a JSON body holding the user's auth token and
         * id, the upload URL, the firmware version, the recording timestamp, the packet size (108
         * for versions starting "3", otherwise 84) and the alert id when one is set. Success and
         * failure both release the loading handler and update the notification; only success
         * decrements the busy count.
         */
        protected void sendUploadCommand(URL url) {
            Log.d(LOG_TAG, "TUS - onPostExecute");
            Log.d(LOG_TAG, "TUS - URL: " + url.toString());
            Log.d(LOG_TAG, "Busy: onPostExecute -");
            final String uploadUrl = url.toString();
            Log.d(LOG_TAG, "Sending uploadEcg command...");
            Thread commandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("api_key", AppUtils.getApiName());
                            jsonObject.put("version", "0.1");
                            jsonObject.put("auth_token", userSession.getAuthToken());
                            jsonObject.put("user_id", userSession.getUserId());
                            jsonObject.put("command", "uploadEcg");
                            jsonObject.put("extra", uploadUrl); //Upload url
                            jsonObject.put("firmware_version", PrefsHelper.getEcgVersion());
                            jsonObject.put("timestamp", recordingTimestamp); //Start timestamp of the recording.
                            if (PrefsHelper.getEcgVersion().startsWith("3")) {
                                jsonObject.put("packet_size", 108);
                            } else {
                                jsonObject.put("packet_size", 84);
                            }
                            if (alertId != null && !alertId.equals("")) {
                                jsonObject.put("alert_id", alertId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sends a GET request to the API base plus "doAction" with the JSON as a
                        // multipart part named "body". The request is performed when code and body
                        // are read for the log line.
                        HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "doAction");
                        request.part("body", jsonObject.toString());
                        Log.d(LOG_TAG, "uploadEcg response: (" + request.code() + ") " + request.body());
                        if (request.ok()) {
                            if (activity != null) {
                                activity.loadingHandler.sendEmptyMessage(0);
                            }

                            if (pendingAlarm) {
                            }
                            if (activity != null) {
                            }
                            if (activity != null) {
                            }
                            showMessage(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_uploaded_ecg));
                            updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_uploaded_ecg), 100);
                            setBusy(false);
                            if (activity != null) {
                                activity.showToast(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_uploaded_ecg));
                                setProgressVisible(false);
                            }
                            Log.d(LOG_TAG, "Upload ECG succes");
                        } else {
                            Log.d(LOG_TAG, "Upload ECG failed");
                            if (activity != null) {
                                activity.loadingHandler.sendEmptyMessage(0);
                            }
                            if (activity != null) {
                            }
                            if (activity != null) {
                            }
                            if (activity != null) {
                                setProgressVisible(false);
                            }
                            Message message = new Message();
                            message.obj = context.getResources().getString(R.string.txt_something_went_wrong);
                            if (activity != null) {
                                activity.toastHandler.sendMessage(message);
                            }
                            if (pendingAlarm) {
                            }
                            showMessage(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_cancelled));
                            updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_cancelled), 100);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            });
            commandThread.start();
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "TUS - onCancelled");
            setBusy(false);
            Log.d(LOG_TAG, "Busy: onCancelled -");
            if (activity != null) {
                setProgressVisible(false);
            }
            if (uploadError != null) {
            }
            showMessage(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_cancelled));
            updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_ecg_upload_cancelled), 100);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            int percent = (int) ((double) values[0] / values[1].longValue() * 100.0);
            showProgress(percent, AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_uploading_ecg));
            updateNotification(AmicimiApplication.getInstance().getApplicationContext().getString(R.string.txt_uploading_ecg), percent);
            Log.d(LOG_TAG, "TUS - Progress: " + percent);
        }


        @Override
        protected URL doInBackground(Void... objects) {
            return uploadInBackground(objects);
        }
    }

    /**
     * Only logs devices found by classic discovery; it reads the log tag through owner, which must
     * be set before a broadcast arrives.
     */
    private class DeviceDiscoveryReceiver extends BroadcastReceiver {
        BluetoothEcgManager owner;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceString = device.getName() + " - " + device.getAddress();
                Log.d(owner.LOG_TAG, "Found device: " + deviceString);
            }
        }
    }

    /**
     * Snapshot of a scan result: name and address are read once when it is created, and the caller
     * fills in rssi afterwards.
     */
    private static class DeviceInfo {

        public String name;
        public String address;
        public int rssi;
        public BluetoothDevice device;

        public DeviceInfo(BluetoothDevice device) {

            this.address = device.getAddress();
            this.name = device.getName();
            this.device = device;
        }

        @Override

        public String toString() {

            return "Name: " + this.name + "\n" + "Address: " + this.address + "\n" + "RSSI: " + this.rssi + "\n" + "Type: " + describeType(this.device.getType());

        }

        /**
         * Maps the three BluetoothDevice type constants to labels; any other value, including the
         * unknown type, gives "Unknown".
         */
        private String describeType(int type) {

            String desc = "Unknown";
            switch (type) {

                case BluetoothDevice.DEVICE_TYPE_LE:

                    desc = "Single Mode (LE Only)";
                    break;

                case BluetoothDevice.DEVICE_TYPE_CLASSIC:

                    desc = "Classic (CB Only)";
                    break;

                case BluetoothDevice.DEVICE_TYPE_DUAL:

                    desc = "Dual Mode (CB/LE)";
                    break;
            }

            return desc;

        }

    }

}
