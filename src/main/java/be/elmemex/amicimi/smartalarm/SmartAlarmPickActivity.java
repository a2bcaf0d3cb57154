/*
 * Serves as the menu of smart alarm kinds: six buttons each open a picker screen with a "type"
 * extra, type1 to type6. A launch with a "geoId" extra skips the menu and opens
 * PickLocationActivity prefilled from the stored geofence with that id. A launch with "close"
 * finishes this screen. onCreate loads the shared SmartAlarm, and onResume writes it back to
 * AlarmDatabase each time the screen returns.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.PrefsConstants;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.geofence.GeofenceEntry;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;

import com.google.gson.Gson;

import java.util.Map;

public class SmartAlarmPickActivity extends Activity {

    private SmartAlarm smartAlarm;
    private AmicimiApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        app = (AmicimiApplication) getApplication();
        // Small screens get a separate layout, chosen by the application.
        if (app.isSmallScreen()) {
            setContentView(R.layout.activity_smartalarm_pick_sw);
        } else {
            setContentView(R.layout.activity_smartalarm_pick);
        }

        Intent launchingIntent = getIntent();

        // with a geofence id, open the location picker with that geofence's details
        if (launchingIntent.getStringExtra("geoId") != null) {
            String geofenceId = launchingIntent.getStringExtra("geoId");

            SharedPreferences sharedPrefs =
                    getApplicationContext().getSharedPreferences(
                            PrefsConstants.PrefsKeys.GEOFENCES,
                            Context.MODE_PRIVATE
                    );

            Gson gson = new Gson();
            GeofenceEntry geofenceEntry;
            // Each stored entry is a geofence as Gson JSON. The loop parses them in turn until the
            // id matches.
            Map<String, ?> geofencePrefs = sharedPrefs.getAll();
            for (Map.Entry<String, ?> entry : geofencePrefs.entrySet()) {
                // Convert back to a geofence object
                String geofenceJson = sharedPrefs.getString(entry.getKey(), null);
                geofenceEntry = gson.fromJson(geofenceJson, GeofenceEntry.class);
                // The first match opens the picker with its type, address, coordinates, radius and
                // transport type, then break ends the search. With no match nothing is launched.
                if (geofenceEntry.id.equals(geofenceId)) {
                    // break out of the loop if found
                    Intent intent = new Intent(this, PickLocationActivity.class);
                    // Pass along the geofence details to the launched activity
                    Bundle objectbundle = new Bundle();
                    objectbundle.putString("type", geofenceEntry.alarmType);
                    objectbundle.putString("address", geofenceEntry.locationString);
                    objectbundle.putString("latitude", String.valueOf(geofenceEntry.destinationLatitude));
                    objectbundle.putString("longitude", String.valueOf(geofenceEntry.destinationLongitude));
                    objectbundle.putInt("radius", geofenceEntry.destinationRadius);
                    objectbundle.putString("transport_type", String.valueOf(geofenceEntry.transportType));
                    objectbundle.putString("geoId", geofenceId);
                    intent.putExtras(objectbundle);
                    // NEW_TASK is set on every picker launch from this screen, and none of them
                    // returns a result here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
            }
        }

        // Finish if this was requested
        if (launchingIntent.getStringExtra("close") != null) {
            // The close check runs after the geoId step, so an intent carrying both opens the
            // picker and then finishes.
            finish();
        }

        // Loaded after the launch checks, so onResume has the record to write back.
        smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Writes back the record fetched in onCreate each time this screen comes to the front.
        AlarmDatabase.getInstance().updateSmartAlarm(smartAlarm);
    }

    /**
     * Blocks 1 and 2 open PickLocationActivity, told apart only by their "type" extra.
     */
    public void btnBlock1Clicked(View view) {
        Intent intent = new Intent(this, PickLocationActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type1");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void btnBlock2Clicked(View view) {
        Intent intent = new Intent(this, PickLocationActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type2");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Blocks 3 and 6 open LocationPickerActivity with type3 and type6.
     */
    public void btnBlock3Clicked(View view) {
        Intent intent = new Intent(this, LocationPickerActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type3");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Block 4 opens the time picker with type4.
     */
    public void btnBlock4Clicked(View view) {
        Intent intent = new Intent(this, PickTimeActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type4");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Block 5 opens the picker that takes a time and a sensitivity, with type5.
     */
    public void btnBlock5Clicked(View view) {
        Intent intent = new Intent(this, PickTimeAndSensitivityActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type5");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void btnBlock6Clicked(View view) {
        Intent intent = new Intent(this, LocationPickerActivity.class);
        Bundle objectbundle = new Bundle();
        objectbundle.putString("type", "type6");
        intent.putExtras(objectbundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
