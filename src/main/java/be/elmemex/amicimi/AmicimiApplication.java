/*
 * Process-wide application object that runs the app's alarm flow. It binds to ScanService and
 * drives it with Messenger commands, and it starts and stops alarms: alarm screen, notification,
 * chunked microphone recording, fused location updates and a Twilio voice client. It also runs the
 * timed smart alarm, which watches location, accelerometer shakes and falls, and uses a fake call
 * before escalating. State is kept in this single instance's fields, in SharedPreferences through
 * PrefsHelper and in the AlarmDatabase singleton; activities register through setters so the
 * application can call back into them. Server messages are stored as alert rows and handed to an
 * AsyncTask, and queueRunnable retries pending rows every 10 s.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import be.elmemex.amicimi.geofence.GeofenceManager;
import be.elmemex.amicimi.receiver.AlarmReceiver;
import be.elmemex.amicimi.receiver.OnOffService;
import be.elmemex.amicimi.receiver.RestartService;
import be.elmemex.amicimi.receiver.ScanIPCReceiver;
import be.elmemex.amicimi.receiver.TwilioBroadCastReceiver;
import be.elmemex.amicimi.smartalarm.FakeCallActivity;
import be.elmemex.amicimi.smartalarm.SmartAlarmLocationService;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.AlertRecord;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.task.AudioUploadTask;
import be.elmemex.amicimi.task.LocationSendTask;
import be.elmemex.amicimi.task.PositionUpdateTask;
import be.elmemex.amicimi.task.SafeSendTask;
import be.elmemex.amicimi.task.SmartAlarmSendTask;
import be.elmemex.amicimi.utils.AccelerometerAlarmTask;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.LocationTracker;
import be.elmemex.amicimi.utils.PrefsHelper;
import be.elmemex.amicimi.utils.SafeLocationCallback;
import be.elmemex.amicimi.utils.SafeSender;
import be.elmemex.amicimi.utils.TwilioListener;
import be.elmemex.amicimi.utils.bluetooth.BluetoothEcgManager;

import com.facebook.FacebookSdk;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.leakcanary.LeakCanary;
import com.twilio.client.Connection;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Configures ACRA crash reports. The listed fields (versions, phone model, custom data, stack
 * trace, logcat) are posted to the form URI, and TOAST mode shows the user only the
 * crash_toast_text message. Reporting is switched on by ACRA.init in attachBaseContext.
 */
@ReportsCrashes(
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        formUri = "https://collector.tracepot.com/TRACEPOT_APP_ID",
        mailTo = "support@app-mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class AmicimiApplication extends android.support.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks, SensorEventListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

        // Static reference returned by getInstance. It is assigned as the first statement of
        // onCreate, so it stays null only until the application object has been created.
        private static AmicimiApplication instance;

        // Recording target path, set before each recording to the same fixed file in the app's
        // files directory. uploadRecording copies that file to a random name before the next chunk
        // overwrites it.
        private static String audioFilePath = null;

        // True once a smart alarm has escalated into a real alarm through sendFakeCallResult.
        // sendLocationAlert then adds smart_alarm_id and chooses the receiver URL using
        // defaultRouting. stopAlarm resets both fields.
        private boolean smartAlarmFired = false;
        // Used by sendLocationAlert only while smartAlarmFired is true: true with smart-alarm
        // securitas enabled selects the receiver URL, false selects the API "alert" endpoint. A
        // fake-call timeout ("ANOK") always sets it false.
        private boolean defaultRouting = true;
        private MediaRecorder mediaRecorder = null;
        // Shared request for fused location updates: 5 s interval, 1 s fastest, high accuracy.
        // onCreate replaces it with 10 s / 5 s on screens under 3 inches, and onConnected passes
        // it to requestLocationUpdates.
        private static LocationRequest locationRequest = LocationRequest.create().setInterval(5000L).setInterval(5000L).setFastestInterval(1000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // When true, onCreate turns Twilio off by clearing twilioEnabled, so startTwilioCall does
        // nothing.
        public static boolean debugFlag = false;
        // Fake call screen, assigned from outside this class. Timers and sendFakeCallResult
        // null-check it before use, sendFakeCallResult clears it, and startFakeCall opens a new
        // screen only while it is null.
        public FakeCallActivity fakeCallActivity;
        public ScanService scanService;
        public LocationSender locationSender;

        /** Told when the server confirmed an alert. */
        public interface LocationSender {
            void finishResult();
        }
        // 30-second countdown started with each fake call. If it finishes before the user answers,
        // the fake call is reported as "ANOK" and the alarm escalates.
        CountDownTimer fakeCallTimer;
        public CodeActivity codeActivity;
        // Progress value passed to BluetoothEcgManager.startAlarm. startAlarm and stopAlarm reset
        // it to 0, and setAlarmStatus starts the ECG alarm only while it is nonzero.
        public int alarmProgress;
        private SetupActivity setupActivity;
        private AlarmReceiver alarmReceiver;
        private AudioManager audioManager;
        // Set by startAlarm and consumed by the first sendLocationAlert, which sends event_id 1
        // with medical data and then clears it. Every later message of the same alarm therefore
        // carries location as event_id 2.
        private boolean alarmActive;
        // Gate for startAlarm. A new alarm may start only when this is true or the state is
        // "donealarm". It is cleared when an alarm starts or a button is linked, and set again
        // after the 10-second delays posted by stopAlarm, startAlarmRepeating and
        // linkUnlinkButton.
        private boolean readyForNewAlarm;
        // Server id of the smart alarm that escalated, captured before clearSmartAlarm zeroes it
        // and sent as smart_alarm_id while smartAlarmFired is true.
        private long smartAlarmId;
        // User id cached from UserData in onCreate, or set by setUserId. It is placed in every
        // JSON body this class builds, except sawButton and sendLog, which read UserData directly.
        private int userId;
        // Cached UserData "securitas" value, refreshed by startAlarm and resumeAlarm. The JSON
        // itself reads the live UserData value.
        private String informBuddies;
        private String scanEnabled;
        private String testMode;
        private String scanState;
        private int minor;
        private int major;
        public HomeActivity homeActivity;
        private AudioManager twilioAudioManager;
        // Ensures the Bluetooth ECG alarm is started at most once per alarm. startAlarm clears it
        // and setAlarmStatus sets it after starting.
        private boolean alertSent;
        private MediaPlayer alarmPlayer;
        private boolean twilioEnabled = true;
        private AmicimiApplication applicationRef;
        // Epoch seconds at which the current recording chunk started. uploadRecording stores it as
        // audio_start_timestamp.
        private long alarmStartTime;
        // Main Google Play services location client, with this class as connection and location
        // listener. It serves both the real alarm and the smart alarm. Several methods disconnect
        // it and set it to null, and ensureClients builds a new one on demand.
        private GoogleApiClient googleApiClient;
        // Second location client, used only by the send-safe flow. Its callbacks go to
        // SafeLocationCallback rather than to this class.
        private GoogleApiClient fusedLocationClient;
        private Geocoder geocoder;
        // Latest fix received while an alarm is running. sendLocationAlert and uploadRecording put
        // it into their JSON and geocode it into an address string. startAlarm and resumeAlarm
        // reset it to null.
        private Location lastLocation;
        private LocationTracker locationTracker;
        private SharedPreferences prefs;
        // Ids of alert rows already handed to an upload task. sendQueueInfo skips these ids so the
        // same row is not sent twice at once, and removeFromQueue releases an id.
        private List<Long> queuedIds;
        private long smartAlarmStart;
        private SensorManager sensorManager;
        private Sensor accelerometer;
        // Previous accelerometer sample, kept so onSensorChanged can compute the shake speed from
        // the change in the sum of the three axes.
        private float lastAccelX;
        private float lastAccelY;
        private float lastAccelZ;
        public AlarmActivity alarmActivity;
        public StartActivity startScreen;
        AlarmManager alarmManager;
        // Pending intent that starts ScanService with extra start=yes. setAlarmRepeating schedules
        // it, and restartScanService cancels a matching one.
        PendingIntent scanPendingIntent;
        // Lets markScanSetupDone clear the in-alarm flag only once per startAlarmRepeating cycle.
        public boolean scanSetupDone;
        private static Context appContext;
        public String authToken;
        // Epoch seconds of the last smart-alarm position upload. onLocationChanged sends another
        // only after more than 30 s have passed.
        public long lastPositionUpdate;
        SafeLocationCallback locationCallback;
        NotificationManager notificationManager;
        Notification activeNotification;
        Notification alarmNotification;
        // Messenger to the bound ScanService, or null while unbound. sendScanMessage sends through
        // it.
        Messenger scanMessenger;
        // Restarted by every shake. If it runs out, triggerAlarm is called.
        CountDownTimer noMovementTimer;
        // Final 5-second countdown after a detected fall. A shake cancels it; otherwise the alarm
        // is triggered.
        CountDownTimer fallTimer;
        // 5-second pause after free fall, before the fall countdown starts. Shakes do not cancel
        // it.
        CountDownTimer waitFallTimer;
        // activeCall is the connected Twilio call. pendingCall is an incoming call waiting for
        // acceptCall.
        public Connection activeCall;
        public Connection pendingCall;
        public Device twilioDevice;
        public TwilioToken twilioToken;

        // The same object as instance, assigned later in onCreate. Runnables and permission checks
        // use it as their context.
        private static AmicimiApplication appInstance;
        // True while a smart alarm countdown is running. onLocationChanged checks the smart-alarm
        // zone rules only while it is set, and networkCheckRunnable notifies about lost
        // connectivity while it is set.
        public boolean alarmTimerActive = false;

        // Main-thread handler for the recording timeout, the send-safe fallback and the network
        // recheck. stopRecording and stopAlarm call removeCallbacksAndMessages(null) on it, which
        // drops all three kinds of pending post at once.
        private final Handler handler = new Handler();
        private boolean recording = false;

        // Runs queueRunnable every 10 s and alarmPollRunnable every second.
        private final Handler pollHandler = new Handler();
        private final Handler alarmHandler = new Handler();
        // True between onServiceConnected and onServiceDisconnected. While false, sendScanMessage
        // drops commands. isScanning reports this binding state.
        private boolean serviceBound = false;
        public boolean pendingAlarm = false;
        public static String appName = "amicimi";
        public static boolean demoMode = false;

        // Time of the last processed accelerometer sample. It is reset to 0 when sensors are
        // unregistered, so the first new sample sees a very large time gap and a speed close to
        // zero.
        private long lastShakeTime = 0;

        AccelerometerAlarmTask accelerometerAlarmTask = new AccelerometerAlarmTask();

        Timer pollTimer = new Timer();
        // Set in onCreate for screens under 3 inches diagonal.
        private Boolean smallScreen = false;

        private int lastMajorState = -2;

        public boolean fakeCallEnabled = false;

        // Binding to ScanService. On connect it announces the link, stops scanning when the button
        // is linked but listening is off, then sends a fresh start command.
        private ServiceConnection scanServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Only a connection whose component name contains ScanService is handled.
                if (className.toString().contains("ScanService")) {
                    serviceBound = true;

                    UserData userData = AlarmDatabase.getInstance().getUserData();
                    // A linked button (major and minor both positive) with listening not "on" gets
                    // an explicit stop before startScanning runs.
                    if (userData.getMajor() > 0 && userData.getMinor() > 0 && !userData.getListen().equals("on")) {
                        stopScanning(true);
                    }

                    scanMessenger = new Messenger(binder);
                    getApplicationContext().getPackageName();
                    Timber.d("IPC - AmApp: MSG_SEND_COMMAND - onServiceConnected - PID: %d", Process.myPid());

                    // what=1 carries command "SERVICE LINKED". The other commands use 2 (start), 3
                    // (stop) and 4 (init) through sendScanMessage. This message is sent directly
                    // because serviceBound was only just set.
                    Message msg = Message.obtain(null, 1, 0, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "SERVICE LINKED");
                    msg.setData(bundle);
                    try {
                        scanMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // startScanning sends stop first, then start with the current major, minor and
                    // MAC.
                    startScanning();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the messenger gone, later commands are dropped until the service is bound
                // again.
                scanMessenger = null;
                serviceBound = false;
            }
        };

        // Posted 10 s after startLocationTracking. If SafeLocationCallback has not yet sent the
        // safe message (AppUtils.safeSent is false), the fused client is disconnected and the
        // message is sent with the passive provider's last known location.
        Runnable sendSafeRunnable = new Runnable() {
            public void run() {
                if (!AppUtils.safeSent) {
                    fusedLocationClient.disconnect();

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Location location = null;

                    // Without either location permission, location stays null and the safe message
                    // is sent without coordinates.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Timber.d("No location permission for send safe");
                    } else {
                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }

                    // SafeSender receives null when no last known fix exists.
                    if (location != null) {
                        SafeSender.sendSafe(appInstance, geocoder, location);
                    } else {
                        SafeSender.sendSafe(appInstance, geocoder, null);
                    }
                }
            }
        };

        // Tracks connectivity changes. When the network is lost, a recheck is scheduled 60 s
        // later. When the network is back, the no-internet notification (id 99) is cancelled.
        private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Below API 21 the system connectivity broadcast is handled. From API 21 only the
                // app's own broadcast from registerNetworkCallback is handled, so each version
                // reacts to exactly one of the two registered actions.
                if ((Build.VERSION.SDK_INT < 21 && TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) || (Build.VERSION.SDK_INT >= 21 && TextUtils.equals(intent.getAction(), "com.example.CONNECTIVITY_ACTION_LOLLIPOP"))) {
                    // networkState comes from getActiveNetworkInfo, not from the broadcast's
                    // noConnectivity extra. An intent without extras leaves it false.
                    boolean networkState = false;
                    if (intent.getExtras() != null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                            networkState = true;
                        }

                        Timber.d("receiver test", Boolean.toString(intent.getExtras().getBoolean("noConnectivity")));
                        if (intent.getExtras().getBoolean("noConnectivity", false)) {
                        }
                    }

                    Timber.d("receiver result", "" + networkState);

                    // A lost connection is rechecked after 60 s, so brief drops do not raise the
                    // notification. Each lost-network broadcast posts another recheck.
                    if (!networkState) {
                        handler.postDelayed(networkCheckRunnable, 60000);
                    } else {
                        if (activeNotification != null) {
                            notificationManager.cancel(99);
                        }
                    }
                }
            }
        };

        // Delayed connectivity recheck. It builds the no-internet notification and shows it only
        // while a real alarm or a smart alarm timer is active.
        Runnable networkCheckRunnable = new Runnable() {
            @Override
            public void run() {
                boolean connected = checkNetwork(false, false);
                Timber.d("m_networkToast conn", "" + connected);
                if (connected == false) {
                    Intent notificationIntent = new Intent(appContext, NotificationActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);


                    activeNotification = new NotificationCompat.Builder(appContext)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle(getString(R.string.txt_amicimi))
                            .setContentText(getString(R.string.txt_no_internet))
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.txt_no_internet)))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .build();

                    // The notification object is kept even when not shown. A later
                    // checkNetwork(true, false) then sees a previous one and does not notify
                    // again.
                    if (isAlarmInProgress() || isAlarmTimerActive()) {
                        notificationManager.notify(99, activeNotification);
                    }
                } else {
                    activeNotification = null;
                }
            }
        };

        // Started once from onCreate. Each run starts a background pass over pending alert rows
        // and reposts itself 10 s later for the life of the process.
        Runnable queueRunnable = new Runnable() {
            @Override
            public void run() {
                sendQueueInfo();
                pollHandler.postDelayed(queueRunnable, 10000);
            }
        };

        // One-second smart-alarm tick. checkAlarmTimeout reposts it while time remains.
        public Runnable alarmPollRunnable = new Runnable() {
            @Override
            public void run() {
                checkAlarmTimeout();
            }
        };

        // Fires 15 s after a recording starts. uploadRecording then calls startNewRecording, which
        // posts this again, so audio is uploaded in 15-second chunks until recording is set false.
        private final Runnable recordingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (recording == true) {
                    stopRecordingAndUpload();
                }
            }
        };

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        // Any activity resuming marks the app visible, which isAppInForeground and
        // isMainActivityVisible read. A server message saved while the app was in the background
        // is shown here.
        @Override
        public void onActivityResumed(Activity activity) {
            PrefsHelper.setAppVisible(this, true);
            showPendingMessage();
            Timber.d("Callback: Application became active");
        }

        // Cleared on every pause. Moving between activities gives pause then resume, so the flag
        // ends up true again.
        @Override
        public void onActivityPaused(Activity activity) {
            PrefsHelper.setAppVisible(this, false);
            Timber.d("Callback: Application paused");
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        // what=3. stopGatt tells the service whether to also stop its GATT link; startAlarm passes
        // false to keep it, other callers pass true.
        private void stopScanning(boolean stopGatt) {
            Bundle bundle = new Bundle();
            bundle.putString("command", "stopScanning");
            bundle.putBoolean("stopGatt", stopGatt);
            Timber.d("IPC - AmApp: MSG_STOP_SCANNING - stopScanningMessage");
            sendScanMessage(bundle, 3);
        }

        // The stop is always sent first, so the service restarts with the latest major, minor and
        // MAC from UserData. The cached major and minor fields are refreshed from UserData as
        // well.
        public void startScanning() {
            Timber.d("IPC - AmApp: startScanningMessage > stopScanningMessage");
            stopScanning(true);

            UserData userData = AlarmDatabase.getInstance().getUserData();
            minor = userData.getMinor();
            major = userData.getMajor();

            Bundle bundle = new Bundle();
            bundle.putString("command", "startScanning");
            bundle.putInt("major", major);
            bundle.putInt("minor", minor);
            bundle.putString("mac", userData.getMac());

            Timber.d("IPC - AmApp: MSG_START_SCANNING - startScanningMessage");
            sendScanMessage(bundle, 2);
        }

        // what=4 with command initStart. restartScanService sends it between stop and start.
        private void sendInitStart() {
            Bundle bundle = new Bundle();
            bundle.putString("command", "initStart");

            Timber.d("IPC - AmApp: MSG_INIT - initStartMessage");
            sendScanMessage(bundle, 4);
        }

        // Silently drops the command when unbound or when no messenger exists. A RemoteException
        // is only printed.
        private void sendScanMessage(Bundle bundle, int msgId) {
            if (serviceBound) {
                Message msg = Message.obtain(null, msgId, 0, 0);
                msg.setData(bundle);

                try {
                    if (scanMessenger != null)
                        scanMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            ACRA.init(this);
        }

        @Override
        public void onCreate() {
            // Assigned before super.onCreate so getInstance already works during framework
            // callbacks.
            instance = this;
            super.onCreate();
            // In LeakCanary's analyzer process nothing else is set up, so prefs, appContext and
            // the database stay uninitialized there.
            if (LeakCanary.isInAnalyzerProcess(this))
                return;

            // The database must be ready before any UserData or SmartAlarm is read below.
            AlarmDatabase.initialize(this.getApplicationContext());

            smallScreen = false;

            registerActivityLifecycleCallbacks(this);
            getDeviceName();

            DisplayMetrics metrics = this.getResources().getDisplayMetrics();

            // Each side in inches is pixels / (density × 160), and the diagonal is the hypotenuse.
            // A 320×320 screen at density 1.0 gives 2 in per side and √8 ≈ 2.83 in, which counts
            // as small. 1080×1920 at density 3 gives 2.25 × 4 in ≈ 4.59 in, which does not.
            double x = Math.pow(metrics.widthPixels / (metrics.density * 160), 2);
            double y = Math.pow(metrics.heightPixels / (metrics.density * 160), 2);
            double screenInches = Math.sqrt(x + y);

            if (screenInches < 3.0) {
                smallScreen = true;
                // Small screens get slower location updates, 10 s with 5 s fastest.
                locationRequest = LocationRequest.create().setInterval(10000L).setFastestInterval(5000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }

            Timber.d("application create");
            applicationRef = this;
            appContext = getApplicationContext();
            prefs = getAppContext().getSharedPreferences(
                    PrefsConstants.PrefsKeys.ALARM, Context.MODE_PRIVATE);
            // Start in alarm. resumeAlarm then keeps the flag when an interrupted alarm is found,
            // or sets it back to off.
            setInAlarm(true);


            scanState = "off";

            appInstance = this;
            queuedIds = new ArrayList<>();

            smartAlarmStart = 0;
            defaultRouting = true;
            smartAlarmFired = false;

            FacebookSdk.sdkInitialize(getApplicationContext());
            com.facebook.appevents.AppEventsLogger.activateApp(this);

            // Restores an alarm cut off by process death. It needs a stored alert id and a nonzero
            // start time.
            resumeAlarm();

            UserData userData = AlarmDatabase.getInstance().getUserData();

            // The IPC receiver service is started before binding. Binding is skipped in a process
            // whose name contains "acra". getProcessName returns "" when the pid is not listed,
            // and in that case binding proceeds.
            startService(new Intent(this, ScanIPCReceiver.class));

            Intent scanIntent = new Intent(this, ScanService.class);
            String processName = getProcessName(Process.myPid());
            Timber.d("serviceCreation: %s, currentCalling: %d", getProcessName(Process.myPid()), Process.myPid());
            if (!processName.contains("acra")) {
                bindService(scanIntent, scanServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Cached copies of UserData. setAlarmRepeating below reads major and minor, so these
            // must be loaded first.
            userId = userData.getUserId();
            authToken = userData.getAuthToken();
            informBuddies = userData.getSecuritas();
            scanEnabled = userData.getListen();
            testMode = userData.getTest();
            minor = userData.getMinor();
            major = userData.getMajor();
            geocoder = new Geocoder(this, Locale.getDefault());

            setAlarmRepeating();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs the first queue pass right away. run() also schedules the 10-second repeats.
            queueRunnable.run();

            alarmReceiver = new AlarmReceiver(this);

            GeofenceManager.getInstance().init(this);

            // Both actions are registered. connectivityReceiver reacts to only one of them,
            // depending on the API level.
            IntentFilter connFilter = new IntentFilter();
            connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connFilter.addAction("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
            this.registerReceiver(connectivityReceiver, connFilter);

            // On API 21 and up, network callbacks rebroadcast the app's own action for
            // connectivityReceiver.
            registerNetworkCallback();

            if ("amicimi".equals("amicimi")) {
                debugFlag = false;
            } else {
                debugFlag = true;
                appName = "amicimi";
            }

            if (debugFlag) {
                twilioEnabled = false;
            }

            // Starts the on/off and restart services, then restores the "always alarm" preference.
            startService(new Intent(this, OnOffService.class));
            startService(new Intent(this, RestartService.class));

            PrefsHelper.restoreAlwaysAlarm(this);
        }

        // Null only before onCreate has run.
        public static AmicimiApplication getInstance() {
            return instance;
        }

        // Reads the visibility preference set by the lifecycle callbacks, so it is true if any
        // activity is resumed.
        public boolean isMainActivityVisible() {
            boolean result = PrefsHelper.isAppVisible(this);
            Timber.d("isMainActivityVisible: %s", (result) ? "visible" : "invisible");

            return result;
        }

        public Boolean isSmallScreen() {
            return smallScreen;
        }

        public String getCurrentState() {
            UserData userData = AlarmDatabase.getInstance().getUserData();
            return userData.getState();
        }

        // Reports whether ScanService is bound, not whether it is actively scanning.
        public boolean isScanning() {
            return serviceBound;
        }

        public boolean isQueued(Long id) {
            return queuedIds.contains(id);
        }

        // If the model already starts with the manufacturer, only the capitalized model is
        // returned. Manufacturer "foo" with model "Z2" gives "Foo Z2", and model "foo Z2" also
        // gives "Foo Z2". onCreate calls this and discards the result.
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }


        // Uppercases only the first character. Null or empty input gives "", and text that already
        // starts in uppercase is returned unchanged.
        private String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        // Starts the send-safe flow. safeSent is reset, and the dedicated client is disconnected
        // and reconnected so its callback gets a fresh connection. The listener of the
        // LocationTracker created here only logs. The passive-provider fallback is armed for 10 s
        // later.
        public void startLocationTracking() {
            AppUtils.safeSent = false;
            ensureClients();

            fusedLocationClient.disconnect();
            fusedLocationClient.connect();
            locationTracker = new LocationTracker(this, new LocationTracker.LocationTrackerListener() {
                @Override
                public void onLocationFound(Location location) {
                    Timber.d("location");
                }
            });

            handler.postDelayed(sendSafeRunnable, 10000);
        }


        // Persists the in-alarm flag that isInAlarm reads: "on" for true and "off" for false.
        public void setInAlarm(boolean value) {
            if (value) {
                PrefsHelper.setInAlarm(this, "on");
            } else {
                PrefsHelper.setInAlarm(this, "off");
            }
        }

        // Only the stored value "on" counts. A missing or any other value reads as not in alarm.
        public boolean isInAlarm() {
            String result = PrefsHelper.getInAlarm(this);
            return (result != null && result.equals("on"));
        }

        // Returns whether a network is connected or connecting. With showToast it also builds the
        // no-internet notification (id 99), which is shown when none was built before or when
        // notificationAgain is set. A successful check clears the stored notification, so the next
        // outage notifies again.
        public boolean checkNetwork(boolean showToast, boolean notificationAgain) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

            if (!isConnected && showToast) {
                Intent notificationIntent = new Intent(appContext, NotificationActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                    // Remembers the earlier notification to decide whether this one is a repeat.
                    Notification shownNotification = activeNotification;
                    activeNotification = new NotificationCompat.Builder(appContext)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle(getString(R.string.txt_amicimi))
                            .setContentText(getString(R.string.txt_no_internet))
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.txt_no_internet)))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .build();


                    if (shownNotification == null || notificationAgain) {
                        notificationManager.notify(99, activeNotification);
                    }
            }

            if (isConnected)
                activeNotification = null;

            return isConnected;
        }

        // Listens to the accelerometer at normal rate and starts the no-movement countdown. Shakes
        // and falls are then handled in onSensorChanged.
        public void registerSensors() {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            startNoMovementTimer();
        }

        // Stops the sensor and cancels all three timers, so neither inactivity nor a fall can
        // trigger an alarm afterwards. lastShakeTime is reset for the next registration.
        public void unregisterSensors() {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }

            if (noMovementTimer != null) {
                noMovementTimer.cancel();
            }

            if (fallTimer != null) {
                fallTimer.cancel();
            }

            if (waitFallTimer != null) {
                waitFallTimer.cancel();
            }

            lastShakeTime = 0;
        }

        // A shake calls this with false, which only cancels the fall countdown.
        private void cancelFallTimer(boolean restartFall) {
            if (fallTimer != null) {
                fallTimer.cancel();
            }

            if (restartFall)
                startFallTimer();
        }

        // Any running fall countdown is cancelled, then a new 5-second one is created on the main
        // looper, since a CountDownTimer delivers its callbacks through the looper of the thread
        // that creates it. If no shake cancels it, it ends in triggerAlarm.
        private void startFallTimer() {
            if (fallTimer != null) {
                fallTimer.cancel();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fallTimer = new CountDownTimer(1000 * 5, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            Timber.d("Accelerometer falling ALARM");
                            showToast("Falling ALARM");
                            triggerAlarm();
                        }
                    };
                    fallTimer.start();
                }
            });
        }

        // The 5 s wait after free fall before the fall countdown. A full sequence is free fall, 5
        // s wait, then 5 s countdown and alarm, and only shakes during the second window prevent
        // the alarm.
        private void startWaitFallTimer() {
            if (waitFallTimer != null) {
                waitFallTimer.cancel();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    waitFallTimer = new CountDownTimer(1000 * 5, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            Timber.d("Accelerometer wait falling done");
                            startFallTimer();
                            showToast("Wait falling done");
                        }
                    };
                    waitFallTimer.start();
                }
            });
        }

        // The countdown is recreated on the main looper for the same reason as the fall timer.
        // Every shake cancels and restarts it.
        private void startNoMovementTimer() {
            if (noMovementTimer != null) {
                noMovementTimer.cancel();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                    // The countdown length is the smart alarm's transport type taken as minutes,
                    // so a value of 10 raises the alarm after 10 min without a shake. Each detected
                    // shake restarts it from full length.
                    noMovementTimer = new CountDownTimer(60 * 1000L * smartAlarm.getTransportType(), 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            Timber.d("Accelerometer no movement ALARM");
                            triggerAlarm();
                        }
                    };
                    noMovementTimer.start();
                }
            });

        }

        // Takes the acceleration magnitude in m/s², which is about 9.8 at rest. Above 40 only
        // shows a toast. Between 0 and 1.6 counts as free fall: (0.5, 0.5, 0.8) gives √1.14 ≈ 1.07
        // and starts the wait timer. Each low sample restarts that wait.
        private void checkFall(float xValue, float yValue, float zValue) {
            double totalValue = Math.sqrt((xValue * xValue) + (yValue * yValue) + (zValue * zValue));

            if (totalValue > 40) {
                Timber.d("Accelerometer fall gravity: Sudden drop");

                showToast("sudden drop");
            }
            if (0 < totalValue && totalValue < 1.6) {
                Timber.d("Accelerometer fall gravity: Falling");
                startWaitFallTimer();

                showToast("FALLING");
            }
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float xValue = sensorEvent.values[0];
                float yValue = sensorEvent.values[1];
                float zValue = sensorEvent.values[2];

                SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                // Fall detection runs only for smart alarms whose location type is 3.
                if (smartAlarm.getLocationReached() == 3) {
                    //falling detection
                    checkFall(xValue, yValue, zValue);
                }

                //shaking detection with interval of minimal 100 ms
                long currentTime = System.currentTimeMillis();
                // Samples closer than 100 ms to the previous processed one are ignored, and the
                // stored previous values are not updated for them.
                if (currentTime - lastShakeTime > 100) {
                    long timeDiff = currentTime - lastShakeTime;
                    lastShakeTime = currentTime;

                    // Speed is the change in the sum of the axes, divided by the elapsed ms, times
                    // 10000. A sum going from 9.8 to 12.3 in 100 ms gives 2.5 / 100 × 10000 = 250.
                    // The smart alarm's radius field is the shake threshold.
                    float speed = Math.abs(xValue + yValue + zValue - lastAccelX - lastAccelY - lastAccelZ) / timeDiff * 10000;
                    if (speed > smartAlarm.getRadius()) {
                        Timber.d("Accelerometer SHAKE");
                        startNoMovementTimer();
                        cancelFallTimer(false);
                    }

                    lastAccelX = xValue;
                    lastAccelY = yValue;
                    lastAccelZ = zValue;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Epoch seconds of the running alarm, or 0 for none. resumeAlarm needs a nonzero value to
        // resume.
        private void saveStartTime(long time) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("startTime", time);
            editor.apply();
        }

        public long getStartTime() {
            return prefs.getLong("startTime", 0);
        }

        public static Context getAppContext() {
            return AmicimiApplication.appContext;
        }

        // Marks the smart alarm timer active and schedules its first tick 1 s later.
        public void startAlarmPolling() {
            alarmTimerActive = true;
            pollHandler.postDelayed(alarmPollRunnable, 1000);
        }

        // While now ≤ start + duration, the remaining seconds are shown and the next tick is
        // scheduled. With start 1000 and duration 600, ticks continue through second 1600, and the
        // first tick after that runs the expiry branch.
        public void checkAlarmTimeout() {
            if (alarmTimerActive) {
                SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                long now = (int) (System.currentTimeMillis() / 1000L);

                if (now <= smartAlarm.getStartTimestamp() + smartAlarm.getDuration()) {
                    if (homeActivity != null) {
                        int endTime = smartAlarm.getStartTimestamp() + smartAlarm.getDuration();
                        int remainTime = endTime - (int) (System.currentTimeMillis() / 1000L);

                        homeActivity.updateSmartAlarmProgress(remainTime);
                    }

                    pollHandler.postDelayed(alarmPollRunnable, 1000);
                } else {
                    // Expiry outcome. A location condition "on" with type 2 (still inside the
                    // zone) counts as safe. Scenario "type5" counts as safe too. Any other
                    // non-empty scenario raises the alarm, and an empty scenario, such as one
                    // already cleared, does nothing.
                    if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 2) {
                        sendSafeNotification(false);
                    } else if (smartAlarm.getAlarmType().equals("type5")) {
                        sendSafeNotification(fakeCallActivity != null);
                    } else if (!smartAlarm.getAlarmType().equals("")) {
                        triggerAlarm();
                    }

                    // The location service is stopped only when no real alarm is running, because
                    // the real alarm uses the same googleApiClient.
                    if (!isInAlarm() && googleApiClient != null) {
                        stopSmartAlarmService("SA");
                        googleApiClient.disconnect();
                    }

                    alarmTimerActive = false;
                    if (homeActivity != null) {
                        homeActivity.updateSmartAlarmProgress(0);
                    }

                    // Accelerometer monitoring ends with the smart alarm in every expiry case.
                    appInstance.unregisterSensors();
                }
            }
        }


        // Ends the smart alarm as safe. It stops the flow, clears the stored alarm, tells the home
        // screen, and posts the "safe home" notification with id 1.
        private void sendSafeNotification(boolean finishCall) {
            stopSmartAlarmFlow(finishCall);

            clearSmartAlarm();

            if (homeActivity != null) {
                homeActivity.showAlarmStoppedToast();
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(this.getResources().getString(R.string.txt_amicimi))
                    .setContentText(this.getResources().getString(R.string.txt_safe_home));


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, NotificationActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


            mBuilder.setContentIntent(contentIntent);


            mNotificationManager.notify(1, mBuilder.build());
        }

        // Closes the fake call screen if one is showing. The reference is kept until
        // sendFakeCallResult clears it.
        public void finishFakeCall() {
            if (fakeCallActivity != null)
                fakeCallActivity.finish();
        }

        // Does nothing during a real alarm. Otherwise it shows a fake call first, giving the user
        // 30 s to respond before escalation.
        public void triggerAlarm() {
            if (!isInAlarm()) {
                startFakeCall();
            }
        }

        // Sensors are stopped so no further shake or fall restarts the timers. A new fake call
        // screen opens only if none is open, and only then is the countdown started.
        private void startFakeCall() {
            unregisterSensors();
            if (fakeCallActivity == null) {
                Intent fakeCallIntent = new Intent(this, FakeCallActivity.class);
                fakeCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(fakeCallIntent);

                startFakeCallTimer();
            }
        }

        public void cancelFakeCallTimer() {
            if (fakeCallTimer != null) {
                fakeCallTimer.cancel();
            }
        }

        // Not started during a real alarm. Each tick passes the remaining whole seconds to the
        // fake call screen. On finish it closes the code and fake call screens and reports "ANOK",
        // which escalates through sendFakeCallResult into startAlarm.
        public void startFakeCallTimer() {
            if (!isInAlarm()) {
                if (fakeCallTimer != null) {
                    fakeCallTimer.cancel();
                }

                fakeCallTimer = new CountDownTimer(1000 * 30, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if (fakeCallActivity != null)
                            fakeCallActivity.showElapsedSeconds((int) (millisUntilFinished / 1000L));
                    }

                    public void onFinish() {
                        Timber.d("Fake call timeout!");
                        if (codeActivity != null) {
                            codeActivity.finish();
                            codeActivity = null;
                        }
                        if (fakeCallActivity != null) {
                            try {
                                // Guarded so that a failure while stopping the ringtone or
                                // removing callbacks still lets the screen close and the result be
                                // sent.
                                fakeCallActivity.ringtonePlayer.stop();
                                fakeCallActivity.handler.removeCallbacks(fakeCallActivity.vibrateRunnable);
                                fakeCallActivity.handler.removeCallbacks(fakeCallActivity.ringtoneRunnable);
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                            fakeCallActivity.finish();
                        }

                        sendFakeCallResult("ANOK");
                    }
                };
                fakeCallTimer.start();
            }
        }

        public void openHomeActivity() {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(mainIntent);
        }

        // Refreshes the home screen's alert list and sets every pending row to state "S". It
        // starts no tasks; sending is done by sendQueueInfo.
        public void sendQueuedAlerts() {
            if (homeActivity != null) {
                homeActivity.refreshAlerts();
            }

            ArrayList<AlertRecord> pendingAlerts = AlarmDatabase.getInstance().getPendingAlerts();

            if (pendingAlerts.size() > 0) {

                for (int i = 0; i < pendingAlerts.size(); i++) {
                    AlertRecord alert = pendingAlerts.get(i);
                    AlarmDatabase.getInstance().updateAlertState(
                            String.valueOf(alert.getId()),
                            "S");
                }
            }
        }

        // Shows a message the server stored while the app was in the background. The stored text
        // is cleared before the toast is posted, so it appears only once. An empty string means
        // nothing is pending.
        public void showPendingMessage() {

            String message = PrefsHelper.getServerMessage();
            if (!message.equals("")) {
                PrefsHelper.setServerMessage("");
                try {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Timber.e("Couldnt show custom message");
                }
            }
        }

        // In the foreground the message is toasted on the main thread. Otherwise it is stored for
        // showPendingMessage and also posted as notification 87.
        public void sendTestMessage(String message) {
            if (isAppInForeground()) {
                try {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Timber.e("Couldnt show custom message");
                }
            } else {
                // saving custom message
                Timber.d("Sending test custom message");
                PrefsHelper.setServerMessage(message);

                showNotification(message, 87);
            }
        }

        public void removeFromQueue(Long alertId) {
            if (queuedIds.contains(alertId)) {
                queuedIds.remove(alertId);
            }
        }

        // Runs on a new background thread in two passes. First, each pending row not in queuedIds
        // is set to state "S". If at least one update succeeded, the second pass queues each such
        // id and starts the task for its type.
        private void sendQueueInfo() {

            Timber.d("Send queue info");

            new Thread(new Runnable() {
                public void run() {
                    ArrayList<AlertRecord> pendingAlerts = AlarmDatabase.getInstance().getPendingAlerts();
                    if (pendingAlerts.size() > 0) {

                        boolean start = false;

                        for (int i = 0; i < pendingAlerts.size(); i++) {
                            AlertRecord alert = pendingAlerts.get(i);

                            if (!isQueued(alert.getId())) {
                                boolean updated = AlarmDatabase.getInstance().updateAlertState(
                                        String.valueOf(alert.getId()),
                                        "S");

                                if (updated) {
                                    start = true;
                                }
                            }
                        }

                        // Example: rows 5 and 6 are pending and 5 is already queued. Only 6 is
                        // updated, start becomes true, and 6 is added and sent while 5 is skipped.
                        if (start) {

                            for (int i = 0; i < pendingAlerts.size(); i++) {
                                AlertRecord alert = pendingAlerts.get(i);

                                if (!isQueued(alert.getId())) {
                                    queuedIds.add(alert.getId());
                                    // Only "alert", "audio", "sendsafe" and "positionupdatesender"
                                    // rows get a task. Rows of other types are added to queuedIds
                                    // without being sent here. The attempt count is passed as a
                                    // string argument.
                                    if (alert.getAlertType().equals("alert")) {
                                        new LocationSendTask(applicationRef).execute(
                                                alert.getJson(),
                                                alert.getUrl(),
                                                String.valueOf(alert.getId()),
                                                Integer.toString(alert.getAttempts())
                                        );

                                        if (alert.getAttempts() == 1) {
                                            boolean connected = checkNetwork(false, false);
                                            if (connected == false) {
                                            }
                                        }

                                    } else if (alert.getAlertType().equals("audio")) {
                                        new AudioUploadTask(applicationRef).execute(
                                                alert.getJson(),
                                                alert.getUrl(),
                                                alert.getSound(),
                                                String.valueOf(alert.getId()),
                                                Integer.toString(alert.getAttempts()));
                                    } else if (alert.getAlertType().equals("sendsafe")) {
                                        new SafeSendTask(applicationRef).execute(
                                                alert.getJson(),
                                                alert.getUrl(),
                                                alert.getSound(),
                                                String.valueOf(alert.getId()),
                                                Integer.toString(alert.getAttempts()));
                                    } else if (alert.getAlertType().equals("positionupdatesender")) {
                                        new PositionUpdateTask(applicationRef).execute(
                                                alert.getJson(),
                                                alert.getUrl(),
                                                String.valueOf(alert.getId()),
                                                Integer.toString(alert.getAttempts()));
                                    }
                                } else {
                                    Timber.d("Queue already sending id: " + alert.getId());
                                }
                            }
                        }
                    }
                }
            }).start();
        }

        public void showToast(String message) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }


        // Schedules ScanService with extra start=yes at a repeating interval. The interval is 5 s
        // by default, or 61 s when the button values reach the checked range and a MAC is stored;
        // in the 61 s case nothing is scheduled on Android N and above.
        public void setAlarmRepeating() {
            Timber.d("setAlarmRepeatingAndStart called");
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(this, ScanService.class);
            intent.putExtra("start", "yes");

            scanPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // default time schedule = 5 sec.
            long time = 5000;

            UserData userData = AlarmDatabase.getInstance().getUserData();

            // Example: major 2, minor 90 with a MAC matches the 61 s branch, and so does major 5
            // with any minor. Major 2, minor 10 falls back to 5 s.
            if (((major >= 2 && minor >= 88) || major >= 5) && !(userData.getMac() == null || userData.getMac().isEmpty())) {
                time = 61000;

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, SystemClock.elapsedRealtime(), time, scanPendingIntent);
                }

            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, SystemClock.elapsedRealtime(), time, scanPendingIntent);

            }

        }

        // Clears the in-alarm flag on the first call after startAlarmRepeating. Later calls do
        // nothing until the next reset.
        public void markScanSetupDone() {
            if (scanSetupDone == false) {
                setInAlarm(false);
                scanSetupDone = true;
            }
        }

        public void markReadyForAlarm() {
            readyForNewAlarm = true;
        }

        // Resets the alarm gates and reloads button data. A linked, listening button gets
        // startScanning and becomes ready for a new alarm 10 s later. Otherwise a bound service is
        // told to stop.
        public void startAlarmRepeating() {
            scanSetupDone = false;

            setInAlarm(false);
            readyForNewAlarm = false;

            UserData userData = AlarmDatabase.getInstance().getUserData();

            minor = userData.getMinor();
            major = userData.getMajor();

            String scanEnabled = userData.getListen();

            if (minor > 0 && major > 0 && scanEnabled.equals("on")) {
                try {
                    // new Handler() binds to the calling thread's looper, so this method must be
                    // called on a looper thread such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("startAlarmRepeating: readyForNewAlarm is set after 10 secs");
                            readyForNewAlarm = true;
                        }
                    }, 10 * 1000);

                    Timber.d("ScanService", "startAlarmRepeating");
                    Timber.d("IPC - AmApp: startAlarmRepeating > startScanningMessage");
                    startScanning();
                } catch (Exception e) {
                    Timber.e("onStartAlarmRepeating start " + e.getMessage());
                }
            } else if (serviceBound) {
                Timber.d("IPC - AmApp: startAlarmRepeating > stopScanningMessage");
                stopScanning(true);
            }
        }


        // If ScanService runs, the pending intent matching the one from setAlarmRepeating is
        // cancelled; extras do not count in PendingIntent matching, so the missing start extra
        // does not matter. For a linked, listening button that is ready or not in state "done", it
        // sends stop, stop again with init when bound, and start one second later.
        public void restartScanService() {
            if (AppUtils.isServiceRunning(ScanService.class, this)) {
                this.getPackageManager();
                Intent scanServiceIntent = new Intent(this, ScanService.class);
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, scanServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                Timber.d("startScanning Stopped service");
            } else {
                Timber.d("startScanning Did not stop service");
            }

            UserData userData = AlarmDatabase.getInstance().getUserData();
            minor = userData.getMinor();
            major = userData.getMajor();
            boolean scanON = userData.getListen().equals("on");

            if (minor > 0 && major > 0 && scanON) {
                if (readyForNewAlarm || !userData.getState().equals("done")) {
                    try {
                        Timber.d("startScanning stop scanning");
                        Timber.d("IPC - AmApp: restartScanService > stopScanningMessage 1");
                        stopScanning(true);
                    } catch (Exception e) {
                        Timber.e("restartScanService: " + e.getMessage());
                    }

                    if (serviceBound && scanON) {
                        Timber.d("IPC - AmApp: restartScanService > stopScanningMessage 2");
                        stopScanning(true);
                        Timber.d("IPC - AmApp: restartScanService > initStartMessage");
                        sendInitStart();
                    }

                    // The start is posted to the main looper and delayed another second, so it
                    // follows the stop and init commands by at least 1 s.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable scanStart = new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Timber.d("ScanService", "restartScanService");
                                        Timber.d("IPC - AmApp: restartScanService > startScanningMessage");
                                        startScanning();
                                    } catch (Exception e) {
                                        Timber.e("restartScanService: " + e.getMessage());
                                    }
                                    Timber.d("start scan service started after 1 sec");
                                }
                            }, 1 * 1000);
                        }
                    };

                    mainHandler.post(scanStart);
                }
            }
        }

        // Sends a stop that also stops GATT, but only while bound.
        public void stopScanService() {
            if (serviceBound) {
                Timber.d("IPC - AmApp: stopScanService > stopScanningMessage");
                stopScanning(true);
            }
        }

        // Entering a beacon region tries to start an alarm. startAlarm's gates decide whether one
        // actually starts.
        public void onEnterRegion(Region region) {
            Timber.d("Got a didEnterRegion call on Application");
            startAlarm();
        }

        // Opens the home screen only when the state is "home", no alarm runs and no home screen is
        // registered.
        public void openHomeIfIdle() {
            UserData userData = AlarmDatabase.getInstance().getUserData();
            if (userData.getState().equals("home") && !isInAlarm() && homeActivity == null) {
                Intent mainIntent = new Intent(this, HomeActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(mainIntent);
            }
        }

        // Alarm mode 0 plays the sound on the music stream with one short vibration. Mode 1 only
        // vibrates three pulses. Any other value does nothing.
        public void playAlarmSound() {

            int notificationMode = PrefsHelper.getAlarmNotification();

            if (notificationMode == 0) {
                audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                // The current music volume is saved in AppUtils.savedMusicVolume so the completion
                // listener can restore it. AppUtils.alarmSoundPlaying stays true while the sound
                // plays.
                AppUtils.savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                AppUtils.alarmSoundPlaying = true;

                alarmPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.oxygen);

                // restore the previous volume once the sound has played
                alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppUtils.savedMusicVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        AppUtils.alarmSoundPlaying = false;
                    }
                });

                // The player volume is set after start, so the sound plays at 0.15 of the raised
                // stream volume.
                alarmPlayer.start();
                alarmPlayer.setVolume(0.15f, 0.15f);

                // Waits 100 ms, then vibrates for 1000 ms; -1 means the pattern is not repeated.
                long[] pattern = {100, 1000};
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
            }

            if (notificationMode == 1) {
                // Three 1-second pulses with 100 ms gaps, played once.
                long[] pattern = {100, 1000, 100, 1000, 100, 1000};
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
            }
        }

        // Starts a real alarm. It sets the flags, opens the alarm screen or the test flow, posts
        // notification 98, connects location, records audio in chunks, starts Twilio and sends the
        // first status. When the gates refuse, scanning is restarted instead.
        public void startAlarm() {

            AppUtils.alarmSoundPlaying = false;

            UserData userData = AlarmDatabase.getInstance().getUserData();
            String state = userData.getState();
            Timber.d("inAlarm: " + isInAlarm());
            Timber.d("readyForNewAlarm: " + readyForNewAlarm);
            Timber.d("state: " + state);

            sendLog("starting alarm with inAlarm: " + isInAlarm() + "; readyForNewAlarm: " + readyForNewAlarm + "; state: " + state);

            // Proceeds only when not already in alarm, ready (or state "donealarm"), not in setup
            // and no alarm screen is registered. Example: state "home", ready, not in alarm
            // passes; state "setup" does not.
            if ((!isInAlarm() && (readyForNewAlarm || state.equals("donealarm")) &&
                    !state.equals("setup")) &&
                    alarmActivity == null) {

                // The "done" states pass the gate but return here without starting anything.
                if (state.equals("doneshort") || state.equals("donelong") || state.equals("done")) {
                    return;
                }

                if (minor > 0 && major > 0) {
                    if (serviceBound) {
                        Timber.d("IPC - AmApp: startAlarm > stopScanningMessage 1");
                        // Scanning is stopped with stopGatt false, leaving the GATT link up during
                        // the alarm.
                        stopScanning(false);
                    }
                }

                alertSent = false;
                alarmProgress = 0;

                setInAlarm(true);
                alarmActive = true;
                readyForNewAlarm = false;

                // The server alert id is cleared. setAlarmStatus stores it once the server
                // answers. Meanwhile int_alert_id, the start time in seconds, identifies this
                // alarm in the JSON.
                PrefsHelper.setAlertId(this, "");
                lastLocation = null;
                PrefsHelper.setLocationString(this, "");

                PrefsHelper.setIntAlertId(this, System.currentTimeMillis() / 1000L);
                // Together with a stored alert id, this nonzero start time lets resumeAlarm
                // restore the alarm after a restart.
                saveStartTime(System.currentTimeMillis() / 1000L);
                PrefsHelper.setAudioId(this, "");
                PrefsHelper.setAudioUrl(this, "");
                PrefsHelper.setAudioStartTimestamp(this, 0);
                PrefsHelper.setAudioStopTimestamp(this, 0);
                PrefsHelper.setAudioPublicUrl(this, "");
                PrefsHelper.setHasCalledTwilioOutgoing(false);
                Timber.d("Ask to start alarm from Application: " + userData.getState());

                informBuddies = userData.getSecuritas();

                // State "donealarm" opens the test flow in StartActivity with the button data and
                // becomes "testalarm". Any other state opens the alarm screen, preceded by the
                // home screen when the state is empty, and becomes "alarm".
                if (state.equals("donealarm")) {
                    Intent startIntent = new Intent(this, StartActivity.class);
                    startIntent.putExtra("type", userData.getState());
                    startIntent.putExtra("minor", minor);
                    startIntent.putExtra("major", major);
                    startIntent.putExtra("MAC", userData.getMac());
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(startIntent);

                    userData.setState("testalarm");
                } else {
                    if (userData.getState().equals("")) {
                        Intent mainIntent = new Intent(this, HomeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(mainIntent);
                    }


                    Intent alarmIntent = new Intent(this, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(alarmIntent);

                    userData.setState("alarm");
                }


                // The ongoing-alarm notification uses id 98, separate from 1 (safe), 99 (no
                // internet), 87 and 97.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, NotificationActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

                alarmNotification = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(getResources().getString(R.string.txt_amicimi))
                        .setContentText(getResources().getString(R.string.txt_alarm_txt0))
                        .setContentIntent(pendingIntent)
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(98, alarmNotification);

                // Location runs only with fine permission. onConnected then requests updates, and
                // each fix is sent through onLocationChanged.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    ensureClients();
                    googleApiClient.connect();
                }

                audioFilePath = getFilesDir() + "/audiorecordtest.m4a";

                try {


                    // Recording requires microphone permission. A start failure is only logged and
                    // recording is still marked true, so the 15-second timeout still runs stop and
                    // upload.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {


                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setOutputFile(audioFilePath);
                        mediaRecorder.setAudioSamplingRate(44100);
                        mediaRecorder.setAudioEncodingBitRate(64000);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        mediaRecorder.prepare();

                        try {
                            mediaRecorder.start();
                        } catch (Exception e) {
                            Timber.e("" + ((e.getMessage() == null) ? "null" : e.getMessage()));
                        }

                        recording = true;

                        handler.postDelayed(recordingTimeoutRunnable, 1000 * 15);
                        alarmStartTime = System.currentTimeMillis() / 1000L;
                    }


                } catch (java.io.IOException e) {
                    Timber.e(e.getMessage());
                }

                // start Twilio call
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    stopTwilioCall();
                    startTwilioCall();
                }


                // Status "1" on a background thread. Because alarmActive was just set, this first
                // message is event_id 1 with the medical data.
                sendAlarmStatus("1");
            } else {
                // When the alarm is refused, a bound scanner is stopped and restarted if listening
                // is on and no alarm runs, so scanning continues after the ignored trigger.
                if (serviceBound) {
                    Timber.d("IPC - AmApp: startAlarm > stopScanningMessage 2");
                    stopScanning(true);

                    Timber.d("ScanService", "startAlarm");
                    if (userData.getListen().equals("on")) {
                        if (!isInAlarm()) {
                            Timber.d("IPC - AmApp: startAlarm > startScanningMessage");
                            startScanning();
                        }
                    }
                }
            }
        }

        // recording is cleared before stopping, so the startNewRecording call from uploadRecording
        // does not begin another chunk. Clearing the handler also drops the pending timeout and
        // the send-safe and network posts.
        public void stopRecording() {
            recording = false;
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    uploadRecording();
                }
            } catch (Exception e) {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }


            // Clear the recordingTimeoutRunnable
            handler.removeCallbacksAndMessages(null);
        }

        // Ends a real alarm. It stops Twilio and location, optionally sends status "0", restarts
        // scanning after 10 s, uploads the last audio chunk, closes the alarm screen, resets flags
        // and audio preferences, and returns to the home screen.
        public void stopAlarm(boolean sendStatus) {

            stopTwilioCall();

            alarmProgress = 0;
            if (sendStatus) {
                sendAlarmStatus("0");
            }

            if (googleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.disconnect();
            }

            googleApiClient = null;

            Timber.d("stop Alarm major:" + major + " minor: " + minor);
            // With a linked button, scanning is stopped now and restarted after 10 s if listening
            // is on. Readiness for a new alarm is restored at the same moment, so a re-trigger
            // within 10 s is ignored.
            if (minor > 0 && major > 0) {
                Timber.d("IPC - AmApp: stopAlarm > stopScanningMessage");
                stopScanning(true);

                Timber.d("start scanning after stop alarm, but set readyForNewAlarm in 10 sec");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserData userData = AlarmDatabase.getInstance().getUserData();

                        Timber.d("ScanService", "stopAlarm");
                        if (userData.getListen().equals("on")) {
                            Timber.d("IPC - AmApp: stopAlarm > startScanningMessage");
                            startScanning();
                        }
                        readyForNewAlarm = true;
                        Timber.d("set readyForNewAlarm after stop alarm");
                    }
                }, 10 * 1000);
            }


            // Same shutdown as stopRecording, so the final chunk is uploaded and no new chunk
            // starts.
            recording = false;
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    uploadRecording();
                }
            } catch (Exception e) {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }

            if (alarmActivity != null) {
                alarmActivity.clearAlarmAndFinish();
            }

            // Clear the recordingTimeoutRunnable
            handler.removeCallbacksAndMessages(null);

            // Resets the stored state to "home" and clears the alarm flags and the start time, so
            // resumeAlarm will not restart this alarm.
            UserData userData = AlarmDatabase.getInstance().getUserData();
            userData.setState("home");
            setInAlarm(false);
            alarmActive = false;

            defaultRouting = true;
            smartAlarmFired = false;
            alarmActivity = null;

            openHomeActivity();
            saveStartTime(0);

            PrefsHelper.setAudioId(this, "");
            PrefsHelper.setAudioUrl(this, "");
            PrefsHelper.setAudioStartTimestamp(this, 0);
            PrefsHelper.setAudioStopTimestamp(this, 0);
            PrefsHelper.setAudioPublicUrl(this, "");

            showToast(getString(R.string.txt_alarm__succesfullystopped));
        }

        // The process id is not used; the result is the activity visibility flag.
        public boolean isAlarmChecked(int processId) {
            return isMainActivityVisible();
        }

        // Looks up the name of a process id among the running app processes. It returns "" when
        // the list is null or no entry matches.
        private String getProcessName(final int pid) {
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return "";
            }
            String processName = "";

            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                }
            }

            return processName;
        }

        // Starts the next chunk only while recording is true, reusing the fixed file path that
        // uploadRecording has already copied. Any failure leaves no chunk running and no new
        // timeout posted.
        public void startNewRecording() {
            if (recording) {
                Timber.d("start new sound");
                audioFilePath = getFilesDir() + "/audiorecordtest.m4a";

                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(audioFilePath);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(64000);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();

                    recording = true;
                    handler.postDelayed(recordingTimeoutRunnable, 1000 * 15);
                    alarmStartTime = System.currentTimeMillis() / 1000L;
                } catch (java.io.IOException e) {
                    Timber.e("" + e.getMessage());
                } catch (Exception e) {
                }
            }
        }

        // Runs on a background thread through SendLocationRunnable, because geocoding can block on
        // the network. It builds the alert JSON, stores it as an "alert" row in state "S" and
        // starts LocationSendTask.
        private void sendLocationAlert(String status) {
            try {
                if (lastLocation != null) {

                    List<Address> addresses = null;
                    String errorMessage = "";
                    try {
                        // Up to one address is requested. I/O or coordinate errors are logged and
                        // leave the address string unchanged.
                        addresses = geocoder.getFromLocation(
                                lastLocation.getLatitude(),
                                lastLocation.getLongitude(),
                                1);
                    } catch (IOException ioException) {
                        // Catch network or other I/O problems.
                        errorMessage = "Service not available";
                        Timber.e(errorMessage, ioException);
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // Catch invalid latitude or longitude values.
                        errorMessage = "Invalid lat/long used";
                        Timber.e(errorMessage + ". " +
                                "Latitude = " + lastLocation.getLatitude() +
                                ", Longitude = " +
                                lastLocation.getLongitude(), illegalArgumentException);
                    }

                    if (addresses == null || addresses.size() == 0) {
                        if (errorMessage.isEmpty()) {
                            Timber.e("" + getString(R.string.no_address_found));
                        }
                    } else {
                        Address address = addresses.get(0);
                        ArrayList<String> addressFragments = new ArrayList<String>();

                        // Address lines are joined with ", ", so "Main St 1" and "1000 City"
                        // become "Main St 1, 1000 City". The string is saved and reused when a
                        // later lookup fails.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                        Timber.i(getString(R.string.address_found));

                        PrefsHelper.setLocationString(this, TextUtils.join(", ", addressFragments));
                    }
                }

                UserData userData = AlarmDatabase.getInstance().getUserData();


                JSONObject jsonObj = new JSONObject();
                try {


                    // Both flags are inverted: a UserData value "on" sends 0 and anything else
                    // sends 1. The same holds for is_test below.
                    if (userData.getSecuritas().equals("on")) {
                        jsonObj.put("inform_buddies", 0);
                    } else {
                        jsonObj.put("inform_buddies", 1);
                    }

                    if (userData.getTest().equals("on")) {
                        jsonObj.put("is_test", 0);
                    } else {
                        jsonObj.put("is_test", 1);
                    }

                    Timber.d("appState", userData.getState());
                    // in_flow 1 marks messages sent during the test flow.
                    if (userData.getState().equals("testalarm") || userData.getState().equals("donealarm")) {
                        jsonObj.put("in_flow", 1);
                    }

                    jsonObj.put("api_key", AppUtils.getApiName());
                    jsonObj.put("version", "0.1");
                    jsonObj.put("user_id", appInstance.userId);
                    jsonObj.put("app_id", appInstance.userId);
                    jsonObj.put("auth_token", appInstance.authToken);
                    jsonObj.put("button_id", 2);
                    jsonObj.put("app_version", AppUtils.getAppVersionCode());
                    if (!PrefsHelper.getAlertId(this).equals("")) {
                        jsonObj.put("alert_id", PrefsHelper.getAlertId(this));
                    }
                    if (PrefsHelper.getIntAlertId(this) > 0) {
                        jsonObj.put("int_alert_id", Long.toString(PrefsHelper.getIntAlertId(this)));
                    }

                    jsonObj.put("status", Integer.valueOf(status));

                    if (smartAlarmFired) {
                        jsonObj.put("smart_alarm_id", smartAlarmId);
                    }

                    // event_id rules: the first message of an alarm is 1 and carries medical data
                    // but no coordinates. Later messages are 2 with coordinates and address. A
                    // stored audio id overrides either with 3, and status "0" overrides everything
                    // with 0.
                    if (alarmActive) {
                        jsonObj.put("event_id", 1);

                        userData = AlarmDatabase.getInstance().getUserData();
                        // Medical info and blood type are joined with " | ". "Diabetes" with "A+"
                        // gives "Diabetes | " + txt_bloodtype + " A+". An empty result is left out
                        // of the JSON.
                        String data = userData.getMedicalInfo();

                        if (data.length() > 0 && !userData.getBloodType().isEmpty())
                            data += " | ";

                        if (!userData.getBloodType().isEmpty())
                            data += getString(R.string.txt_bloodtype) + " " + userData.getBloodType();

                        if (data.length() > 0) {
                            jsonObj.put("data", data);
                        }
                        alarmActive = false;
                    } else {
                        if (lastLocation != null) {
                            jsonObj.put("location_lat", appInstance.lastLocation.getLatitude());
                            jsonObj.put("location_lng", appInstance.lastLocation.getLongitude());
                            if (appInstance.lastLocation.hasAccuracy()) {
                                jsonObj.put("location_ha", appInstance.lastLocation.getAccuracy());
                            }
                        }

                        if (!PrefsHelper.getLocationString(this).equals("")) {
                            jsonObj.put("location_string", PrefsHelper.getLocationString(this));
                        }

                        jsonObj.put("event_id", 2);
                    }

                    if (PrefsHelper.getAudioId(this) != null && !PrefsHelper.getAudioId(this).equals("")) {
                        jsonObj.put("event_id", 3);
                        jsonObj.put("audio_id", PrefsHelper.getAudioId(this));
                        jsonObj.put("audio_url", PrefsHelper.getAudioUrl(this));
                        jsonObj.put("audio_start_timestamp", PrefsHelper.getAudioStartTimestamp(this));
                        jsonObj.put("audio_stop_timestamp", PrefsHelper.getAudioStopTimestamp(this));
                        jsonObj.put("audio_public_url", PrefsHelper.getAudioPublicUrl(this));
                    }

                    if (status.equals("0")) {
                        jsonObj.put("event_id", 0);
                    }

                    jsonObj.put("alert_timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                testMode = userData.getTest();

                SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                // For a normal alarm, test mode "on" selects the receiver URL and otherwise the
                // API "alert" endpoint. For a smart-alarm escalation the receiver URL is used only
                // when defaultRouting is set and smart-alarm securitas is 1.
                String receiverUrl;
                if (!smartAlarmFired) {
                    if (testMode.equals("on")) {
                        receiverUrl = AppUtils.getReceiverUrl();
                    } else {
                        receiverUrl = AppUtils.getApiBaseUrl() + "alert";
                    }
                } else {
                    if (defaultRouting && smartAlarm.getSecuritasEnabled() == 1) {
                        receiverUrl = AppUtils.getReceiverUrl();
                    } else {
                        receiverUrl = AppUtils.getApiBaseUrl() + "alert";
                    }
                }

                // The row is written before sending, so queueRunnable can retry it later. The row
                // id is passed to the task as its third argument.
                long alertId = AlarmDatabase.getInstance().insertAlert("alert", jsonObj.toString(), "", 0, receiverUrl, "S");
                new LocationSendTask(appInstance).execute(jsonObj.toString(), receiverUrl, String.valueOf(alertId));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Carries the status string into a background thread for sendLocationAlert.
        class SendLocationRunnable implements Runnable {
            String status;

            SendLocationRunnable(String statusCode) {
                status = statusCode;
            }

            public void run() {
                sendLocationAlert(this.status);
            }
        }

        // Restores an alarm after a restart. If an alert id and a nonzero start time are stored,
        // it restarts Twilio, screens, location and recording and returns true. Otherwise it
        // clears the in-alarm flag set by onCreate and returns false.
        public boolean resumeAlarm() {

            boolean result = true;

            Timber.d("Check alarm running");
            if (!PrefsHelper.getAlertId(this).equals("") && getStartTime() != 0) {
                Timber.d("Resuming alarm");

                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    stopTwilioCall();
                    startTwilioCall();
                }

                UserData userData = AlarmDatabase.getInstance().getUserData();
                String state = userData.getState();

                setInAlarm(true);
                // alarmActive stays false, so the resumed alarm sends event_id 2 updates rather
                // than a second event_id 1.
                alarmActive = false;
                readyForNewAlarm = false;
                lastLocation = null;
                informBuddies = userData.getSecuritas();

                if (state.equals("donealarm")) {
                    Intent startIntent = new Intent(this, StartActivity.class);
                    startIntent.putExtra("type", userData.getState());
                    startIntent.putExtra("minor", minor);
                    startIntent.putExtra("major", major);
                    startIntent.putExtra("MAC", userData.getMac());
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(startIntent);

                    userData.setState("testalarm");
                } else {
                    if (userData.getState().equals("")) {
                        Intent mainIntent = new Intent(this, HomeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(mainIntent);
                    }


                    Intent alarmIntent = new Intent(this, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(alarmIntent);

                    userData.setState("alarm");
                }

                // The client connects without a permission check here; onConnected checks
                // permissions before requesting updates.
                ensureClients();
                googleApiClient.connect();


                audioFilePath = getFilesDir() + "/audiorecordtest.m4a";

                try {


                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {


                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setOutputFile(audioFilePath);
                        mediaRecorder.setAudioSamplingRate(44100);
                        mediaRecorder.setAudioEncodingBitRate(64000);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        mediaRecorder.prepare();

                        try {
                            mediaRecorder.start();
                        } catch (Exception e) {
                            Timber.e("" + ((e.getMessage() == null) ? "null" : e.getMessage()));
                        }


                        recording = true;

                        handler.postDelayed(recordingTimeoutRunnable, 1000 * 15);
                        alarmStartTime = System.currentTimeMillis() / 1000L;

                    }
                } catch (java.io.IOException e) {
                    Timber.e("oncreate start" + e.getMessage());
                }
            } else {
                setInAlarm(false);
                readyForNewAlarm = true;

                Timber.d("No alarm running");
                result = false;
            }

            return result;
        }

        // Each status message gets its own new thread.
        private void sendAlarmStatus(String status) {
            Thread thread = new Thread(new SendLocationRunnable(status));
            thread.start();
        }


        // Uploads the finished chunk. It records the chunk's start and stop time in the
        // preferences and the JSON, copies the file to a random name, stores an "audio" row and
        // starts AudioUploadTask. It then calls startNewRecording, which continues only while
        // recording is true.
        private void uploadRecording() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("api_key", "AndroidAPI");
                jsonObj.put("version", "0.1");
                jsonObj.put("user_id", userId);
                jsonObj.put("auth_token", authToken);
                jsonObj.put("button_id", 2);
                jsonObj.put("app_version", AppUtils.getAppVersionCode());
                if (!PrefsHelper.getAlertId(this).equals("")) {
                    jsonObj.put("alert_id", PrefsHelper.getAlertId(this));
                }
                jsonObj.put("status", "1");


                if (!PrefsHelper.getLocationString(this).equals("")) {
                    jsonObj.put("location_string", PrefsHelper.getLocationString(this));
                }

                if (lastLocation != null) {
                    jsonObj.put("location_lat", lastLocation.getLatitude());
                    jsonObj.put("location_lng", lastLocation.getLongitude());
                    if (lastLocation.hasAccuracy()) {
                        jsonObj.put("location_ha", lastLocation.getAccuracy());
                    }
                }

                long stopTimestamp = System.currentTimeMillis() / 1000L;

                // Set and send the audio meta data
                PrefsHelper.setAudioStartTimestamp(this, (int) alarmStartTime);
                PrefsHelper.setAudioStopTimestamp(this, (int) stopTimestamp);

                jsonObj.put("audio_start_timestamp", PrefsHelper.getAudioStartTimestamp(this));
                jsonObj.put("audio_stop_timestamp", PrefsHelper.getAudioStopTimestamp(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty or missing file skips the upload, but the next chunk is still started.
            File file = new File(getFilesDir() + "/audiorecordtest.m4a");

            if (file.length() > 0) {

                // 130 random bits in base 32 give a name of up to 26 characters. The copy lets the
                // next chunk overwrite the fixed file while this one uploads.
                SecureRandom random = new SecureRandom();
                String filename = new BigInteger(130, random).toString(32) + ".m4a";

                try {
                    InputStream in = new FileInputStream(new File(getFilesDir() + "/audiorecordtest.m4a"));
                    OutputStream out = new FileOutputStream(new File(getFilesDir() + "/" + filename));

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                long alertId = AlarmDatabase.getInstance().insertAlert("audio", jsonObj.toString(), filename, 0, AppUtils.getApiBaseUrl() + "sendAudio", "S");
                new AudioUploadTask(this).execute(jsonObj.toString(), AppUtils.getApiBaseUrl() + "sendAudio", filename, String.valueOf(alertId));
            }
            // Continues the 15-second chunk cycle; this is a no-op after stopRecording or
            // stopAlarm.
            startNewRecording();
        }

        // Creates either location client only when it is null, so callers can call this repeatedly
        // and get existing clients back.
        private void ensureClients() {

            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }

            // a second client whose callbacks go to the send-safe location handler
            if (fusedLocationClient == null) {
                // The callback is the client's listener, so it must exist before the client is
                // built. It receives the client reference afterwards, when the field below is set.
                locationCallback = new SafeLocationCallback(this, fusedLocationClient);

                AppUtils.safeSent = false;

                fusedLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                        .addConnectionCallbacks(locationCallback)
                        .addOnConnectionFailedListener(locationCallback).build();

                locationCallback.googleApiClient = fusedLocationClient;
            }
        }

        // recording is not changed here, so the upload's startNewRecording starts the next chunk.
        // This is the step the 15-second timeout relies on.
        public void stopRecordingAndUpload()  {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
            try {
                uploadRecording();
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }

        // Stores the server's alert id, which later messages send as alert_id. The first call with
        // nonzero progress and a known peripheral starts the Bluetooth ECG alarm once.
        public void setAlarmStatus(String alarmId) {
            PrefsHelper.setAlertId(this, alarmId);

            if (alertSent == false && alarmProgress != 0 && !PrefsHelper.getFarosPeripheral().equals("")) {
                BluetoothEcgManager.getInstance().setContext(this);
                BluetoothEcgManager.getInstance().reset();
                BluetoothEcgManager.getInstance().startAlarm(alarmId, true, alarmProgress, true);
                alertSent = true;
            }
        }

        // Starts the smart-alarm location service now and sets a one-shot exact wake-up at the end
        // time. Start 1000 s plus duration 900 s fires at 1900 × 1000 ms epoch time.
        public void scheduleSmartAlarm() {

            startSmartAlarmService("SA");

            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);


            Intent intentToFire = new Intent(this, SmartAlarmLocationService.class);

            PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 1, intentToFire, PendingIntent.FLAG_ONE_SHOT);


            SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
            long alarmEnd = (long) smartAlarm.getStartTimestamp() + smartAlarm.getDuration();

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmEnd * 1000, pendingIntent);
        }

        private void startSmartAlarmService(String type) {
            Intent intent = new Intent(getApplicationContext(), SmartAlarmLocationService.class);
            intent.addCategory(type);

            startService(intent);
        }

        private void stopSmartAlarmService(String type) {
            Intent intent = new Intent(getApplicationContext(), SmartAlarmLocationService.class);
            intent.addCategory(type);
            stopService(intent);
        }

        // Saves the server's internal id in the stored smart alarm. A non-numeric id throws
        // NumberFormatException.
        public void setSmartAlarmStatus(String smartAlarmId) {
            SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
            smartAlarm.setInternalId(Integer.parseInt(smartAlarmId));
            AlarmDatabase.getInstance().updateSmartAlarm(smartAlarm);
        }

        // Later alert messages include these while the audio id is non-empty, as event_id 3.
        public void saveAudioStrings(String audioId, String audioUrl, String audioPublicUrl) {
            PrefsHelper.setAudioId(this, audioId);
            PrefsHelper.setAudioUrl(this, audioUrl);
            PrefsHelper.setAudioPublicUrl(this, audioPublicUrl);
        }

        public void setUserId(int id) {
            userId = id;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        // Location updates are requested only with fine or coarse permission. Without either, the
        // connection stays idle.
        @Override
        public void onConnected(Bundle bundle) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.app.ActivityCompat.checkSelfPermission(appInstance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                Timber.d("No location permissions");

            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {

        }

        public boolean isAlarmTimerActive() {
            return alarmTimerActive;
        }

        public void setAlarmTimerActive(boolean active) {
            alarmTimerActive = active;
        }

        // The state decides what to do with a fix. Setup and start screens only show it. Test-flow
        // states and a real alarm store it and send status "1". While a smart alarm timer runs,
        // the zone checks below are applied instead.
        @Override
        public void onLocationChanged(Location location) {

            UserData userData = AlarmDatabase.getInstance().getUserData();
            if (userData.getState().equals("start") || userData.getState().equals("setup")) {
                if (startScreen != null) {
                    startScreen.setLocationOnMap(location);
                }
            } else if (userData.getState().equals("testalarm") || userData.getState().equals("donealarm")) {
                try {
                    lastLocation = location;

                    if (startScreen != null) {
                        startScreen.setLocationOnMap(location);
                    }

                    sendAlarmStatus("1");
                } catch (Exception e) {
                    Timber.d("problem with sending location: " + e.toString());

                }
            } else {
                // A fix during a smart alarm is not sent as an alarm status; the zone checks below
                // handle it.
                if (alarmTimerActive) {
                    //do nothing (checkAlarmTimeout is checking it)
                } else {
                    try {
                        lastLocation = location;
                        sendAlarmStatus("1");
                    } catch (Exception e) {
                        sendLog("problem with sending location: " + e.toString());
                        Timber.d("Amicimi", "problem with sending location: " + e.toString());
                    }

                    try {
                        if (alarmActivity != null) {
                            alarmActivity.updateLocation(location);
                        }

                    } catch (Exception e) {
                        sendLog("problem with setting location on the map: " + e.toString());
                        Timber.d("Amicimi", "problem with setting location on the map: " + e.toString());

                    }
                }
            }

            if (alarmTimerActive) {
                SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                long now = System.currentTimeMillis() / 1000;
                // Position uploads are spaced at least 31 s apart: after a send at second 1000,
                // the next goes out on a fix at 1031 or later.
                if (now > lastPositionUpdate + 30) {
                    sendPositionUpdate(smartAlarm, location);
                }

                //location type 1 means arriving at destination
                if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 1) {
                    // A plain Location holding the target coordinates, used only for distanceTo.
                    Location locationFixed = new Location("dummypicker");

                    locationFixed.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                    locationFixed.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));

                    Timber.d("distance: " + locationFixed.distanceTo(location));

                    float radius = smartAlarm.getRadius();
                    if (locationFixed.distanceTo(location) < radius) {
                        sendSmartAlarmStatus(3);
                        sendPositionUpdate(smartAlarm, location);
                        clearSmartAlarm();

                        if (homeActivity != null) {
                            homeActivity.updateSmartAlarmProgress(0);
                        }

                        if (!isInAlarm() && googleApiClient != null) {
                            googleApiClient.disconnect();
                        }

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                                .setSmallIcon(getNotificationIcon())
                                .setContentTitle(this.getResources().getString(R.string.txt_amicimi))
                                .setContentText(this.getResources().getString(R.string.txt_safe_home));


                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        // Shows the no-internet notification if the device is offline, so the user
                        // knows the status may not have been sent.
                        checkNetwork(true, false);

                        Intent notificationIntent = new Intent(this, NotificationActivity.class);
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder.setContentIntent(contentIntent);

                        mNotificationManager.notify(1, mBuilder.build());

                        alarmTimerActive = false;
                    }
                }
                //location type 0 means leaving the zone
                else if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 0) {
                    Location locationFixed = new Location("dummypicker");

                    locationFixed.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                    locationFixed.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));

                    Timber.d("distance: " + locationFixed.distanceTo(location));

                    float radius = smartAlarm.getRadius();

                    if (locationFixed.distanceTo(location) > radius) {
                        sendSmartAlarmStatus(3);
                        sendPositionUpdate(smartAlarm, location);
                        clearSmartAlarm();

                        if (homeActivity != null) {
                            homeActivity.updateSmartAlarmProgress(0);
                        }

                        if (!isInAlarm() && googleApiClient != null) {
                            googleApiClient.disconnect();
                        }

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                                .setSmallIcon(getNotificationIcon())
                                .setContentTitle(this.getResources().getString(R.string.txt_amicimi))
                                .setContentText(this.getResources().getString(R.string.txt_safe_home));


                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        Intent notificationIntent = new Intent(this, NotificationActivity.class);
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        mBuilder.setContentIntent(contentIntent);

                        mNotificationManager.notify(1, mBuilder.build());

                        checkNetwork(true, false);

                        alarmTimerActive = false;


                    }
                }
                //location type 2: leaving the zone before the end time raises the alarm, after it counts as safe
                else if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 2) {
                    Location locationFixed = new Location("dummypicker");

                    locationFixed.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                    locationFixed.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));

                    Timber.d("distance: " + locationFixed.distanceTo(location));

                    float radius = smartAlarm.getRadius();
                    if (locationFixed.distanceTo(location) > radius) {
                        if ((int) (System.currentTimeMillis() / 1000L) <= smartAlarm.getStartTimestamp() + smartAlarm.getDuration()) {
                            sendSmartAlarmStatus(3);
                            sendPositionUpdate(smartAlarm, location);
                            clearSmartAlarm();

                            if (homeActivity != null) {
                                homeActivity.updateSmartAlarmProgress(0);
                            }

                            if (!isInAlarm() && googleApiClient != null) {
                                googleApiClient.disconnect();
                            }

                            checkNetwork(true, false);

                            alarmTimerActive = false;

                            triggerAlarm();
                        } else {
                            sendSmartAlarmStatus(3);
                            sendPositionUpdate(smartAlarm, location);
                            clearSmartAlarm();

                            if (homeActivity != null) {
                                homeActivity.updateSmartAlarmProgress(0);
                            }

                            if (!isInAlarm() && googleApiClient != null) {
                                googleApiClient.disconnect();
                            }

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentTitle(this.getResources().getString(R.string.txt_amicimi))
                                    .setContentText(this.getResources().getString(R.string.txt_safe_home));


                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            Intent notificationIntent = new Intent(this, NotificationActivity.class);
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            mBuilder.setContentIntent(contentIntent);

                            mNotificationManager.notify(1, mBuilder.build());

                            checkNetwork(true, false);

                            alarmTimerActive = false;
                        }
                    } else {
                        if ((int) (System.currentTimeMillis() / 1000L) > smartAlarm.getStartTimestamp() + smartAlarm.getDuration()) {

                            sendSmartAlarmStatus(3);
                            sendPositionUpdate(smartAlarm, location);
                            clearSmartAlarm();

                            if (homeActivity != null) {
                                homeActivity.updateSmartAlarmProgress(0);
                            }

                            if (!isInAlarm() && googleApiClient != null) {
                                googleApiClient.disconnect();
                            }

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentTitle(this.getResources().getString(R.string.txt_amicimi))
                                    .setContentText(this.getResources().getString(R.string.txt_safe_home));


                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            Intent notificationIntent = new Intent(this, NotificationActivity.class);
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            mBuilder.setContentIntent(contentIntent);

                            mNotificationManager.notify(1, mBuilder.build());

                            checkNetwork(true, false);

                            alarmTimerActive = false;
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }

        // Stores a "positionupdatesender" row and sends it with attempt 0. The timestamp is
        // updated even when the location is null and nothing is sent.
        public void sendPositionUpdate(SmartAlarm smartAlarm, Location location) {
            lastPositionUpdate = System.currentTimeMillis() / 1000;

            JSONObject jsonObj = new JSONObject();
            if (location != null) {

                try {
                    jsonObj.put("api_key", AppUtils.getApiName());
                    jsonObj.put("version", "0.1");
                    jsonObj.put("auth_token", authToken);
                    jsonObj.put("user_id", userId);
                    jsonObj.put("smart_alarm_id", smartAlarm.getAlarmId());
                    jsonObj.put("int_smart_alarm_id", smartAlarm.getInternalId());
                    jsonObj.put("location_lat", location.getLatitude());
                    if (location.hasAccuracy()) {
                        jsonObj.put("location_ha", location.getAccuracy());
                    }
                    jsonObj.put("location_lng", location.getLongitude());
                    jsonObj.put("location_timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
                    jsonObj.put("app_version", AppUtils.getAppVersionCode());
                    // Battery percent comes from the sticky battery broadcast: level 45 with scale
                    // 100 gives 45.0.
                    Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    float batteryPct = (level / (float) scale) * 100;
                    jsonObj.put("battery_level", batteryPct);


                    Timber.d("PositionUpdate", "smart_alarm_id:" + smartAlarm.getAlarmId());
                    Timber.d("PositionUpdate", "id:" + smartAlarm.getId());



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String receiverUrl = AppUtils.getApiBaseUrl() + "positionUpdate";

                long alertId = AlarmDatabase.getInstance().insertAlert("positionupdatesender", jsonObj.toString(), "", 0, receiverUrl, "S");


                new PositionUpdateTask(this).execute(jsonObj.toString(), receiverUrl, String.valueOf(alertId), "0");
            }
        }


        public void setStartActivity(StartActivity activity) {
            startScreen = activity;
        }

        // Registering the home screen sets state "home" and makes the app ready for an alarm. Null
        // sets the state to "".
        public void setHomeActivity(HomeActivity homeScreen) {
            UserData userData = AlarmDatabase.getInstance().getUserData();
            homeActivity = homeScreen;
            if (homeScreen == null) {
                userData.setState("");
            } else {
                userData.setState("home");
                setInAlarm(false);
                readyForNewAlarm = true;
            }
        }


        // Called by ScanService. In state "home" it clears the alarm flag and restarts scanning
        // for a linked, listening button.
        public void setScanService(ScanService scanService) {
            this.scanService = scanService;
            UserData userData = AlarmDatabase.getInstance().getUserData();
            if (userData.getState().equals("home")) {
                setInAlarm(false);
                readyForNewAlarm = true;

                if (userData.getMajor() > 0 && userData.getMinor() > 0 && userData.getListen().equals("on")) {
                    Timber.d("ScanService", "setScanService");

                    Timber.d("IPC - AmApp: setScanService > startScanningMessage");
                    startScanning();

                }
            }
        }


        // Null stops Twilio and sets state "home". A screen sets state "alarm".
        public void setAlarmActivity(AlarmActivity activity) {
            UserData userData = AlarmDatabase.getInstance().getUserData();
            alarmActivity = activity;
            if (activity == null) {
                appInstance.stopTwilioCall();
                userData.setState("home");
            } else {
                userData.setState("alarm");
            }
        }

        public void setSetupActivity(SetupActivity activity) {
            setupActivity = activity;
        }

        // "off" stops a bound scanner. Any other value starts scanning, or when unbound starts the
        // IPC service, binds and reschedules the repeating start.
        public void setListenState(String listenOnOff) {
            scanEnabled = listenOnOff;

            if (scanEnabled.equals("off")) {
                if (serviceBound) {
                    Timber.d("IPC - AmApp: setSetupActivity > stopScanningMessage");
                    stopScanning(true);
                }
            } else {
                AlarmDatabase.getInstance().getUserData();
                Timber.d("ScanService", "setListen");
                if (serviceBound) {
                    Timber.d("IPC - AmApp: setListen > startScanningMessage");
                    startScanning();
                } else {
                    startService(new Intent(this, ScanIPCReceiver.class));
                    bindService(new Intent(this, ScanService.class), scanServiceConnection, Context.BIND_AUTO_CREATE);
                    setAlarmRepeating();
                }
            }
        }

        // For a linked, listening button it starts scanning and blocks new alarms for 10 s.
        // Otherwise it stops a bound scanner only when listening was "on" before.
        public void linkUnlinkButton(int newMajor, int newMinor, String scanOn, String previousState) {
            major = newMajor;
            minor = newMinor;
            scanEnabled = scanOn;

            if (minor > 0 && major > 0 && scanOn.equals("on")) {
                AlarmDatabase.getInstance().getUserData();
                Timber.d("ScanService", "linkUnlinkButton");

                Timber.d("IPC - AmApp: linkUnlinkButton > startScanningMessage");
                startScanning();

                readyForNewAlarm = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("linkUnlinkButton: readyForNewAlarm is set after 10 secs");
                        readyForNewAlarm = true;
                    }
                }, 10 * 1000);
            } else {
                AlarmDatabase.getInstance().getUserData();

                if (previousState.equals("on")) {
                    if (serviceBound) {
                        Timber.d("IPC - AmApp: linkUnlinkButton > stopScanningMessage");
                        stopScanning(true);
                    } else {
                        Timber.e("scanservice was null");
                    }
                }
            }
        }

        // Registers the start screen, sets state "start" unless in the test flow, and connects
        // location so the screen gets fixes.
        public void attachStartActivity(StartActivity startActivity) {
            startScreen = startActivity;
            UserData userData = AlarmDatabase.getInstance().getUserData();
            if (!userData.getState().equals("testalarm")) {
                userData.setState("start");
            }

            ensureClients();
            googleApiClient.connect();
        }

        // Stores the new button values, drops the location client and sets state "agree".
        public void setMajorMinorAgree(int newMajor, int newMinor) {
            major = newMajor;
            minor = newMinor;
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = null;
            AlarmDatabase.getInstance().getUserData().setState("agree");
        }

        // setupActivity must already be registered, because onButtonLinked is called on it.
        // startAlarmRepeating runs 10 s later.
        public void setLinkedButton(int newMajor, int newMinor) {
            major = newMajor;
            minor = newMinor;

            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }

            setupActivity.onButtonLinked();

            if (serviceBound) {
                stopScanning(true);
                Timber.d("IPC - AmApp: setLinkedButton > stopScanningMessage");
            }


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Timber.d("startAlarmRepeating is called after 10 secs");
                    startAlarmRepeating();
                }
            }, 10 * 1000);
        }

        // Disconnects the send-safe client and clears it, so the next ensureClients builds a new
        // one.
        public void releaseScanClient() {
            if (fusedLocationClient != null)
                fusedLocationClient.disconnect();
            fusedLocationClient = null;
        }

        // Stores the counter preference as the battery level and asks the home screen to refresh.
        public void markAlarmBattery() {
            UserData userData = AlarmDatabase.getInstance().getUserData();
            userData.setBattery(PrefsHelper.getCounter(this));
            AlarmDatabase.getInstance().updateUserData(userData);

            if (homeActivity != null) {
                homeActivity.updateBatteryLevel();
            }
        }

        public void refreshHome() {
            if (homeActivity != null) {
                homeActivity.updateBatteryLevel();
            }
        }

        // API levels above 19 get the menu logo icon, lower levels the launcher icon.
        public int getNotificationIcon() {
            boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT > 19);
            return useWhiteIcon ? R.drawable.menu_logo : R.drawable.ic_launcher;
        }

        public boolean isAlarmInProgress() {
            return isInAlarm();
        }

        // The fake call screen is closed first. "OK" ends there. "ANOK" escalates with
        // defaultRouting false. Any other result escalates with routing cleared only when
        // smart-alarm securitas is 0. The status is sent before clearSmartAlarm, because sending
        // needs a nonzero alarm id.
        public void sendFakeCallResult(String result) {

            if (fakeCallActivity != null) {
                fakeCallActivity.finish();
                fakeCallActivity = null;
            }

            if (!result.equals("OK")) {
                if (result.equals("ANOK")) {
                    sendSmartAlarmStatus(4);

                    SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();

                    smartAlarmId = smartAlarm.getAlarmId();
                    defaultRouting = false;
                    clearSmartAlarm();
                    smartAlarmFired = true;

                    if (!isInAlarm()) {
                        startAlarm();
                    }

                } else {

                    sendSmartAlarmStatus(4);

                    SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
                    smartAlarmId = smartAlarm.getAlarmId();
                    if (smartAlarm.getSecuritasEnabled() == 0) {
                        defaultRouting = false;
                    }
                    clearSmartAlarm();

                    smartAlarmFired = true;


                    if (!isInAlarm()) {
                        startAlarm();
                    }
                }
            }
        }

        // Zeroes the stored smart alarm's ids, times, scenario and location, and stops the
        // location service. Radius, transport type and securitas are kept. After this,
        // sendSmartAlarmStatus sends nothing until a new alarm id is stored.
        public void clearSmartAlarm() {

            SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
            smartAlarm.setInternalId(0);
            smartAlarm.setAlarmId(0);
            smartAlarm.setStartTimestamp(0);
            smartAlarm.setLocationString("");
            smartAlarm.setLocationCondition("");
            smartAlarm.setAlarmType("");
            smartAlarm.setDuration(0);
            smartAlarm.setLocationReached(0);
            smartAlarm.setContacts("");
            smartAlarm.setLatitude("");
            smartAlarm.setLongitude("");
            AlarmDatabase.getInstance().updateSmartAlarm(smartAlarm);

            stopSmartAlarmService("SA");
        }

        // Returns without sending when no smart alarm id is stored. Otherwise it stores a
        // "smartalarm" row and starts SmartAlarmSendTask with the scenario, contacts, battery and,
        // for a location condition that is "" or "on", the zone fields.
        public void sendSmartAlarmStatus(int smartAlarmCode) {

            JSONObject jsonObj = new JSONObject();
            try {

                SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
                if (smartAlarm.getAlarmId() == 0) {
                    return;
                }

                jsonObj.put("api_key", AppUtils.getApiName());
                jsonObj.put("version", "0.1");
                jsonObj.put("auth_token", authToken);
                jsonObj.put("user_id", userId);
                jsonObj.put("smart_alarm_id", smartAlarm.getAlarmId());
                jsonObj.put("int_smart_alarm_id", smartAlarm.getInternalId());
                jsonObj.put("status", smartAlarmCode);

                smartAlarm.setStartTimestamp(smartAlarm.getDuration());

                if (smartAlarm.getLocationCondition().equals("") || smartAlarm.getLocationCondition().equals("on")) {
                    jsonObj.put("location_lat", smartAlarm.getLatitude());
                    jsonObj.put("location_lng", smartAlarm.getLongitude());
                    jsonObj.put("location_string", smartAlarm.getLocationString());
                    jsonObj.put("location_type", smartAlarm.getLocationReached());
                    jsonObj.put("radius", smartAlarm.getRadius());
                    jsonObj.put("transport_type", smartAlarm.getTransportType());
                }

                jsonObj.put("scenario", smartAlarm.getAlarmType());
                jsonObj.put("contacts", smartAlarm.getContacts());
                jsonObj.put("securitas", smartAlarm.getSecuritasEnabled());


                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = (level / (float) scale) * 100;
                jsonObj.put("battery_level", batteryPct);
                jsonObj.put("app_version", AppUtils.getAppVersionCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String receiverUrl = AppUtils.getApiBaseUrl() + "smartAlarm";

            long alertId = AlarmDatabase.getInstance().insertAlert("smartalarm", jsonObj.toString(), "", 0, receiverUrl, "S");


            new SmartAlarmSendTask(this).execute(jsonObj.toString(), receiverUrl, String.valueOf(alertId));
        }

        // Location is released only outside a real alarm. Status 0 is sent only if the timer was
        // running, then the alarm is cleared and sensors are stopped. The fake call screen is
        // closed only when finishCall is false.
        public void stopSmartAlarmFlow(boolean finishCall) {
            if (!isInAlarm()) {
                if (googleApiClient != null) {
                    googleApiClient.disconnect();
                }
                googleApiClient = null;
            }

            if (homeActivity != null) {
                homeActivity.updateSmartAlarmProgress(0);
            }

            if (alarmTimerActive)
                sendSmartAlarmStatus(0);
            alarmTimerActive = false;

            clearSmartAlarm();
            if (!finishCall)
                finishFakeCall();
            unregisterSensors();
        }

        // Reports a successful test with the counter as a percentage: a vibration and toast in the
        // foreground, or notification 97 in the background.
        public void markAlarmActive() {
            if (isAppInForeground()) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                v.vibrate(1000);

                try {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.txt_test_succes_notif) + " " + PrefsHelper.getCounter(getApplicationContext()) + "%.", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Timber.e("Couldnt show test succes message");
                }
            } else {
                Timber.d("Sending test succes message 1");
                showNotification(getString(R.string.txt_test_succes_notif) + " " + PrefsHelper.getCounter(this) + "%.", 97);
            }
        }

        // Foreground means an activity of this app is resumed.
        private boolean isAppInForeground() {
            int currentPID = Process.myPid();
            return isAlarmChecked(currentPID);
        }


        // Sends command "sawButton" to the doAction endpoint on a background thread. The outcome
        // is only logged.
        public void sendSawButton() {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("api_key", "AndroidAPI");
                            jsonObj.put("version", "0.1");

                            UserData userData = AlarmDatabase.getInstance().getUserData();

                            jsonObj.put("user_id", userData.getUserId());
                            jsonObj.put("auth_token", userData.getAuthToken());
                            jsonObj.put("command", "sawButton");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "doAction");
                        request.part("body", jsonObj.toString());


                        if (request.ok()) {
                            Timber.d("Saw button sent");
                        } else {
                            Timber.d("Saw button NOT sent");
                        }

                    } catch (Exception e) {
                        Timber.d("Saw button NOT sent, error: " + e.getMessage());
                    }
                }
            }).start();
        }

        // Sends the text as command "sendLog" on a background thread. Failures are only logged, so
        // callers never wait on it.
        public void sendLog(final String log) {
            Timber.d("Send Log: " + log);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("api_key", "AndroidAPI");
                            jsonObj.put("version", "0.1");

                            UserData userData = AlarmDatabase.getInstance().getUserData();

                            jsonObj.put("user_id", userData.getUserId());
                            jsonObj.put("auth_token", userData.getAuthToken());
                            jsonObj.put("command", "sendLog");
                            jsonObj.put("message", log);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "doAction");
                        request.part("body", jsonObj.toString());


                        if (request.ok()) {
                            Timber.d("log sent");
                        } else {
                            Timber.d("log not sent");
                        }

                    } catch (Exception e) {
                        Timber.d("error: " + e);
                    }
                }
            }).start();
        }

        // On API 21 and up, network callbacks rebroadcast the app's own action for
        // connectivityReceiver, which reads the real state from getActiveNetworkInfo.
        @TargetApi(21)
        private void registerNetworkCallback() {
            if (Build.VERSION.SDK_INT >= 21) {

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                connectivityManager.registerNetworkCallback(builder.build(),
                        new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                Intent intent = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
                                intent.putExtra("noConnectivity", true);
                                sendBroadcast(intent);
                            }

                            @Override
                            public void onLost(Network network) {
                                Intent intent = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
                                intent.putExtra("noConnectivity", false);
                                sendBroadcast(intent);
                            }

                        });
            }
        }

        // Ids choose which notification is replaced: 87 for test messages and 97 for test success.
        // The vibration pattern is 100 ms wait, then 1 s.
        public void showNotification(String message, int id) {
            Timber.d("Show notification %s", informBuddies);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, NotificationActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notify = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(getString(R.string.txt_amicimi))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 1000})
                    .build();

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notify);
        }

        // A stored user id above 0 means the user has one.
        public boolean hasUserId() {
            return AlarmDatabase.getInstance().getUserData().getUserId() > 0;
        }

        // Dials at most once per alarm, because startAlarm resets the "called" flag. If Twilio is
        // not initialized, setup starts instead and this number is not dialed.
        public void callTwilioNumber(String number) {

            if (com.twilio.client.Twilio.isInitialized()) {
                if (PrefsHelper.getHasCalledTwilioOutgoing()) {
                    Timber.d("Already called Twilio number!");
                } else {
                    Timber.d("Calling Twilio number...");
                    placeCall(number, true);
                }
            } else {
                startTwilioCall();
            }
        }

        // Twilio Part
        public void startTwilioCall() {

            // Does nothing unless twilioEnabled. The client name is the API name followed by the
            // user id. Initialization then fetches a token and creates or updates the device.
            if (twilioEnabled) {
                UserData userData = AlarmDatabase.getInstance().getUserData();
                twilioToken = new TwilioToken(AppUtils.getApiName() + Integer.toString(userData.getUserId()), true, true);

                twilioAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                initTwilio();
            }
        }

        // Hangs up, stops listening for incoming calls and drops the token and audio manager. The
        // device object itself is kept for reuse.
        public void stopTwilioCall() {
            hangUpCall();


            if (twilioDevice != null) {
                twilioDevice.unlisten();
            }

            twilioToken = null;
            twilioAudioManager = null;

            try {
                if (pendingCall != null) {
                    pendingCall.setConnectionListener(null);
                }
                pendingCall = null;
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }

        // On the first call, initializes Twilio and fetches a token once ready, rebuilding the
        // token if stopTwilioCall cleared it. Later calls fetch with the current token, which must
        // not be null.
        private void initTwilio() {
            if (!com.twilio.client.Twilio.isInitialized()) {

                com.twilio.client.Twilio.initialize(getApplicationContext(), new Twilio.InitListener() {
                    @Override
                    public void onInitialized() {
                        com.twilio.client.Twilio.setLogLevel(android.util.Log.DEBUG);
                        if (twilioToken == null) {
                            UserData userData = AlarmDatabase.getInstance().getUserData();
                            twilioToken = new TwilioToken(AppUtils.getApiName() + Integer.toString(userData.getUserId()), true, true);
                        }
                        fetchTwilioToken(twilioToken);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Amicimi", e.toString());
                    }
                });
            } else {
                fetchTwilioToken(twilioToken);
            }
        }

        // The token URL comes from the amicimi.token_url system property or a built-in default.
        // Query parameters follow the token: outgoing true and client "app42" add
        // allowOutgoing=true&client=app42. On success the token is used to create or update the
        // device; on failure a toast is shown.
        private void fetchTwilioToken(final TwilioToken token) {
            /* Request a new capability token from our application server. */
            Uri.Builder uriBuilder = Uri.parse(System.getProperty("amicimi.token_url", "https://api.app-backend.example/twilio/token_android.php")).buildUpon();

            /* Add query parameters to generate an appropriate capability token. */
            if (token.allowsOutgoing()) {
                uriBuilder.appendQueryParameter("allowOutgoing", (token.allowOutgoing) ? "true" : "false");
            }
            if (token.allowsIncoming() && token.getClientName() != null) {
                uriBuilder.appendQueryParameter("client", token.getClientName());
            }

            /* Send the HTTP GET request and process the response. */
            String tokenUrl = uriBuilder.toString();
            Ion.with(getApplicationContext()).load(tokenUrl).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (e == null) {
                        Log.d("Amicimi", "Capability token retrieved");
                        twilioToken = token;
                        createTwilioDevice(result);
                    } else {
                        Log.e("Amicimi", "Error retrieving token: " + e.toString());
                        Toast.makeText(getApplicationContext(), "Error retrieving token", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Creates the device once, with incoming calls delivered to TwilioBroadCastReceiver. Later
        // tokens only update the existing device.
        private void createTwilioDevice(String token) {
            try {
                if (twilioDevice == null) {
                    twilioDevice = com.twilio.client.Twilio.createDevice(token, TwilioListener.getInstance());
                    Intent intent = new Intent(getApplicationContext(), TwilioBroadCastReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    twilioDevice.setIncomingIntent(pendingIntent);
                } else {
                    twilioDevice.updateCapabilityToken(token);
                }

                Log.d("Amicimi", "Client Name: " + twilioToken.getClientName());
                Log.d("Amicimi", "Outgoing Capability: " + Boolean.toString(twilioToken.allowsOutgoing()));
                Log.d("Amicimi", "Incoming Capability: " + Boolean.toString(twilioToken.allowsIncoming()));
                Log.d("Amicimi", "Library Version: " + com.twilio.client.Twilio.getVersion());
                Log.d("Amicimi", "Capability token set: " + (twilioDevice.getCapabilityToken() != null));
            } catch (Exception e) {
                Log.e("Amicimi", "An error has occured updating or creating a Device: \n" + e.toString());
                Toast.makeText(getApplicationContext(), "Device error", Toast.LENGTH_SHORT).show();
            }
        }

        // Turns the speaker on, drops any active call and makes the pending call active.
        public void acceptCall() {
            if (twilioAudioManager != null) {
                twilioAudioManager.setSpeakerphoneOn(true);
            }
            if (activeCall != null) {
                activeCall.disconnect();
            }

            if (pendingCall != null) {
                pendingCall.accept();
            }
            activeCall = pendingCall;
            pendingCall = null;
        }

        // Turns the speaker off and disconnects the active call.
        private void hangUpCall() {
            if (twilioAudioManager != null) {
                twilioAudioManager.setSpeakerphoneOn(false);
            }
            if (activeCall != null) {
                activeCall.disconnect();
                activeCall = null;
            }
        }

        // Stops recording first so the microphone is free for the call. With
        // navigateToOverviewAfter false the target is a client: "  app7 " becomes "client:app7";
        // with true the number is dialed as given. Without a device only a toast is shown.
        public void placeCall(String telNumber, boolean navigateToOverviewAfter) {
            stopRecording();

            String callTargetName;
            if (!navigateToOverviewAfter) {
                callTargetName = "client:" + telNumber.trim();
            } else {
                callTargetName = telNumber;
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("To", callTargetName);
            if (twilioDevice != null) {
                activeCall = twilioDevice.connect(params, TwilioListener.getInstance());
                PrefsHelper.setHasCalledTwilioOutgoing(true);

                if (twilioAudioManager != null) {
                    twilioAudioManager.setSpeakerphoneOn(true);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No existing device", Toast.LENGTH_SHORT).show();
            }
        }

        // Holds the Twilio client name and the incoming and outgoing flags. fetchTwilioToken turns
        // these into query parameters.
        protected class TwilioToken {
            private boolean allowOutgoing = true;
            private boolean allowIncoming = true;
            private String clientName;

            public TwilioToken(String clientName, boolean allowOutgoing, boolean allowIncoming) {
                this.clientName = clientName;
                this.allowOutgoing = allowOutgoing;
                this.allowIncoming = allowIncoming;
            }

            public String getClientName() {
                return clientName;
            }

            public boolean allowsOutgoing() {
                return allowOutgoing;
            }

            public boolean allowsIncoming() {
                return allowIncoming;
            }
        }
}
