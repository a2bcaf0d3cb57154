// Stand-in for the Facebook SDK's FacebookSdk (a sign-in host, not rebuilt): keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;

    public static void sdkInitialize(Context c) { context = c.getApplicationContext(); }

    public static Context getApplicationContext() { return context; }
}
