// Stand-in for the support library's NotificationCompat (Builder, BigTextStyle): builds real notifications with
// android.app.Notification.Builder, on a default channel where the platform needs one (API 26+).
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Unlike the support library, whose Builder(Context) makes no channel, this Builder creates a
 * high-importance "default" channel on API 26+ and builds every notification on it.
 */
public class NotificationCompat {
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    private static final String CHANNEL = "default";

    public static class BigTextStyle {
        CharSequence text;
        public BigTextStyle bigText(CharSequence text) { this.text = text; return this; }
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(CHANNEL) == null)
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(context, CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        /**
         * A null style throws here, while the support library's setStyle accepts null.
         */
        public Builder setStyle(BigTextStyle style) { builder.setStyle(new Notification.BigTextStyle().bigText(style.text)); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setVibrate(long[] pattern) { builder.setVibrate(pattern); return this; }
        public Builder setContent(RemoteViews content) { builder.setContent(content); return this; }
        public Notification build() { return builder.build(); }
    }
}
