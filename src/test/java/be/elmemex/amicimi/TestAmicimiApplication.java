package be.elmemex.amicimi;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import be.elmemex.amicimi.storage.AlarmDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the Android host runs it: binding to ScanService creates the service and hands its
 * Messenger to the app's connection, media sources play and the battery state is broadcast, all
 * of which Robolectric leaves to the test.
 */
public class TestAmicimiApplication extends AmicimiApplication {

    private Messenger scanService;

    @Override
    public void onCreate() {
        // Each test is a fresh install: the database singleton starts anew with this application.
        ReflectionHelpers.setStaticField(AlarmDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmDatabase.class, "helper", null);
        // The host plays media: every source the app opens is a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Animations run with the duration scale off, as on a test device, so each ends at once.
        ValueAnimator.setDurationScale(0);
        // The system keeps the battery state as a sticky broadcast.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Messenger host = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            try {
                scanService.send(Message.obtain(msg));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            return true;
        }));
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ScanService.class), host.getBinder());
        super.onCreate();
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class);
        scanService = new Messenger(service.get().onBind(new Intent(this, ScanService.class)));
        service.create();
    }
}
