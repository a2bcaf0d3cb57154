package be.elmemex.amicimi;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AesEncryptor;
import replacement.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The key the PIN screen encrypts a PIN with. */
    protected static final String PIN_KEY = "REPLACE_WITH_32_BYTE_SECRET_KEY!";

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

    /** Lets this many seconds pass on the device's clock (0: runs what is due). */
    protected static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The activity the app started last, as the system would open it. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next activity the app started of this type, skipping others; null when it started none. */
    protected Intent nextOf(Class<? extends Activity> type) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) if (started(i, type)) return i;
        return null;
    }

    protected boolean startedAny(Class<? extends Activity> type) {
        return nextOf(type) != null;
    }

    /** Waits until the app starts an activity of the type (skipping others) and returns its intent. */
    protected Intent awaitStarted(Class<? extends Activity> type) {
        Intent[] hit = new Intent[1];
        waitFor(() -> (hit[0] = nextOf(type)) != null);
        return hit[0];
    }

    /** The next service the app started of this type, skipping others; null when it started none. */
    protected Intent nextStartedService(Class<? extends Service> type) {
        Intent i;
        do i = shadowOf(app).getNextStartedService();
        while (i != null && !started(i, type));
        return i;
    }

    /** Opens the activity the app started of this type, with the app's intent, as the system does. */
    protected <T extends Activity> T follow(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type, awaitStarted(type)).create();
        if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
        idle(0);
        return screen.get();
    }

    /** Whether the intent opens this component. */
    protected static boolean started(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName());
    }

    /** Clicks the shown, enabled view whose android:onClick names handler. */
    protected static void click(Activity activity, String handler) {
        View view = withHandler(activity.getWindow().getDecorView(), handler);
        assertTrue(handler, view != null && view.isShown() && view.isEnabled());
        view.performClick();
        idle(0);
    }

    private static View withHandler(View view, String handler) {
        View.OnClickListener l = shadowOf(view).getOnClickListener();
        if (l != null && l.getClass().getName().endsWith("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(l, "mMethodName"))) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = withHandler(group.getChildAt(i), handler);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Keys on the PIN pad; '<' is the delete key. */
    protected static void digits(Activity code, String keys) {
        for (char c : keys.toCharArray()) click(code, c == '<' ? "btnDelClicked" : "btn" + c + "Clicked");
    }

    /** A GPS fix as the host's location service reports it. */
    protected void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    /** The alarm button (an iBeacon) with this major, minor and Bluetooth address. */
    protected static Beacon button(int major, int minor, String mac) {
        return new Beacon(mac, Identifier.parse(ScanService.BUTTON_UUID), Identifier.parse(Integer.toString(major)),
                Identifier.parse(Integer.toString(minor)));
    }

    protected UserData user() {
        return AlarmDatabase.getInstance().getUserData();
    }

    protected void saveUser(UserData userData) {
        AlarmDatabase.getInstance().updateUserData(userData);
    }

    /** The user's alarm button (address 00:11:22:33:44:55) is linked with listening on, as linking stores it. */
    protected void linkButton(int major, int minor) {
        UserData user = user();
        user.setMajor(major);
        user.setMinor(minor);
        user.setMac("00:11:22:33:44:55");
        user.setListen("on");
        saveUser(user);
    }

    /** The PIN as the PIN screen stores it. */
    protected void storePin(String pin) throws Exception {
        UserData user = user();
        user.setPin(new AesEncryptor(PIN_KEY).encrypt(pin));
        saveUser(user);
    }

    /** A request body to the server API: form field "body" holding JSON, as the app sends it; answers its JSON. */
    protected static JsonObject post(String endpoint, String body) {
        HttpRequest request = HttpRequest.post(server.url() + "/apiv1/" + endpoint).form("body", body);
        assertTrue(endpoint, request.ok());
        return JsonParser.parseString(request.body()).getAsJsonObject();
    }

    /** The stored user's credentials with more JSON fields, as the app puts them in a request body. */
    protected String auth(String fields) {
        return "{\"user_id\":" + user().getUserId() + ",\"auth_token\":\"" + user().getAuthToken() + "\"," + fields + "}";
    }

    /** An account on the server, as an earlier registration left it; contacts is a JSON array or null. */
    protected static JsonObject account(String email, String firstName, String name, String phone, String contacts) {
        JsonObject body = new JsonObject();
        body.addProperty("email_address", email);
        body.addProperty("first_name", firstName);
        body.addProperty("name", name);
        body.addProperty("phone", phone);
        if (contacts != null) body.add("contacts", JsonParser.parseString(contacts).getAsJsonArray());
        return post("externalLogin", body.toString());
    }

    /** A new account on the server, stored in the app as a sign-in stores it, on the home screen's state. */
    protected JsonObject register(String email) {
        JsonObject reply = post("externalLogin", "{\"email_address\":\"" + email + "\"}");
        UserData user = user();
        user.setEmailAddress(email);
        user.setAuthToken(reply.get("auth_token").getAsString());
        user.setUserId(reply.get("user_id").getAsInt());
        user.setState("home");
        saveUser(user);
        app.setUserId(user.getUserId());
        app.setAuthToken(user.getAuthToken());
        return reply;
    }
}
