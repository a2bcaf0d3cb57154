/*
 * Runs the app's main screen. It offers a hold-to-trigger alarm button, a side drawer of settings
 * screens, a smart alarm entry point, battery and Bluetooth status, and a toggle that asks a
 * server for its status before switching on. The layout depends on app.isSmallScreen(): the small
 * layout leaves the toggle, battery button, Bluetooth warning and countdown unset, so each method
 * that touches them either null-checks them or tests the same flag first. Holding the activate
 * button for two seconds drives a CountDownTimer that updates the countdown and then starts the
 * alarm through the shared AmicimiApplication, while the rotating background or the debug pulse
 * animators give visual feedback. Background threads report text by sending it to messageHandler,
 * and child screens return through onActivityResult, which dispatches on the "type" extra.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.storage.ViewWeightReader;
import be.elmemex.amicimi.smartalarm.SmartAlarmEditActivity;
import be.elmemex.amicimi.smartalarm.SmartAlarmPickActivity;
import be.elmemex.amicimi.smartalarm.SnoozeActivity;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.PrefsHelper;

import timber.log.Timber;

import com.github.kevinsawicki.http.HttpRequest;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;


import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener so the drawer list, which onCreate points at this activity,
 * delivers row taps straight to onItemClick.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {
    private DrawerLayout drawerLayout;
    private LinearLayout leftDrawer;
    private ListView drawerList;

    /**
     * Assigned only on the large layout; onCreate sets it from whether userState.getSecuritas()
     * equals "on", and the user flips it before any server answer arrives.
     */
    ToggleButton securitasToggle;
    Button batteryButton;
    AmicimiApplication app;
    private Context context;
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper; any thread can
     * send a Message whose obj is a String, and it is shown as a long toast.
     */
    Handler messageHandler;
    TextView versionText;
    private RelativeLayout followMeLayout;
    private View countdownLayout;
    private TextView countdownText;
    private TextView smartAlarmText;
    TextView smartAlarmProgress;
    ImageView smartAlarmImage;
    UserData userState;
    private TextView bluetoothAlert;
    private ImageButton settingsButton;
    private View centerPoint;
    private Button smartAlarmButton;

    // Activate animation varibles
    ImageView circleBg;
    Animation pulseAnimation;
    /**
     * Non-null from an accepted press until ACTION_UP clears it; onFinish cancels it but does not
     * null it, so after the alarm fires a new press is ignored until the finger is lifted.
     */
    private CountDownTimer pressTimer;

    /**
     * Stops a second ACTION_DOWN from starting another timer while a press is still in progress.
     */
    private boolean pressing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // If an instance is already registered with the application, this asks the system to bring
        // HomeActivity to the front with FLAG_ACTIVITY_REORDER_TO_FRONT. This onCreate still runs
        // to the end, and the registration below then points at this instance.
        if (((AmicimiApplication) getApplication()).homeActivity != null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        context = this;

        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each message must carry a String in obj, or the cast throws here.
                final String text = (String) msg.obj;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        };

        app = (AmicimiApplication) getApplication();
        app.setHomeActivity(this);
        // A snapshot of stored user data; onResume and updateBatteryLevel reload it, so later code
        // should not assume this object is the latest.
        userState = AlarmDatabase.getInstance().getUserData();

        // Everything in this branch exists only on the large layout; the small layout leaves these
        // fields null, which is why later methods test isSmallScreen or null-check them.
        if (app.isSmallScreen()) {
            setContentView(R.layout.activity_home_sw);
        } else {
            setContentView(R.layout.activity_home);

            countdownLayout = findViewById(R.id.lin_countdown);
            countdownText = (TextView) findViewById(R.id.txt_countdown);

            securitasToggle = (ToggleButton) findViewById(R.id.toggle_securitas_home);
            if (userState.getSecuritas().equals("on")) {
                securitasToggle.setChecked(true);
            } else {
                securitasToggle.setChecked(false);
            }

            batteryButton = (Button) findViewById(R.id.textBatteryLevelPercentage);
            updateBatteryLevel();

            bluetoothAlert = (TextView) findViewById(R.id.alertBluetooth);

            // The Bluetooth warning is hidden when the adapter is on, or when userState minor and
            // major are both 0. Any exception, such as getDefaultAdapter returning null on
            // hardware without Bluetooth, is only logged and leaves the warning at its layout
            // default.
            try {
                Timber.d("bluetooth state is: " + BluetoothAdapter.getDefaultAdapter().getState());
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON ||
                        (userState.getMinor() == 0 && userState.getMajor() == 0)) {
                    bluetoothAlert.setVisibility(View.GONE);
                } else {
                    bluetoothAlert.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Timber.e("HomeActivity 1: %s", e.getMessage());
            }

            // Register for broadcasts on BluetoothAdapter state change
            try {
                // Registered only in this large-screen branch; onDestroy unregisters under the
                // same isSmallScreen test. The two must stay paired, or unregisterReceiver throws
                // for a receiver that was never registered.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(bluetoothReceiver, filter);
            } catch (Exception e) {
                Timber.e("HomeActivity 2: %s", e.getMessage());
            }

            // Only the GPS provider is tested; if it is off, the user gets a non-cancelable prompt
            // that can open the location settings.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                showGpsDialog();
            }
        }

        // These views are looked up for both layouts, since the smart alarm area, settings button
        // and tutorial target exist on both.
        smartAlarmImage = (ImageView) findViewById(R.id.imgSmartAlarm);
        smartAlarmProgress = (TextView) findViewById(R.id.textSmartAlarmProgress);
        smartAlarmButton = (Button) findViewById(R.id.smart_alarm_button);
        settingsButton = (ImageButton) findViewById(R.id.btnSettings);

        smartAlarmText = (TextView) findViewById(R.id.textSmartAlarm);
        centerPoint = findViewById(R.id.centerPoint);

        // Any non-zero alarm id counts as enabled, matching smartAlarmClicked, so the alarm is
        // rescheduled each time this screen is created.
        if (AlarmDatabase.getInstance().getSmartAlarm().getAlarmId() != 0) {
            app.scheduleSmartAlarm();
        }

        versionText = (TextView) findViewById(R.id.txtVersion);

        followMeLayout = (RelativeLayout) findViewById(R.id.rel_follow_me);

        // Reset per instance, so the trial-expired notice can appear once each time this screen is
        // created.
        trialExpiredShown = false;

        // define the menuitems
        MenuItem[] menuItems;
        // Both arrays must stay aligned with the position checks in onItemClick: the small list
        // drops the two entries at positions 5 and 6, moving tutorial, privacy and terms from 7 to
        // 9 down to 5 to 7.
        if (app.isSmallScreen()) {
            menuItems = new MenuItem[] {
                    new MenuItem(getResources().getString(R.string.txt_settings), R.drawable.menu_settings),
                    new MenuItem(getResources().getString(R.string.txt_personal_info), R.drawable.menu_personal),
                    new MenuItem(getResources().getString(R.string.txt_picture), R.drawable.menu_foto),
                    new MenuItem(getResources().getString(R.string.txt_medical_info), R.drawable.menu_medical),
                    new MenuItem(getResources().getString(R.string.txt_contacts), R.drawable.menu_contact),
                    new MenuItem(getResources().getString(R.string.txt_tutorial), R.drawable.menu_tutorial),
                    new MenuItem(getResources().getString(R.string.txt_privacy_policy), R.drawable.menu_slot),
                    new MenuItem(getResources().getString(R.string.txt_terms), R.drawable.menu_terms)
            };
        } else {
            menuItems = new MenuItem[] {
                    new MenuItem(getResources().getString(R.string.txt_settings), R.drawable.menu_settings),
                    new MenuItem(getResources().getString(R.string.txt_personal_info), R.drawable.menu_personal),
                    new MenuItem(getResources().getString(R.string.txt_picture), R.drawable.menu_foto),
                    new MenuItem(getResources().getString(R.string.txt_medical_info), R.drawable.menu_medical),
                    new MenuItem(getResources().getString(R.string.txt_contacts), R.drawable.menu_contact),
                    new MenuItem(getResources().getString(R.string.txt_smart_alarm_menu), R.drawable.follow_me_menu),
                    new MenuItem(getResources().getString(R.string.txt_buddies), R.drawable.menu_clock),
                    new MenuItem(getResources().getString(R.string.txt_tutorial), R.drawable.menu_tutorial),
                    new MenuItem(getResources().getString(R.string.txt_privacy_policy), R.drawable.menu_slot),
                    new MenuItem(getResources().getString(R.string.txt_terms), R.drawable.menu_terms)
            };
        }

        // Each MenuItem pairs a label with a drawable, and IconTextAdapter renders each one with
        // the settings_list_item layout.
        IconTextAdapter adapter = new IconTextAdapter(this, R.layout.settings_list_item, menuItems);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        drawerList = (ListView) findViewById(R.id.list_view_drawer);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(this);

        new AnimatorSet();

        Intent intent = getIntent();

        // A "first" type shows the configured message and restarts the scan service; "firstLight"
        // shows a different message and does not restart it. In both cases the tutorial runs only
        // on the large layout, because its steps target the toggle and battery button that the
        // small layout never assigns.
        if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("first")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.txt_amicimi_configured)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (!app.isSmallScreen()) {
                                        showTutorial();
                                    }
                                }
                            });

            builder.setTitle(getResources().getString(R.string.app_name));
            AlertDialog alert = builder.create();
            alert.show();

            // Called right after show() returns, so the scan service restarts without waiting for
            // the user to press OK.
            app.restartScanService();
        } else if (intent.getStringExtra("type") != null
                && intent.getStringExtra("type").equals("firstLight")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.txt_amicimilight_configured))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (!app.isSmallScreen()) {
                                        showTutorial();
                                    }
                                }
                            });

            builder.setTitle(getResources().getString(R.string.app_name));
            AlertDialog alert = builder.create();
            alert.show();
        }

        // These fields must be assigned before the touch listener below runs, since it reads them
        // on every event.
        activateButton = (ImageButton) findViewById(R.id.btnActivate);
        permaOne = (RelativeLayout) findViewById(R.id.perma_one);
        permaTwo = (RelativeLayout) findViewById(R.id.perma_two);

        pressing = false;

        // Each event passes through two independent parts. The first runs the two-second hold
        // countdown for every app; the second runs only in debug builds whose app name is
        // "permamed" or "xmark" and drives the pulse animators. Only the second part decides the
        // return value.
        activateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Timber.d("EVENT " + event.getAction());

                // A press starts only when no earlier press is still active; the countdown shows 2
                // at once, since (2000 + 999) / 1000 = 2.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !pressing && pressTimer == null) {
                    pressing = true;

                    Timber.d("Press event 1 - set 2000");
                    updateCountdown(2000);

                    // Ticks roughly every 100 ms over 2000 ms; a tick at 1450 ms left shows 2 and
                    // one at 950 ms shows 1, so the number changes only when a whole-second
                    // boundary is crossed.
                    pressTimer = new CountDownTimer(2000, 100) {
                        @Override
                        public void onTick(long timeLeft) {
                            updateCountdown(timeLeft);
                            Timber.d("Press event 2 - set time: %d", timeLeft);
                        }

                        @Override
                        public void onFinish() {
                            Timber.d("Press event 3 - finish 1");

                            // Holding for the full two seconds replaces any running smart alarm
                            // flow with a regular alarm: the flow is stopped and cleared first,
                            // and then startAlarm runs.
                            Timber.d("Long click started");
                            app.stopSmartAlarmFlow(false);
                            app.clearSmartAlarm();
                            app.startAlarm();

                            // The timer has already finished at this point, but the field stays
                            // set, and that is what blocks a new trigger until ACTION_UP.
                            if (pressTimer != null) {
                                pressTimer.cancel();
                            }

                            updateCountdown(0);
                        }
                    }.start();

                    // Speeds the background rotation up to quickDuration while the button is held.
                    resetCircleAnimation(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateCountdown(0);
                    Timber.d("Press event 3 - finish 2");

                    pressing = false;

                    if (pressTimer != null) {
                        pressTimer.cancel();
                    }
                    pressTimer = null;

                    resetCircleAnimation(false);
                }

                if (app.debugFlag && (app.appName.equals("permamed") || app.appName.equals("xmark"))) {
                    final ImageView innerCircle = (ImageView) findViewById(R.id.perma_inner_1_img);
                    // ViewWeightReader exposes a "weight" property on the inner circle, which the
                    // ObjectAnimator below reads and writes by name.
                    final ViewWeightReader viewWeightReader = new ViewWeightReader(innerCircle);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The animators are static, so each gesture first cancels whatever is
                            // still running, possibly from the opposite gesture, before replacing
                            // it.
                            if (alphaAnimator != null) {
                                alphaAnimator.cancel();
                            }
                            if (permaOneAlphaAnimator != null) {
                                permaOneAlphaAnimator.cancel();
                            }
                            if (permaTwoAlphaAnimator != null) {
                                permaTwoAlphaAnimator.cancel();
                            }
                            if (weightAnimator != null) {
                                weightAnimator.cancel();
                            }

                            // Starts from the current weight rather than a fixed value, so a press
                            // during the shrink grows from wherever the shrink stopped. It grows
                            // to 11 over 1500 ms and, on release, shrinks back to 0.35 over 500
                            // ms.
                            weightAnimator = ObjectAnimator.ofFloat(viewWeightReader, "weight",
                                    viewWeightReader.getWeight(), 11.0f);
                            weightAnimator.setDuration(1500);
                            weightAnimator.start();

                            // Unlike weight, the alpha animators always restart from the fixed
                            // ends minAlpha and maxAlpha, 0.3 and 0.7 by default, so a quick
                            // re-press makes the circles jump back to minAlpha.
                            alphaAnimator = ObjectAnimator.ofFloat(innerCircle, View.ALPHA,
                                    minAlpha, maxAlpha);
                            alphaAnimator.setDuration(1500);
                            alphaAnimator.start();

                            permaOneAlphaAnimator = ObjectAnimator.ofFloat(permaOne, View.ALPHA,
                                    minAlpha, maxAlpha);
                            permaOneAlphaAnimator.setDuration(1500);
                            permaOneAlphaAnimator.start();

                            permaTwoAlphaAnimator = ObjectAnimator.ofFloat(permaTwo, View.ALPHA,
                                    minAlpha, maxAlpha);
                            permaTwoAlphaAnimator.setDuration(1500);
                            permaTwoAlphaAnimator.start();

                            // Tilts the button to -20 degrees over 750 ms; the release branch
                            // turns it back from -20 to 0 over the same time.
                            buttonRotationAnimator = ObjectAnimator.ofFloat(activateButton, "rotation",
                                    0.0f, -20.0f);
                            buttonRotationAnimator.setDuration(750);
                            buttonRotationAnimator.start();

                            // Returning true consumes the event in this branch, so the button's
                            // own touch handling does not receive it.
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (alphaAnimator != null) {
                                alphaAnimator.cancel();
                            }
                            if (permaOneAlphaAnimator != null) {
                                permaOneAlphaAnimator.cancel();
                            }
                            if (permaTwoAlphaAnimator != null) {
                                permaTwoAlphaAnimator.cancel();
                            }
                            if (weightAnimator != null) {
                                weightAnimator.cancel();
                            }
                            if (buttonRotationAnimator != null) {
                                buttonRotationAnimator.cancel();
                            }

                            weightAnimator = ObjectAnimator.ofFloat(viewWeightReader, "weight",
                                    viewWeightReader.getWeight(), 0.35f);
                            weightAnimator.setDuration(500);
                            weightAnimator.start();

                            alphaAnimator = ObjectAnimator.ofFloat(innerCircle, View.ALPHA,
                                    maxAlpha, minAlpha);
                            alphaAnimator.setDuration(500);
                            alphaAnimator.start();

                            permaOneAlphaAnimator = ObjectAnimator.ofFloat(permaOne, View.ALPHA,
                                    maxAlpha, minAlpha);
                            permaOneAlphaAnimator.setDuration(500);
                            permaOneAlphaAnimator.start();

                            permaTwoAlphaAnimator = ObjectAnimator.ofFloat(permaTwo, View.ALPHA,
                                    maxAlpha, minAlpha);
                            permaTwoAlphaAnimator.setDuration(500);
                            permaTwoAlphaAnimator.start();

                            buttonRotationAnimator = ObjectAnimator.ofFloat(activateButton, "rotation",
                                    -20.0f, 0.0f);
                            buttonRotationAnimator.setDuration(750);
                            buttonRotationAnimator.start();

                            return true;
                    }
                }

                // Outside the debug branch, the event goes on to the button's normal touch
                // handling.
                return false;
            }
        });

        LinearLayout permaInnerOne = (LinearLayout) findViewById(R.id.perma_inner_1);
        LinearLayout permaInnerTwo = (LinearLayout) findViewById(R.id.perma_inner_2);

        circleBg = (ImageView) findViewById(R.id.circle_bg);

        // The pulse layouts and the circle rotation are alternatives. The two debug variants hide
        // circleBg and give each pulse layout its own layout animation; all other builds hide the
        // four pulse views and start the rotation.
        if (app.debugFlag && (app.appName.equals("permamed") || app.appName.equals("xmark"))) {
            // batteryButton exists only on the large layout, hence the screen-size test before its
            // color is changed; a maxAlpha of 0.5 also lowers the peak of every alpha animator in
            // the touch listener.
            if (app.appName.equals("xmark") && !app.isSmallScreen()) {
                maxAlpha = 0.5f;
                batteryButton.setTextColor(Color.BLACK);
            }

            circleBg.setVisibility(View.GONE);

            LayoutAnimationController animationController =
                    AnimationUtils.loadLayoutAnimation(
                            this, R.anim.pulse_layout_animation);
            permaOne.setLayoutAnimation(animationController);


            LayoutAnimationController animationControllerTwo =
                    AnimationUtils.loadLayoutAnimation(
                            this, R.anim.pulse_layout_animation_2);
            permaTwo.setLayoutAnimation(animationControllerTwo);
        } else {
            permaOne.setVisibility(View.GONE);
            permaTwo.setVisibility(View.GONE);
            permaInnerOne.setVisibility(View.GONE);
            permaInnerTwo.setVisibility(View.GONE);

            // startCircleAnimation creates circleAnimator, and resetCircleAnimation then restarts
            // it from its current value at slowDuration; without the first call the reset would
            // find circleAnimator null and do nothing.
            startCircleAnimation();
            resetCircleAnimation(false);
        }

        // Find the package manager
        PackageManager packageManager = getPackageManager();
        // Stays empty if the package lookup fails, so the version label is blank instead of
        // showing a partial string.
        String versionString = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionString = getResources().getString(R.string.txt_version) + " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(versionString);

        // Requests fine location with request code 1 when it is not granted; checkProtectedApps
        // runs after this and may open its own dialog.
        requestLocationPermission();

        checkProtectedApps();
    }

    /**
     * Rounds milliseconds up to whole seconds: 1901 gives 2, 1000 gives 1, 1 gives 1 and 0 gives
     * 0. Both views are absent on the small layout, so each is null-checked and the method then
     * does nothing; a value of 0 or less hides the countdown.
     */
    private void updateCountdown(long timeLeft) {
        if (countdownText != null) {
            int seconds = ((int) timeLeft + 999) / 1000;

            Timber.d("alarmCountdown %d > %d", timeLeft, seconds);

            countdownText.setText(String.valueOf(seconds));
        }

        if (countdownLayout != null) {
            if (timeLeft <= 0) {
                countdownLayout.setVisibility(View.GONE);
            } else {
                countdownLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Steps through six highlighted views in order, each with a title, text and OK label. The
     * sequence id "hometutorial" lets the showcase library remember that it was shown. Because
     * securitasToggle and batteryButton are targets, callers invoke it only on the large layout.
     */
    private void showTutorial() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(0L);
        config.setFadeDuration(300L);

        MaterialShowcaseSequence guide = new MaterialShowcaseSequence(this, "hometutorial");
        guide.setConfig(config);

        guide.addSequenceItem(activateButton, getString(R.string.txt_guide_1_title), getString(R.string.txt_guide_1_text), getString(R.string.txt_ok));
        guide.addSequenceItem(smartAlarmImage, getString(R.string.txt_guide_2_title), getString(R.string.txt_guide_2_text), getString(R.string.txt_ok));
        guide.addSequenceItem(securitasToggle, getString(R.string.txt_guide_3_title), getString(R.string.txt_guide_3_text), getString(R.string.txt_ok));
        guide.addSequenceItem(batteryButton, getString(R.string.txt_guide_4_title), getString(R.string.txt_guide_4_text), getString(R.string.txt_ok));
        guide.addSequenceItem(settingsButton, getString(R.string.txt_guide_5_title), getString(R.string.txt_guide_5_text), getString(R.string.txt_ok));
        guide.addSequenceItem(centerPoint, getString(R.string.txt_guide_final_title), getString(R.string.txt_guide_final_text), getString(R.string.txt_ok));

        guide.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userState = AlarmDatabase.getInstance().getUserData();
        // Stores "home" as the current state each time the screen comes back to the foreground.
        userState.setState("home");
        AlarmDatabase.getInstance().updateUserData(userState);

        // The battery label exists only on the large layout, so it is refreshed only there.
        if (!app.isSmallScreen()) {
            updateBatteryLevel();
        }

        // Registers again so that calls through the application reach this instance, even if
        // another instance's onDestroy cleared the reference; app.resumeAlarm is then called on
        // each resume.
        app = (AmicimiApplication) getApplication();
        app.setHomeActivity(this);

        app.resumeAlarm();
    }

    /**
     * Only the two settled states change the warning: STATE_OFF shows it and STATE_ON hides it,
     * while the transitional states only log. Unlike the check in onCreate, this does not look at
     * the minor and major values.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("Bluetooth off");
                        bluetoothAlert.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("Bluetooth on");
                        bluetoothAlert.setVisibility(View.GONE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    ImageButton activateButton;
    /**
     * Static, so they are shared between instances and outlive a single one; onDestroy nulls them
     * so they stop holding this activity's views.
     */
    static ObjectAnimator weightAnimator;
    static ObjectAnimator alphaAnimator;
    static ObjectAnimator permaOneAlphaAnimator;
    static ObjectAnimator permaTwoAlphaAnimator;
    static ObjectAnimator buttonRotationAnimator;
    RelativeLayout permaOne;
    RelativeLayout permaTwo;
    /**
     * The alpha range the debug pulse animators run between; onCreate lowers maxAlpha to 0.5 for
     * the "xmark" variant on the large layout.
     */
    float minAlpha = 0.3f;
    float maxAlpha = 0.7f;

    ObjectAnimator circleAnimator;
    AnimatorSet animatorSet;

    // circle rotation related animation props
    Float startAngle = 360f;
    Float endAngle = 0f;
    /**
     * The duration of the next rotation cycle, read by startCircleAnimation; resetCircleAnimation
     * switches it between slowDuration (9000 ms) and quickDuration (1500 ms).
     */
    long rotationDuration = 9000;
    long slowDuration = 9000;
    long quickDuration = 1500;
    /**
     * Set by showTrialExpiredMessage and reset in onCreate, so the notice appears at most once per
     * instance.
     */
    boolean trialExpiredShown;

    /**
     * Maps fraction f to |f - 1|, which is 1 - f on the normal range 0 to 1, so the animator runs
     * from its end value to its start value. With startAngle 360 and endAngle 0, fraction 0 gives
     * 0 degrees and fraction 1 gives 360, turning clockwise.
     */
    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return Math.abs(input - 1f);
        }
    }

    /**
     * Builds a new rotation of circleBg from the current angle and duration fields, repeating
     * without end, and wraps it in a new AnimatorSet. Callers cancel the previous set first, as
     * resetCircleAnimation does, so only one rotation drives circleBg.
     */
    public void startCircleAnimation() {
        circleAnimator = ObjectAnimator.ofFloat(circleBg, "rotation", startAngle, endAngle);
        circleAnimator.setInterpolator(new ReverseInterpolator());
        circleAnimator.setDuration(rotationDuration);
        circleAnimator.setRepeatCount(Animation.INFINITE);
        animatorSet = new AnimatorSet();
        animatorSet.play(circleAnimator);
        animatorSet.start();
    }

    /**
     * Reads the angle currently shown and restarts from it at the chosen speed. At 120 degrees the
     * new range is start 120 and end -240, and through ReverseInterpolator the rotation begins at
     * -240, which looks the same as 120, and rises to 120, so there is no jump. The two branches
     * differ only in duration, and nothing happens while circleAnimator is null, as in the debug
     * pulse variants.
     */
    private void resetCircleAnimation(boolean quick) {
        if (circleAnimator != null) {
            if (quick) {
                Float value = (Float) circleAnimator.getAnimatedValue();
                Timber.d("TAG", "Value" + value);
                startAngle = value;
                endAngle = value - 360;
                rotationDuration = quickDuration;
                animatorSet.cancel();
                startCircleAnimation();
            } else {
                Float value = (Float) circleAnimator.getAnimatedValue();
                Timber.d("TAG", "Value" + value);
                startAngle = value;
                endAngle = value - 360;
                rotationDuration = slowDuration;
                animatorSet.cancel();
                startCircleAnimation();
            }
        }
    }

    /**
     * Marks the row, closes the drawer and opens the screen for the tapped position. The large and
     * small mappings differ from position 5 on and must match the arrays built in onCreate. Each
     * target gets a "type" extra: "settings" for the editing screens and its own value for
     * tutorial, privacy and terms.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent;
        drawerList.setItemChecked(position, true);

        drawerLayout.closeDrawer(leftDrawer);

        if (!app.isSmallScreen()) {
            // On the large layout, positions 5 and 6 open GeofenceActivity and TrackingActivity; a
            // position without a branch opens nothing.
            if (position == 0) {
                intent = new Intent(parent.getContext(), SetupActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 1) {
                intent = new Intent(parent.getContext(), PersonalInfoActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 2) {
                intent = new Intent(parent.getContext(), PictureActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 3) {
                intent = new Intent(parent.getContext(), MedicalActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 4) {
                intent = new Intent(parent.getContext(), ContactsActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 5) {
                intent = new Intent(parent.getContext(), GeofenceActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 6) {
                intent = new Intent(parent.getContext(), TrackingActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 7) {
                intent = new Intent(parent.getContext(), TutorialActivity.class);
                intent.putExtra("type", "tutorial");
                startActivity(intent);
            } else if (position == 8) {
                intent = new Intent(parent.getContext(), PrivacyActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            } else if (position == 9) {
                intent = new Intent(parent.getContext(), TermsActivity.class);
                intent.putExtra("type", "eula_ami");
                startActivity(intent);
            }

        } else {
            if (position == 0) {
                intent = new Intent(parent.getContext(), SetupActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 1) {
                intent = new Intent(parent.getContext(), PersonalInfoActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 2) {
                intent = new Intent(parent.getContext(), PictureActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 3) {
                intent = new Intent(parent.getContext(), MedicalActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 4) {
                intent = new Intent(parent.getContext(), ContactsActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            } else if (position == 5) {
                intent = new Intent(parent.getContext(), TutorialActivity.class);
                intent.putExtra("type", "tutorial");
                startActivity(intent);
            } else if (position == 6) {
                intent = new Intent(parent.getContext(), PrivacyActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            } else if (position == 7) {
                intent = new Intent(parent.getContext(), TermsActivity.class);
                intent.putExtra("type", "eula_ami");
                startActivity(intent);
            }
        }
    }

    /**
     * Asks only when fine location is not yet granted; the answer arrives through the platform's
     * permission callback with request code 1, the same number deactivateSmartAlarm uses for its
     * activity result.
     */
    private void requestLocationPermission() {
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Can be called off the main thread, because the view changes are posted with runOnUiThread.
     * Zero shows the static label; any other value hides it and shows the formatted time, so 3725
     * gives "01:02:05" and 65 gives "01:05".
     */
    public void updateSmartAlarmProgress(final int seconds) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (seconds == 0) {
                        smartAlarmText.setVisibility(View.VISIBLE);
                        smartAlarmProgress.setVisibility(View.GONE);
                    } else {
                        smartAlarmText.setVisibility(View.GONE);
                        smartAlarmProgress.setVisibility(View.VISIBLE);

                        String progressText = formatTime(seconds);
                        smartAlarmProgress.setText(progressText);

                    }
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the server ended the trial and the queued alerts were dropped.
     */
    public void refreshAlerts() {
        // Delegates, so the once-per-instance guard in showTrialExpiredMessage applies here too.
        showTrialExpiredMessage();
    }

    /**
     * Sets the flag before posting, so repeated calls from any thread produce at most one notice
     * per instance. Depending on app.isAlarmChecked for this process id, the notice is a short
     * toast, or app.showNotification with 21000 as its second argument.
     */
    public void showTrialExpiredMessage() {
        if (!trialExpiredShown) {
            trialExpiredShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.isAlarmChecked(android.os.Process.myPid())) {
                        Toast.makeText(app, R.string.txt_trial_expired, Toast.LENGTH_SHORT).show();
                    } else {
                        app.showNotification(app.getResources().getString(R.string.txt_trial_expired), 21000);
                    }
                }
            });
        }
    }

    /**
     * A non-cancelable prompt: Yes opens the system location source settings, and No only
     * dismisses it, with nothing stored, so it appears again on the next onCreate while GPS is
     * off.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_gps_enabled)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.txt_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Clears the application's reference first, so nothing reaches this instance while it is
        // torn down, then releases the animators, including the static ones.
        app.setHomeActivity(null);

        circleAnimator = null;
        weightAnimator = null;
        buttonRotationAnimator = null;

        pulseAnimation = null;
        alphaAnimator = null;
        permaOneAlphaAnimator = null;
        permaTwoAlphaAnimator = null;

        animatorSet = null;

        // Mirrors the registration in onCreate, which happened only on the large layout.
        if (!app.isSmallScreen()) {
            unregisterReceiver(bluetoothReceiver);
        }

        super.onDestroy();
    }

    /**
     * Back opens the launcher's home screen in a new task instead of finishing, so this activity
     * stays in its task and the back key does not destroy it.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Takes a View parameter to match the click-handler signature; it and closeSettings act on the
     * left drawer.
     */
    public void gotoSettings(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeSettings(View v) {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Does nothing on the small layout, where batteryButton does not exist. It can be called from
     * any thread, because the text is set with runOnUiThread.
     */
    public void updateBatteryLevel() {
        if (!app.isSmallScreen()) {
            userState = AlarmDatabase.getInstance().getUserData();

            // An empty stored counter means no value has arrived yet, so the info text is shown;
            // otherwise the counter read inside the runnable is shown with a percent sign, so "85"
            // becomes "85%".
            if (!PrefsHelper.getCounter(context).equals("")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String counter = PrefsHelper.getCounter(context);
                        batteryButton.setText(String.format("%s%%", counter));
                    }
                });
            } else {
                // We don't have counter value yet, show info
                runOnUiThread(new Runnable() {
                    public void run() {
                        batteryButton.setText(getResources().getString(R.string.txt_battery_level_info));
                    }
                });
            }
        }
    }

    // format time to hh:mm:ss or mm:ss
    private String formatTime(int secs) {
        // Splits whole seconds into hours, minutes and the rest: 3725 gives 1 hour, 62 - 60 = 2
        // minutes and 3725 - 3600 - 120 = 5 seconds, shown as 01:02:05. Under one hour the hours
        // part is dropped, so 65 gives 01:05, and hours are not capped at 24.
        int hours = secs / 60 / 60;
        int minutes = secs / 60 - hours * 60;
        String hoursString = twoDigitString(hours);
        String minutesString = twoDigitString(minutes);
        String secondsString = twoDigitString(secs - (hours * 60 * 60) - (minutes * 60));

        if (hours > 0) {
            return String.format("%s:%s:%s", hoursString, minutesString, secondsString);
        }

        return String.format("%s:%s", minutesString, secondsString);
    }

    // format int with two digits
    private String twoDigitString(int number) {
        // Pads values below 10 with a leading zero, so 7 gives "07"; 10 and above are printed as
        // they are.
        if (number >= 10) {
            return Integer.toString(number);
        }

        return String.format("0%s", Integer.toString(number));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the result's "type" extra and ignores requestCode and resultCode, so every
        // child started for a result lands here whatever code it used; a null data intent does
        // nothing.
        if (data != null && data.getStringExtra("type").equals("stopAlarm")) {
            boolean disableSnooze = data.getBooleanExtra("noSnooze", false);

            // With noSnooze, the alarm is stopped in full: the smart alarm flow and its stored
            // settings are cleared, the fake call timer cancelled, the alarm activity reference
            // dropped and the alarm stopped, and then a short toast confirms it.
            if (disableSnooze) {
                app.stopSmartAlarmFlow(false);
                app.clearSmartAlarm();
                app.cancelFakeCallTimer();
                app.setAlarmActivity(null);
                app.stopAlarm(true);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getBaseContext(),
                                R.string.txt_alarm_stopped_toast, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                // Activity returned, show snooze actions
                Intent intent = new Intent(this, SnoozeActivity.class);
                app.cancelFakeCallTimer();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (data != null && data.getStringExtra("type").equals("wrongCode")) {
            // Sent through messageHandler, so it shows as a long toast, unlike the short toasts of
            // the other branches.
            Message message = new Message();
            message.obj = getResources().getString(R.string.txt_wrong_pin);
            messageHandler.sendMessage(message);
        } else if (data != null && data.getStringExtra("type").equals("alarmStopped")) {
            showAlarmStoppedToast();
        }
    }

    /**
     * Public, and posted with runOnUiThread, so other components can call it from a background
     * thread.
     */
    public void showAlarmStoppedToast() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), R.string.txt_alarm_stopped_toast, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Runs after the toggle has already flipped, so its checked state is the one the user asked
     * for. Turning it on keeps it on only if the server confirms; turning it off is applied
     * locally at once.
     */
    public void onToggleSecuritasHomeClicked(final View view) {
        if (((ToggleButton) view).isChecked()) {
            // The status request runs on its own thread, because network calls are not allowed on
            // the main thread; every view change from it is posted with runOnUiThread, and every
            // message goes through messageHandler.
            Thread savingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A JSONException while filling the body is only printed, and the request
                        // is sent with whatever fields were added.
                        JSONObject jsonHolder = new JSONObject();

                        try {
                            jsonHolder.put("api_key", AppUtils.getApiName());
                            jsonHolder.put("version", "0.1");
                            jsonHolder.put("user_id", userState.getUserId());
                            jsonHolder.put("auth_token", userState.getAuthToken());
                            jsonHolder.put("app_version", AppUtils.getAppVersionCode());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // Sends a GET to getStatus with the JSON as a multipart part named "body";
                        // request.ok() is true only for HTTP 200.
                        HttpRequest request = HttpRequest
                                .get(AppUtils.getApiBaseUrl() + "getStatus");
                        request.part("body", jsonHolder.toString());

                        if (request.ok()) {
                            try {
                                JSONObject result = new JSONObject(request.body());
                                Timber.d("securitas_active: " + result.getString("securitas_active"));
                                // Only the exact string "1" counts as active, and the setting is
                                // then stored as "on". Any other value leaves the stored setting
                                // alone, shows the server's error text or, when that is null or
                                // empty, a default message, and turns the toggle back off.
                                if (result.getString("securitas_active").equals("1")) {
                                    userState.setSecuritas("on");
                                    AlarmDatabase.getInstance().updateUserData(userState);
                                    Timber.d("putting securitas on");
                                } else {
                                    Message returnMessage = new Message();
                                    if (result.isNull("error") || result.getString("error").isEmpty()) {
                                        returnMessage.obj = getString(R.string.txt_no_securitas);
                                    } else {
                                        returnMessage.obj = result.getString("error");
                                    }

                                    messageHandler.sendMessage(returnMessage);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ToggleButton) view).setChecked(false);
                                        }
                                    });
                                }

                                // Separate from the result above: an ecg_active field, when
                                // present, sets the ECG preference, with "1" enabling it and any
                                // other value disabling it; when absent, the preference is left
                                // alone.
                                if (result.has("ecg_active")) {
                                    Timber.d("ecg_active: " + result.getString("ecg_active"));
                                    if (result.getString("ecg_active").equals("1")) {
                                        PrefsHelper.setEcgEnabled(true);
                                    } else {
                                        PrefsHelper.setEcgEnabled(false);
                                    }
                                }
                            } catch (JSONException ex) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ToggleButton) view).setChecked(false);
                                    }
                                });

                                ex.printStackTrace();
                            }
                        } else {
                            // For a response other than 200, the toggle is reverted first. If the
                            // body is not JSON or has no error field, getString throws before any
                            // message is built and only the stack trace is printed; an empty error
                            // shows the generic text.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ToggleButton) view).setChecked(false);
                                }
                            });

                            try {
                                JSONObject errorResult = new JSONObject(request.body());
                                Timber.d("error msg:" + errorResult.getString("error"));

                                Message returnMessage = new Message();
                                if (errorResult.has("error") &&
                                        !errorResult.getString("error").isEmpty()) {
                                    returnMessage.obj = errorResult.getString("error");
                                } else {
                                    returnMessage.obj = getString(R.string.txt_something_went_wrong);
                                }

                                messageHandler.sendMessage(returnMessage);
                                // Changes only the in-memory userState; nothing is written to
                                // AlarmDatabase in this branch.
                                userState.setSecuritas("off");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, such as the HttpRequest runtime exception when the
                        // server cannot be reached, reverts the toggle and reports a connection
                        // problem.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ToggleButton) view).setChecked(false);
                            }
                        });

                        Message message = new Message();
                        message.obj = getResources().getString(R.string.txt_problem_internet_connection);
                        messageHandler.sendMessage(message);
                    }
                }
            });

            savingThread.start();
        } else {
            // When switched off, the user is warned if no contacts are stored: null, blank or the
            // empty JSON array "[]" each trigger the warning. These cases are exclusive, so the
            // warning appears at most once, and the off state is stored either way.
            String contacts = userState.getContacts();
            if (contacts == null) {
                notifyNobodyContacted();
            } else {
                if (contacts.trim().length() == 0) {
                    notifyNobodyContacted();
                }

                if (contacts.equals("[]")) {
                    notifyNobodyContacted();
                }
            }

            userState.setSecuritas("off");
            AlarmDatabase.getInstance().updateUserData(userState);
        }
    }

    /**
     * Goes through messageHandler, so it shows as a long toast.
     */
    private void notifyNobodyContacted() {
        Message message = new Message();
        message.obj = getString(R.string.txt_nobody_contacted);
        messageHandler.sendMessage(message);
    }

    public void batteryMessage(View v) {
        Message message = new Message();

        // Check if date is 0, means no contact from bracelet
        boolean noDataFromBracelet = true;
        // new Date(0) is the marker for no contact; a stored last-seen equal to it at minute
        // precision counts as no data.
        Date epoch = new Date(0);
        if (PrefsHelper.getLastSeen(context) != null) {
            SimpleDateFormat compareFormat = new SimpleDateFormat("yyyyMMddHHmm");

            // Both dates are formatted to the minute in the device's default time zone before
            // comparing, so any last-seen value within the same minute as the marker is treated as
            // no contact, as is a null value.
            if (!compareFormat.format(epoch).equals(compareFormat.format(PrefsHelper.getLastSeen(context)))) {
                noDataFromBracelet = false;
            }
        }

        if (noDataFromBracelet) {
            message.obj = getString(R.string.txt_battery_level_descr);
        } else {
            // The message joins last_seen_1, the long date with weekday and month names,
            // last_seen_2 and the time as HH:mm, separated by spaces, using the default locale.
            Date date = PrefsHelper.getLastSeen(context);

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM, yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            String dateString = dateFormat.format(date);
            String timeString = timeFormat.format(date);

            message.obj = getString(R.string.txt_button_last_seen_1) + " " + dateString +
                    " " + getString(R.string.txt_button_last_seen_2) + " " + timeString;
        }

        messageHandler.sendMessage(message);
    }

    /**
     * An alarm id of 0 means no smart alarm is set and opens the picker; any other id opens a
     * dialog with one Edit item, a Deactivate button and a Cancel button that only closes it.
     */
    public void smartAlarmClicked(View v) {
        // If smart alarm is enabled we show smart alarm options menu
        if (AlarmDatabase.getInstance().getSmartAlarm().getAlarmId() == 0) {
            // Smart alarm not enabled, show smart alarm wizard
            Intent intent = new Intent(this, SmartAlarmPickActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            CharSequence[] items = {getResources().getString(R.string.txt_sa_edit)};

            builder.setTitle(R.string.txt_sa_what_to_do);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item list has one entry, so the only index it can report is 0, which
                    // opens SmartAlarmEditActivity with type "update".
                    if (which == 0) {
                        // Edit current settings
                        Intent intent = new Intent(context, SmartAlarmEditActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("type", "update");
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            builder.setPositiveButton(R.string.txt_deactivate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deactivateSmartAlarm();
                }
            });
            builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Deactivation goes through CodeActivity, with type codeSmartAlarm and noSnooze true, instead
     * of clearing the alarm directly; it is started for a result, so onActivityResult acts on
     * whatever type comes back.
     */
    public void deactivateSmartAlarm() {
        Intent intent = new Intent(this, CodeActivity.class);
        intent.putExtra("type", "codeSmartAlarm");
        intent.putExtra("noSnooze", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Runs the protected-apps check at most once per install: the skip flag is written whether or
     * not the dialog appeared, so a device without that screen is never asked again.
     */
    private void checkProtectedApps() {
        final SharedPreferences prefs = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        if (!prefs.getBoolean("skipProtectedAppsMessage", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            Intent intent = new Intent();
            // An explicit component of a vendor system manager; the dialog appears only when the
            // package manager can resolve it, so other devices never see it.
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isIntentResolvable(intent)) {
                new android.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.txt_huawai_apps_title)
                        .setMessage(String.format(getString(R.string.txt_huawi_apps_descr), getString(R.string.app_name)))
                        .setPositiveButton(R.string.txt_protected_apps, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openProtectedAppsSettings();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }

            editor.putBoolean("skipProtectedAppsMessage", true);
            editor.apply();
        }
    }

    private boolean isIntentResolvable(Intent intent) {
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    /**
     * Opens the screen by running the am start shell command rather than startActivity; from API
     * 17 it adds --user with this user's serial number. An IOException from starting the process
     * is caught with nothing done, so the click may show nothing.
     */
    private void openProtectedAppsSettings() {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerialNumber();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
        }
    }

    /**
     * Gets the serial number by reflection: Process.myUserHandle gives the current user handle,
     * and UserManager.getSerialNumberForUser turns it into a long that is returned as text. A
     * missing service, method or null result returns an empty string instead of throwing.
     */
    private String getUserSerialNumber() {
        Object userManager = getSystemService("user");
        if (userManager == null) {
            return "";
        }
        try {
            // myUserHandle is static, so invoke ignores the target object it is given.
            Object myUserHandle = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null)
                    .invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", new Class[]{myUserHandle.getClass()});
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, new Object[]{myUserHandle});
            if (userSerial == null) {
                return "";
            }
            return String.valueOf(userSerial);
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            return "";
        }
    }
}
