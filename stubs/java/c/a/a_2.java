// Stand-in for the (obfuscated) Timber-like logger c.a.a_2: static a = debug, b = info, d = error, over android.util.Log.
package c.a;

import android.util.Log;

public class a_2 {
    private static final String TAG = "Amicimi";

    static String m(String s, Object... args) {
        if (args == null || args.length == 0) return s;
        if (s != null && s.contains("%")) {
            try { return String.format(s, args); } catch (RuntimeException ignored) { }
        }
        StringBuilder b = new StringBuilder(String.valueOf(s));
        for (Object o : args) b.append(' ').append(o);
        return b.toString();
    }

    public static void a(String s, Object... args) { Log.d(TAG, m(s, args)); }
    public static void a(Throwable t) { Log.d(TAG, String.valueOf(t), t); }
    public static void b(String s, Object... args) { Log.i(TAG, m(s, args)); }
    public static void d(String s, Object... args) { Log.e(TAG, m(s, args)); }
}
