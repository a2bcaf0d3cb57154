// Stand-in for the support library's NotificationCompat under its obfuscated name (android.support.v4.app.ad):
// d_2 = Builder, c_2 = BigTextStyle; thin subclasses of the NotificationCompat stand-in, returning their own type
// where the app keeps the builder in a d_2 variable.
package android.support.v4.app;

import android.content.Context;

public class ad {
    public static class d_2 extends NotificationCompat.Builder {
        public d_2(Context context) { super(context); }
        @Override public d_2 a(int icon) { super.a(icon); return this; }
        @Override public d_2 a(CharSequence title) { super.a(title); return this; }
        @Override public d_2 b(CharSequence text) { super.b(text); return this; }
    }

    public static class c_2 extends NotificationCompat.BigTextStyle {
        public c_2 a(CharSequence text) { bigText(text); return this; }
    }
}
