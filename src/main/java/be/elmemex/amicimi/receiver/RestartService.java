/*
 * Starts ScanService on any broadcast this receiver gets; if the service is already running,
 * startService only delivers another start command.
 */
package be.elmemex.amicimi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.elmemex.amicimi.ScanService;

import util.log.Logger;

public class RestartService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive killed scanservice");
        context.startService(new Intent(context.getApplicationContext(), ScanService.class));
    }
}
