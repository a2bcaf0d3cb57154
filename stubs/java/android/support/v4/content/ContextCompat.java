// Stand-in for the support library's ContextCompat: permission check and getColor through the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) { return context.checkSelfPermission(permission); }
    public static int getColor(Context context, int id) { return context.getColor(id); }
}
