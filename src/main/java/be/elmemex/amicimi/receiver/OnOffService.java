package be.elmemex.amicimi.receiver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import timber.log.Timber;

/**
 * Keeps OnOffReceiver registered for screen on, screen off and user present, which can only be received by a
 * receiver registered at run time, so power-button presses reach it while the service runs.
 */
public class OnOffService extends Service {

    private OnOffReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new OnOffReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("screen_state")) {
            Timber.d("OnOffService screen_state: %d", intent.getIntExtra("screen_state", -1));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
