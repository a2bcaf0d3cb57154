/*
 * Persists app settings and alarm state in two stores: a Tray AppPreferences instance held in a
 * static field, and a private SharedPreferences file named "AmicimiButton". String and date values
 * are written to both stores and read from Tray first, falling back to the file. Int and long
 * values live only in the file, while the Boolean, ECG, server-message and similar settings live
 * only in Tray. The alarm counter is kept in the AlarmDatabase user record instead, and saving or
 * clearing the last-seen date also reschedules or cancels a weekly reminder through AlarmManager.
 */
package be.elmemex.amicimi.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.receiver.ReminderService;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import common.log.Logger;

import net.grandcentrix.tray.AppPreferences;

import java.util.Calendar;
import java.util.Date;

public class PrefsHelper {
    /**
     * Created once, when the class is first loaded, from the application context, so
     * AmicimiApplication.getAppContext() must already return a usable context by then.
     */
    static final AppPreferences preferences = new AppPreferences(AmicimiApplication.getAppContext());

    /**
     * The reminder is scheduled before the date is written. Because scheduleReminder cancels the
     * previous alarm first, each call pushes the reminder a week ahead.
     */
    public static void saveLastSeen(Context context, Date date) {
        scheduleReminder(context);
        putDate(context, "lastseen", date);
    }

    /**
     * Removes the date from both stores, so getLastSeen afterwards returns a Date at epoch zero
     * rather than null.
     */
    public static void clearLastSeen(Context context) {
        cancelReminder(context);
        preferences.remove("lastseen");
        SharedPreferences.Editor editor = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE).edit();
        editor.remove("lastseen");
        editor.commit();
    }

    public static void setAlwaysAlarm(Context context, String alarm) {
        putString(context, "alwaysalarm", alarm);
    }

    /**
     * Copies the file's value into both stores only when Tray lacks the key. If the file has no
     * value either, an empty string is written, so Tray then contains the key and later calls do
     * nothing.
     */
    public static void restoreAlwaysAlarm(Context context) {
        if (!preferences.contains("alwaysalarm")) {
            SharedPreferences preferences = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE);
            String alwaysalarm = preferences.getString("alwaysalarm", "");
            putString(context, "alwaysalarm", alwaysalarm);
        }
    }

    public static void setPowerAlarm(Context context, String powerAlarm) {
        putString(context, "poweralarm", powerAlarm);
    }

    public static void setInAlarm(Context context, String inalarm) {
        putString(context, "inalarm", inalarm);
    }

    public static String getInAlarm(Context context) {
        return getString(context, "inalarm");
    }

    /**
     * Audio timestamps and the numeric alert id go through putInt and putLong, so they are stored
     * only in the SharedPreferences file and never in Tray.
     */
    public static void setAudioStartTimestamp(Context context, int audio_start_timestamp) {
        putInt(context, "audio_start_timestamp", audio_start_timestamp);
    }

    public static int getAudioStartTimestamp(Context context) {
        return getInt(context, "audio_start_timestamp");
    }

    public static void setIntAlertId(Context context, long alert_id) {
        putLong(context, "int_alert_id", alert_id);
    }

    public static long getIntAlertId(Context context) {
        return getLong(context, "int_alert_id");
    }

    public static void setAudioStopTimestamp(Context context, int audio_stop_timestamp) {
        putInt(context, "audio_stop_timestamp", audio_stop_timestamp);
    }

    public static int getAudioStopTimestamp(Context context) {
        return getInt(context, "audio_stop_timestamp");
    }

    public static void setAlertId(Context context, String alert_id) {
        putString(context, "alert_id", alert_id);
    }

    public static String getAlertId(Context context) {
        return getString(context, "alert_id");
    }


    public static void setLocationString(Context context, String locationString) {
        putString(context, "location_string", locationString);
    }

    public static String getLocationString(Context context) {
        return getString(context, "location_string");
    }

    public static void setAudioId(Context context, String audioId) {
        putString(context, "audio_id", audioId);
    }

    public static String getAudioId(Context context) {
        return getString(context, "audio_id");
    }

    public static void setAudioUrl(Context context, String audioUrl) {
        putString(context, "audio_url", audioUrl);
    }

    public static String getAudioUrl(Context context) {
        return getString(context, "audio_url");
    }

    public static void setAudioPublicUrl(Context context, String audioUrl) {
        putString(context, "audio_public_url", audioUrl);
    }

    public static String getAudioPublicUrl(Context context) {
        return getString(context, "audio_public_url");
    }

    /**
     * The setters from here down to setUseFingerprint write only to Tray. Their getters further
     * below supply false, an empty string or 0 when the key is absent.
     */
    public static void setHasCalledTwilioOutgoing(Boolean hasCalledTwilioOutgoing) {
        preferences.put("hasCalledTwilioOutgoing", hasCalledTwilioOutgoing.booleanValue());
    }


    public static void setEcgVersion(String ecgversion) {
        preferences.put("ecgversion", ecgversion);
    }

    public static void setEcgEnabled(Boolean ecgEnabled) {
        preferences.put("ecgEnabled", ecgEnabled.booleanValue());
    }

    public static void setServerMessage(String servermessage) {
        preferences.put("servermessage", servermessage);
    }


    public static void setEnableForeground(Context context, String enableforeground) {
        preferences.put("enableforeground", enableforeground);
    }

    public static void setAlarmNotification(int alarmnotification) {
        preferences.put("alarmnotification", alarmnotification);
    }


    public static void setAppVisible(Context context, Boolean isAppVisible) {
        preferences.put("isappvisible", isAppVisible.booleanValue());
    }

    public static void setFarosPeripheral(Context context, String mac) {
        preferences.put("farosperipheral", mac);
    }

    public static void setUseFingerprint(Boolean enabled) {
        preferences.put("usefingerprint", enabled.booleanValue());
    }

    /**
     * An empty counter clears the stored value, and an empty or "0" stored value is replaced
     * outright; each of these refreshes the home screen. Otherwise both strings must parse as
     * integers, or parseInt throws. Only a drop is applied: a new value equal to or above the
     * stored one saves nothing and skips the refresh.
     */
    public static void updateAlarmCounter(Context context, String counter) {
        if (counter.equals("")) {
            saveCounter(context, "");
            ((AmicimiApplication) context.getApplicationContext()).refreshHome();
        } else if (getCounter(context).equals("")) {
            saveCounter(context, counter);
            ((AmicimiApplication) context.getApplicationContext()).refreshHome();
        } else if (getCounter(context).equals("0")) {
            saveCounter(context, counter);
            ((AmicimiApplication) context.getApplicationContext()).refreshHome();
        } else {
            Integer oldcounter = Integer.parseInt(getCounter(context));
            Integer newcounter = Integer.parseInt(counter);

            // Lower the stored value gradually: weighted average, but at most 5% per update
            if (oldcounter > newcounter) {
                int oldcounterrep = oldcounter * 4;
                // The sum is divided as an int before it is widened to double, so the fraction is
                // dropped. For stored 100 and new 80, (400 + 80) / 5 = 96, which is above the
                // floor of 95, so "96" is saved. For new 0, the average of 80 is below 95, so
                // ceil(95.0) saves "95".
                double newval = (oldcounterrep + newcounter) / 5;
                if (newval < oldcounter) {
                    double min = (oldcounter * 0.95);
                    // Rounding up can hold small values in place. For stored 10 and new 9, the
                    // average is 9 and the floor is 9.5, so ceil stores 10 again.
                    if (newval > min) saveCounter(context, Integer.toString((int) Math.ceil(newval)));
                    else saveCounter(context, Integer.toString((int) Math.ceil(min)));
                }
                ((AmicimiApplication) context.getApplicationContext()).refreshHome();
            }
        }
    }

    /**
     * The counter lives in the user record's battery field; the context argument is not used.
     */
    private static void saveCounter(Context context, String newval) {
        UserData userData = AlarmDatabase.getInstance().getUserData();
        userData.setBattery(newval);
        AlarmDatabase.getInstance().updateUserData(userData);
    }

    public static String getCounter(Context context) {
        return AlarmDatabase.getInstance().getUserData().getBattery();
    }

    public static String getAlwaysAlarm(Context context) {
        return getString(context, "alwaysalarm");
    }

    public static Boolean getHasCalledTwilioOutgoing() {
        return preferences.getBoolean("hasCalledTwilioOutgoing", false);
    }

    public static Boolean getEcgEnabled() {
        return preferences.getBoolean("ecgEnabled", false);
    }

    public static Boolean getUseFingerprint() {
        return preferences.getBoolean("usefingerprint", false);
    }

    public static String getEcgVersion() {
        return preferences.getString("ecgversion", "");
    }

    /**
     * A missing or empty value is reported as "on", so foreground mode counts as enabled by
     * default.
     */
    public static String getEnableForeground(Context context) {
        String result = preferences.getString("enableforeground", "");
        if (result.equals("")) result = "on";
        return result;
    }

    public static String getServerMessage() {
        return preferences.getString("servermessage", "");
    }

    public static int getAlarmNotification() {
        return preferences.getInt("alarmnotification", 0);
    }


    public static boolean isAppVisible(Context context) {
        return preferences.getBoolean("isappvisible", false);
    }


    public static String getFarosPeripheral() {
        // Reads the same Tray key through a separate AppPreferences instance rather than the
        // shared field, and logs the linked address on every call.
        AppPreferences preferences = new AppPreferences(AmicimiApplication.getAppContext());
        String mac = preferences.getString("farosperipheral", "");
        Logger.info("Faros peripheral linked mac: %s", mac);
        return mac;
    }

    public static String getPowerAlarm(Context context) {
        return getString(context, "poweralarm");
    }

    public static Date getLastSeen(Context context) {
        return getDate(context, "lastseen");
    }

    /**
     * Writes the millisecond time to Tray, then commits it synchronously to the SharedPreferences
     * file. A null date throws before either write.
     */
    private static void putDate(Context context, String key, Date value) {
        preferences.put(key, value.getTime());
        SharedPreferences.Editor editor = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value.getTime());
        editor.commit();
    }

    /**
     * Tray is consulted first. When neither store has the key, the result is a Date at epoch zero
     * rather than null.
     */
    private static Date getDate(Context context, String key) {
        Date d;
        if (preferences.contains(key)) {
            d = new Date(preferences.getLong(key, 0L));
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE);
            d = new Date(sharedPreferences.getLong(key, 0));
        }
        return d;
    }

    public static void putString(Context context, String key, String value) {
        preferences.put(key, value);
        SharedPreferences.Editor editor = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key yields an empty string from either store, never null.
     */
    private static String getString(Context context, String key) {
        String value;
        if (preferences.contains(key)) {
            value = new String(preferences.getString(key, ""));
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE);
            value = sharedPreferences.getString(key, "");
        }
        return value;
    }

    /**
     * Only the SharedPreferences file is written, and commit blocks until the write finishes.
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0; getInt below behaves the same way.
     */
    private static long getLong(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static int getInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("AmicimiButton", Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }


    /**
     * Any earlier reminder is cancelled first, so at most one stays pending. A new one is set only
     * when the user record's major value is 3 or more.
     */
    public static void scheduleReminder(Context context) {
        cancelReminder(context);
        UserData userData = AlarmDatabase.getInstance().getUserData();
        if (userData.getMajor() >= 3) {
            // Remind at noon, one week from today
            Calendar cal = Calendar.getInstance();
            // Hour, minute and second are fixed before seven days are added, so a call at 18:30 on
            // a Monday targets 12:00 on the following Monday. The millisecond field keeps its
            // current value.
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 7);
            long reminderTime = cal.getTimeInMillis();

            Intent bootReminderIntent = new Intent(context, ReminderService.class);
            // cancelReminder uses request code 0 and the same ReminderService intent, so both
            // resolve to the same PendingIntent and the cancel matches this alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, bootReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, reminderTime, pending);
        }
    }

    /**
     * Builds a PendingIntent equal to the one scheduleReminder sets and cancels it through
     * AlarmManager; if no alarm is pending, nothing changes.
     */
    public static void cancelReminder(Context context) {
        Intent bootReminderIntent = new Intent(context, ReminderService.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, bootReminderIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }
}
