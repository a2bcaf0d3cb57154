/*
 * Listens for geofence transitions from the PendingIntent that GeofenceManager registers. On an
 * exit transition it shows a notification for each triggering place. For each triggering request
 * id, it finds the stored entry by parsing the Gson JSON that GeofenceManager keeps in the shared
 * GEOFENCES preferences file. The notification opens SmartAlarmPickActivity with that entry's id.
 * Enter and dwell transitions are handed to handleEnter. No notification is posted while the
 * application reports an alarm in progress or an active alarm timer, or while GeofenceManager's
 * enabled setting is off.
 */
package be.elmemex.amicimi.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.PrefsConstants;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.smartalarm.SmartAlarmPickActivity;

import logging.util.Logger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceIntentService extends IntentService {
    private final String tag = GeofenceIntentService.class.getName();
    /**
     * Set at the start of every onHandleIntent, together with gson and app, because
     * showNotifications reads all three and the service has no other setup hook.
     */
    private SharedPreferences preferences;
    private Gson gson;
    AmicimiApplication app;

    //no arg constructor is required for IntentServices
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        preferences = getApplicationContext().getSharedPreferences(PrefsConstants.PrefsKeys.GEOFENCES,
                MODE_PRIVATE);
        gson = new Gson();
        app = (AmicimiApplication) getApplication();

        // Null events and error events end the handling with no notification; an error is only
        // logged with its code.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (event == null) {
            return;
        }
        if (event.hasError()) {
            logError(event.getErrorCode());
            return;
        }

        int transition = event.getGeofenceTransition();

        // Any other transition value is ignored. The collected ids are request ids, which
        // toGeofence sets from GeofenceEntry.id.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                || transition == Geofence.GEOFENCE_TRANSITION_DWELL
                || transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {
            List<String> geofenceIds = new ArrayList<String>();
            for (Geofence geofence : event.getTriggeringGeofences()) {
                geofenceIds.add(geofence.getRequestId());
            }

            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                handleEnter(geofenceIds);

            }
            // Exit is checked separately, so an event is routed by its single transition value to
            // either handleEnter or showNotifications.
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                showNotifications(geofenceIds);
            }
        }
    }

    private void showNotifications(List<String> geoIds) {
        for (String geoId : geoIds) {
            GeofenceEntry geofence = null;
            String geofenceName = "";
            // Matching is on the parsed id field, not on the preference key. Every value in the
            // file is parsed as a GeofenceEntry.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // Each value is the JSON that GeofenceManager wrote under the entry's id, so a
                // candidate's id normally equals its key.
                String geoJson = preferences.getString(entry.getKey(), null);
                GeofenceEntry candidate = gson.fromJson(geoJson, GeofenceEntry.class);
                if (candidate.id.equals(geoId)) {
                    geofence = candidate;
                    geofenceName = candidate.name;
                    break;
                }
            }
            // Returning here, and for an entry whose enabled is false, ends the method, so later ids in
            // the same event are not processed.
            if (geofence == null) {
                return;
            }

            if (!geofence.enabled) {
                return;
            }

            // The text is the localized prompt string followed by the place name and a question
            // mark.
            String message = getResources()
                    .getString(R.string.follow_me_add_to) + " " + geofenceName + "?";

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent pickIntent = new Intent(this, SmartAlarmPickActivity.class);
            Bundle bundle = new Bundle();
            // The id travels as the "geoId" extra, so the picker can find the same stored entry.
            bundle.putString("geoId", geofence.id);
            pickIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Each new
            // notification therefore rewrites its extras, so the intent always carries the latest
            // place's id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(getResources().getString(R.string.txt_amicimi))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();
            // Posted only if no alarm is in progress, isAlarmTimerActive is false and geofencing is
            // enabled. Id 0 makes each notification replace the previous one.
            if (!app.isAlarmInProgress() && !app.isAlarmTimerActive() && GeofenceManager.getInstance().isEnabled()) {
                notificationManager.notify(0, notification);
            }
        }
    }

    private int getNotificationIcon() {
        // SDK versions after KitKat get menu_logo; KitKat and older fall back to the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT);
        return useWhiteIcon ? R.drawable.menu_logo : R.drawable.ic_launcher;
    }

    private void handleEnter(List<String> geoIds) {

    }

    private void logError(int errorCode) {
        Logger.d("Geofencing Error: " + errorCode);
    }


}
