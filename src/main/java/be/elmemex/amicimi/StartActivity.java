package be.elmemex.amicimi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import common.logging.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Full-screen screen for a running alarm or for pairing a button. The intent's "type" extra picks
 * the mode, and stopAlarm and onActivityResult compare against it again. The intent must therefore
 * carry a "type" extra.
 */
public class StartActivity extends FragmentActivity implements StartTouchLayout.OnUserInteractionListener {
    private GoogleMap googleMap;
    private Location currentLocation;
    private boolean cameraLocked;
    ImageButton currentLocationButton;

    private int minorId;
    private int majorId;
    private String macAddress;
    private String startType;

    private RelativeLayout alarmSendingLayout;
    private RelativeLayout alarmSentLayout;
    private TextView statusText;
    private ImageView statusImage;
    UserData userInfo;
    ProgressDialog progressDialog;
    private SharedPreferences prefs;

    final Runnable dismissProgressTask = new Runnable(){
        public void run() {
            progressDialog.dismiss();
        }};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("Startactivity oncreate");
        super.onCreate(savedInstanceState);
        userInfo = AlarmDatabase.getInstance().getUserData();


        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_start);

        Intent intent = getIntent();
        // Missing "minor"/"major" extras default to 0.
        minorId = intent.getIntExtra("minor", 0);
        majorId = intent.getIntExtra("major", 0);
        macAddress = intent.getStringExtra("MAC");
        startType = intent.getStringExtra("type");
        Logger.debug("Startactivity with type: " + startType);

        cameraLocked = false;
        currentLocationButton = (ImageButton) findViewById(R.id.btnCurrentLocation);
        alarmSendingLayout = (RelativeLayout) findViewById(R.id.alarmSending);
        alarmSentLayout = (RelativeLayout) findViewById(R.id.alarmSent);
        statusText = (TextView) findViewById(R.id.textView1);
        statusImage = (ImageView) findViewById(R.id.imageView4);

        ((AmicimiApplication) getApplication()).setStartActivity(this);

        // "donealarm" shows the sending layout; every other type shows the sent layout.
        if (startType.equals("donealarm")) {
            alarmSendingLayout.setVisibility(View.VISIBLE);
            alarmSentLayout.setVisibility(View.GONE);
        } else {
            alarmSendingLayout.setVisibility(View.GONE);
            alarmSentLayout.setVisibility(View.VISIBLE);
        }

        ((AmicimiApplication) getApplication()).attachStartActivity(this);
        try {

            // Every type except "donealarm" gets a non-cancelable progress dialog that blocks
            // input. It is closed after a fixed 10000 ms, not when setup finishes.
            if (!startType.equals("donealarm")) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.txt_please_wait));
                progressDialog.setMessage(getString(R.string.txt_setting_up));
                progressDialog.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 10000);
            }
        } catch (Exception ex) {
            Logger.error("problem with progress: " + ex.toString());
        }

        // prefs is only assigned in this branch. isAlarmWindowOpen reads it and is only reached
        // for "donealarm", which never takes the "setup" path, so prefs is set by then.
        if (!startType.equals("setup")) {
            prefs = getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, MODE_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, NotificationActivity.class);
            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with request code 0 before
            // creating this one.
            PendingIntent notificationTapIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(((AmicimiApplication) getApplication()).getNotificationIcon())
                    .setContentTitle(getResources().getString(R.string.txt_amicimi))
                    .setContentText(getResources().getString(R.string.txt_test_alarm_sent))
                    .setContentIntent(notificationTapIntent);

            ((AmicimiApplication) getApplication()).alarmNotification = mBuilder.build();
            // Posting again with id 98 replaces the earlier notification instead of adding a
            // second one.
            notificationManager.notify(98, ((AmicimiApplication) getApplication()).alarmNotification);

        } else {
            this.statusText.setText(R.string.txt_found_button);
        }
    }

    /**
     * True while the alarm is too fresh to stop. "startTime" is stored in seconds and scaled to
     * ms, and the window spans 30 s on either side. Example: startTime 1,000,000 is open while now
     * is 999,970,000 to 1,000,030,000 ms. A missing value (0) also counts as open.
     */
    private boolean isAlarmWindowOpen() {
        long alarmTimeStamp = prefs.getLong("startTime", 0);

        return (alarmTimeStamp == 0 || Math.abs((alarmTimeStamp * 1000L) - System.currentTimeMillis()) <= 30000L);


    }

    @Override
    protected void onResume() {
        Logger.debug("Startactivity onresume");
        super.onResume();
        // Checked on every resume, so a user who fixes Play Services through the error dialog gets
        // the map on return.
        if (checkPlayServices()) {
            initMap();
        }
    }

    private void initMap() {
        // The map is looked up once and cached. setLocationOnMap skips drawing while googleMap is
        // still null.
        if(googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable error shows the Play Services dialog and keeps the screen; any other
            // error shows a toast and finishes. Both return false, so initMap is skipped.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                showErrorDialog(resultCode);
            else {
                try {
                    Toast.makeText(this, this.getResources().getString(R.string.device_not_supported), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        // 1001 is the request code the error dialog's resolution result comes back with.
        GooglePlayServicesUtil.getErrorDialog(code, this,
                1001).show();
    }

    @Override
    public void onStartMapTouched() {
        // Before the first fix a touch changes nothing. After it, a touch stops the camera
        // following new fixes and reveals the recenter button.
        if(currentLocation!=null) {
            cameraLocked = true;
            currentLocationButton.setAlpha(1.0F);
        }
    }

    /**
     * Recenters at zoom 14 on the last fix, if there is one, hides the button and unlocks the
     * camera, so later fixes move it again.
     */
    public void gotoCurrentLocation(View v) {
        cameraLocked = false;
        currentLocationButton.setAlpha(0.0F);
        if(currentLocation!=null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 14));
    }

    /**
     * The fix is stored even without a map, so gotoCurrentLocation can use it later.
     */
    public void setLocationOnMap(Location loc) {
        Logger.debug("Startactivity setLocationOnMap");
        currentLocation = loc;
        if(googleMap != null) {

            googleMap.clear();
            googleMap.addMarker((new MarkerOptions()).position(new LatLng(loc.getLatitude(), loc.getLongitude())));
            // The camera follows each fix only until the user has touched the map.
            if(!cameraLocked) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(),
                        loc.getLongitude()), 14));
            }
        }
    }

    public void stopAlarm(View v) {
        if (startType.equals("donealarm")) {

            // Stopping is refused inside the 30 s window around the alarm start.
            if(isAlarmWindowOpen()) {
                //SHOW ERROR
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.txt_stop_alarm_wait)
                        .setCancelable(false)
                        .setTitle(R.string.txt_please_wait)
                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                ((AmicimiApplication) getApplication()).stopAlarm(true);
                UserData userData = AlarmDatabase.getInstance().getUserData();
                userData.setState("home");
                AlarmDatabase.getInstance().updateUserData(userData);
                ((AmicimiApplication) getApplication()).startAlarmRepeating();
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.putExtra("type", "first");
                // CLEAR_TASK drops this screen and everything under it, so back from HomeActivity
                // cannot return to the alarm.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
                finish();
            }
        } else {
            // Pairing path: the button ids and listen "on" are saved before the application links
            // the button and arms alarms.
            userInfo = AlarmDatabase.getInstance().getUserData();
            userInfo.setState("home");
            userInfo.setMinor(minorId);
            userInfo.setMajor(majorId);
            userInfo.setListen("on");
            AlarmDatabase.getInstance().updateUserData(userInfo);

            ((AmicimiApplication) getApplication()).setLinkedButton(majorId, minorId);
            ((AmicimiApplication) getApplication()).markReadyForAlarm();
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("Requestcode:" + requestCode);
        // Only results tagged "stopAlarm" are handled. A non-null result must carry a "type"
        // extra.
        if (data != null && data.getStringExtra("type").equals("stopAlarm")) {
            // "steps" goes through the agreement screen; any other type links the button directly.
            if (startType.equals("steps")) {
                ((AmicimiApplication) getApplication()).setMajorMinorAgree(majorId, minorId);

                Intent agreeIntent = new Intent(this, AgreeActivity.class);
                agreeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(agreeIntent);
            } else {
                ((AmicimiApplication) getApplication()).setLinkedButton(majorId, minorId);
            }
            this.finish();
        }
    }

    /**
     * Back is ignored, so this screen is left only through stopAlarm or a handled result.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onDestroy() {
        ((AmicimiApplication) getApplication()).setStartActivity(null);
        super.onDestroy();
    }
}
