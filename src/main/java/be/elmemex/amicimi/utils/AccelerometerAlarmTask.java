/*
 * Timer task whose only action on each run is a debug log line.
 */
package be.elmemex.amicimi.utils;

import timber.log.Timber;

import java.util.TimerTask;

public class AccelerometerAlarmTask extends TimerTask {
    @Override
    public void run() {
        Timber.d("Accelerometer ALARM");
    }
}
