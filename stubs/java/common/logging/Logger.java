// Stand-in for a small static logger (common.logging.Logger) used by activities: hands on to android.util.Log.
package common.logging;

import android.util.Log;
import timber.log.Timber;

/**
 * Static logging helpers that pass messages to Timber, or to android.util.Log under a given tag or
 * the fixed tag.
 */
public class Logger {
    private static final String TAG = "Amicimi";
    public static void debug(String s, Object... args) { Timber.d(s, args); }
    public static void info(String s, Object... args) { Timber.i(s, args); }
    public static void error(String s) { Timber.e(s); }
    public static void log(String s, Object... args) { Timber.d(s, args); }
    public static void logTagged(String tag, String s) { Log.d(tag, s); }
    public static void logWithTag(String tag, String s) { Log.d(tag, s); }
    public static void logError(String s, Throwable t) { Log.e(TAG, s, t); }
    public static void logException(Exception e) { Log.e(TAG, String.valueOf(e), e); }
}
