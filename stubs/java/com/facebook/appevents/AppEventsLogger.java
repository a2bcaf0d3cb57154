// Stand-in for the Facebook SDK's AppEventsLogger: activateApp/deactivateApp.
// No host to log app events to, so both do nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    public static void activateApp(Context c) {}

    public static void deactivateApp(Context c) {}
}
