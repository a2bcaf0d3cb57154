// Stand-in for LeakCanary's analyzer-process check (LeakCanary.isInAnalyzerProcess, obfuscated com.b.a.a_2):
// true only in a ":leakcanary" heap-analyzer process, so false in the app's own process.
package com.b.a;

import android.app.Application;
import android.content.Context;

public class a_2 {
    public static boolean a(Context context) {
        String p = Application.getProcessName();
        return p != null && p.endsWith(":leakcanary");
    }
}
