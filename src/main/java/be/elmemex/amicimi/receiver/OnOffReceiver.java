/*
 * Counts screen broadcasts (screen off, screen on, user present) as power-button presses and
 * starts the app's alarm when enough arrive in a short time. The count and the start time of the
 * current series live in default SharedPreferences under onoffPress and onoffPressTime, so they
 * last between broadcasts; resetPressCount begins a new series. The limit and the time window
 * depend on isSmallScreen. Each broadcast also re-arms the repeating alarm when ScanService is not
 * running.
 */
package be.elmemex.amicimi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.ScanService;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.PrefsHelper;

import util.log.Logger;

import com.facebook.FacebookSdk;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OnOffReceiver extends BroadcastReceiver {

    private int screenState;
    private int timeWindowSeconds;
    private int pressLimit;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action leaves screenState unchanged, yet the broadcast is still counted below
        // as a press.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenState = 0;
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenState = 1;
        }
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            screenState = 2;
        }

        Intent serviceIntent = new Intent(context, OnOffService.class);
        serviceIntent.putExtra("screen_state", screenState);

        boolean serviceActive = AppUtils.isServiceRunning(ScanService.class, context);
        // Re-arms the application's repeating alarm whenever ScanService is found not running.
        if(!serviceActive){
            ((AmicimiApplication) FacebookSdk.getApplicationContext()).setAlarmRepeating();
        }

        // Small screens need 4 presses within 5 s; others need 5 within 3 s.
        if(((AmicimiApplication) FacebookSdk.getApplicationContext()).isSmallScreen()){
            pressLimit = 4;
            timeWindowSeconds = 5;
        }else{
            pressLimit = 5;
            timeWindowSeconds = 3;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With these defaults, a first-ever broadcast takes the lastPressTime == 0 branch and
        // starts a series.
        int powerPress = prefs.getInt("onoffPress", 1);
        long lastPressTime = prefs.getLong("onoffPressTime", 0);

        // A stored count above the limit drops back to 1 before counting.
        if(powerPress > pressLimit){
            powerPress = 1;
        }

        if(lastPressTime == 0) {

            resetPressCount(context);
            // apply() updates the in-memory preferences at once, so this reads the 1 just written,
            // not the default.
            powerPress = prefs.getInt("onoffPress", 0);
            Logger.info("powerButton reset " + 0);

        }else{
            // The window is measured from the start of the series, not from the previous press,
            // since only resetPressCount writes onoffPressTime.
            Date previousTime = new Date(lastPressTime);
            Date currentTime = new Date(System.currentTimeMillis());
            long elapsedMillis = currentTime.getTime() - previousTime.getTime();
            Logger.info("powerButton count %d", elapsedMillis);
            // toSeconds truncates: 3999 ms gives 3, which is not over a window of 3, so a series
            // really lasts up to just under 4 s (6 s on small screens).
            if(TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) > timeWindowSeconds){
                Logger.info("powerButton reset " + 1);
                resetPressCount(context);
                powerPress = prefs.getInt("onoffPress", 1);
            }else{
                // Example with limit 5: a series starts at 1, and broadcasts at 0.5, 1, 1.5 and 2
                // s raise it to 2, 3, 4 and 5; the one reaching 5 triggers the alarm.
                powerPress++;
                Logger.info("powerButton add +" + 1);

                // If the power alarm preference is not "on", the count keeps rising and is cut
                // back to 1 only once a stored value exceeds the limit.
                if(powerPress >= pressLimit && PrefsHelper.getPowerAlarm(context).equals("on")){
                    Logger.info("powerButton count %s %s", powerPress, " >> GOING IN ALARM");
                    // Posted to the main looper so the application's alarm calls run on the main
                    // thread, after the Facebook SDK is initialized with this context.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            FacebookSdk.sdkInitialize(context);
                            ((AmicimiApplication) FacebookSdk.getApplicationContext()).stopSmartAlarmFlow(false);
                            ((AmicimiApplication) FacebookSdk.getApplicationContext()).clearSmartAlarm();
                            ((AmicimiApplication) FacebookSdk.getApplicationContext()).startAlarm();
                        }
                    });
                    // Starts a fresh series stamped at the alarm press, so later presses count
                    // toward another alarm from 1.
                    resetPressCount(context);
                    powerPress = prefs.getInt("onoffPress", 1);
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Stores the local count; after an alarm it is the 1 of the new series.
        editor.putInt("onoffPress", powerPress).apply();

        Logger.info("powerButton count %d - Screen off: %d", powerPress, screenState);

        Log.d("power", "LogTest");
    }

    /**
     * Begins a new series: stamps the current time as its start and sets the count to 1.
     */
    private void resetPressCount(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Date currentTime = new Date(System.currentTimeMillis());
        long pressTime = currentTime.getTime();

        editor.putLong("onoffPressTime", pressTime).apply();
        editor.putInt("onoffPress", 1).apply();
    }
}
