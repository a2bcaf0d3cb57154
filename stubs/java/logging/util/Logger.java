// Stand-in for a small static logger (logging.util.Logger) used by the geofence code: d = debug, e = error, over android.util.Log.
package logging.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Amicimi";
    public static void d(String s) { Log.d(TAG, s); }
    public static void e(String s) { Log.e(TAG, s); }
}
