/*
 * Lets the user choose a map position and a radius in metres for a smart alarm, starting from a
 * position passed in the launching intent or from the device's current fix. Play services location
 * callbacks, map taps, marker drags and search results all end up in the shared latitude and
 * longitude strings, usually through setMarkerPosition or onMarkerDragEnd. Each new position
 * starts reverseGeocode, which fills the title and centre button with an address and redraws the
 * radius overlay. The next button then either stores the choice in the SmartAlarm record and opens
 * PickTimeActivity (type3/type6), or returns it to the caller as an activity result.
 */
package be.elmemex.amicimi.smartalarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.R;
import be.elmemex.amicimi.adapters.AddressAdapter;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import common.logging.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the Play services connection and location listener and as the map click and
 * marker drag listener, so most behaviour runs in callbacks that share the fields below.
 */
public class LocationPickerActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    private SmartAlarm alarmSettings;
    private TextView titleView;

    /**
     * Coordinates are held as decimal strings rather than doubles; null means no position yet, and
     * each use parses them again with Double.parseDouble.
     */
    private String latitude;
    private String longitude;
    /**
     * Holds the seekbar progress, which is the radius in metres minus 25; every place that shows,
     * draws or returns the radius adds the 25 back.
     */
    private int radius;
    /**
     * Read from the intent and defaulted to an empty string; the values type3 and type6 select a
     * view-only mode with a fixed marker, hidden search and a direct save to the alarm record.
     */
    private String type;

    EditText locationEdit;
    ListView resultsList;
    Button findButton;
    Button hideResultsButton;
    Button centerButton;

    private GoogleMap map;
    private Marker marker;
    private GoogleApiClient apiClient;
    private Geocoder geocoder;
    /**
     * Set once the camera has been recentred on a later fix, so onLocationChanged recentres for
     * the second fix only once.
     */
    private boolean locationFixed;
    /**
     * The last ground overlay drawn, kept so drawRadiusCircle can remove it before adding a new
     * one.
     */
    private GroundOverlay radiusCircle;

    private Context context;

    /**
     * Written from the reverse-geocoding background thread and read on the UI thread when saving
     * or returning the result.
     */
    private String address = "";
    List<Address> addresses;
    AddressAdapter addressAdapter;
    Location lastLocation;

    /**
     * Points at this activity; kept so onRequestPermissionsResult can pass it as the listener for
     * location updates.
     */
    LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_locationpicker);

        // The alarm record that is edited and saved by btnNextClicked in the type3/type6 mode.
        alarmSettings = AlarmDatabase.getInstance().getSmartAlarm();

        context=this;
        locationListener = this;
        titleView = (TextView) findViewById(R.id.title);
        locationFixed=false;

        //read previous location from intent
        Intent intent = getIntent();
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        address = intent.getStringExtra("address");
        // A radius of 0, missing or explicit, becomes 25, and subtracting 25 turns it into seekbar
        // progress; for example an intent radius of 100 gives progress 75 and a missing radius
        // gives progress 0.
        radius = intent.getIntExtra("radius",25);
        type = intent.getStringExtra("type");

        type = intent.getStringExtra("type");
        if (type == null) {
            type = "";
        }

        centerButton = (Button) findViewById(R.id.btnCenterOnSearch);
        if(address!=null && !address.equals("")) {
            titleView.setText(address);
            centerButton.setText(address);
        }

        if(radius==0) radius=25;

        radius = radius - 25;


        geocoder = new Geocoder(this, Locale.getDefault());

        // Connects as early as onCreate; onResume reuses the same client because buildApiClient
        // only builds one while apiClient is null.
        buildApiClient();
        apiClient.connect();

        hideResultsButton = (Button) findViewById(R.id.btnHideResults);
        hideResultsButton.setVisibility(View.GONE);

        SeekBar radiusBar = (SeekBar) findViewById(R.id.seekBarRadius);
        // Runs before the map exists, so drawRadiusCircle skips the overlay here and only the
        // label text is set.
        updateRadiusLabel();

        // With the 25 m offset this makes the selectable radius 25 to 500 metres.
        radiusBar.setMax(475);
        radiusBar.setProgress(radius);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log("radius: " + progress);
                // Every change, including the initial setProgress, stores the progress and redraws
                // both the label and the circle.
                radius = progress;
                updateRadiusLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        resultsList = (ListView) findViewById(R.id.listResults);
        //get selected location and update marker
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the list shown by GeocodeTask, since its adapter is built from a
                // copy of the same addresses list.
                Address addr = addresses.get(position);
                LatLng clicked = new LatLng(addr.getLatitude(), addr.getLongitude());
                setMarkerPosition(clicked);
                map.animateCamera(CameraUpdateFactory.newLatLng(clicked));
                resultsList.setVisibility(View.GONE);
                hideResultsButton.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        locationEdit = (EditText) findViewById(R.id.et_location);
        //perform search when enter button is pressed
        locationEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event starts a search, so one Enter press does not geocode
                // twice on down and up.
                if(event.getAction()== KeyEvent.ACTION_DOWN  && keyCode==KeyEvent.KEYCODE_ENTER) {
                    searchLocation();
                    return true;
                }
                return false;
            }
        });

        // perform search when the search action of the keyboard is pressed
        locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchLocation();
                    handled = true;
                }
                return handled;
            }
        });

        findButton = (Button) findViewById(R.id.btn_find);
        hideKeyboard();

        //check if only a map should be displayed, without the option to move the marker
        if (type.equals("type3") || type.equals("type6")) {
            // In the view-only modes the search field and find button are hidden, so the position
            // can only come from the device's location.
            locationEdit.setVisibility(View.GONE);
            findButton.setVisibility(View.GONE);
        }

    }

    /**
     * Disconnecting here stops the location updates while the screen is not visible; onResume
     * connects the client again.
     */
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

    /*
     * Draw a circle with the radius set by the seekbar
     */
    private void drawRadiusCircle() {

        // Converts progress back to metres; the overlay is sized as a diameter of twice this
        // value, so progress 75 gives size 100 and a 200 m wide circle.
        int size = radius + 25;
        //only draw the circle if there is a location set
        if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty()) {

            // The overlay is centred on the current latitude and longitude strings, not on the
            // marker object.
            LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

            // A 500 by 500 pixel bitmap is drawn once per call; the map scales it to the metre
            // size given below, so the pixel size only sets the image quality.
            Bitmap bm = Bitmap.createBitmap(2 * 250, 2 * 250, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.red_transparent));
            // The filled disc touches all four edges of the bitmap, so the image width equals the
            // circle's diameter on the map.
            canvas.drawCircle(250, 250, 250, paint);

            Paint outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(getResources().getColor(R.color.red_transparent_2));
            outlinePaint.setStrokeCap(Paint.Cap.BUTT);
            outlinePaint.setAlpha(0xFF);
            outlinePaint.setStrokeWidth(9f);
            // The 9 px outline is drawn at radius 245 so that the stroke, centred on that radius,
            // stays inside the bitmap edges.
            canvas.drawCircle(250, 250, 250 - 5, outlinePaint);


            BitmapDescriptor circleImage = BitmapDescriptorFactory.fromBitmap(bm);

            // The old overlay is removed first so that moving the position or the seekbar leaves
            // only one circle on the map.
            if(radiusCircle != null){
                radiusCircle.remove();
            }

            if (map != null) {
                // position(latLng, width, height) takes the width and height in metres, and the
                // overlay is drawn at 40 percent transparency on top of the colours' own alpha.
                radiusCircle = map.addGroundOverlay(new GroundOverlayOptions().image(circleImage).position(latLng, size * 2, size * 2)
                        .transparency(0.4f));
            }

        }
    }

    private void updateRadiusLabel() {

        ((TextView) findViewById(R.id.txtRadius)).setText(getString(R.string.txt_radius2) + " " + (radius + 25) + "m");

        // Keeps the drawn circle in step with the label each time the radius changes.
        drawRadiusCircle();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when Play services are usable are the map and location client set up; otherwise
        // checkPlayServices has shown a dialog or a toast and may already have finished the
        // activity.
        if (checkPlayServices()) {
            setupMap();
            buildApiClient();
            apiClient.connect();

        }

    }

    /**
     * Initializes the map object and its listeners.
     */
    private void setupMap() {
        // The map is looked up and given its listeners only once; later resumes reuse it and only
        // repeat the permission check below.
        if (map == null) {
            map = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            map.setOnMapClickListener(this);
            map.setOnMarkerDragListener(this);
        }
        // The my-location layer is switched on only when fine location permission is already
        // granted; this method never asks for it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    private void buildApiClient() {
        // Builds the client only once, so the callbacks stay registered to this activity and
        // repeated onResume calls do not create extra clients.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns true only on SUCCESS; a recoverable error shows the Play services dialog and
        // keeps the activity open, any other error shows a toast and finishes it.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                try {
                    Toast.makeText(this,
                            getResources().getString(R.string.device_not_supported), Toast.LENGTH_LONG)
                            .show();
                } catch (Exception e) {
                }
                this.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Asks for high-accuracy fixes about every 5 seconds and accepts them as often as every 16 ms;
     * the request is static and shared by every registration in this class.
     */
    static private final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5 * DateUtils.SECOND_IN_MILLIS)
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    void showErrorDialog(int code) {
        // The value 1001 is the request code passed to the error dialog.
        GooglePlayServicesUtil.getErrorDialog(code, this, 1001).show();
    }


    @Override
    public void onConnected(Bundle bundle) {

        // Three cases: no position passed in, both coordinates passed in, or only one of them
        // passed in.
        if (latitude == null && longitude == null) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // Without a position, a last known fix is used right away only in the view-only modes;
            // the other modes wait for onLocationChanged to place the marker.
            if (lastLocation != null && (type.equals("type3") || type.equals("type6"))) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0f));

                marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));



                if (type.equals("type3") || type.equals("type6")) {
                    marker.setDraggable(false);
                } else {
                    marker.setDraggable(true);
                }

                latitude=Double.toString(lastLocation.getLatitude());
                longitude=Double.toString(lastLocation.getLongitude());
                reverseGeocode();
            }

            // Request code 1 here matches the case handled in onRequestPermissionsResult, which
            // starts the updates once permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else if (latitude != null && longitude != null) {
            // A passed-in position is shown at zoom 14 with a marker and the radius circle, and no
            // location updates are requested.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)), 14.0f));

            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))));


            if (type.equals("type3") || type.equals("type6")) {
                marker.setDraggable(false);
            } else {
                marker.setDraggable(true);
            }

            // The map exists by now, so the circle skipped during onCreate is drawn here for the
            // passed-in position.
            drawRadiusCircle();

        } else {
            // With only one coordinate present, the camera may move to the last fix, but no marker
            // is placed and the stored coordinates stay unchanged.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation!=null){
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0f));
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                        this);
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }


    /**
     * Called with the result of the location permission request; starts the location updates
     * when a location permission is available.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, used by onConnected, is handled; other codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    Logger.logWithTag("Amicimi", "Location fine granted ");

                    // Permission is checked again through ActivityCompat before registering, and
                    // fine or coarse permission is enough to start the updates.
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // permission is not available: don't do anything


                    } else {
                        // permission is available: do something
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                                locationListener);
                    }

                } else {
                    Logger.logWithTag("Amicimi", "Location fine denied ");
                }
                return;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {
        Logger.log("position update received");
        // The first fix places the marker and starts an address lookup, also when onConnected
        // kept a last known fix without a marker. The second fix only recentres the camera once,
        // guarded by locationFixed.
        if (lastLocation == null || marker == null){
            lastLocation = location;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0f));
            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));

            //the marker can be moved except on type3 and type6
            if (type.equals("type3") || type.equals("type6")) {
                marker.setDraggable(false);
            } else {
                marker.setDraggable(true);
            }

            // The first fix becomes the chosen position and is looked up as an address, which also
            // redraws the radius circle.
            latitude=Double.toString(lastLocation.getLatitude());
            longitude=Double.toString(lastLocation.getLongitude());
            reverseGeocode();
        } else if (!locationFixed) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0f));
            locationFixed=true;
        }

        lastLocation=location;

        // In the view-only modes every fix moves the camera and marker and replaces the stored
        // position, so the saved location follows the device.
        if (lastLocation != null && type.equals("type3") || type.equals("type6")) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0f));

            if(marker != null)
                marker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            else {
                marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
                marker.setDraggable(false);
            }


            latitude = Double.toString(lastLocation.getLatitude());
            longitude = Double.toString(lastLocation.getLongitude());
            reverseGeocode();
        }

        // The client is disconnected after every delivered fix, which ends the updates until
        // onResume connects it again.
        apiClient.disconnect();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the final drop position is stored and geocoded; the drag start and drag move
        // callbacks do nothing.
        latitude=Double.toString(marker.getPosition().latitude);
        longitude=Double.toString(marker.getPosition().longitude);
        reverseGeocode();
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    private void reverseGeocode() {

        // Geocoder lookups block, so they run on a new plain thread; the coordinates are read from
        // the fields when the thread runs, not when it is started.
        Thread t = new Thread(new Runnable() {

            public void run() {

                try {
                    // Asks for one result; when the list is null or empty, or an IOException is
                    // caught and logged, the title, address and circle all stay unchanged.
                    List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // join all address lines
                        StringBuilder addressText = new StringBuilder();
                        // Lines from 0 to getMaxAddressLineIndex are joined with a space after
                        // each, so the text ends with a trailing space; an index of -1 gives an
                        // empty address.
                        int lastLineIndex = address.getMaxAddressLineIndex();
                        if(lastLineIndex >= 0){
                            for (int i = 0; i <= lastLineIndex; i++){
                                addressText.append(address.getAddressLine(i) + " ");
                            }

                        }

                        // The field is set on the background thread before the posted runnable
                        // reads it on the main thread.
                        LocationPickerActivity.this.address = addressText.toString();

                        //Update the UI on the main thread
                        Handler handler=new Handler(Looper.getMainLooper());
                        // Views may only be touched on the main thread, so the title, button text
                        // and circle are updated through a Handler on the main looper.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                titleView.setText(LocationPickerActivity.this.address);
                                centerButton.setText(LocationPickerActivity.this.address);
                                drawRadiusCircle();
                            }
                        });

                    }
                } catch (IOException e) {
                    Logger.logError("Unable connect to Geocoder", e);
                }
            }
        });

        // kick off the request in a separate thread
        t.start();

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // In the view-only modes taps on the map are ignored, so the marker cannot be moved there.
        if (!type.equals("type3") && !type.equals("type6")) {
            setMarkerPosition(latLng);
        }
    }

    /**
     * Used by map taps and by search result clicks; the marker is created on first use and the
     * position then goes through the same update path as a drag.
     */
    public void setMarkerPosition(LatLng latLng){
        if(marker!=null)
            marker.setPosition(latLng);
        else{
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng));
            //the marker can be moved except on type3 and type6
            if (type.equals("type3") || type.equals("type6")) {
                marker.setDraggable(false);
            } else {
                marker.setDraggable(true);
            }
        }
        // The circle is not redrawn here; it follows the new position only after reverseGeocode
        // finds an address.
        latitude=Double.toString(latLng.latitude);
        longitude=Double.toString(latLng.longitude);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Ends with an address lookup, which updates the title and the centre button and redraws
        // the circle.
        reverseGeocode();
    }

    /**
     * Both paths first check apiClient for null and call disconnect() on it before leaving this screen.
     */
    public void btnNextClicked(View view){

        if (apiClient != null) {
            apiClient.disconnect();
        }

        // View-only modes save straight to the alarm record and move on to time picking, while
        // other modes hand the choice back to the activity that started this one.
        if (type != null && (type.equals("type3") || type.equals("type6"))){
            Intent i = new Intent(this, PickTimeActivity.class);
            i.putExtra("type", type);

            alarmSettings.setLatitude(latitude);
            alarmSettings.setLongitude(longitude);
            if(address == null) address = "";
            if(address.equals(null)) address = "";
            alarmSettings.setLocationString(address);
            // Progress is stored back as metres, so progress 75 saves a radius of 100.
            alarmSettings.setRadius(radius  + 25);
            alarmSettings.setLocationCondition("on");

            // type6 saves a location-reached value of 2 and type3 saves 0.
            if (type.equals("type6")) {
                alarmSettings.setLocationReached(2);
            } else {
                alarmSettings.setLocationReached(0);
            }

            AlarmDatabase.getInstance().updateSmartAlarm(alarmSettings);
            // The next activity is started with FLAG_ACTIVITY_NEW_TASK, and this activity is not
            // finished on this path.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            // The returned extras use the same keys that onCreate reads, so the caller can pass
            // them back to reopen the picker at the same position and radius.
            Intent i =new Intent();
            i.putExtra("type", "pick_location");
            i.putExtra("latitude",latitude);
            i.putExtra("longitude", longitude);
            i.putExtra("radius", radius + 25);
            i.putExtra("address", address);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    public void btnSearchClicked(View view){
        searchLocation();
    }

    private void searchLocation() {
        String locString = locationEdit.getText().toString();
        // Empty text starts no search, so an earlier result list stays as it is.
        if (locString!=null && !locString.equals("")) {
            new GeocodeTask().execute(new String[]{locString});
        }
    }

    public void hideResults(View view){
        resultsList.setVisibility(View.GONE);
        hideResultsButton.setVisibility(View.GONE);
        hideKeyboard();
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void tapSearchbox(View view) {
        // The list is always shown again, while the hide button appears only when an earlier
        // search returned results.
        if(addresses != null && addresses.size() > 0) {
            hideResultsButton.setVisibility(View.VISIBLE);
        }
        resultsList.setVisibility(View.VISIBLE);
    }

    public void centerOnLocation(View view){
        // Coordinates that are missing, empty or exactly "0" do nothing; otherwise the camera
        // jumps to the position and then animates to zoom 14.
        if(latitude != null && longitude != null && !latitude.equals("") && !longitude.equals("") && !latitude.equals("0") && !longitude.equals("0" )){
            CameraUpdate target = CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(14.0f);
            map.moveCamera(target);
            map.animateCamera(zoom);
        }
    }

    /**
     * Geocodes the typed text off the main thread and shows the matches in the results list on the
     * main thread; it uses raw Object types, so params and the result are cast.
     */
    private class GeocodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeAddress((String[]) params);
        }

        @Override
        protected void onPostExecute(Object locations) {
            showResults((List<Address>) locations);
        }

        protected List<Address> geocodeAddress(String...locString) {
            Geocoder geocoder = new Geocoder(getBaseContext());
            List<Address> addresses = null;
            try {
                // Returns at most 3 matches; an IOException is printed and yields null, which
                // showResults reports as no location found.
                addresses = geocoder.getFromLocationName(locString[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        protected void showResults(List<Address> addresses) {
            // Null or empty results show a toast and return, leaving the previous list and its
            // visibility unchanged.
            if(addresses == null || addresses.size() == 0) {
                try {
                    Toast.makeText(getBaseContext(), R.string.txt_no_location_found, Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            hideResultsButton.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.VISIBLE);
            LocationPickerActivity.this.addresses = addresses;
            // The adapter gets a copy of the list, while clicks read the original addresses field,
            // so both must stay in the same order.
            addressAdapter = new AddressAdapter(context, R.layout.table_address, new ArrayList<>(LocationPickerActivity.this.addresses));
            resultsList.setAdapter(addressAdapter);
            hideKeyboard();
        }
    }
}
