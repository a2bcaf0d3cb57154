/*
 * Logs each alarm broadcast's component, flags, action and data, then runs the application's alarm
 * timeout check.
 */
package be.elmemex.amicimi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.elmemex.amicimi.AmicimiApplication;

import util.log.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    private AmicimiApplication app;

    /**
     * Built this way, app stays null and onReceive only logs.
     */
    public AlarmReceiver() {
    }

    /**
     * Only an instance given the application calls checkAlarmTimeout.
     */
    public AlarmReceiver(AmicimiApplication app) {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("received alarm: " + intent.getComponent());
        Logger.debug("received alarm: " + intent.getFlags());
        Logger.debug("received alarm: " + intent.getAction());
        Logger.debug("received alarm: " + intent.getDataString());
        if (app != null) app.checkAlarmTimeout();
    }
}
