// Stand-in for a small static logger (util.log.Logger) used by receivers, storage and adapters: hands on to android.util.Log.
package util.log;

import android.util.Log;
import timber.log.Timber;

public class Logger {
    private static final String TAG = "Amicimi";
    public static void debug(String s) { Timber.d(s); }
    public static void info(String s, Object... args) { Timber.i(s, args); }
    public static void warn(String s) { Log.w(TAG, s); }
    public static void log(String s, Object... args) { Timber.d(s, args); }
    public static void logTagged(String tag, String s) { Log.d(tag, s); }
    public static void error(String s, Object... args) { Timber.e(s, args); }
    public static void error(Throwable t) { Log.e(TAG, String.valueOf(t), t); }
}
