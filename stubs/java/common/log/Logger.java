// Stand-in for a small static logger (common.log.Logger) used by utils/*: hands on to android.util.Log.
package common.log;

import c.a.a_2;

public class Logger {
    public static void debug(String s, Object... args) { a_2.a(s, args); }
    public static void info(String s, Object... args) { a_2.b(s, args); }
}
