/*
 * Runs as a foreground service that follows the device's location while a smart alarm is active
 * and ends the alarm once its location condition is met. onCreate sets app.alarmTimerActive,
 * connects a GoogleApiClient and runs the app's alarm poll. When the client connects, onConnected
 * asks for high-accuracy fixes, provided fine location permission is granted. onLocationChanged
 * reloads the stored SmartAlarm on each fix and throttles position uploads. It then compares the
 * distance to the picked point against the radius, by the mode in getLocationReached. A match
 * reports status 3, clears the alarm, resets the scan service and either shows a notification or
 * triggers the alarm. All shared state lives in AmicimiApplication fields.
 */
package be.elmemex.amicimi.smartalarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.NotificationActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;

import timber.log.Timber;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class SmartAlarmLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * One request shared by every instance: a fix about every 20000 ms, which is 20 seconds, at
     * high accuracy.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(20000L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Created once by buildApiClient. It is disconnected on destroy, or earlier once the alarm
     * ends and no alarm is running.
     */
    private GoogleApiClient apiClient;
    private AmicimiApplication app;

    @Override
    public void onCreate() {
        super.onCreate();

        app = (AmicimiApplication) getApplicationContext();
        // Set before anything else so onLocationChanged acts on fixes. Every branch that ends the
        // alarm sets it false again.
        app.alarmTimerActive = true;

        // initialize and connect the API client
        buildApiClient();
        apiClient.connect();

        app.alarmPollRunnable.run();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void buildApiClient() {
        // The null check lets repeated calls reuse the same client instead of building a second
        // one.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground services must show an ongoing notification, built here from the app's icon
        // and strings.
        Notification notification =
                new NotificationCompat.Builder(this.getApplicationContext())
                        .setSmallIcon(((AmicimiApplication) getApplication()).getNotificationIcon())
                        .setContentTitle(getResources().getString(R.string.txt_amicimi))
                        .setContentText(getString(R.string.txt_followme_service_running))
                        .build();

        // 812 is the id of this ongoing notification. stopForeground(true) in onDestroy removes it
        // again.
        startForeground(812, notification);

        // START_STICKY asks the system to recreate the service if it is killed. The intent is
        // unused here, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops location updates before the foreground notification is removed.
        apiClient.disconnect();
        stopForeground(true);
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
    }

    @Override
    public void onConnected(Bundle bundle) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Without fine location permission no updates are requested, so onLocationChanged never
        // runs for this connection.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Not currently needed
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Not currently needed
    }

    @Override
    public void onLocationChanged(Location location) {

        // After any branch below ends the alarm this flag is false, so fixes that arrive before
        // the service stops are ignored.
        if (app.alarmTimerActive) {

            // The alarm is read from the database on every fix, so edits saved elsewhere apply to
            // the next fix.
            SmartAlarm smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
            // send a position update at most every 30 seconds
            if (System.currentTimeMillis() / 1000L > app.lastPositionUpdate + 30L) {
                // Throttled by Unix seconds: with lastPositionUpdate at 1000, a fix at 1031
                // uploads and one at 1030 does not.
                app.sendPositionUpdate(smartAlarm, location);
            }

            // Mode 1 ("not yet there") ends the alarm on arrival, meaning the first fix closer
            // than the radius. The stored coordinates are strings, parsed to doubles.
            if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 1) {
                Location pickedLocation = new Location("dummypicker");
                pickedLocation.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                pickedLocation.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));
                Timber.d("distance: " + pickedLocation.distanceTo(location));
                // distanceTo gives metres, so the radius is compared as metres, e.g. 40 m from the
                // point with a 50 m radius counts as arrived.
                if (pickedLocation.distanceTo(location) < smartAlarm.getRadius()) {
                    app.sendSmartAlarmStatus(3);
                    app.sendPositionUpdate(smartAlarm, location);
                    // Status 3 and a final position are sent before the alarm record is cleared.
                    app.clearSmartAlarm();
                    if (app.scanService != null) {
                        app.scanService.setMode(0);
                    }
                    // The location client is dropped only when no alarm is running, as isInAlarm
                    // reports.
                    if (!app.isInAlarm() && apiClient != null) {
                        apiClient.disconnect();
                    }
                    // raise the user notification
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this.getApplicationContext())
                                    .setSmallIcon(app.getNotificationIcon())
                                    .setContentTitle(getResources().getString(R.string.txt_amicimi))
                                    .setContentText(getResources().getString(R.string.txt_safe_home));

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    app.checkNetwork(true, false);
                    // Creates an Intent for the Activity
                    Intent notifyIntent =
                            new Intent(this, NotificationActivity.class);
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
                    // activity, so the tap always opens a fresh NotificationActivity.
                    PendingIntent notifyPendingIntent =
                            PendingIntent.getActivity(
                                    this,
                                    0,
                                    notifyIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );

                    notificationBuilder.setContentIntent(notifyPendingIntent);
                    // Id 1 replaces any earlier notification with that id, so repeated matches
                    // show one notice.
                    notificationManager.notify(1, notificationBuilder.build());
                    app.alarmTimerActive = false;
                    // After a match the service stops itself, and onDestroy disconnects the
                    // client.
                    stopSelf();
                }

            } else if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 0) {

                // Mode 0 ("still there") ends the alarm as soon as a fix lies farther from the
                // point than the radius, with the same reporting and notice as arrival.
                Location pickedLocation = new Location("dummypicker");
                pickedLocation.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                pickedLocation.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));
                Timber.d("distance: " + pickedLocation.distanceTo(location));
                if (pickedLocation.distanceTo(location) > smartAlarm.getRadius()) {
                    app.sendSmartAlarmStatus(3);
                    app.sendPositionUpdate(smartAlarm, location);
                    app.clearSmartAlarm();
                    if (app.scanService != null) {
                        app.scanService.setMode(0);
                    }
                    if (!app.isInAlarm() && apiClient != null) {
                        apiClient.disconnect();
                    }
                    // raise the user notification
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this.getApplicationContext())
                                    .setSmallIcon(app.getNotificationIcon())
                                    .setContentTitle(getResources().getString(R.string.txt_amicimi))
                                    .setContentText(getResources().getString(R.string.txt_safe_home));

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Creates an Intent for the Activity
                    Intent notifyIntent =
                            new Intent(this, NotificationActivity.class);
                    PendingIntent notifyPendingIntent =
                            PendingIntent.getActivity(
                                    this,
                                    0,
                                    notifyIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );

                    notificationBuilder.setContentIntent(notifyPendingIntent);
                    notificationManager.notify(1, notificationBuilder.build());
                    app.checkNetwork(true, false);
                    app.alarmTimerActive = false;
                    stopSelf();
                }

            } else if (smartAlarm.getLocationCondition().equals("on") && smartAlarm.getLocationReached() == 2) {

                // Mode 2 combines the radius with the deadline, which is start plus duration. This
                // activity never writes this value.
                Location pickedLocation = new Location("dummypicker");
                pickedLocation.setLatitude(Double.parseDouble(smartAlarm.getLatitude()));
                pickedLocation.setLongitude(Double.parseDouble(smartAlarm.getLongitude()));
                Timber.d("distance: " + pickedLocation.distanceTo(location));
                if (pickedLocation.distanceTo(location) > smartAlarm.getRadius()) {
                    // Leaving the radius up to and including the deadline, e.g. at 1700000600 for
                    // start 1700000000 with duration 600, raises the alarm through triggerAlarm
                    // instead of showing a notice.
                    if ((int) (System.currentTimeMillis() / 1000L) <= smartAlarm.getStartTimestamp() + smartAlarm.getDuration()) {
                        app.sendSmartAlarmStatus(3);
                        app.sendPositionUpdate(smartAlarm, location);
                        app.clearSmartAlarm();
                        if (app.scanService != null) {
                            app.scanService.setMode(0);
                        }
                        if (!app.isInAlarm() && apiClient != null) {
                            apiClient.disconnect();
                        }
                        app.checkNetwork(true, false);
                        app.alarmTimerActive = false;
                        app.triggerAlarm();

                    } else {
                        // Leaving only after the deadline counts as a safe end and shows the
                        // notice. None of the mode 2 paths call stopSelf.
                        app.sendSmartAlarmStatus(3);
                        app.sendPositionUpdate(smartAlarm, location);
                        app.clearSmartAlarm();
                        if (app.scanService != null) {
                            app.scanService.setMode(0);
                        }
                        if (!app.isInAlarm() && apiClient != null) {
                            apiClient.disconnect();
                        }
                        // raise the user notification
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(this.getApplicationContext())
                                        .setSmallIcon(app.getNotificationIcon())
                                        .setContentTitle(getResources().getString(R.string.txt_amicimi))
                                        .setContentText(getResources().getString(R.string.txt_safe_home));

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Creates an Intent for the Activity
                        Intent notifyIntent =
                                new Intent(this, NotificationActivity.class);
                        PendingIntent notifyPendingIntent =
                                PendingIntent.getActivity(
                                        this,
                                        0,
                                        notifyIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                );

                        notificationBuilder.setContentIntent(notifyPendingIntent);
                        notificationManager.notify(1, notificationBuilder.build());
                        app.checkNetwork(true, false);
                        app.alarmTimerActive = false;
                    }
                } else {
                    // still inside the radius once the picked time has passed
                    if ((int) (System.currentTimeMillis() / 1000L) > smartAlarm.getStartTimestamp() + smartAlarm.getDuration()) {
                        // Still inside the radius after the deadline also ends the alarm with the
                        // safe notice. Inside the radius before the deadline nothing happens, and
                        // later fixes are checked again.
                        app.sendSmartAlarmStatus(3);
                        app.sendPositionUpdate(smartAlarm, location);
                        app.clearSmartAlarm();
                        if (app.scanService != null) {
                            app.scanService.setMode(0);
                        }
                        if (!app.isInAlarm() && apiClient != null) {
                            apiClient.disconnect();
                        }
                        // raise the user notification
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(this.getApplicationContext())
                                        .setSmallIcon(app.getNotificationIcon())
                                        .setContentTitle(getResources().getString(R.string.txt_amicimi))
                                        .setContentText(getResources().getString(R.string.txt_safe_home));

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Creates an Intent for the Activity
                        Intent notifyIntent =
                                new Intent(this, NotificationActivity.class);
                        PendingIntent notifyPendingIntent =
                                PendingIntent.getActivity(
                                        this,
                                        0,
                                        notifyIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                );

                        notificationBuilder.setContentIntent(notifyPendingIntent);
                        notificationManager.notify(1, notificationBuilder.build());
                        app.checkNetwork(true, false);
                        app.alarmTimerActive = false;
                    }
                }
            }
        }
    }

}
