package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import replacement.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ReplacementServer server;
    protected AmicimiApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start(0).useAsBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpApp() {
        app = AmicimiApplication.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets the app's worker threads and the server work until done. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity the app started last, as the system would open it. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected UserData user() {
        return AlarmDatabase.getInstance().getUserData();
    }

    protected void saveUser(UserData userData) {
        AlarmDatabase.getInstance().updateUserData(userData);
    }

    protected static boolean started(Intent intent, Class<? extends Activity> type) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName());
    }
}
