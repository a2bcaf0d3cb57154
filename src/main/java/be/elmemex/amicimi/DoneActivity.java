/*
 * Waits for a button beacon to be seen, stores what it learns in the user data, then moves the
 * flow on. onCreate takes the step from the "type" extra, or from the stored state when that extra
 * is empty, and writes the matching state back. For "setup" and "steps" it starts the beacon
 * scanner, which binds to the beacon service so that onBeaconServiceConnect can install the range
 * handler and start ranging. The first matching beacon has its address saved and bonded, and its
 * major, minor and address go to openNextScreen, which picks the next screen by type. A Bluetooth
 * state receiver, location permission requests and a GPS prompt run alongside, and onDestroy
 * undoes the ranging, binding, receiver and dialog.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.PrefsHelper;

import timber.log.Timber;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so the beacon manager can call onBeaconServiceConnect once bind(this)
 * in setupBeaconScanner has connected to the service.
 */
public class DoneActivity extends Activity implements BeaconConsumer {

    /**
     * Warning view shown and hidden through its alpha: 0 hides it while Bluetooth is on, 1 shows
     * it when the receiver sees STATE_OFF.
     */
    private TextView bluetoothAlert;
    private TextView title, description, detailText;
    private Button skipButton;

    /**
     * Set only by setupBeaconScanner and cleared in onDestroy, so it stays null for types that
     * never start the scanner.
     */
    private BeaconManager beaconManager;
    /**
     * Region built in setupBeaconScanner and used to start and stop ranging.
     */
    private Region region;
    private Context context;
    /**
     * Step this screen handles; it picks the texts, the state written to storage, and where
     * openNextScreen and continueWithoutButton lead.
     */
    private String type;
    private AmicimiApplication app;

    /**
     * Reloaded from AlarmDatabase before each change and saved back with updateUserData.
     */
    UserData appState;
    /**
     * Created only for "stepsalarm", which is why onDestroy checks it for null.
     */
    ProgressDialog progressDialog;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_done);

        // Kept so inner classes such as the range callback and the dialog listeners can reach the
        // activity context.
        context = this;
        app = (AmicimiApplication) getApplication();

        bluetoothAlert = (TextView) findViewById(R.id.alertBluetooth);

        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.text1);
        detailText = (TextView) findViewById(R.id.text2);

        // Hides the Bluetooth warning only when the adapter is already on. getDefaultAdapter
        // returns null on a device without Bluetooth, and the catch then leaves the warning as
        // laid out.
        try {
            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                bluetoothAlert.setAlpha(0);
            }
        }
        catch (Exception e)
        {
            Timber.e("DoneActivity 1: %s", e.getMessage());
        }

        // An empty type means the screen is being reopened from storage. The saved state maps back
        // to the step that wrote it, for example "doneshort" becomes "stepsshort". Any other state
        // leaves type empty, so none of the branches below match.
        type = getIntent().getStringExtra("type");
        if (type.equals("")) {
            appState = AlarmDatabase.getInstance().getUserData();
            if (appState.getState().equals("donealarm")) {
                type = "stepsalarm";
            }
            if (appState.getState().equals("setup")) {
                type = "setup";
            }
            if (appState.getState().equals("doneshort")) {
                type = "stepsshort";
            }
            if (appState.getState().equals("donelong")) {
                type = "stepslong";
            }
        }

        // From Android 6.0 (M) on, location must be granted at runtime. When a grant arrives,
        // onRequestPermissionsResult starts the beacon scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        }

        skipButton = (Button) findViewById(R.id.button1);
        Timber.d("Doneactivity with type: " + type);


        // setup: saves the state "setup", hides the skip button unless the screen is small, and
        // starts scanning for the button.
        if (type.equals("setup")) {
            appState = AlarmDatabase.getInstance().getUserData();
            appState.setState("setup");
            AlarmDatabase.getInstance().updateUserData(appState);

            description.setText(R.string.txt_setup_desc);
            if (!app.isSmallScreen()) {
                skipButton.setAlpha(0f);
                skipButton.setEnabled(false);
                skipButton.setVisibility(View.GONE);
            }

            setupBeaconScanner();
        }
        // steps: no state is saved and the layout's own texts stay, and the scanner is started as
        // for setup.
        if (type.equals("steps")) {
            if (!app.isSmallScreen()) {
                skipButton.setAlpha(0f);
                skipButton.setEnabled(false);
                skipButton.setVisibility(View.GONE);
            }
            setupBeaconScanner();
        }
        // stepsshort: saves "doneshort" so an empty-type restart comes back here. This branch
        // starts no beacon scanner, so the skip button stays as the way forward.
        if (type.equals("stepsshort")) {
            title.setText(R.string.txt_steps_shortpress);
            description.setText(R.string.txt_steps_shortpress_desc);
            detailText.setText(R.string.txt_steps_shortpress_long_desc);

            appState = AlarmDatabase.getInstance().getUserData();
            appState.setState("doneshort");
            AlarmDatabase.getInstance().updateUserData(appState);

            // startScanning is called only while the application already reports that it is
            // scanning.
            if (app.isScanning()) {
                Timber.d("IPC - DoneAct: onCreate > startScanningMessage 1");
                app.startScanning();
            }

            skipButton.setText(R.string.txt_skip);
        }
        // stepsalarm: saves "donealarm", sets the repeating alarm if the application is scanning,
        // shows the blocking progress dialog and hides the skip button.
        if (type.equals("stepsalarm")) {
            title.setText(R.string.txt_steps_alarm);
            description.setText(R.string.txt_steps_alarm_desc);
            detailText.setText(R.string.txt_steps_alarm_long_desc);

            appState = AlarmDatabase.getInstance().getUserData();
            appState.setState("donealarm");
            AlarmDatabase.getInstance().updateUserData(appState);

            if (app.isScanning()) {
                app.setAlarmRepeating();
            } else {
                if (!app.pendingAlarm) {
                    if (app.isScanning()) {
                        Timber.d("IPC - DoneAct: onCreate > startScanningMessage 2");
                        app.startScanning();
                    }
                }
            }

            // Not cancelable and dismissed only by the 8000 ms (8 s) timer below or when this
            // screen is destroyed, so input is blocked for that long.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getString(R.string.txt_please_wait));
            progressDialog.setMessage(getString(R.string.txt_setting_up));

            progressDialog.show();
            // The Handler is created in onCreate on the main thread, so the dismissal runs there
            // after 8000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 8000);


            skipButton.setVisibility(View.GONE);
        }
        // stepslong: saves "donelong" and sets the repeating alarm while scanning. Here the skip
        // button leads home through continueWithoutButton.
        if (type.equals("stepslong")) {
            title.setText(R.string.txt_steps_longpress);
            description.setText(R.string.txt_steps_longpress_desc);
            detailText.setText(R.string.txt_steps_longpress_long_desc);

            appState = AlarmDatabase.getInstance().getUserData();
            appState.setState("donelong");
            AlarmDatabase.getInstance().updateUserData(appState);

            if (app.isScanning()) {
                app.setAlarmRepeating();
            } else {
                if (!app.pendingAlarm) {
                    if (app.isScanning()) {
                        AlarmDatabase.getInstance().getUserData();
                        Timber.d("IPC - DoneAct: onCreate > startScanningMessage 2");
                        app.startScanning();
                    }

                }
            }


            skipButton.setText(R.string.txt_skip);

        }


        // Registered for every type and removed in onDestroy. It keeps the Bluetooth warning in
        // step with the adapter's state.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);


        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked. If it is off, the user is offered the location
        // settings.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        }

    }


    /**
     * Handles only ACTION_STATE_CHANGED. The transitional states are only logged, so the warning
     * changes only on the final off or on state.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing. It matches no case, so such a
                // broadcast changes nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("Bluetooth off");
                        bluetoothAlert.setAlpha(1);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("Bluetooth on");
                        bluetoothAlert.setAlpha(0);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    /**
     * Sets the scan timing, adds the iBeacon layout and binds. Ranging itself starts later, in
     * onBeaconServiceConnect. It is called from onCreate and again after a permission grant, and
     * getInstanceForApplication returns the manager shared across the application.
     */
    private void setupBeaconScanner() {
        this.beaconManager = BeaconManager.getInstanceForApplication(this.getApplicationContext());
        BeaconManager.setDebug(true);

        // Periods are in milliseconds. In the background there is a 100 ms scan then a 4914 ms
        // pause, and in the foreground a 900 ms scan then a 914 ms pause, so one foreground cycle
        // lasts 1814 ms.
        this.beaconManager.setBackgroundScanPeriod(100);
        this.beaconManager.setBackgroundBetweenScanPeriod(4914);
        this.beaconManager.setForegroundScanPeriod(900);
        this.beaconManager.setForegroundBetweenScanPeriod(914);

        // get(0) expects at least one parser already registered.
        Timber.d("parsers: " + this.beaconManager.getBeaconParsers().get(0));
        // The layout matches bytes 2-3 against 0215 and reads three identifiers: bytes 4-19 (the
        // 16-byte UUID), 20-21 (major) and 22-23 (minor). It reads the power value from byte 24.
        try {
            // iBeacon layout
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Major and minor are null, so any beacon with this UUID matches. The range check compares
        // against the same UUID.
        this.region = new Region("com.example.identifier.ibeacon", Identifier.parse(ScanService.BUTTON_UUID), null, null);
        // bind connects to the beacon service asynchronously, and onBeaconServiceConnect runs once
        // the service is ready.
        this.beaconManager.bind(this);
    }

    /**
     * Starting point for the runtime location requests; it only hands over to the fine-location
     * step.
     */
    private void requestLocationPermission() {
        requestFineLocationPermission();
    }

    /**
     * Asks for fine location first and moves on to coarse only when fine is already granted.
     * Request codes 1 and 2 tie each answer to its branch in onRequestPermissionsResult.
     */
    private void requestFineLocationPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            requestCoarseLocationPermission();
        }
    }

    private void requestCoarseLocationPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
    }

    /**
     * Code 1 (fine): a grant also asks for coarse and starts the scanner. Code 2 (coarse): a grant
     * starts the scanner. A denial, or an empty result array from a cancelled request, opens the
     * retry dialog for that code. Other codes are ignored.
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("Amicimi","Location fine granted ");
                    requestCoarseLocationPermission();
                    setupBeaconScanner();
                } else {
                    Timber.i("Amicimi","Location fine denied ");
                    showPermissionDeniedDialog(1);
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("Amicimi","Location coarse granted ");
                    setupBeaconScanner();
                } else {
                    Timber.i("Amicimi","Location coarse denied ");
                    showPermissionDeniedDialog(2);
                }
                return;
            }
        }
    }

    /**
     * requestCode is 1 or 2. Any other value gives an empty message and buttons that only close
     * the dialog.
     */
    private void showPermissionDeniedDialog(final int requestCode) {

        String dialogMsg = "";

        switch (requestCode) {
            case 1: {
                dialogMsg = getString(R.string.txt_rat_fine_location);
                break;
            }
            case 2: {
                dialogMsg = getString(R.string.txt_rat_coarse_location);
                break;
            }
        }

        // Uses the stored activity context, since this is also reached from dialog button
        // listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(dialogMsg);
        builder.setCancelable(true);
        builder.setTitle(R.string.txt_permission_required);

        // Retry asks again for the same permission, so the new answer returns through
        // onRequestPermissionsResult and can reopen this dialog.
        builder.setPositiveButton(
                R.string.txt_retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (requestCode) {
                            case 1: {
                                requestFineLocationPermission();
                                break;
                            }
                            case 2: {
                                requestCoarseLocationPermission();
                                break;
                            }
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                R.string.txt_dont_allow,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Back and outside touches can't dismiss it, so the user must choose. Yes opens the system
     * location source settings, no just closes the dialog.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_gps_enabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.txt_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }


    /**
     * Teardown order: stop ranging, drop the range handler and unbind, then unregister the
     * receiver and dismiss any progress dialog before super.onDestroy. The null check on
     * beaconManager covers types that never started the scanner.
     */
    @Override
    protected void onDestroy() {
        if (this.beaconManager != null) {
            if (this.region != null) {
                try {
                    this.beaconManager.stopRangingBeaconsInRegion(this.region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            this.beaconManager.setRangeNotifier(null);
            this.beaconManager.unbind(this);
            this.beaconManager = null;
        }

        // The receiver is a final field set when the object is built, so this check passes and the
        // receiver registered in onCreate is always removed.
        if (this.bluetoothReceiver != null) {
            unregisterReceiver(this.bluetoothReceiver);
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Runs once bind has connected the service: it installs the range handler first, then starts
     * ranging in region.
     */
    @Override
    public void onBeaconServiceConnect() {
        this.beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // Only the first beacon of each batch is checked. Upper-casing keeps the
                // comparison independent of the case of the identifier's string form; BUTTON_UUID
                // is upper case.
                if ((beacons.size() > 0) && (beacons.iterator().next().getId1().toString().toUpperCase().equals(ScanService.BUTTON_UUID))) {
                    // Ranging stops on the first match so that later scan cycles don't repeat the
                    // saving, bonding and screen change below.
                    try {
                        beaconManager.stopRangingBeaconsInRegion(DoneActivity.this.region);
                    } catch (RemoteException e) {
                        Timber.e("stop ranging gave exception: " + e);
                    }
                    Timber.i("%s", "Major " + beacons.iterator().next().getId2());
                    Timber.i("%s", "Minor " + beacons.iterator().next().getId3());
                    Timber.i("%s", "MAC " + beacons.iterator().next().getBluetoothAddress());

                    // The last-seen time and the beacon's Bluetooth address are saved before
                    // bonding, so they are kept even if bonding or the screen change fails in the
                    // catch below.
                    PrefsHelper.saveLastSeen(context, new Date());
                    UserData userData = AlarmDatabase.getInstance().getUserData();
                    userData.setMac(beacons.iterator().next().getBluetoothAddress());
                    AlarmDatabase.getInstance().updateUserData(userData);

                    try {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(beacons.iterator().next().getBluetoothAddress());

                        // createBond only starts pairing and returns at once, so the bonded set
                        // logged next may not yet include the device.
                        device.createBond();

                        Timber.i("%s", "BondedSet: " + mBluetoothAdapter.getBondedDevices());

                        // Major and minor are turned into ints and handed to openNextScreen with
                        // the address. That call stores them and leaves this screen.
                        openNextScreen(beacons.iterator().next().getId2().toInt(), beacons.iterator().next().getId3().toInt(), beacons.iterator().next().getBluetoothAddress());
                    } catch (Exception e) {
                        Timber.e("DoneActivity 2: %s", e.getMessage());
                    }
                }
            }
        });

        // A RemoteException here is swallowed, and the screen then stays without ranging.
        try {
            Timber.d("start ranging");
            this.beaconManager.startRangingBeaconsInRegion(this.region);
        } catch (RemoteException e) {
        }
    }


    /**
     * Saves major and minor into the user data, then passes the type, both numbers and the MAC as
     * extras. Setup goes to StartActivity and also links the button in the application, and every
     * other type goes to AgreeActivity. This screen finishes in both cases.
     */
    public void openNextScreen(int major, int minor, String mac) {

        UserData appState = AlarmDatabase.getInstance().getUserData();
        appState.setMajor(major);
        appState.setMinor(minor);
        AlarmDatabase.getInstance().updateUserData(appState);


        if (type.equals("setup")) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("minor", minor);
            intent.putExtra("major", major);
            intent.putExtra("MAC", mac);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.setLinkedButton(major, minor);

            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, AgreeActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("minor", minor);
            intent.putExtra("major", major);
            intent.putExtra("MAC", mac);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * stepsshort goes on to ContactsActivity with type "steps". stepslong sets the state to home,
     * starts the repeating alarm and opens HomeActivity. Every other type stops ranging and goes
     * to AgreeActivity with major and minor 0.
     */
    public void continueWithoutButton(View v) {
        if (type.equals("stepsshort")) {
            Intent intent = new Intent(context, ContactsActivity.class);
            intent.putExtra("type", "steps");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (type.equals("stepslong")) {
            UserData appState = AlarmDatabase.getInstance().getUserData();
            appState.setState("home");
            AlarmDatabase.getInstance().updateUserData(appState);
            app.startAlarmRepeating();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("type", "first");
            // CLEAR_TASK together with NEW_TASK empties the task before HomeActivity starts, so
            // Back from home doesn't return to these steps.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            try {
                this.beaconManager.stopRangingBeaconsInRegion(this.region);
            } catch (RemoteException e) {
            }
            Intent intent = new Intent(this, AgreeActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("minor", 0);
            intent.putExtra("major", 0);
            intent.putExtra("MAC", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A result whose "type" extra is "stopAlarm" moves on to AgreeActivity. Any other result, or
     * no result data, restarts ranging in the same region.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Timber.d("Requestcode:" + requestCode);

        if (((data != null) && (data.getStringExtra("type").equals("stopAlarm")))) {
            Intent intent = new Intent(this, AgreeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            try {
                this.beaconManager.startRangingBeaconsInRegion(this.region);
            } catch (RemoteException e) {
            }
        }
    }

}
