package be.elmemex.amicimi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.twilio.client.Connection;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import be.elmemex.amicimi.receiver.BootReceiver;
import be.elmemex.amicimi.receiver.OnOffService;
import be.elmemex.amicimi.receiver.ReminderService;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AesEncryptor;
import be.elmemex.amicimi.utils.PrefsHelper;
import replacement.Platform;
import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTestBase {

    private String email;
    private int userId;

    @Before
    public void hostPlaysMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void holdingHomeButtonTwoSecondsRaisesAlarm() throws Exception {
        homeUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnActivate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1);
        assertFalse(app.isInAlarm());
        idle(1);

        assertTrue(started(nextStarted(), AlarmActivity.class));
        waitFor(() -> !sent("alert").isEmpty());
        assertEquals(1, sent("alert").get(0).get("event_id").getAsInt());
        assertEquals(1, alerts().size());
        assertNotNull(shadowOf(notifications()).getNotification(98));
        assertTrue(app.isInAlarm());
    }

    @Test
    public void linkedButtonPressRaisesAlarmAnotherButtonDoesNot() throws Exception {
        listeningForButton();
        try {
            BeaconManager.putInRange(button(8, "00:11:22:33:44:66"));
            idle(8);
            assertTrue(alerts().isEmpty());
            assertFalse(app.isInAlarm());

            BeaconManager.clearRange();
            BeaconManager.putInRange(button(7, "00:11:22:33:44:55"));
            idle(4);
            assertTrue(started(nextStarted(), AlarmActivity.class));
            waitFor(() -> alerts().size() == 1 && action("sawButton") != null);
            assertTrue(app.isInAlarm());
        } finally {
            BeaconManager.clearRange();
        }
    }

    @Test
    public void fivePowerPressesWithinThreeSecondsRaiseOneAlarm() throws Exception {
        homeUser();
        PrefsHelper.setPowerAlarm(app, "on");
        Intent onOff = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(OnOffService.class.getName())).findFirst().get();
        Robolectric.buildService(OnOffService.class, onOff).create().startCommand(0, 1);

        powerPresses(4);
        assertFalse(app.isInAlarm());
        powerPresses(6);
        waitFor(() -> sent("alert").size() == 1);
        assertTrue(app.isInAlarm());
        assertTrue(started(nextStarted(), AlarmActivity.class));
        assertNull(nextStarted());
        assertEquals(1, alerts().size());
        PrefsHelper.setPowerAlarm(app, "off"); // the preferences outlive a test
    }

    @Test
    public void pinStopsAlarmAndWrongPinIsRefused() throws Exception {
        UserData user = homeUser();
        user.setPin(new AesEncryptor("REPLACE_WITH_32_BYTE_SECRET_KEY!").encrypt("1234"));
        saveUser(user);
        app.startAlarm();
        waitFor(() -> !PrefsHelper.getAlertId(app).isEmpty());
        // the alarm has been running for a minute (a stop within 30 s only asks to wait)
        app.getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, 0).edit()
                .putLong("startTime", System.currentTimeMillis() / 1000 - 60).commit();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();

        alarm.findViewById(R.id.btnStopAlarm).performClick();
        CodeActivity wrong = enterPin(alarm, "9999");
        shadowOf(alarm).receiveResult(wrong.getIntent(), shadowOf(wrong).getResultCode(), shadowOf(wrong).getResultIntent());
        idle(0);
        assertEquals(app.getString(R.string.txt_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(app.isInAlarm());

        alarm.findViewById(R.id.btnStopAlarm).performClick();
        enterPin(alarm, "1234");
        assertFalse(app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
        waitFor(() -> !alerts().get(0).active());
        assertEquals(0, last(alerts().get(0).events).get("event_id").getAsInt());
    }

    @Test
    public void alarmSoundFollowsTheSetting() throws Exception {
        homeUser();
        PrefsHelper.setAlarmNotification(0);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        app.startAlarm();
        AlarmActivity first = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        assertEquals(R.raw.oxygen, player[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        idle(4); // the sound has played
        first.clearAlarmAndFinish();

        player[0] = null;
        PrefsHelper.setAlarmNotification(1);
        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertNull(player[0]);
        assertArrayEquals(new long[]{100, 1000, 100, 1000, 100, 1000},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        PrefsHelper.setAlarmNotification(0);
    }

    @Test
    public void alarmSendsPositionsWithTheAddressAndFifteenSecondAudioSegments() throws Exception {
        homeUser();
        grant();
        app.startAlarm();
        waitFor(() -> !PrefsHelper.getAlertId(app).isEmpty());
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, "Grote Markt 1, 1000 Brussel"); // a one-line address
        shadowOf((Geocoder) ReflectionHelpers.getField(app, "geocoder")).setFromLocation(List.of(address));
        fix(50.8467, 4.3525);
        waitFor(() -> alerts().get(0).positions.size() == 1);
        assertEquals("Grote Markt 1, 1000 Brussel", alerts().get(0).positions.get(0).locationString());
        assertEquals(50.8467, alerts().get(0).positions.get(0).lat(), 1e-6);

        Files.write(new File(app.getFilesDir(), "audiorecordtest.m4a").toPath(), new byte[]{1, 2, 3}); // the microphone's segment
        idle(14);
        assertTrue(sent("sendAudio").isEmpty());
        idle(1);
        waitFor(() -> alerts().get(0).audio.size() == 1);
        assertEquals(3, alerts().get(0).audio.get(0).bytes.length);
    }

    @Test
    public void serverRepliesDuringAlarmAct() throws Exception {
        UserData user = homeUser();
        user.setTest("on");
        saveUser(user);
        grant();
        api("doAction", auth("\"command\":\"uploadEcg\",\"extra\":\"ecg.bin\"")); // the account has an ECG recorder
        app.startAlarm();
        Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup();
        waitFor(() -> ShadowToast.showedToast("Test alarm " + alerts().get(0).id + " received")); // error_message
        assertEquals(Platform.ECG_ALARM_PACKETS, app.alarmProgress); // ecg_alarm_packets

        api("alert", auth("\"alert_id\":\"" + alerts().get(0).id + "\",\"status\":0")); // the alarm is closed on the platform
        fix(50.85, 4.35); // the next position gets stop_alarm and stop_recording
        waitFor(() -> !app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
    }

    @Test
    public void trialEndedReplyStopsAlarmAndShowsTrialExpired() throws Exception {
        homeUser();
        server.setTrialEnd(email, 0);
        Robolectric.buildActivity(HomeActivity.class).setup();
        app.startAlarm();
        assertTrue(started(nextStarted(), AlarmActivity.class));
        waitFor(() -> !app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.txt_trial_expired))
                || shadowOf(notifications()).getNotification(21000) != null);
        assertTrue(alerts().isEmpty());
    }

    @Test
    public void unsentRowIsRetriedByThePollAndMarkedSent() throws Exception {
        homeUser();
        try (Relay relay = new Relay()) {
            app.startAlarm();
            waitFor(() -> relay.hits.get() == 1 && "W".equals(row()[0]));
            idle(10);
            waitFor(() -> relay.hits.get() == 2 && !app.isQueued(Long.valueOf(row()[2])));
            assertEquals("W", row()[0]);
            relay.down = false; // the network is back
            idle(10);
            waitFor(() -> "Y".equals(row()[0]));
            assertEquals("2", row()[1]);
            assertEquals(1, alerts().size());
        }
    }

    @Test
    public void rowFailingElevenRetriesIsMarkedFailedAndNoLongerSent() throws Exception {
        homeUser();
        try (Relay relay = new Relay()) {
            app.startAlarm();
            for (int i = 1; i <= 12; i++) { // the first send and 11 retries, one each 10 s
                int sends = i;
                waitFor(() -> relay.hits.get() == sends && !app.isQueued(Long.valueOf(row()[2])));
                idle(10);
            }
            waitFor(() -> "F".equals(row()[0]));
            idle(10);
            assertEquals(12, relay.hits.get());
            assertEquals("12", row()[1]);
        }
    }

    @Test
    public void runningAlarmResumesAfterTheAppRestarts() throws Exception {
        homeUser();
        grant();
        // what the previous run left: the alarm it raised on the platform and its start in the preferences
        long start = System.currentTimeMillis() / 1000 - 120;
        String alertId = api("alert", auth("\"int_alert_id\":\"" + start + "\",\"status\":1,\"event_id\":1")).get("alert_id").getAsString();
        PrefsHelper.setAlertId(app, alertId);
        PrefsHelper.setIntAlertId(app, start);
        app.getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, 0).edit().putLong("startTime", start).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(started(nextStarted(), AlarmActivity.class));
        assertTrue(app.isInAlarm());
        fix(50.85, 4.35);
        waitFor(() -> alerts().get(0).positions.size() == 1);
        assertEquals(1, alerts().size());
        assertEquals(2, last(alerts().get(0).events).get("event_id").getAsInt());
    }

    @Test
    public void alarmCallAcceptsIncomingAndPlacesOutgoingWhenServerAsks() throws Exception {
        homeUser();
        api("updateProfile", auth("\"contacts\":[{\"type\":\"callcenter\",\"phone\":\"+3225550100\"}]"));
        grant();
        app.startAlarm();
        waitFor(() -> app.twilioDevice != null && !alerts().isEmpty() && tokenRequest() != null);
        assertEquals(tokenRequest().response(), app.twilioDevice.getCapabilityToken()); // the server's token for this client

        Connection incoming = app.twilioDevice.ring();
        idle(0);
        Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup();
        idle(0);
        assertEquals(Connection.State.CONNECTED, incoming.getState());
        assertSame(incoming, app.activeCall);

        server.setSecuritasActive(email, true); // the monitoring centre takes the alarm and asks to call it
        fix(50.85, 4.35);
        waitFor(() -> !app.twilioDevice.calls.isEmpty());
        assertEquals("+3225550100", app.twilioDevice.calls.get(0).get("To"));
    }

    @Test
    public void shortPressOfLinkedButtonMarksSafe() throws Exception {
        listeningForButton();
        grant();
        try {
            BeaconManager.putInRange(button(7, "00:11:22:33:44:55"));
            idle(1); // one scan cycle sees the button
            BeaconManager.clearRange();
            idle(2); // gone on the next: a short press
        } finally {
            BeaconManager.clearRange();
        }
        fix(50.85, 4.35);
        waitFor(() -> action("markSafe") != null);
        assertEquals(50.85, action("markSafe").body().get("location_lat").getAsDouble(), 1e-6);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.txt_safe_sent))
                || shadowOf(notifications()).getNotification(91000) != null);
        assertFalse(app.isInAlarm());
    }

    @Test
    public void noInternetDuringAlarmIsNotifiedAndClearedWhenNetworkReturns() throws Exception {
        homeUser();
        app.startAlarm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(null);
        idle(59);
        assertNull(shadowOf(notifications()).getNotification(99));
        idle(1);
        Notification offline = shadowOf(notifications()).getNotification(99);
        assertEquals(app.getString(R.string.txt_no_internet), shadowOf(offline).getContentText());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(offline.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(null);
        idle(0);
        assertNull(shadowOf(notifications()).getNotification(99));
    }

    @Test
    public void weeklyReminderAndScanAlarmRearmedAfterBoot() throws Exception {
        UserData user = homeUser();
        user.setMajor(3);
        user.setBattery("80");
        saveUser(user);
        PrefsHelper.saveLastSeen(app, new Date()); // the button was seen
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm reminder = scheduled(ReminderService.class);
        long days = (reminder.getTriggerAtMs() - System.currentTimeMillis()) / 86400000L;
        assertTrue(days >= 6 && days <= 7);
        alarms.cancel(reminder.operation);
        reminder.operation.send(); // a week later
        idle(0);
        assertEquals(app.getString(R.string.txt_button_not_seen_notif) + " 80%",
                shadowOf(shadowOf(notifications()).getNotification(44)).getContentText());
        assertEquals(reminder.getTriggerAtMs() / 1000, scheduled(ReminderService.class).getTriggerAtMs() / 1000); // and again

        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation); // reboot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        idle(0);
        assertEquals("yes", shadowOf(scheduled(ScanService.class).operation).getSavedIntent().getStringExtra("start"));
    }

    @Test
    public void pushMessageIsShownAsNotification() {
        Intent push = new Intent(app, MyGcmListenerService.class).putExtra("from", "42")
                .putExtra("title", "Amicimi").putExtra("message", "Anna needs help");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        Notification n = shadowOf(notifications()).getNotification(435311);
        assertEquals("Amicimi", shadowOf(n).getContentTitle());
        assertEquals("Anna needs help", shadowOf(n).getContentText());
    }

    @Test
    public void crashReportsAreSetUpFromTheAnnotation() {
        ACRAConfiguration config = ACRA.getConfig();
        assertEquals("https://collector.tracepot.com/TRACEPOT_APP_ID", config.formUri());
        assertEquals("support@app-mail.example", config.mailTo());
        assertEquals(ReportingInteractionMode.TOAST, config.mode());
        assertEquals(R.string.crash_toast_text, config.resToastText());
        assertEquals(List.of(ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT),
                List.of(config.customReportContent()));
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
    }

    // ---- helpers

    /** Lets the given seconds of clock time pass on the main looper (timers, posted work). */
    private static void idle(long seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A GPS fix as the host's location service reports it. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(Class<?> target) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> target.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).reduce((a, b) -> b).get();
    }

    /** State, attempts and id of the newest queued alert row. */
    private static String[] row() {
        try (Cursor c = AlarmDatabase.getInstance().openWritableDatabase().rawQuery(
                "select state, attempts, _id from appalertlist where alert_type = 'alert' order by _id desc limit 1", null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : new String[3];
        }
    }

    /** The user's credentials with more JSON fields, as the app puts them in a request body. */
    private String auth(String fields) {
        return "{\"user_id\":" + userId + ",\"auth_token\":\"" + user().getAuthToken() + "\"," + fields + "}";
    }

    /** The way to the server (the app's API URL) while a test cuts it: down, it answers 503 and nothing arrives. */
    private static final class Relay implements AutoCloseable {
        final AtomicInteger hits = new AtomicInteger();
        volatile boolean down = true;
        private final HttpServer http;

        Relay() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/apiv1/alert", ex -> {
                byte[] in = ex.getRequestBody().readAllBytes(), out = new byte[0];
                int code = 503;
                if (!down) {
                    HttpURLConnection c = (HttpURLConnection) new URL(server.url() + ex.getRequestURI()).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(in);
                    code = c.getResponseCode();
                    out = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                }
                hits.incrementAndGet();
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            http.start();
            System.setProperty("amicimi.api_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/apiv1/");
        }

        @Override
        public void close() {
            System.setProperty("amicimi.api_url", server.url() + "/apiv1/");
            http.stop(0);
        }
    }

    /** The user's button (major 3, minor 7) is linked and listening is switched on: the scan service ranges for it. */
    private void listeningForButton() throws Exception {
        UserData user = homeUser();
        user.setMajor(3);
        user.setMinor(7);
        user.setMac("00:11:22:33:44:55");
        user.setListen("on");
        saveUser(user);
        app.setListenState("on"); // as the settings screen switches it on
        idle(0);
    }

    private static Beacon button(int minor, String mac) {
        return new Beacon(mac, Identifier.parse(ScanService.BUTTON_UUID), Identifier.parse("3"),
                Identifier.parse(Integer.toString(minor)));
    }

    private void powerPresses(int n) {
        for (int i = 0; i < n; i++) {
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            idle(0);
        }
    }

    /** Opens the PIN screen the alarm screen asked for and types the digits on its keypad. */
    private CodeActivity enterPin(AlarmActivity alarm, String digits) {
        Intent asked = shadowOf(alarm).getNextStartedActivityForResult().intent;
        assertEquals("code2", asked.getStringExtra("type"));
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, asked).setup().get();
        for (char d : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            code.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(d), View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
        return code;
    }

    private List<Platform.Alert> alerts() {
        return server.alerts().stream().filter(a -> a.userId == userId).toList();
    }

    private Platform.Action action(String command) {
        return server.actions().stream().filter(a -> a.userId() == userId && a.command().equals(command)).findFirst().orElse(null);
    }

    private ReplacementServer.Req tokenRequest() {
        return server.received("twilio").stream().filter(r -> r.query().endsWith("client=AndroidAPI" + userId)).findFirst().orElse(null);
    }

    /** Bodies this test's user sent to the endpoint. */
    private List<JsonObject> sent(String endpoint) {
        return server.received(endpoint).stream().map(ReplacementServer.Req::body)
                .filter(b -> b != null && b.has("user_id") && b.get("user_id").getAsInt() == userId).toList();
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A registered user on the home screen's state, logged in as the app's login screens leave it. */
    private UserData homeUser() throws Exception {
        email = "alarm" + System.nanoTime() + "@example.org";
        JsonObject login = api("externalLogin", "{\"email_address\":\"" + email + "\"}");
        UserData user = user();
        userId = login.get("user_id").getAsInt();
        user.setUserId(userId);
        user.setAuthToken(login.get("auth_token").getAsString());
        user.setEmailAddress(email);
        user.setState("home");
        saveUser(user);
        app.setUserId(user.getUserId());
        app.setAuthToken(user.getAuthToken());
        return user;
    }

    private static JsonObject api(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/apiv1/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("body=" + URLEncoder.encode(body, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
