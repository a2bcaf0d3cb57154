/*
 * Sets how long the alarm condition lasts, as hours and minutes, and for type1 and type2 fills it
 * in from a route lookup between the device and the saved destination. Play services location
 * updates arrive in onLocationChanged. A move of more than 100 m, or a travel-mode button, starts
 * a background directions request, and its result fills the pickers on the main thread.
 * userSetDuration stops location-driven refills once a duration came from storage or the user.
 * Next saves the duration and transport code into the shared smart alarm and opens
 * PickContactsActivity, or returns minutes to the caller.
 */
package be.elmemex.amicimi.smartalarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.LocationHolder;

import common.logging.Logger;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickTimeActivity extends Activity implements NumberPicker.OnValueChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Used only once the location permission is granted at runtime; it matches the request
     * onConnected builds: high accuracy, a 5 s interval and a 16 ms fastest interval.
     */
    private static final LocationRequest highAccuracyRequest = LocationRequest.create()
            .setInterval(5000l)
            .setFastestInterval(16l)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Set to this activity in onCreate and used by the permission callback when starting updates.
     */
    LocationListener locationListener;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView calculatedTimeText;
    private TextView timeText;
    private TextView titleText;
    private Button nextButton;
    private String type;
    private String address;
    /**
     * Current device position, used as the route origin and updated by onLocationChanged; both
     * values stay 0.0 until the first fix.
     */
    private double latitude;
    private double longitude;
    /**
     * Route destination parsed from the coordinates PickLocationActivity saved; set only for type1
     * and type2.
     */
    private double destinationLatitude;
    private double destinationLongitude;
    private SmartAlarm settings;
    /**
     * Once true, location updates no longer overwrite the pickers; the mode buttons ignore this
     * flag.
     */
    private boolean userSetDuration = false;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private RadioButton walkingRadio;
    private RadioButton bikeRadio;
    private RadioButton carRadio;
    private RadioButton otherRadio;
    private Location lastLocation;
    /**
     * Directions mode string sent with every lookup. Only the mode buttons change it, so it starts
     * as "walking" even when a stored transport code checks another button.
     */
    private String travelMode = "walking";
    /**
     * Numeric transport code read from storage: 0 walking, 1 bike, 2 car, 99 other.
     */
    private int transportMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_picktime);

        settings = AlarmDatabase.getInstance().getSmartAlarm();
        Logger.log("lat from datasource: " + settings.getLatitude());

        this.hoursPicker = (NumberPicker) findViewById(R.id.hoursPicker);
        // The hours picker runs from 0 to 10 and the minutes picker from 0 to 59.
        hoursPicker.setMaxValue(10);
        hoursPicker.setMinValue(0);

        this.minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);

        hoursPicker.setOnValueChangedListener(this);
        minutesPicker.setOnValueChangedListener(this);

        calculatedTimeText = (TextView) findViewById(R.id.txtCalculatedTime);
        timeText = (TextView) findViewById(R.id.txtTime);
        titleText = (TextView) findViewById(R.id.title);

        walkingRadio = (RadioButton) findViewById(R.id.radioAutoCalculateWalking);
        bikeRadio = (RadioButton) findViewById(R.id.radioAutoCalculateBike);
        carRadio = (RadioButton) findViewById(R.id.radioAutoCalculateCar);
        otherRadio = (RadioButton) findViewById(R.id.radioAutoCalculateOther);
        nextButton = (Button) findViewById(R.id.btnNext);
        settings = AlarmDatabase.getInstance().getSmartAlarm();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");

        if (type != null && (type.equals("type3") || type.equals("type6"))) {
            titleText.setText(R.string.txt_duration_stay);
        }
        locationListener = this;

        // Without a stored duration the pickers start at 0 h 1 min.
        int hours = 0;
        int minutes = 1;

        // The stored duration is in seconds and is split into hours and minute of the hour: 5400
        // gives 1 h 30 min.
        if (settings.getDuration() > 0) {
            hours = (int) Math.floor(settings.getDuration() / 3600);
            minutes = (settings.getDuration() % 3600) / 60;
        }
        transportMode = settings.getTransportType();
        // A stored duration counts as the user's own choice, so location updates won't replace it.
        // Its transport code re-checks the matching button, and an unknown code falls back to
        // walking.
        if (settings.getDuration() > 0) {
            userSetDuration = true;
            if (transportMode == 0) {
                walkingRadio.setChecked(true);
            } else if (transportMode == 1) {
                bikeRadio.setChecked(true);
            } else if (transportMode == 2) {
                carRadio.setChecked(true);
            } else if (transportMode == 99) {
                otherRadio.setChecked(true);
            } else {
                walkingRadio.setChecked(true);
            }
        }
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Parsing expects PickLocationActivity to have saved both coordinates. Connecting here
        // starts location updates. lastLocation is only a holder that onLocationChanged refills
        // before each distance check.
        if (type.equals("type1") || type.equals("type2")) { // type 1 & 2
            destinationLatitude = Double.parseDouble(settings.getLatitude());
            destinationLongitude = Double.parseDouble(settings.getLongitude());

            address = settings.getLocationString();

            hoursPicker.setValue(hours);
            minutesPicker.setValue(minutes);

            if (!userSetDuration) {
                walkingRadio.setChecked(true);
            }
            nextButton.setText(R.string.txt_next);
            lastLocation = new Location("dummyprovider");
            ensureApiClient();
            apiClient.connect();
            this.timeText.setText(R.string.txt_time_type1and2);
        } else if (type.equals("type3") || type.equals("type4") || type.equals("type6")) { // type 3, 4 & 6
            calculatedTimeText.setVisibility(View.GONE);
            walkingRadio.setVisibility(View.GONE);
            bikeRadio.setVisibility(View.GONE);
            carRadio.setVisibility(View.GONE);
            otherRadio.setVisibility(View.GONE);
            hoursPicker.setValue(hours);
            minutesPicker.setValue(minutes);
            nextButton.setText(R.string.txt_next);
            if (type.equals("type3") || type.equals("type6")) {
                this.timeText.setText(R.string.txt_time_type3);
            } else {
                this.timeText.setText(R.string.txt_time_type4);
            }
        } else {
            this.calculatedTimeText.setVisibility(View.INVISIBLE);
            this.walkingRadio.setVisibility(View.INVISIBLE);
            this.bikeRadio.setVisibility(View.INVISIBLE);
            this.carRadio.setVisibility(View.INVISIBLE);
            this.otherRadio.setVisibility(View.INVISIBLE);
            hoursPicker.setValue(hours);
            minutesPicker.setValue(minutes);
            nextButton.setText(R.string.txt_update);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop disconnects the client, so it must connect again each time the screen returns.
        if (type.equals("type1") || type.equals("type2")) {
            ensureApiClient();
            apiClient.connect();
        }

        // Reloaded on every resume so that Next saves on top of the latest stored alarm.
        settings = AlarmDatabase.getInstance().getSmartAlarm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Disconnects first so no more location updates arrive, then restarts HomeActivity as the root
     * of a new task.
     */
    public void closeView(View view) {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        finish();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        userSetDuration = true;
    }

    /**
     * Builds a client only if none exists, with the same API and callbacks as onCreate.
     */
    private void ensureApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    public void btnNextClicked(View view) {
        if (type.equals("type1") || type.equals("type2")) {

            if (apiClient != null) {
                apiClient.disconnect();
            }

            // The checked button maps to walking 0, bike 1 or car 2; other, or no checked button,
            // gives 99.
            int travelMode = 99;

            if (walkingRadio.isChecked()) {
                travelMode = 0;
            } else if (carRadio.isChecked()) {
                travelMode = 2;
            } else if (bikeRadio.isChecked()) {
                travelMode = 1;
            }

            // Update time to travel
            settings.setDuration(hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60);
            settings.setTransportType(travelMode);
            AlarmDatabase.getInstance().updateSmartAlarm(settings);

            Intent intent = new Intent(this, PickContactsActivity.class);

            Bundle b = new Bundle();
            b.putString("type", type);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.startActivity(intent);
        } else if (type.equals("type3") || type.equals("type4") || type.equals("type6")) {
            // Duration is saved in seconds: 1 h 30 min stores 5400.
            settings.setDuration(hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60);
            AlarmDatabase.getInstance().updateSmartAlarm(settings);
            Intent intent = new Intent(this, PickContactsActivity.class);
            Bundle b = new Bundle();
            b.putString("type", type);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else {
            // Nothing is saved here. The caller gets the whole duration in minutes, with seconds
            // always 0: 1 h 30 min returns 90.
            Intent intent = new Intent();

            Bundle b = new Bundle();
            b.putString("type", "pick_time");
            b.putInt("minutes", hoursPicker.getValue() * 60 + minutesPicker.getValue());
            b.putInt("seconds", 0);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(16);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
        Logger.log("connected");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 from onConnected is handled. On a grant, updates start with the
        // static request; on a denial no updates come, so the pickers keep their values.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logTagged("Amicimi", "Location fine granted ");

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, highAccuracyRequest, locationListener);
                    }
                } else {
                    Logger.logTagged("Amicimi", "Location fine denied ");
                }
                return;
            }

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location loc) {

        lastLocation.setLatitude(this.latitude);
        lastLocation.setLongitude(this.longitude);

        Logger.log("distance in picktime: " + lastLocation.distanceTo(loc));

        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        LocationHolder.currentLocation = new LatLng(this.latitude, this.longitude);

        // Moves of 100 m or less skip the lookup, so small shifts in the fix do not send new
        // directions requests.
        if (lastLocation.distanceTo(loc) > 100 && !userSetDuration) {
            // The lookup waits on the network, so it runs on its own thread and the pickers are
            // filled back on the main thread, unless the user set them meanwhile or it failed (0).
            new Thread(new Runnable() {
                public void run() {
                    final double durationSeconds = fetchDurationSeconds(latitude, longitude, destinationLatitude, destinationLongitude, travelMode);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Logger.log("duration in picktime2: " + durationSeconds);
                            if (durationSeconds == 0 || userSetDuration) {
                                return;
                            }

                            // Programmatic setValue does not call onValueChange, so filling the
                            // pickers leaves userSetDuration false. Minutes is the minute of the
                            // hour: 5400 s gives hours 1 and minutes 30.
                            double minutes = 0;
                            double hours = Math.floor(durationSeconds / 3600);

                            minutes = Math.floor((durationSeconds % 3600) / 60);
                            minutesPicker.setValue((int) Math.round(minutes));
                            hoursPicker.setValue((int) Math.round(hours));
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("connection failed");
    }

    /**
     * Sends a blocking HTTP GET to the directions endpoint, which the system property
     * amicimi.directions_url can replace, so it must run off the main thread, as every caller
     * does. It reads routes[0].legs[0].duration.value as seconds. A network error, a body that
     * isn't JSON, or a response without routes or legs returns 0, which every caller treats as no
     * result.
     */
    private double fetchDurationSeconds(double startLat, double startLng, double destinationLat, double destinationLng, String mode) {
        Double durationSeconds = 0.0;

        HttpRequest request = HttpRequest.get(System.getProperty("amicimi.directions_url", "https://maps.googleapis.com/maps/api/directions/json") + "?" +
                "origin=" + startLat + "," + startLng + "&destination=" + destinationLat + "," + destinationLng +
                "&mode=" + mode + "&sensor=false");

        String jsonString = "";
        try {
            jsonString = request.body();
        } catch (Exception e) {
            Log.d("Amicimi", e.getMessage());
            return durationSeconds;
        }

        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(jsonString);
            JSONArray routes = json.getJSONArray("routes");
            JSONObject route = routes.getJSONObject(0);
            JSONArray legs = route.getJSONArray("legs");
            JSONObject leg = legs.getJSONObject(0);


            Logger.logTagged("Steps", leg.toString());

            JSONObject durationObject = leg.getJSONObject("duration");
            // The duration value is in seconds, so a 1 h 30 min route gives 5400.
            durationSeconds = Double.parseDouble(durationObject.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return durationSeconds;
    }

    /**
     * Each mode button fetches again with its own mode and overwrites the pickers, even after the
     * user edited them; a failed lookup leaves them as they are.
     */
    public void onRadioButtonWalkingClicked(View v) {
        travelMode = "walking";

        new Thread(new Runnable() {
            public void run() {
                final double durationSeconds = fetchDurationSeconds(latitude, longitude, destinationLatitude, destinationLongitude, travelMode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Logger.log("duration w: " + durationSeconds);
                        if (durationSeconds == 0) {
                            return;
                        }

                        double minutes = 0;
                        double hours = Math.floor(durationSeconds / 3600);

                        minutes = Math.floor((durationSeconds % 3600) / 60);
                        minutesPicker.setValue((int) Math.round(minutes));
                        hoursPicker.setValue((int) Math.round(hours));
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as the walking button, with the "bicycling" mode.
     */
    public void onRadioButtonBikeClicked(View v) {
        travelMode = "bicycling";
        new Thread(new Runnable() {
            public void run() {
                final double durationSeconds = fetchDurationSeconds(latitude, longitude, destinationLatitude, destinationLongitude, travelMode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Logger.log("duration b: " + durationSeconds);
                        if (durationSeconds == 0) {
                            return;
                        }

                        double minutes = 0;
                        double hours = Math.floor(durationSeconds / 3600);

                        minutes = Math.floor((durationSeconds % 3600) / 60);
                        minutesPicker.setValue((int) Math.round(minutes));
                        hoursPicker.setValue((int) Math.round(hours));
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as the walking button, with the "driving" mode.
     */
    public void onRadioButtonCarClicked(View v) {
        travelMode = "driving";
        new Thread(new Runnable() {
            public void run() {
                final double durationSeconds = fetchDurationSeconds(latitude, longitude, destinationLatitude, destinationLongitude, travelMode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Logger.log("duration c: " + durationSeconds);
                        if (durationSeconds == 0) {
                            return;
                        }

                        double minutes = 0;
                        double hours = Math.floor(durationSeconds / 3600);

                        minutes = Math.floor((durationSeconds % 3600) / 60);
                        minutesPicker.setValue((int) Math.round(minutes));
                        hoursPicker.setValue((int) Math.round(hours));
                    }
                });
            }
        }).start();
    }

    /**
     * Other does no lookup, so the pickers keep their values and Next stores transport code 99.
     * The mode string still goes out with later location-driven lookups.
     */
    public void onRadioButtonOtherClicked(View v) {
        travelMode = "other";
    }
}
