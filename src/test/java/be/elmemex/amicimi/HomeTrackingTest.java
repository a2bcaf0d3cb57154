/*
 * Drives the home screen, its settings drawer and the buddy-tracking screens under Robolectric,
 * against the test server that the base class exposes as server. Each test registers an account,
 * sets device or server state, builds an activity and then checks views, started intents and the
 * requests the server recorded. Other users' traffic is simulated by posting requests with their
 * user_id and auth_token, as the alert helper does, so the tracking screens have alerts to list
 * and to show.
 */
package be.elmemex.amicimi;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.TimerTask;

import be.elmemex.amicimi.receiver.ScanIPCReceiver;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.CustomSwipeToRefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the buddies list and an alert's detail. */
public class HomeTrackingTest extends AppTestBase {

    /** Button battery, Bluetooth/GPS alerts and the Securitas toggle answered by the server's getStatus. */
    @Test
    public void homeScreenShowsButtonStateAndSwitchesSecuritas() {
        register("home@example.org");
        UserData user = user();
        // Major 3 and minor 95 match the extras of the battery report sent further down, so that
        // report concerns this stored user's button and its 85 is expected on the home screen.
        user.setMajor(3);
        user.setMinor(95);
        saveUser(user);
        // Bluetooth off and the GPS provider disabled must both be set before the activity is
        // built, because the checks below read the state the screen found at creation: a GPS alert
        // dialog and a visible Bluetooth alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(app.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        // setup() drives the activity through create, start and resume, so any receivers and
        // dialogs set up in those steps exist before the assertions run.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();

        // The latest alert dialog is expected to be the GPS one, so no other alert dialog may be
        // shown after it during setup.
        assertEquals(home.getString(R.string.txt_gps_enabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View bluetoothAlert = home.findViewById(R.id.alertBluetooth);
        assertEquals(View.VISIBLE, bluetoothAlert.getVisibility());
        // The state change goes through the application, so it reaches whatever receiver the
        // screen registered; the Bluetooth alert must then turn GONE.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> bluetoothAlert.getVisibility() == View.GONE);
        // The debug-only layered circles stay hidden on the normal home screen.
        assertEquals(View.GONE, home.findViewById(R.id.perma_one).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.perma_two).getVisibility());

        // The button reports its battery level through ScanService's report.
        Robolectric.buildService(ScanIPCReceiver.class).get().onStartCommand(
                new Intent().putExtra("event", "battery").putExtra("battery", 85).putExtra("major", 3).putExtra("minor", 95), 0, 1);
        // The label is built from the report's level plus a percent sign, so 85 reads "85%".
        Button battery = home.findViewById(R.id.textBatteryLevelPercentage);
        waitFor(() -> "85%".contentEquals(battery.getText()));

        // Securitas not taken on the account: the toggle falls back with the server's refusal.
        ToggleButton securitas = home.findViewById(R.id.toggle_securitas_home);
        // The account is not yet active on the server, so the click sends exactly one getStatus
        // request, the toggle ends unchecked, the txt_no_securitas toast shows and the stored flag
        // stays "off".
        securitas.performClick();
        waitFor(() -> !securitas.isChecked() && server.received("getStatus").size() == 1);
        waitFor(() -> home.getString(R.string.txt_no_securitas).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("off", user().getSecuritas());

        // Once the server marks the account active, the same click leaves the toggle checked and
        // the stored flag "on".
        server.setSecuritasActive("home@example.org", true);
        securitas.performClick();
        waitFor(() -> "on".equals(user().getSecuritas()));
        assertTrue(securitas.isChecked());
    }

    /** The drawer (opened from the settings button) opens every settings screen with its type. */
    @Test
    public void drawerOpensEverySettingsScreen() {
        register("drawer@example.org");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // screens and types are parallel arrays indexed by drawer position: row i must start
        // screens[i] with a "type" extra equal to types[i]. The first seven rows all pass
        // "settings", and rows 7 to 9 pass "tutorial", "privacy" and "eula_ami".
        Class<?>[] screens = {SetupActivity.class, PersonalInfoActivity.class, PictureActivity.class, MedicalActivity.class,
                ContactsActivity.class, GeofenceActivity.class, TrackingActivity.class, TutorialActivity.class,
                PrivacyActivity.class, TermsActivity.class};
        String[] types = {"settings", "settings", "settings", "settings", "settings", "settings", "settings", "tutorial",
                "privacy", "eula_ami"};
        ListView menu = home.findViewById(R.id.list_view_drawer);
        View drawer = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < screens.length; i++) {
            // The drawer is reopened on each round because choosing a row closes it, which the
            // last assertion of the loop checks.
            home.findViewById(R.id.btnSettings).performClick();
            assertEquals(View.VISIBLE, drawer.getVisibility());
            // A row view is built fresh from the adapter for position i and clicked with id i, the
            // way a tap on that row reaches the list's item listener.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(types[i], opened.getStringExtra("type"));
            assertEquals(View.GONE, drawer.getVisibility());
        }
    }

    /**
     * A friend who named the user as a contact has an active and a past alert; the buddies list
     * shows both, the active one opens its detail with the map, the route, the contacts to call, the audio and a
     * pull to refresh that asks only for newer positions.
     */
    @Test
    public void buddiesListAndAlertDetail() {
        register("me@example.org");
        // With no alerts yet, an empty list takes no height.
        ListView none = Robolectric.buildActivity(TrackingActivity.class).setup().get().findViewById(R.id.listViewHistory);
        // An empty history list is expected to be sized to zero height, not left at its layout
        // default.
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getLayoutParams().height);
        // The final argument is the friend's contact list; it names the registered user, which is
        // why the friend's alerts show in that user's buddies list.
        JsonObject friend = account("friend@example.org", "Fien", "Friend", "+32470111111",
                "[{\"first_name\":\"Me\",\"name\":\"Myself\",\"email_address\":\"me@example.org\",\"phone\":\"+32470222222\"}]");
        // Alert "100" gets a start (1) and positions (2) but no stop, so it belongs in the active
        // list. Alert "200" starts and then stops (0), so it belongs in the history list. The two
        // counts of 1 below check this split.
        alert(friend, "100", "1", 51.05, 3.72, "Korenmarkt, Gent", null);
        alert(friend, "100", "2", 51.06, 3.73, "Veldstraat, Gent", null);
        JsonObject audio = new JsonObject();
        audio.addProperty("user_id", friend.get("user_id").getAsString());
        audio.addProperty("auth_token", friend.get("auth_token").getAsString());
        // Uploads 64 zero bytes as an m4a part to sendAudio with the friend's credentials, then
        // reads the audio_id from the JSON reply.
        String audioId = JsonParser.parseString(HttpRequest.post(server.url() + "/apiv1/sendAudio").part("body", audio.toString())
                .part("uploaded", "a.m4a", "audio/mp4", new ByteArrayInputStream(new byte[64])).body())
                .getAsJsonObject().get("audio_id").getAsString();
        // The place is null, so this event carries only the audio id and no position. That is why
        // it adds no marker.
        alert(friend, "100", "2", 0, 0, null, audioId);
        alert(friend, "200", "1", 50.85, 4.35, "Grote Markt, Brussel", null);
        alert(friend, "200", "0", 50.85, 4.35, "Grote Markt, Brussel", null);

        TrackingActivity buddies = Robolectric.buildActivity(TrackingActivity.class,
                new Intent(app, TrackingActivity.class).putExtra("type", "settings")).setup().get();
        ListView active = buddies.findViewById(R.id.listViewActive), history = buddies.findViewById(R.id.listViewHistory);
        waitFor(() -> active.getAdapter() != null && history.getAdapter() != null);
        assertEquals(1, active.getAdapter().getCount());
        assertEquals(1, history.getAdapter().getCount());
        active.performItemClick(active.getAdapter().getView(0, null, active), 0, 0);
        // Active rows open their detail for a result. The intent carries type "active" and the
        // friend's profile as JSON in "data".
        Intent opened = shadowOf(buddies).getNextStartedActivityForResult().intent;
        assertEquals("active", opened.getStringExtra("type"));
        assertEquals("Fien", JsonParser.parseString(opened.getStringExtra("data")).getAsJsonObject().get("first_name").getAsString());

        // Robolectric's media player shadow can only prepare a data source that has registered
        // media info. The URL built from the audio id is registered with a 4000 ms duration so the
        // detail screen can play it.
        String audioUrl = server.url() + "/audio/" + audioId + ".m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audioUrl)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<TrackingDetailActivity> controller = Robolectric.buildActivity(TrackingDetailActivity.class, opened).setup();
        TrackingDetailActivity detail = controller.get();
        GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        ListView contacts = detail.findViewById(R.id.listViewContacts);
        // Two markers come from the two positions of alert "100" that carry a place; the audio
        // event adds none. The same two points make up the single route line.
        waitFor(() -> map.getMarkers().size() == 2 && contacts.getAdapter() != null);
        // The route through the positions is drawn.
        assertEquals(1, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals("Fien Friend", ((TextView) detail.findViewById(R.id.tracking_detail_title)).getText().toString());

        // Call the friend, and the contacts the friend named.
        detail.findViewById(R.id.btnCallDetail).performClick();
        assertEquals(Uri.parse("tel:+32470111111"), shadowOf(detail).getNextStartedActivity().getData());
        View row = contacts.getAdapter().getView(0, null, contacts);
        ((ImageButton) row.findViewById(R.id.tracking_contact_call)).performClick();
        // The contact row's call button starts its activity through the application context, so
        // the intent is read from the application's shadow, not from the detail activity.
        assertEquals(Uri.parse("tel:+32470222222"), shadowOf(app).getNextStartedActivity().getData());

        // Play the alert's audio from the server.
        Button listen = detail.findViewById(R.id.btnListen);
        assertEquals(View.VISIBLE, listen.getVisibility());
        listen.performClick();
        assertTrue(detail.mediaPlayer.isPlaying());
        assertEquals(detail.getString(R.string.txt_stop_audio), listen.getText().toString());

        // A new position, then a pull to refresh adds just that one.
        alert(friend, "100", "2", 51.07, 3.74, "Kouter, Gent", null);
        CustomSwipeToRefresh swipe = detail.findViewById(R.id.swipeContainer);
        // A down at y=0 and a move to y=5000 at the same instant form a drag long enough for the
        // swipe container to intercept it, and the assertion requires that it does. This starts
        // the refresh.
        long t = SystemClock.uptimeMillis();
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        assertTrue(swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 5000, 0)));
        // A third marker appears only once the newly posted position has been fetched, and the
        // spinner must also have stopped.
        waitFor(() -> map.getMarkers().size() == 3 && !swipe.isRefreshing());
        List<replacement.ReplacementServer.Req> asked = server.received("trackerDetail");
        // The latest trackerDetail request carries last_location_id, so the refresh sends the last
        // position it holds rather than asking for the whole route again.
        assertTrue(asked.get(asked.size() - 1).body().has("last_location_id"));
        // Turning the screen ends the old screen's minute reload.
        controller.recreate();
        // java.util.Timer rejects new tasks with IllegalStateException once it has been cancelled.
        // The throw therefore shows that recreating the screen cancelled the old instance's
        // refreshTimer.
        assertThrows(IllegalStateException.class, () -> detail.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        controller.get().onBackPressed();
    }

    // ---- helpers

    /** An alert event as another user's app sends it: start (1), position (2) or stop (0); no place, no position. */
    private static void alert(JsonObject who, String intId, String status, double lat, double lng, String place, String audioId) {
        // Coordinates and the place are added only together, and only when place is non-null. A
        // null place drops lat and lng even when they are non-zero, so a call with a null place
        // sends no position at all.
        JsonObject body = new JsonObject();
        body.addProperty("user_id", who.get("user_id").getAsString());
        body.addProperty("auth_token", who.get("auth_token").getAsString());
        body.addProperty("int_alert_id", intId);
        body.addProperty("status", status);
        if (place != null) {
            body.addProperty("location_lat", lat);
            body.addProperty("location_lng", lng);
            body.addProperty("location_string", place);
        }
        if (audioId != null) body.addProperty("audio_id", audioId);
        // Sent through the base class's post helper to the alert endpoint, signed with the other
        // user's credentials.
        post("alert", body.toString());
    }
}
