/*
 * Static helpers shared across the app. They give a device description, the API and receiver base
 * URLs (each overridable by a system property), and the fixed API name and version code sent to
 * the server. They also check for the scan service, and the three public static fields hold
 * process-wide state.
 */
package be.elmemex.amicimi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import timber.log.Timber;

public class AppUtils {

    public static boolean alarmSoundPlaying;
    public static boolean safeSent;
    public static int savedMusicVolume;

    public static String getDeviceInfo() {
        int osVersion = Build.VERSION.SDK_INT;
        // The format is MODEL|MANUFACTURER|SDK level, e.g. ending in "|29" on API 29.
        return Build.MODEL + "|" + Build.MANUFACTURER + "|" + osVersion;
    }

    public static String getApiBaseUrl() {
            // Callers append a path, e.g. SnoozeActivity adds "smartAlarm", so the trailing slash
            // matters.
            return System.getProperty("amicimi.api_url", "https://api.alarm-platform.example/apiv1/");
    }

    public static String getReceiverUrl() {
            return System.getProperty("amicimi.receiver_url", "https://receiver.monitoring-centre.example/alarm-receiver");
    }

    public static String getApiName() {
        // The build flavour of this app is fixed to "amicimi"
        return "amicimi".equals("amicimi") ? "AndroidAPI"
                  : "amicimi".equals("permamed") ? "AndroidPerAPI"
                  : "amicimi".equals("xmark") ? "AndroidXmarkAPI"
                  : "amicimi".equals("ksg") ? "AndroidKsgAPI"
                  : "amicimi".equals("vvgi") ? "AndroidVvgiAPI"
                  : "amicimi".equals("valomi") ? "AndroidValomiAPI"
                  : "UnknownAPI";
    }

    public static int getAppVersionCode() {
        // Sent as app_version in the smart-alarm payload.
        return 76;
    }

    public static Boolean isServiceRunning(Class<?> serviceClass, Context context) {
        Timber.d("Find service", serviceClass.getName());
        String pkgName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the fixed ScanService component of this package by its short string form;
        // serviceClass appears only in the log line.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String targetService = "{" + pkgName + "/be.elmemex.amicimi.ScanService}";
            if (targetService.equals(service.service.toShortString())) {
                Timber.d("Found service", service.service.toShortString());
                return true;
            }
        }
        return false;
    }

}
