/*
 * Receives push messages, logs the sender, title and message, and shows them as a notification
 * that uses the application's notification icon.
 */
package be.elmemex.amicimi;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import timber.log.Timber;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing "title" or "message" key gives null, which is logged and passed to the
        // notification as it is.
        String title = data.getString("title");
        String message = data.getString("message");
        Timber.d("From: " + from);
        Timber.d("Title: " + title);
        Timber.d("Message: " + message);


        showNotification(title, message);
    }

    private void showNotification(String title, String message)
    {
        Context context = getBaseContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(((AmicimiApplication)getApplication()).getNotificationIcon()).setContentTitle(title).setContentText(message);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses the fixed id 435311, so a new notification replaces the previous one
        // rather than stacking.
        mNotificationManager.notify(435311, mBuilder.build());
    }
}
