// Stand-in for the Facebook SDK's AppEventsLogger (obfuscated com.facebook.a.a_2): activateApp/deactivateApp.
// No host to log app events to, so both do nothing.
package com.facebook.a;

import android.content.Context;

public final class a_2 {
    public static void a(Context c) {}

    public static void b(Context c) {}
}
