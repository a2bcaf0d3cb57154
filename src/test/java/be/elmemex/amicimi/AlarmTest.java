/*
 * Robolectric end-to-end tests of the alarm against a local replacement platform server. Most
 * tests register a fresh user, then drive the app through activities, broadcasts, beacon ranges,
 * positions and network changes. They check what the server received and what the app shows. The
 * server keeps every test's records, so helpers such as alerts(), sent() and action() keep only
 * those of the current user id. waitFor polls for work done on background threads, and idle(n)
 * lets timed work run. Preferences outlive a test, which is why some tests reset the settings they
 * change.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.twilio.client.Connection;

import org.acra.ACRA;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import be.elmemex.amicimi.receiver.BootReceiver;
import be.elmemex.amicimi.receiver.OnOffService;
import be.elmemex.amicimi.receiver.ReminderService;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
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

    /**
     * JUnit makes one instance per test method, so each test registers a new account.
     */
    private final String email = "alarm" + System.nanoTime() + "@example.org";

    @Test
    public void holdingHomeButtonTwoSecondsRaisesAlarm() throws Exception {
        register(email);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Only ACTION_DOWN is sent, never an UP, so the button stays held while time advances.
        home.findViewById(R.id.btnActivate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1);
        // After the first idle step no alarm yet; it may start only once the second step has
        // passed.
        assertFalse(app.isInAlarm());
        idle(1);

        assertTrue(started(nextStarted(), AlarmActivity.class));
        waitFor(() -> !sent("alert").isEmpty());
        // The raising alert is sent with event_id 1. The PIN test expects 0 after a stop and the
        // restart test 2 after resuming.
        assertEquals(1, sent("alert").get(0).get("event_id").getAsInt());
        assertEquals(1, alerts().size());
        assertNotNull(shadowOf(notifications()).getNotification(98));
        assertTrue(app.isInAlarm());
    }

    @Test
    public void linkedButtonPressRaisesAlarmAnotherButtonDoesNot() throws Exception {
        listeningForButton();
        try {
            // Differs from the button linked in listeningForButton in its second number and its
            // address, so eight idle steps must raise nothing.
            BeaconManager.putInRange(button(3, 8, "00:11:22:33:44:66"));
            idle(8);
            assertTrue(alerts().isEmpty());
            assertFalse(app.isInAlarm());

            // Removes the foreign button first so the next range holds only the linked one.
            BeaconManager.clearRange();
            BeaconManager.putInRange(button(3, 7, "00:11:22:33:44:55"));
            idle(4);
            assertTrue(started(nextStarted(), AlarmActivity.class));
            // Besides the alert, the server must log a sawButton action for this user.
            waitFor(() -> alerts().size() == 1 && action("sawButton") != null);
            assertTrue(app.isInAlarm());
        } finally {
            // The range is static on BeaconManager, so it is cleared even when an assertion fails,
            // or later tests would still see a button.
            BeaconManager.clearRange();
        }
    }

    @Test
    public void fivePowerPressesWithinThreeSecondsRaiseOneAlarm() throws Exception {
        register(email);
        PrefsHelper.setPowerAlarm(app, "on");
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the app started it with.
        Robolectric.buildService(OnOffService.class, nextStartedService(OnOffService.class)).create().startCommand(0, 1);

        // One screen broadcast per step, alternating off and on; four raise nothing.
        powerPresses(4);
        assertFalse(app.isInAlarm());
        // Six more broadcasts follow, and the whole run may produce only one alert and one
        // AlarmActivity.
        powerPresses(6);
        waitFor(() -> sent("alert").size() == 1);
        assertTrue(app.isInAlarm());
        assertTrue(started(nextStarted(), AlarmActivity.class));
        assertNull(nextStarted());
        assertEquals(1, alerts().size());

        app.stopAlarm(true); // stopped at once: one more screen event within the 3 s is the first of a new series
        // Opens the HomeActivity the stop started, so the next broadcast reaches the app back on
        // its home screen.
        Robolectric.buildActivity(HomeActivity.class, nextOf(HomeActivity.class)).setup();
        powerPresses(1);
        assertFalse(app.isInAlarm());
        PrefsHelper.setPowerAlarm(app, "off"); // the preferences outlive a test
    }

    @Test
    public void pinStopsAlarmAndWrongPinIsRefused() throws Exception {
        register(email);
        storePin("1234");
        app.startAlarm();
        // Waits for the platform's alert id to be stored, so the stop has an alert to close.
        waitFor(() -> !PrefsHelper.getAlertId(app).isEmpty());
        // the alarm has been running for a minute (a stop within 30 s only asks to wait)
        app.getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, Context.MODE_PRIVATE).edit()
                .putLong("startTime", System.currentTimeMillis() / 1000 - 60).commit();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();

        alarm.findViewById(R.id.btnStopAlarm).performClick();
        CodeActivity wrong = enterPin(alarm, "9999");
        // Robolectric does not route a finished activity's result back; this hands the PIN
        // screen's result to the alarm screen.
        shadowOf(alarm).receiveResult(wrong.getIntent(), shadowOf(wrong).getResultCode(), shadowOf(wrong).getResultIntent());
        idle(0);
        assertEquals(app.getString(R.string.txt_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(app.isInAlarm());

        alarm.findViewById(R.id.btnStopAlarm).performClick();
        // Unlike the wrong PIN, this result is not forwarded, yet the assertions expect the alarm
        // stopped.
        enterPin(alarm, "1234");
        assertFalse(app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
        waitFor(() -> !alerts().get(0).active());
        // The last event the server logged for the alert is the stop, sent as event_id 0.
        assertEquals(0, last(alerts().get(0).events).get("event_id").getAsInt());
    }

    @Test
    public void alarmSoundFollowsTheSetting() throws Exception {
        register(email);
        // With setting 0 the alarm plays a sound. With setting 1, used below, no player is made
        // and the phone vibrates.
        PrefsHelper.setAlarmNotification(0);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of each MediaPlayer the app creates, to see which resource it plays.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        app.startAlarm();
        AlarmActivity first = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        assertEquals(R.raw.oxygen, player[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        idle(4); // the sound has played
        // Ends the first alarm before a second alarm screen is built.
        first.clearAlarmAndFinish();

        player[0] = null;
        PrefsHelper.setAlarmNotification(1);
        // Built without an intent, only to see how a new alarm screen signals under setting 1.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertNull(player[0]);
        // Vibrator patterns alternate off and on starting with off: wait 100 ms, buzz 1000 ms,
        // three times.
        assertArrayEquals(new long[]{100, 1000, 100, 1000, 100, 1000},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Back to sound, as the setting outlives the test.
        PrefsHelper.setAlarmNotification(0);
    }

    @Test
    public void alarmSendsPositionsWithTheAddressAndFifteenSecondAudioSegments() throws Exception {
        register(email);
        grant();
        app.startAlarm();
        waitFor(() -> !PrefsHelper.getAlertId(app).isEmpty());
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, "Grote Markt 1, 1000 Brussel"); // a one-line address
        // The app's own Geocoder is read by reflection, so its shadow returns this one-line
        // address for the position.
        shadowOf((Geocoder) ReflectionHelpers.getField(app, "geocoder")).setFromLocation(List.of(address));
        // One position yields one stored position whose locationString is the geocoded line.
        fix(50.8467, 4.3525);
        waitFor(() -> alerts().get(0).positions.size() == 1);
        assertEquals("Grote Markt 1, 1000 Brussel", alerts().get(0).positions.get(0).locationString());
        assertEquals(50.8467, alerts().get(0).positions.get(0).lat(), 1e-6);

        Files.write(new File(app.getFilesDir(), "audiorecordtest.m4a").toPath(), new byte[]{1, 2, 3}); // the microphone's segment
        // Fourteen steps send nothing; the fifteenth sends the segment, which pins the period
        // exactly.
        idle(14);
        assertTrue(sent("sendAudio").isEmpty());
        idle(1);
        waitFor(() -> alerts().get(0).audio.size() == 1);
        // Three bytes: the file written above, uploaded unchanged.
        assertEquals(3, alerts().get(0).audio.get(0).bytes.length);
    }

    @Test
    public void alarmMapFollowsFixesUntilTouchedAndAgainFromTheLocationButton() throws Exception {
        register(email);
        grant();
        app.startAlarm();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        MySupportMapFragment map = (MySupportMapFragment) alarm.getSupportFragmentManager().findFragmentById(R.id.map);
        LatLng[] camera = new LatLng[1];
        // Records each camera target, to see where the app moves the map.
        map.getMap().setOnCameraChangeListener(position -> camera[0] = position.target);
        click(alarm, "gotoCurrentLocation"); // before the first fix
        fix(50.85, 4.35);
        // The first position moves the camera, though the location button was pressed before any
        // position existed.
        assertEquals(50.85, camera[0].latitude, 1e-6);

        // DOWN then UP on the map container count as the user touching the map; later positions no
        // longer move the camera.
        map.mapContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(5); // the user pans the map, as long as the slowest request waits between fixes
        map.mapContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        fix(51.0, 4.4);
        assertEquals(50.85, camera[0].latitude, 1e-6);
        // The location button turns following back on and moves to the latest position.
        click(alarm, "gotoCurrentLocation");
        assertEquals(51.0, camera[0].latitude, 1e-6);
        idle(5); // the next fix
        fix(51.2, 4.5);
        // Following stays on for the positions after that.
        assertEquals(51.2, camera[0].latitude, 1e-6);
    }

    @Test
    public void serverRepliesDuringAlarmAct() throws Exception {
        register(email);
        UserData user = user();
        // A test account; the server answers its alarm with a message shown as a toast and an ECG
        // packet count.
        user.setTest("on");
        saveUser(user);
        grant();
        post("doAction", auth("\"command\":\"uploadEcg\",\"extra\":\"ecg.bin\"")); // the account has an ECG recorder
        app.startAlarm();
        Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup();
        waitFor(() -> ShadowToast.showedToast("Test alarm " + alerts().get(0).id + " received")); // error_message
        // alarmProgress takes the packet count from the alarm reply.
        assertEquals(Platform.ECG_ALARM_PACKETS, app.alarmProgress); // ecg_alarm_packets

        post("alert", auth("\"alert_id\":\"" + alerts().get(0).id + "\",\"status\":0")); // the alarm is closed on the platform
        fix(50.85, 4.35); // the next position gets stop_alarm and stop_recording
        waitFor(() -> !app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
    }

    @Test
    public void trialEndedReplyStopsAlarmAndShowsTrialExpired() throws Exception {
        register(email);
        // A trial end at time 0 lies in the past, so the server refuses the alarm.
        server.setTrialEnd(email, 0);
        Robolectric.buildActivity(HomeActivity.class).setup();
        app.startAlarm();
        assertTrue(started(nextStarted(), AlarmActivity.class));
        waitFor(() -> !app.isInAlarm());
        assertTrue(started(nextStarted(), HomeActivity.class));
        // Either form of the trial-expired message, toast or notification, is accepted.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.txt_trial_expired))
                || shadowOf(notifications()).getNotification(21000) != null);
        // The refused alarm leaves no alert on the server for this user.
        assertTrue(alerts().isEmpty());
    }

    @Test
    public void unsentRowIsRetriedByThePollAndMarkedSent() throws Exception {
        register(email);
        // Relay points the app's API URL at a local server that answers 503 while down. Closing it
        // at the end of the try restores the URL.
        try (Relay relay = new Relay()) {
            app.startAlarm();
            // row()[0] is the row's state, W after the failed first send.
            waitFor(() -> relay.hits.get() == 1 && "W".equals(row()[0]));
            idle(10);
            // Waiting for isQueued to turn false makes sure the retry has finished, not only been
            // counted.
            waitFor(() -> relay.hits.get() == 2 && !app.isQueued(Long.valueOf(row()[2])));
            assertEquals("W", row()[0]);
            relay.down = false; // the network is back
            idle(10);
            // With the relay up, the next poll delivers the row and its state becomes Y.
            waitFor(() -> "Y".equals(row()[0]));
            assertEquals("2", row()[1]);
            assertEquals(1, alerts().size());
        }
    }

    @Test
    public void rowFailingElevenRetriesIsMarkedFailedAndNoLongerSent() throws Exception {
        register(email);
        try (Relay relay = new Relay()) {
            app.startAlarm();
            for (int i = 1; i <= 12; i++) { // the first send and 11 retries, one each 10 s
                int sends = i;
                // Each round waits for the send to be counted and leave the queue before ten more
                // steps pass, so retries never overlap.
                waitFor(() -> relay.hits.get() == sends && !app.isQueued(Long.valueOf(row()[2])));
                idle(10);
            }
            waitFor(() -> "F".equals(row()[0]));
            // One more period passes without a send, so a failed row is not picked up again.
            idle(10);
            assertEquals(12, relay.hits.get());
            // The attempts column matches the twelve sends.
            assertEquals("12", row()[1]);
        }
    }

    @Test
    public void runningAlarmResumesAfterTheAppRestarts() throws Exception {
        register(email);
        grant();
        // what the previous run left: the alarm it raised on the platform and its start in the preferences
        long start = System.currentTimeMillis() / 1000 - 120;
        // Raises the alert on the server the way the earlier run would have, with status 1 and
        // event_id 1.
        String alertId = post("alert", auth("\"int_alert_id\":\"" + start + "\",\"status\":1,\"event_id\":1")).get("alert_id").getAsString();
        PrefsHelper.setAlertId(app, alertId);
        PrefsHelper.setIntAlertId(app, start);
        app.getSharedPreferences(PrefsConstants.PrefsKeys.ALARM, Context.MODE_PRIVATE).edit().putLong("startTime", start).commit();

        // Launching MainActivity rather than calling startAlarm shows that the stored alert id and
        // start time alone bring the alarm back.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(started(nextStarted(), AlarmActivity.class));
        assertTrue(app.isInAlarm());
        fix(50.85, 4.35);
        waitFor(() -> alerts().get(0).positions.size() == 1);
        assertEquals(1, alerts().size());
        // The resumed alarm keeps the same alert (still one) and logs event_id 2.
        assertEquals(2, last(alerts().get(0).events).get("event_id").getAsInt());
    }

    @Test
    public void alarmCallAcceptsIncomingAndPlacesOutgoingWhenServerAsks() throws Exception {
        register(email);
        // Gives the account a call-centre contact, whose number the outgoing call must dial.
        post("updateProfile", auth("\"contacts\":[{\"type\":\"callcenter\",\"phone\":\"+3225550100\"}]"));
        grant();
        app.startAlarm();
        // Waits for the call client, the alert and the token request, which all happen on
        // background threads.
        waitFor(() -> app.twilioDevice != null && !alerts().isEmpty() && tokenRequest() != null);
        assertEquals(tokenRequest().response(), app.twilioDevice.getCapabilityToken()); // the server's token for this client

        Connection incoming = app.twilioDevice.ring();
        idle(0);
        Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup();
        idle(0);
        // The alarm screen answers the call: it is connected and kept as activeCall.
        assertEquals(Connection.State.CONNECTED, incoming.getState());
        assertSame(incoming, app.activeCall);

        server.setSecuritasActive(email, true); // the monitoring centre takes the alarm and asks to call it
        // The reply to this position upload is what asks the app to call out.
        fix(50.85, 4.35);
        waitFor(() -> !app.twilioDevice.calls.isEmpty());
        assertEquals("+3225550100", app.twilioDevice.calls.get(0).get("To"));
    }

    @Test
    public void shortPressOfLinkedButtonMarksSafe() throws Exception {
        listeningForButton();
        grant();
        try {
            BeaconManager.putInRange(button(3, 7, "00:11:22:33:44:55"));
            idle(1); // one scan cycle sees the button
            BeaconManager.clearRange();
            idle(2); // gone on the next: a short press
        } finally {
            BeaconManager.clearRange();
        }
        // The markSafe action must carry this position as location_lat.
        fix(50.85, 4.35);
        waitFor(() -> action("markSafe") != null);
        assertEquals(50.85, action("markSafe").body().get("location_lat").getAsDouble(), 1e-6);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.txt_safe_sent))
                || shadowOf(notifications()).getNotification(91000) != null);
        // A short press reports safe without raising an alarm.
        assertFalse(app.isInAlarm());
    }

    @Test
    public void noInternetDuringAlarmIsNotifiedAndClearedWhenNetworkReturns() throws Exception {
        register(email);
        app.startAlarm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Cuts the network both ways the app may watch: the active network info and the registered
        // callbacks.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(null);
        // No notice after 59 steps; it appears after the 60th.
        idle(59);
        assertNull(shadowOf(notifications()).getNotification(99));
        idle(1);
        Notification offline = shadowOf(notifications()).getNotification(99);
        assertEquals(app.getString(R.string.txt_no_internet), shadowOf(offline).getContentText());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(offline.contentIntent).getSavedIntent().getComponent().getClassName());

        // Restoring the saved network info and signalling onAvailable must remove the notice at
        // once.
        shadowOf(cm).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(null);
        idle(0);
        assertNull(shadowOf(notifications()).getNotification(99));
    }

    @Test
    public void weeklyReminderAndScanAlarmRearmedAfterBoot() throws Exception {
        register(email);
        UserData user = user();
        user.setMajor(3);
        user.setBattery("80");
        saveUser(user);
        PrefsHelper.saveLastSeen(app, new Date()); // the button was seen
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm reminder = scheduled(ReminderService.class);
        // Whole days until the reminder. Integer division gives 6 for a trigger just under seven
        // days ahead, hence the 6 to 7 range.
        long days = (reminder.getTriggerAtMs() - System.currentTimeMillis()) / 86400000L;
        assertTrue(days >= 6 && days <= 7);
        // Cancels the scheduled alarm and fires its PendingIntent by hand, as if the week had
        // passed.
        alarms.cancel(reminder.operation);
        reminder.operation.send(); // a week later
        idle(0);
        // The text ends with the battery level saved in the user data.
        assertEquals(app.getString(R.string.txt_button_not_seen_notif) + " 80%",
                shadowOf(shadowOf(notifications()).getNotification(44)).getContentText());
        // After firing, a reminder is scheduled again; comparing whole seconds ignores millisecond
        // differences.
        assertEquals(reminder.getTriggerAtMs() / 1000, scheduled(ReminderService.class).getTriggerAtMs() / 1000); // and again

        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation); // reboot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        idle(0);
        // After boot the receiver schedules ScanService again with start set to yes.
        assertEquals("yes", shadowOf(scheduled(ScanService.class).operation).getSavedIntent().getStringExtra("start"));
    }

    @Test
    public void pushMessageIsShownAsNotification() {
        // The notification id is fixed, so the notification can be looked up directly.
        Intent push = new Intent(app, MyGcmListenerService.class).putExtra("from", "42")
                .putExtra("title", "Amicimi").putExtra("message", "Anna needs help");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        Notification notification = shadowOf(notifications()).getNotification(435311);
        assertEquals("Amicimi", shadowOf(notification).getContentTitle());
        assertEquals("Anna needs help", shadowOf(notification).getContentText());
    }

    @Test
    public void crashReportsHandleUncaughtExceptions() {
        // The app must have made ACRA's reporter the default handler for uncaught exceptions.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
    }

    // ---- helpers

    private void grant() {
        // Location, microphone and storage, which positions, audio segments and files need.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The last scheduled alarm whose PendingIntent targets the class; get() throws when none is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled(Class<?> target) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> target.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).reduce((a, b) -> b).get();
    }

    /** State, attempts and id of the newest queued alert row. */
    private static String[] row() {
        // Reads the app's database directly; the newest alert row is the one this test's alarm
        // queued.
        try (Cursor c = AlarmDatabase.getInstance().openWritableDatabase().rawQuery(
                "select state, attempts, _id from appalertlist where alert_type = 'alert' order by _id desc limit 1", null)) {
            // With no row yet it returns three nulls, so equals checks fail and waitFor keeps
            // polling.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : new String[3];
        }
    }

    /** The way to the server (the app's API URL) while a test cuts it: down, it answers 503 and nothing arrives. */
    private static final class Relay implements AutoCloseable {
        final AtomicInteger hits = new AtomicInteger();
        volatile boolean down = true;
        private final HttpServer http;

        Relay() throws Exception {
            // Port 0 takes any free port, read back below to build the API URL.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/apiv1/alert", ex -> {
                // The request body is read whether or not it is forwarded.
                byte[] in = ex.getRequestBody().readAllBytes(), out = new byte[0];
                int code = 503;
                // When up, the relay passes the body and content type to the test server and
                // returns the server's code and body.
                if (!down) {
                    HttpURLConnection c = (HttpURLConnection) new URL(server.url() + ex.getRequestURI()).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(in);
                    code = c.getResponseCode();
                    // HttpURLConnection throws from getInputStream on an error code, so the error
                    // stream is read for 400 and above.
                    out = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                }
                // Counted only after forwarding, so a test that sees the hit also finds the
                // server's record.
                hits.incrementAndGet();
                // -1 tells HttpServer that no body follows; 0 would mean a chunked body.
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            http.start();
            // Sends the app's API requests through the relay from here on.
            System.setProperty("amicimi.api_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/apiv1/");
        }

        @Override
        public void close() {
            // Points the app back at the test server before the relay stops.
            System.setProperty("amicimi.api_url", server.url() + "/apiv1/");
            http.stop(0);
        }
    }

    /** The user's button (major 3, minor 7) is linked and listening is switched on: the scan service ranges for it. */
    private void listeningForButton() throws Exception {
        register(email);
        linkButton(3, 7);
        app.setListenState("on"); // as the settings screen switches it on
        idle(0);
    }

    private void powerPresses(int n) {
        for (int i = 0; i < n; i++) {
            // Alternates SCREEN_OFF and SCREEN_ON; n counts broadcasts, not on-off pairs.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            idle(0);
        }
    }

    /** Opens the PIN screen the alarm screen asked for and types the digits on its keypad. */
    private CodeActivity enterPin(AlarmActivity alarm, String keys) {
        Intent asked = shadowOf(alarm).getNextStartedActivityForResult().intent;
        // The alarm screen must ask for the PIN screen in its code2 mode.
        assertEquals("code2", asked.getStringExtra("type"));
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, asked).setup().get();
        digits(code, keys);
        return code;
    }

    private List<Platform.Alert> alerts() {
        int me = user().getUserId();
        // Keeps only this user's alerts out of all the server holds.
        return server.alerts().stream().filter(a -> a.userId == me).toList();
    }

    private Platform.Action action(String command) {
        int me = user().getUserId();
        // The first matching action, or null while none has arrived, which the waitFor conditions
        // rely on.
        return server.actions().stream().filter(a -> a.userId() == me && a.command().equals(command)).findFirst().orElse(null);
    }

    private ReplacementServer.Req tokenRequest() {
        // The token request is found by the client name at the end of its query.
        String client = "client=AndroidAPI" + user().getUserId();
        return server.received("twilio").stream().filter(r -> r.query().endsWith(client)).findFirst().orElse(null);
    }

    /** Bodies this test's user sent to the endpoint. */
    private List<JsonObject> sent(String endpoint) {
        int me = user().getUserId();
        // Bodies that are null or lack a user_id are skipped.
        return server.received(endpoint).stream().map(ReplacementServer.Req::body)
                .filter(b -> b != null && b.has("user_id") && b.get("user_id").getAsInt() == me).toList();
    }

    private static <T> T last(List<T> items) {
        // Throws on an empty list.
        return items.get(items.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
