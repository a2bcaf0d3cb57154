/*
 * Shows a notification with PrefsHelper's counter as a percentage, then schedules itself again for
 * noon seven days later, so once scheduled the reminder repeats weekly.
 */
package be.elmemex.amicimi.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.utils.PrefsHelper;

import java.util.Calendar;

public class ReminderService extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(((AmicimiApplication) context.getApplicationContext()).getNotificationIcon())
                .setContentTitle(context.getString(R.string.txt_amicimi))
                .setContentText(context.getString(R.string.txt_button_not_seen_notif)
                        + " " + PrefsHelper.getCounter(context) + "%");

        // The fixed id 44 makes each reminder replace the previous one instead of stacking.
        mNotificationManager.notify(44, mBuilder.build());

        // recursive reminder, one week later at noon
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        // Example: received on a Monday at 09:30, the time becomes Monday 12:00:00 and then the
        // next Monday 12:00:00; milliseconds keep their current value.
        calendar.add(Calendar.DATE, 7);
        long triggerAt = calendar.getTimeInMillis();
        Intent reminderIntent = new Intent(context, ReminderService.class);
        // Request code 0 with the same intent yields the same PendingIntent each time, so set
        // replaces any earlier pending reminder.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, sender);
    }
}
