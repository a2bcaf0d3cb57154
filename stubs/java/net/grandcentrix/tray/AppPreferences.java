// Stand-in for Tray's AppPreferences (net.grandcentrix.tray): a key/value store kept as strings in the
// SharedPreferences file "tray" of the running application (re-read on each access, as Tray's content provider
// serves the whole app and is shared between processes).
package net.grandcentrix.tray;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public AppPreferences(Context context) { }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("tray", Context.MODE_MULTI_PROCESS);
    }

    public void put(String key, String value) { prefs().edit().putString(key, value).commit(); }
    public void put(String key, boolean value) { put(key, String.valueOf(value)); }
    public void put(String key, int value) { put(key, String.valueOf(value)); }
    public void put(String key, long value) { put(key, String.valueOf(value)); }

    public String getString(String key, String def) { return prefs().getString(key, def); }
    public boolean getBoolean(String key, boolean def) { String v = getString(key, null); return v == null ? def : Boolean.parseBoolean(v); }
    public int getInt(String key, int def) { String v = getString(key, null); return v == null ? def : Integer.parseInt(v); }
    public long getLong(String key, long def) { String v = getString(key, null); return v == null ? def : Long.parseLong(v); }
    public boolean contains(String key) { return prefs().contains(key); }
    public void remove(String key) { prefs().edit().remove(key).commit(); }
}
