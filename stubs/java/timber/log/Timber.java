// Stand-in for the Timber logger timber.log.Timber: static d = debug, i = info, e = error, over android.util.Log.
package timber.log;

import android.util.Log;

public class Timber {
    private static final String TAG = "Amicimi";

    static String formatMessage(String s, Object... args) {
        if (args == null || args.length == 0) return s;
        if (s != null && s.contains("%")) {
            try { return String.format(s, args); } catch (RuntimeException ignored) { }
        }
        StringBuilder b = new StringBuilder(String.valueOf(s));
        for (Object o : args) b.append(' ').append(o);
        return b.toString();
    }

    /**
     * Writes straight to android.util.Log, whereas real Timber logs nothing until a Tree is
     * planted.
     */
    public static void d(String s, Object... args) { Log.d(TAG, formatMessage(s, args)); }
    public static void d(Throwable t) { Log.d(TAG, String.valueOf(t), t); }
    public static void i(String s, Object... args) { Log.i(TAG, formatMessage(s, args)); }
    public static void e(String s, Object... args) { Log.e(TAG, formatMessage(s, args)); }
}
