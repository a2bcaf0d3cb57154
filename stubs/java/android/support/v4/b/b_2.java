// Stand-in for the support library's ContextCompat under its obfuscated name (android.support.v4.b.b_2):
// a = checkSelfPermission through the framework.
package android.support.v4.b;

import android.content.Context;

public class b_2 {
    public static int a(Context context, String permission) { return context.checkSelfPermission(permission); }
}
