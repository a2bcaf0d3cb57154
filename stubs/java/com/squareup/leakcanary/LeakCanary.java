// Stand-in for LeakCanary's analyzer-process check (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess):
// true only in a ":leakcanary" heap-analyzer process, so false in the app's own process.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public class LeakCanary {
    public static boolean isInAnalyzerProcess(Context context) {
        String p = Application.getProcessName();
        return p != null && p.endsWith(":leakcanary");
    }
}
