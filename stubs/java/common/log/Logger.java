// Stand-in for a small static logger (common.log.Logger) used by utils/*: hands on to android.util.Log.
package common.log;

import timber.log.Timber;

public class Logger {
    public static void debug(String s, Object... args) { Timber.d(s, args); }
    public static void info(String s, Object... args) { Timber.i(s, args); }
}
