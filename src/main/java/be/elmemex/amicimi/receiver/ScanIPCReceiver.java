package be.elmemex.amicimi.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.ScanService;
import be.elmemex.amicimi.utils.PrefsHelper;

import java.util.Date;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import timber.log.Timber;

/**
 * The app-side end of ScanService. Each report (extra "event", with the button's "major" and "minor") becomes
 * an app call, on the main thread:
 * "setup" (scanning set up) -> markScanSetupDone, unless an alarm is running;
 * "seen" -> saveLastSeen and sendSawButton; "battery" -> updateAlarmCounter and markAlarmBattery;
 * "pressed" (held) -> onEnterRegion, the alarm; "short" -> startLocationTracking, mark safe (on the home state);
 * a press in the states where startAlarm ignores it (done, doneshort, donelong: the onboarding press tests)
 * -> markAlarmActive, the test success message.
 * ScanService runs in the app's process and hands reports straight to deliver; a report sent with
 * startService reaches the same place.
 */
public class ScanIPCReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("event")) {
            deliver(this, intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(Context context, final Intent report) {
        final AmicimiApplication app = (AmicimiApplication) context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handle(app, report);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handle(app, report);
                }
            });
        }
    }

    private static void handle(AmicimiApplication app, Intent report) {
        String event = report.getStringExtra("event");
        String state = app.getCurrentState();
        boolean pressTest = state.equals("done") || state.equals("doneshort") || state.equals("donelong");
        Timber.d("IPC - ScanIPCReceiver: %s in state %s", event, state);

        if ("setup".equals(event)) {
            // No alarm running (stopAlarm saves start time 0): a stale in-alarm flag may be cleared.
            if (app.getStartTime() == 0) {
                app.markScanSetupDone();
            }
        } else if ("seen".equals(event)) {
            PrefsHelper.saveLastSeen(app, new Date());
            app.sendSawButton();
        } else if ("battery".equals(event)) {
            PrefsHelper.updateAlarmCounter(app, Integer.toString(report.getIntExtra("battery", 0)));
            app.markAlarmBattery();
        } else if ("pressed".equals(event) || "short".equals(event)) {
            if (pressTest) {
                app.markAlarmActive();
            } else if ("pressed".equals(event)) {
                app.onEnterRegion(new Region("be.elmemex.amicimi.button", Identifier.parse(ScanService.BUTTON_UUID),
                        Identifier.parse(Integer.toString(report.getIntExtra("major", 0))),
                        Identifier.parse(Integer.toString(report.getIntExtra("minor", 0)))));
            } else if (state.equals("home")) {
                app.startLocationTracking();
            }
        }
    }
}
