// Stand-in for the support library's ActivityCompat under its obfuscated name (android.support.v4.app.a_2):
// a = checkSelfPermission / requestPermissions, handed on to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) { return context.checkSelfPermission(permission); }
    public static void a(Activity activity, String[] permissions, int requestCode) { activity.requestPermissions(permissions, requestCode); }
}
