/*
 * Commands from onStartCommand or the Messenger go through startScanning and stopScanning, which
 * keep the target in region, major, minor and mac. region doubles as the scanning flag, and
 * ranging starts only once a region is set and onBeaconServiceConnect has run, in whichever order
 * these happen. Range results pass the region check in rangeNotifier, onScanCycle counts
 * consecutive cycles and turns them into events, and report hands each event to
 * ScanIPCReceiver.deliver. The first sighting also opens a single GATT connection; its battery
 * result, or its failure, is handled on the main thread, where the connection is closed.
 */
package be.elmemex.amicimi;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import be.elmemex.amicimi.receiver.RestartService;
import be.elmemex.amicimi.receiver.ScanIPCReceiver;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import java.util.Collection;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import timber.log.Timber;

/**
 * Scans for the linked alarm button: ranges its iBeacon (the UUID and layout DoneActivity links it with) and
 * matches the major, minor and MAC the app sends. The app drives it over a Messenger (what 1 "SERVICE LINKED",
 * 2 startScanning with major/minor/mac, 3 stopScanning with stopGatt, 4 initStart) and it reports to
 * ScanIPCReceiver, the app-side end. Like DoneActivity, the button counts as pressed when its beacon is in range:
 * the first scan cycle that has it reports "seen" (and reads the battery level over GATT); still in range on the
 * next cycle is a held press ("pressed"); gone again after one cycle is a short press ("short").
 */
public class ScanService extends Service implements BeaconConsumer {

    /**
     * Public because ScanIPCReceiver rebuilds the same region from it; onScanCycle compares it,
     * ignoring case, with each beacon's first identifier.
     */
    public static final String BUTTON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * AltBeacon layout that yields three identifiers, a 16-byte one and two 2-byte ones, which
     * startScanning fills with the UUID, major and minor and onScanCycle reads as id1, id2 and
     * id3.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Standard GATT Battery Service and its Battery Level characteristic, looked up in
     * onServicesDiscovered.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Carries GATT results, which arrive on a Bluetooth callback thread, over to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands are handled one at a time on the main looper, so onCommand never overlaps itself.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onCommand(msg.what, msg.getData());
        }
    });

    private BeaconManager beaconManager;
    private boolean beaconServiceConnected;
    private Region region;          // the linked button while scanning, else null
    /**
     * Target of the last startScanning; stopScanning leaves these in place, so later reports still
     * carry them.
     */
    private int major, minor;
    private String mac;
    private int cyclesInRange;      // consecutive scan cycles with the button in range
    /**
     * Open battery-read connection; non-null also means a read is in progress, which keeps
     * readBattery from opening a second one.
     */
    private BluetoothGatt gatt;

    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region rangedRegion) {
            // Ranging callbacks for other regions of the shared manager, or ones arriving after
            // stopScanning set region to null, are dropped.
            if (region != null && region.equals(rangedRegion)) {
                onScanCycle(beacons);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // If onStartCommand sets a region before this bind completes, onBeaconServiceConnect
        // starts the ranging later.
        setUpBeaconManager();
        ((AmicimiApplication) getApplication()).setScanService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by the repeating alarm (extra start=yes), RestartService or OnOffReceiver: when not scanning,
        // scan for the stored button when listening is on.
        if (region == null) {
            // A start while already scanning is ignored, so the current cycle count and battery
            // connection are kept.
            UserData userData = AlarmDatabase.getInstance().getUserData();
            if ("on".equals(userData.getListen())) {
                startScanning(userData.getMajor(), userData.getMinor(), userData.getMac());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one is fine.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops ranging and closes any battery-read connection before the beacon service is
        // unbound.
        stopScanning(true);
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
        AmicimiApplication app = (AmicimiApplication) getApplication();
        // Cleared only while it still points at this instance, so a newer instance that registered
        // itself is kept.
        if (app.scanService == this) {
            app.scanService = null;
        }
        // RestartService starts the service again.
        sendBroadcast(new Intent(this, RestartService.class));
        super.onDestroy();
    }

    /** Mode 0, the one every caller asks for, is normal scanning (the periods DoneActivity uses). */
    public void setMode(int mode) {
        beaconManager.setForegroundBetweenScanPeriod(914);
    }

    private void onCommand(int what, Bundle data) {
        Timber.d("IPC - ScanService: %d %s", what, data.getString("command"));
        switch (what) {
            case 2:
                // A missing key reads as 0 from Bundle.getInt, which stops scanning without
                // starting it again.
                startScanning(data.getInt("major"), data.getInt("minor"), data.getString("mac"));
                break;
            case 3:
                stopScanning(data.getBoolean("stopGatt"));
                break;
            case 4:
                // initStart: bind the beacon service afresh.
                stopScanning(false);
                beaconManager.unbind(this);
                setUpBeaconManager();
                break;
            default:
                // 1 "SERVICE LINKED": the app holds the messenger now.
                break;
        }
    }

    private void setUpBeaconManager() {
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        beaconManager.setBackgroundScanPeriod(100);
        beaconManager.setBackgroundBetweenScanPeriod(4914);
        beaconManager.setForegroundScanPeriod(900);
        beaconManager.setForegroundBetweenScanPeriod(914);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        // Reset before bind so that startScanning holds off until onBeaconServiceConnect reports
        // the new binding.
        beaconServiceConnected = false;
        beaconManager.bind(this);
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconServiceConnected = true;
        // Covers a startScanning that arrived before the binding finished.
        if (region != null) {
            startRanging();
        }
    }

    private void startScanning(int major, int minor, String mac) {
        // Stops ranging for any previous target and zeroes the cycle count, but leaves an open
        // battery read running.
        stopScanning(false);
        // A zero or negative major or minor is the unlinked state (SetupActivity checks the same >
        // 0), so scanning stays off with region null.
        if (major <= 0 || minor <= 0) {
            return;
        }
        this.major = major;
        this.minor = minor;
        this.mac = mac;
        region = new Region("be.elmemex.amicimi.button", Identifier.parse(BUTTON_UUID),
                Identifier.parse(Integer.toString(major)), Identifier.parse(Integer.toString(minor)));
        if (beaconServiceConnected) {
            startRanging();
        }
    }

    private void startRanging() {
        // Set each time: DoneActivity sets (and on leaving clears) the one range notifier of the shared manager.
        beaconManager.setRangeNotifier(rangeNotifier);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
            // "setup" is reported only after ranging started without an exception.
            report(new Intent().putExtra("event", "setup"));
        } catch (RemoteException e) {
            Timber.e("ScanService: start ranging failed: %s", e.getMessage());
        }
    }

    private void stopScanning(boolean stopGatt) {
        // Without a binding nothing is ranging yet; region is still cleared so a later
        // onBeaconServiceConnect does not start it.
        if (region != null && beaconServiceConnected) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Timber.e("ScanService: stop ranging failed: %s", e.getMessage());
            }
        }
        region = null;
        cyclesInRange = 0;
        if (stopGatt) {
            closeGatt();
        }
    }

    private void onScanCycle(Collection<Beacon> beacons) {
        boolean inRange = false;
        for (Beacon beacon : beacons) {
            // A null or empty mac accepts the button at any address; otherwise the address must
            // match as well, ignoring case.
            if (beacon.getId1().toString().equalsIgnoreCase(BUTTON_UUID) && beacon.getId2().toInt() == major && beacon.getId3().toInt() == minor
                    && (mac == null || mac.isEmpty() || mac.equalsIgnoreCase(beacon.getBluetoothAddress()))) {
                inRange = true;
            }
        }
        // Example: cycles in, in, in, out give seen, pressed, nothing, then a reset with no short;
        // cycles in, out give seen then short. An empty beacon list counts as out of range.
        if (inRange) {
            cyclesInRange++;
            if (cyclesInRange == 1) {
                report(new Intent().putExtra("event", "seen"));
                readBattery();
            } else if (cyclesInRange == 2) {
                report(new Intent().putExtra("event", "pressed"));
            }
        } else {
            if (cyclesInRange == 1) {
                report(new Intent().putExtra("event", "short"));
            }
            cyclesInRange = 0;
        }
    }

    private void report(Intent event) {
        // Every event carries the major and minor, which ScanIPCReceiver uses to rebuild the
        // region for a held press.
        event.setClass(this, ScanIPCReceiver.class).putExtra("major", major).putExtra("minor", minor);
        ScanIPCReceiver.deliver(this, event);
    }

    private void readBattery() {
        // Skipped while a connection is open or when no MAC is stored, so repeated sightings
        // cannot stack connections.
        if (gatt != null || mac == null || mac.isEmpty()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // autoConnect false makes a direct connection attempt; the outcome comes back through
            // gattCallback.
            gatt = adapter.getRemoteDevice(mac).connectGatt(this, false, gattCallback);
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            // The field is nulled so readBattery can open a new connection on the next first
            // sighting.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Every outcome, success or failure, ends here, and each one closes the connection on the main
     * thread.
     */
    private void onBatteryRead(final int status, final byte[] value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
                    // The first byte is read as unsigned: a byte of 0x64 gives 100, and 0xFF gives
                    // 255 rather than -1.
                    report(new Intent().putExtra("event", "battery").putExtra("battery", value[0] & 0xff));
                }
                closeGatt();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before the battery characteristic can be looked up.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect before any read result ends the attempt with no report.
                onBatteryRead(status, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            BluetoothGattService service = bluetoothGatt.getService(BATTERY_SERVICE);
            BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(BATTERY_LEVEL);
            // A missing battery service, a missing level characteristic or a read that fails to
            // start ends the attempt without waiting for a callback.
            if (level == null || !bluetoothGatt.readCharacteristic(level)) {
                onBatteryRead(status, null);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // The deprecated getValue holds the bytes of the read that just finished.
            onBatteryRead(status, characteristic.getValue());
        }
    };
}
