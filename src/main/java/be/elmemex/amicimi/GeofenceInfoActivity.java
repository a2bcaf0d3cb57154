/*
 * Shows one geofence on a map with start and destination markers and lets the user delete it. All
 * its data arrives as intent extras from the list screen. On OK, the "id" extra, a list position,
 * picks the entry from a freshly loaded list, and the entry goes to GeofenceManager for removal.
 * The callback closes the screen on success and only logs a failure, so the screen stays open
 * then; Cancel just closes it.
 */
package be.elmemex.amicimi;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import be.elmemex.amicimi.geofence.GeofenceEntry;
import be.elmemex.amicimi.geofence.GeofenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GeofenceInfoActivity extends FragmentActivity
implements View.OnClickListener{

    private GoogleMap map;

    Button okButton;
    Button cancelButton;

    /**
     * List position from the caller, 0 when the extra is missing. It must still point at the same
     * entry when OK is pressed.
     */
    int geofenceIndex;

    /**
     * Holds both marker positions so the camera listener can fit them once the map is ready.
     */
    LatLngBounds.Builder boundsBuilder;

    TextView nameText;
    TextView descriptionText;

    /**
     * onSuccess finishes the screen, which returns to the list, and that list reloads in onResume.
     * onFailure leaves this screen open.
     */
    private GeofenceManager.GeofenceCallback geofenceCallback = new GeofenceManager.GeofenceCallback() {
        @Override
        public void onSuccess() {
            Log.v("Long clicked", "Update ListView");
            finish();
        }

        @Override
        public void onFailure() {
            Log.v("long clicked", "ERROR");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_geofence_info);

        Intent intent = getIntent();

        okButton = (Button) findViewById(R.id.ok_btn_id);
        cancelButton = (Button) findViewById(R.id.cancel_btn_id);

        nameText = (TextView) findViewById(R.id.txt_geo_info_name);
        descriptionText = (TextView) findViewById(R.id.txt_geo_info_desc);


        // Carries the geofence's alarmType field. Values other than "type1" to "type4" keep the
        // layout's description text.
        String alarmType = intent.getStringExtra("type");
        if (alarmType.equals("type1")) {
            descriptionText.setText(R.string.sa_type1);
        } else if (alarmType.equals("type2")) {
            descriptionText.setText(R.string.sa_type2);
        } else if (alarmType.equals("type3")) {
            descriptionText.setText(R.string.sa_type3);
        } else if (alarmType.equals("type4")) {
            descriptionText.setText(R.string.sa_type4);
        }

        nameText.setText(intent.getStringExtra("name"));
        geofenceIndex = intent.getIntExtra("id", 0);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Multiplies the OK button's background by a fixed ARGB colour, tinting it without
        // replacing the drawable.
        okButton.getBackground().setColorFilter(0xFFFF4747, PorterDuff.Mode.MULTIPLY);

        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();


        double startLat = intent.getDoubleExtra("startLat", 0);
        double startLon = intent.getDoubleExtra("startLon", 0);

        double endLat = intent.getDoubleExtra("endLat", 0);
        double endLon = intent.getDoubleExtra("endLon", 0);

        // The start marker uses hue 120, which is green on the hue wheel. The destination keeps
        // the default marker.
        Marker startMarker = map.addMarker(new MarkerOptions().position(new LatLng(startLat, startLon)).icon(BitmapDescriptorFactory.defaultMarker(120)).title(getString(R.string.txt_start)));
        Marker destinationMarker = map.addMarker(new MarkerOptions().position(new LatLng(endLat, endLon)).icon(BitmapDescriptorFactory.defaultMarker()).title(getString(R.string.txt_destination)));
        // Opens the destination's info window so its title shows without a tap.
        destinationMarker.showInfoWindow();
        boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(startMarker.getPosition());
        boundsBuilder.include(destinationMarker.getPosition());



        map.getUiSettings().setZoomControlsEnabled(true);

        // zoom to both markers once the map has been laid out, then stop listening
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // 140 is the padding in pixels kept between the markers and the map edge. This
                // form of newLatLngBounds needs the map's size, which is known by the first camera
                // change.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 140));
                // Without this, every pan or zoom by the user would snap the camera back to the
                // two markers.
                map.setOnCameraChangeListener(null);

            }
        });

    }

    /**
     * Cancel closes at once. OK looks up the entry at geofenceIndex in a freshly loaded list and
     * asks GeofenceManager to remove it, and the screen then finishes only from the callback. A
     * null list or entry closes the screen without removing anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cancel_btn_id: {
                finish();
                break;
            }

            case R.id.ok_btn_id: {
                List<GeofenceEntry> geofences = GeofenceManager.getInstance().getStoredGeofences();

                if (geofences == null) {
                    finish();
                    return;
                }

                // geofenceIndex is the list screen's row position, so this expects the stored list
                // to keep the same order since that screen loaded it.
                GeofenceEntry geofence = geofences.get(geofenceIndex);

                if (geofence == null) {
                    finish();
                    return;
                }

                List<GeofenceEntry> geofencesToRemove = new ArrayList<GeofenceEntry>();
                geofencesToRemove.add(geofence);
                GeofenceManager.getInstance().removeGeofences(geofencesToRemove, geofenceCallback);
            }

        }
    }

}
