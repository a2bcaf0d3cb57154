/*
 * Intents lacking either the device or the connection are dropped. Otherwise the connection gets
 * the shared TwilioListener and is left on the app, and the same two parcelables are forwarded to
 * AlarmActivity.
 */
package be.elmemex.amicimi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.elmemex.amicimi.AlarmActivity;
import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.utils.TwilioListener;

import com.twilio.client.Connection;
import com.twilio.client.Device;
import timber.log.Timber;

/**
 * Target of the Twilio device's incoming-call intent: keeps the call as the app's pending call and opens
 * AlarmActivity with the device and connection extras, where onResume accepts it.
 */
public class TwilioBroadCastReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        Device device = intent.getParcelableExtra(Device.EXTRA_DEVICE);
        Connection connection = intent.getParcelableExtra(Device.EXTRA_CONNECTION);
        if (device == null || connection == null) {
            return;
        }
        Timber.d("Incoming Twilio call");
        AmicimiApplication app = (AmicimiApplication) context.getApplicationContext();
        connection.setConnectionListener(TwilioListener.getInstance());
        app.pendingCall = connection;

        Intent alarmIntent = new Intent(context, AlarmActivity.class);
        alarmIntent.putExtra(Device.EXTRA_DEVICE, device);
        alarmIntent.putExtra(Device.EXTRA_CONNECTION, connection);
        // NEW_TASK is required when starting an activity from a receiver's context;
        // REORDER_TO_FRONT brings a running AlarmActivity forward instead of stacking another.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(alarmIntent);
    }
}
