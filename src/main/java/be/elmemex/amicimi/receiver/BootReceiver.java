package be.elmemex.amicimi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.geofence.GeofenceManager;

/**
 * AlarmManager alarms and registered geofences are cleared when the device reboots, so both are
 * set up again here.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // get instance of application in the receiver and set the repeating alarm
        AmicimiApplication app = (AmicimiApplication)context.getApplicationContext();
        app.setAlarmRepeating();

        // reregistering geofences after reboot
        GeofenceManager.getInstance().reregisterGeofences();
    }
}
