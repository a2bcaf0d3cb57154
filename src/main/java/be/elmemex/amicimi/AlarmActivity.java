/*
 * Runs the full-screen alarm screen: a map that plots each reported location, panels telling the
 * user the alarm was sent, and a stop button that asks for the PIN. The activity registers itself
 * with the shared application object so other code can reach it through the public updateLocation,
 * sendAlarmNotification and clearAlarmAndFinish methods. onCreate branches on whether an alarm
 * activity was already registered: it either brings that one forward and posts a notification, or
 * starts the alarm sound. An incoming call arrives as intent extras handled in onResume. Stopping
 * goes through CodeActivity, whose answer returns in onActivityResult.
 */
package be.elmemex.amicimi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import be.elmemex.amicimi.utils.AppUtils;

import timber.log.Timber;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twilio.client.Connection;
import com.twilio.client.Device;

public class AlarmActivity extends FragmentActivity implements
        AlarmTouchLayout.AlarmInteractionListener {

    /**
     * Null until initMap finds the map fragment; updateLocation and gotoCurrentLocation use it
     * directly, so they rely on onResume having passed the Play Services check.
     */
    private GoogleMap map;
    /**
     * While false, every updateLocation call recentres the camera on the new fix;
     * onAlarmMapTouched sets it to true so new fixes stop moving the camera.
     */
    private boolean cameraFollowsLocation;
    /**
     * Marker of the latest fix; each update turns it gray and replaces it, leaving earlier markers
     * on the map.
     */
    private Marker marker;
    /**
     * Last fix passed to updateLocation; null until the first one, which disables the touch and
     * recentre handlers.
     */
    Location location;
    LinearLayout stepsContactedSoonLayout;
    LinearLayout stepsReceivedLayout;
    LinearLayout stepsReceivedTestLayout;
    /**
     * Shows the String carried in a Message's obj as a long toast; onActivityResult uses it for
     * the wrong-PIN text.
     */
    Handler handler;
    private SharedPreferences preferences;
    ImageView bulletImage;
    private AmicimiApplication app;
    ImageButton currentLocationButton;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("oncreate Alarm");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which Android rejects
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alarm);

        currentLocationButton =  (ImageButton)findViewById(R.id.btnCurrentLocation);

        // Assign LinearLayouts
        stepsReceivedLayout = (LinearLayout)findViewById(R.id.steps_received);
        stepsContactedSoonLayout = (LinearLayout)findViewById(R.id.steps_contacted_soon);
        stepsReceivedTestLayout = (LinearLayout)findViewById(R.id.steps_received_test);
        bulletImage = (ImageView)findViewById(R.id.bullet1);

        app = (AmicimiApplication)getApplication();
        // All step panels start hidden; sendAlarmNotification shows the ones matching the current
        // state.
        stepsReceivedTestLayout.setVisibility(View.GONE);
        stepsReceivedLayout.setVisibility(View.GONE);
        stepsContactedSoonLayout.setVisibility(View.GONE);
        context = this;

        // An alarm activity is already registered: relaunch with REORDER_TO_FRONT so that instance
        // comes forward, and post the alarm-sent notification. Otherwise this is a fresh alarm and
        // the sound starts unless the shared flag says it is already playing.
        if (app.alarmActivity != null) {
            Intent intent = new Intent(this, AlarmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity (intent);
            sendAlarmNotification();
        }
        else {
            if (!AppUtils.alarmSoundPlaying)
                app.playAlarmSound();
        }
        this.cameraFollowsLocation = false;
        // Replaces any earlier registration; clearAlarmAndFinish and CodeActivity.stopAlarmService
        // set it back to null.
        app.setAlarmActivity(this);

        handler = new Handler()
        {
            public void handleMessage(Message msg) {
                final String text = (String) msg.obj;
                runOnUiThread (new Runnable() {
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // The preference file read by isAlarmRecent for its "startTime" key.
        this.preferences = getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, Context.MODE_PRIVATE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent and reads getIntent, so storing the new intent lets it
        // see the call extras of the latest launch.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is set up only when Play Services are usable; checkPlayServices may instead show
        // a dialog or finish the activity.
        if (checkPlayServices()) {
            initMap();
        }
        Intent intent = getIntent();
        if (intent != null) {
            Device device = intent.getParcelableExtra(Device.EXTRA_DEVICE);
            Connection connection = intent.getParcelableExtra(Device.EXTRA_CONNECTION);
            // An incoming call needs both the Device and Connection extras. They are removed first
            // so a later onResume with the same intent does not accept the call again, and
            // recording stops before the call is accepted.
            if (connection != null && device != null) {
                intent.removeExtra("com.twilio.client.Device");
                intent.removeExtra("com.twilio.client.Connection");
                app.stopRecording();
                app.acceptCall();
            }
        }
    }


    /**
     * A "testalarm" state shows only the test panel; any other state shows the received and
     * contacted-soon panels and hides the bullet. The notification opens NotificationActivity and
     * is kept on the application object.
     */
    public void sendAlarmNotification() {
        final String message;
        if (app.getCurrentState().equals("testalarm"))
        {
            stepsReceivedTestLayout.setVisibility(View.VISIBLE);
            message = getString(R.string.txt_alarm_sent_test);
        }
        else
        {
            stepsReceivedLayout.setVisibility(View.VISIBLE);
            stepsContactedSoonLayout.setVisibility(View.VISIBLE);
            bulletImage.setVisibility(View.GONE);
            message = getString(R.string.txt_alarm_sent);
        }

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 before this one
        // is created.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, NotificationActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        ((AmicimiApplication)getApplication()).alarmNotification = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(((AmicimiApplication)getApplication()).getNotificationIcon())
                .setContentTitle(getResources().getString(R.string.txt_amicimi))
                .setContentText(message)
                .setContentIntent(pi).build();
        // Id 98 is fixed, so a later post with it replaces this notification; a failure is only
        // logged and the panel changes above remain.
        try {
            mNotificationManager.notify(98, ((AmicimiApplication)getApplication()).alarmNotification);
        } catch (Exception e) {
            Timber.e("alarmReceived: %s",e.getMessage());
        }
    }

    /**
     * initiates map
     */
    private void initMap() {
        // The fragment is looked up once; later resumes reuse the stored map.
        if (map == null) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            map = fragment.getMap();
        }
    }

    /**
     * Check if the device supports Google Play Services
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A user-recoverable error shows the Play Services dialog,
        // and anything else shows a toast and finishes; both return false so initMap is skipped.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                showPlayServicesError(resultCode);
            else {
                Toast.makeText(this,
                        getResources().getString(R.string.device_not_supported),
                        Toast.LENGTH_LONG).show();

                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Show an error dialog based on a check for play services
     */
    void showPlayServicesError(int errorCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                errorCode, this,
                1001);
        dialog.show();
    }

    @Override
    public void onAlarmMapTouched() {
        // Ignored until a fix exists; afterwards new fixes stop moving the camera and the recentre
        // button becomes fully opaque.
        if (location != null) {
            this.cameraFollowsLocation = true;
            currentLocationButton.setAlpha(1.0f);
        }
    }


    /**
     * Click handler of the recentre button: it clears the flag so updates recentre again, hides
     * the button with alpha 0 and jumps to the last fix at zoom 14.
     */
    public void gotoCurrentLocation(View v) {
        this.cameraFollowsLocation = false;
        currentLocationButton.setAlpha(0.0f);
        if (location != null)
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location
                                    .getLongitude()), 14));
    }

    public void updateLocation(Location location) {
        this.location = location;
        BitmapDescriptor redMarkerImage = BitmapDescriptorFactory
                .fromResource(R.drawable.marker_red);


        // Before the new red marker is added the previous one is grayed, so only the newest fix is
        // red and older ones stay as a gray trail.
        if (marker != null) {
            BitmapDescriptor oldImage = BitmapDescriptorFactory
                    .fromResource(R.drawable.marker_gray);
            marker.setIcon(oldImage);

        }
        marker = map.addMarker(new MarkerOptions().position(new LatLng(location
                .getLatitude(), location.getLongitude())).icon(
                redMarkerImage));

        if (!this.cameraFollowsLocation)
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location
                                    .getLongitude()), 14));
    }

    /**
     * Unregisters first so the next AlarmActivity onCreate takes the fresh-alarm branch.
     */
    public void clearAlarmAndFinish() {
        app.setAlarmActivity(null);
        finish();
    }

    /**
     * "startTime" is in seconds; a missing value (0) counts as recent. Example: startTime 1000
     * gives 1,000,000 ms; at 1,020,000 ms the difference is 20,000, which is within 30,000, so
     * true.
     */
    private boolean isAlarmRecent() {
        long startTime = preferences.getLong("startTime", 0);
        if (startTime == 0)
            return true;
        long startTimeMillis = startTime * 1000;
        long currentTimeMillis = System.currentTimeMillis();
        long diff = Math.abs(startTimeMillis - currentTimeMillis);
        return diff <= 30000;
    }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // CodeActivity returns "stopAlarm" on a correct PIN, which closes this screen, or
            // "wrongCode", which shows the wrong-PIN toast; a null result does nothing.
            if (data!=null && data.getStringExtra("type").equals("stopAlarm")) {
                finish();
            } else if (data!=null && data.getStringExtra("type").equals("wrongCode")) {
                Message msg = new Message();

                msg.obj = getResources().getString(R.string.txt_wrong_pin);
                this.handler.sendMessage(msg);
            }
        }

    public void stopAlarm(View view) {
        // Within 30 seconds of the alarm start only a wait dialog appears, and its OK button just
        // closes it. Later, CodeActivity opens with type "code2" and request code 1.
        if (isAlarmRecent()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.txt_stop_alarm_wait)
                    .setCancelable(false)
                    .setTitle(R.string.txt_please_wait)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog noticeDialog = builder.create();
            noticeDialog.show();
        }
        else {
            Intent i = new Intent(this, CodeActivity.class);
            i.putExtra("type", "code2");
            startActivityForResult(i, 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Alarm is not meant to cancelable using back button.
    }
}
