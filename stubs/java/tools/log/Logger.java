// Stand-in for a small static logger (tools.log.Logger) used by smart-alarm pickers: hands on to android.util.Log.
package tools.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String s) { Log.d(tag, s); }
    public static void log(String s) { Log.d("Amicimi", s); }
}
