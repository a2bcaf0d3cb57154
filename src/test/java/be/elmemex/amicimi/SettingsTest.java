/*
 * Robolectric tests that drive the settings-side screens through their real activities: the
 * contacts list and detail editor, linking and unlinking the button from settings and from
 * onboarding, each preference control, and the tutorial pager. Each test registers an account or
 * builds a screen directly, clicks views as a user would, then checks the stored user record,
 * PrefsHelper values, the intents started and the test server's account data. Beacon ranges set
 * with BeaconManager.putInRange outlive a test, so the @After method clears them. Time-driven work
 * such as scan cycles only moves forward through runFor, which steps the shadowed clock and drains
 * the main looper.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Emergency contacts, linking the button and the test alarm, settings, tutorial. */
public class SettingsTest extends AppTestBase {

    /**
     * Runs after every test so a button put in range by one test cannot be detected by the scanner
     * in the next.
     */
    @After
    public void buttonGone() {
        BeaconManager.clearRange();
    }

    /** Add a parent and edit it from the contacts screen; the list is stored and reaches the server. */
    @Test
    public void contactsAreAddedEditedAndSent() throws Exception {
        register("contacts@example.org");
        // The "settings" type opens the contacts screen as reached from settings; row 0 is the
        // parents header, so row 1 is the first row under it.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(app, ContactsActivity.class).putExtra("type", "settings")).setup().get();

        clickRow(contacts, 1); // the parents section's add row
        saveContact(contacts, "Ann", "Peeters", "ann@example.org", "+3212345678");
        clickRow(contacts, 1); // Ann, now the first row under the parents header: only her phone changes
        // Nulls leave first name, name and email as stored, so only the phone is retyped; saving
        // the same row again must update Ann rather than add a contact, which the size check below
        // proves.
        saveContact(contacts, null, null, null, "+3299999999");

        // The contacts reach the server asynchronously, so this polls until the edited phone
        // appears instead of reading the account at once.
        waitFor(() -> server.account("contacts@example.org").contacts.toString().contains("+3299999999"));
        JsonArray stored = server.account("contacts@example.org").contacts;
        assertEquals(1, stored.size());
        JsonObject ann = stored.get(0).getAsJsonObject();
        assertEquals("Ann", ann.get("first_name").getAsString());
        assertEquals("ann@example.org", ann.get("email_address").getAsString());
        // The stored type is the localized parents header text, not a fixed key, so it is compared
        // with the resource string.
        assertEquals(contacts.getString(R.string.txt_parents), ann.get("type").getAsString());
        // The server's copy and the locally stored contacts JSON must match as parsed JSON.
        assertEquals(stored, JsonParser.parseString(user().getContacts()));
    }

    /** The settings' link button ranges for the button, StartActivity "setup" links it. */
    @Test
    public void buttonIsLinkedFromSettings() throws Exception {
        register("link@example.org");
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("type", "settings")).setup();
        // The link button does not scan itself; it starts DoneActivity with type "setup", and that
        // screen does the ranging.
        setup.get().findViewById(R.id.btnLinkButton).performClick();
        Intent ranging = nextStarted();
        assertEquals("setup", ranging.getStringExtra("type"));
        // DoneActivity is built from the exact intent the settings screen sent, so it ranges in
        // "setup" mode.
        Robolectric.buildActivity(DoneActivity.class, ranging).setup();

        // A beacon with major 3, minor 95 and this MAC is what the user record should hold once
        // linking ends.
        BeaconManager.putInRange(button(3, 95, "00:11:22:33:44:55"));
        // Two seconds in 250 ms steps gives the scan eight looper passes to detect the button.
        runFor(2000);
        Intent start = awaitStarted(StartActivity.class);
        // The minor travels as an extra so StartActivity knows which button was found.
        assertEquals(95, start.getIntExtra("minor", 0));
        StartActivity linking = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // Shows that this handler can run with no position yet without breaking the linking that
        // follows.
        click(linking, "gotoCurrentLocation"); // before the first fix
        // Stopping completes the link; everything below reads the user record after it.
        linking.findViewById(R.id.btnStopAlarm).performClick();

        UserData user = user();
        assertEquals(3, user.getMajor());
        assertEquals(95, user.getMinor());
        assertEquals("00:11:22:33:44:55", user.getMac());
        // Linking also switches listening on and sets the state to "home".
        assertEquals("on", user.getListen());
        assertEquals("home", user.getState());
        // The settings screen built before the link, still the same instance, must show the linked
        // status without this test rebuilding it.
        assertEquals(setup.get().getString(R.string.txt_button_linked),
                ((TextView) setup.get().findViewById(R.id.txtButtonStatus)).getText().toString());
    }

    /** The onboarding's test alarm: holding the linked button on DoneActivity "stepsalarm" opens StartActivity "donealarm". */
    @Test
    public void onboardingTestAlarm() throws Exception {
        register("test@example.org");
        // Stores button major 1, minor 10, matching the beacon put in range further down.
        linkButton(1, 10);
        UserData user = user();
        user.setState("agree");
        saveUser(user);
        // The contacts screen in "steps" mode is an onboarding step; its Next must lead to
        // DoneActivity with type "stepsalarm".
        Robolectric.buildActivity(ContactsActivity.class, new Intent(app, ContactsActivity.class).putExtra("type", "steps"))
                .setup().get().findViewById(R.id.btnNext).performClick();
        Intent steps = awaitStarted(DoneActivity.class);
        assertEquals("stepsalarm", steps.getStringExtra("type"));
        Robolectric.buildActivity(DoneActivity.class, steps).setup();
        // The repeating alarm DoneActivity sets starts the scanner.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Robolectric never fires scheduled alarms, so each alarm aimed at ScanService is
        // delivered by hand to the app's scan service; alarms for other components are ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The saved intent is what the PendingIntent would deliver when the alarm fires.
            Intent service = shadowOf(alarm.operation).getSavedIntent();
            if (service.getComponent().getClassName().equals(ScanService.class.getName()))
                app.scanService.onStartCommand(service, 0, 1);
        }

        // Same major and minor as linked at the start of this test, so the scanner treats it as
        // the user's button.
        BeaconManager.putInRange(button(1, 10, "00:11:22:33:44:55"));
        runFor(5000); // held over two scan cycles
        Intent start = awaitStarted(StartActivity.class);
        assertEquals("donealarm", start.getStringExtra("type"));
        // Captured in a local so the lambda below can read it.
        int me = user().getUserId();
        // The alert this user raised must be flagged as a test alert.
        waitFor(() -> server.alerts().stream().anyMatch(a -> a.userId == me && a.test));
    }

    /** The onboarding's button step: "don't allow" asks no more; the button found, its wait dialog closes with it. */
    @Test
    public void buttonStepPermissionAndWaitDialog() throws Exception {
        register("steps@example.org");
        ActivityController<DoneActivity> done = Robolectric.buildActivity(DoneActivity.class,
                new Intent(app, DoneActivity.class).putExtra("type", "stepsalarm")).setup();
        // The grant is recorded on the shadow before the callback, so a permission check the
        // activity makes after the result sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Code 1 answers the fine location request; granting it makes the activity ask its next
        // permission, which must carry code 2.
        done.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest coarse = shadowOf(done.get()).getLastRequestedPermission();
        assertEquals(2, coarse.requestCode);
        // Denying code 2 shows an explanation dialog; its negative button is the "don't allow"
        // choice.
        done.get().onRequestPermissionsResult(2, coarse.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // assertSame proves no further request followed the dialog: the last recorded request is
        // still the code 2 one.
        assertSame(coarse, shadowOf(done.get()).getLastRequestedPermission());

        BeaconManager.putInRange(button(1, 10, "00:11:22:33:44:55"));
        runFor(2000);
        // Finding the button during the onboarding steps starts AgreeActivity with its minor, 10.
        assertEquals(10, awaitStarted(AgreeActivity.class).getIntExtra("minor", 0));
        // The wait dialog must not outlive its activity once the activity is destroyed.
        done.pause().stop().destroy();
        assertFalse(done.get().progressDialog.isShowing());
    }

    /** The settings screen shows the linked button and unlinks it after the confirmation. */
    @Test
    public void settingsUnlinkTheButton() throws Exception {
        register("unlink@example.org");
        linkButton(3, 95);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("type", "settings")).setup().get();
        TextView status = setup.findViewById(R.id.txtButtonStatus);
        assertEquals(setup.getString(R.string.txt_button_linked), status.getText().toString());
        assertEquals(setup.getString(R.string.txt_unlink_button), ((Button) setup.findViewById(R.id.btnLinkButton)).getText().toString());
        // A linked button shows listening switched on.
        assertTrue(((Switch) setup.findViewById(R.id.switchListen)).isChecked());

        setup.findViewById(R.id.btnLinkButton).performClick();
        // The positive button confirms the unlink.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        UserData user = user();
        // Unlinking resets major and minor to 0, the MAC to empty and listening to off.
        assertEquals(0, user.getMajor());
        assertEquals(0, user.getMinor());
        assertEquals("", user.getMac());
        assertEquals("off", user.getListen());
        // The same status view updates in place after the unlink.
        assertEquals(setup.getString(R.string.txt_button_not_linked), status.getText().toString());
        assertEquals(setup.getString(R.string.txt_link_button), ((Button) setup.findViewById(R.id.btnLinkButton)).getText().toString());
    }

    /** Each setting changes what its reader reads; the PIN and ECG entries open their screens. */
    @Test
    public void eachSettingReachesItsReader() throws Exception {
        register("settings@example.org");
        UserData user = user();
        // Major and minor are stored without a MAC.
        user.setMajor(3);
        user.setMinor(95);
        saveUser(user);
        // Every setting starts from its off or zero value so each click below shows a change.
        PrefsHelper.setPowerAlarm(app, "off");
        PrefsHelper.setUseFingerprint(false);
        PrefsHelper.setAlarmNotification(0);
        PrefsHelper.setEcgEnabled(false);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("type", "settings")).setup();
        SetupActivity setup = controller.get();

        // Each setting is read back at once, with no waiting, so every write here must be
        // synchronous.
        setup.findViewById(R.id.switchListen).performClick();
        assertEquals("on", user().getListen());
        setup.findViewById(R.id.switchPowerAlarm).performClick();
        assertEquals("on", PrefsHelper.getPowerAlarm(app));
        setup.findViewById(R.id.switchFingerprint).performClick();
        assertTrue(PrefsHelper.getUseFingerprint());
        // Alarm notification mode starts at 0 as set above; the vibrate radio stores 1 and the
        // silent radio 2.
        setup.findViewById(R.id.radioAlarmVibrate).performClick();
        assertEquals(1, PrefsHelper.getAlarmNotification());
        setup.findViewById(R.id.radioAlarmSilent).performClick();
        assertEquals(2, PrefsHelper.getAlarmNotification());
        // A second click on listen toggles it back off.
        setup.findViewById(R.id.switchListen).performClick();
        assertEquals("off", user().getListen());

        setup.findViewById(R.id.btnChangePin).performClick();
        Intent pin = nextStarted();
        assertTrue(started(pin, CodeActivity.class));
        // Changing the PIN opens CodeActivity with type "code3".
        assertEquals("code3", pin.getStringExtra("type"));

        View ecg = setup.findViewById(R.id.btnEcg);
        // The ECG entry stays hidden while the stored ECG flag is false.
        assertEquals(View.GONE, ecg.getVisibility());
        PrefsHelper.setEcgEnabled(true); // as the home screen stores the server's ecg_active
        // Pausing and resuming makes the screen read the flag again; the same view object then
        // turns visible, without recreating the activity.
        controller.pause().resume();
        assertEquals(View.VISIBLE, ecg.getVisibility());
        ecg.performClick();
        assertTrue(started(nextStarted(), EcgActivity.class));
    }

    /** The tutorial pages by swiping through five pages; the page dot follows. */
    @Test
    public void tutorialPagesWithDots() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class).putExtra("type", "tutorial")).setup().get();
        View pager = tutorial.findViewById(R.id.viewpager);
        int[] dots = {R.id.page_one, R.id.page_two, R.id.page_three, R.id.page_four, R.id.page_five};
        // Six passes for five pages: pass 5 checks the state after a swipe made on the last page,
        // so Math.min clamps shown to 4 and the last dot must still be the selected one.
        for (int page = 0; page < 6; page++) {
            int shown = Math.min(page, 4);
            for (int i = 0; i < 5; i++) {
                ImageView dot = tutorial.findViewById(dots[i]);
                // Only the dot for the shown page uses select_full and the others select_semi; the
                // shadow's created-from resource id tells which drawable is set.
                assertEquals("page " + page + " dot " + i, i == shown ? R.drawable.select_full : R.drawable.select_semi,
                        shadowOf(dot.getDrawable()).getCreatedFromResId());
            }
            swipeLeft(pager);
        }
    }

    // ---- helpers

    /** Moves the main looper's clock on in steps, running what falls due (scan cycles, timers). */
    private static void runFor(long millis) {
        // For 2000 ms this makes 8 steps; a part step still runs a whole one, so 2100 ms gives 9
        // steps and 2250 ms of clock.
        for (long t = 0; t < millis; t += 250) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            // Idling after every step runs what fell due at that moment, so work that reschedules
            // itself runs at each step rather than once at the end.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A drag from x 600 to x 100 at y 400 over 100 ms (down, one move, up) dispatched straight to
     * the view, so a pager sees a leftward gesture to its next page.
     */
    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        // All three events share the same down time, as one gesture needs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /**
     * The list is not laid out, so the row view is built from the adapter and passed to
     * performItemClick with the row as both position and id, as a tap would.
     */
    private static void clickRow(ContactsActivity contacts, int row) {
        ListView list = contacts.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Fills (null: leaves) the fields of the detail screen ContactsActivity opened, saves, hands its result back. */
    private void saveContact(ContactsActivity contacts, String first, String name, String email, String phone) {
        // Takes the detail intent ContactsActivity started for a result; call it once per row
        // click, since each call consumes one started request.
        Intent opened = shadowOf(contacts).getNextStartedActivityForResult().intent;
        ContactdetailActivity detail = Robolectric.buildActivity(ContactdetailActivity.class, opened).setup().get();
        int[] fields = {R.id.txtFirstName, R.id.txtName, R.id.txtEmail, R.id.txtPhone};
        String[] values = {first, name, email, phone};
        // Fields and values line up by index: first name, name, email, phone.
        for (int i = 0; i < 4; i++)
            if (values[i] != null) ((EditText) detail.findViewById(fields[i])).setText(values[i]);
        detail.findViewById(R.id.btnSave).performClick();
        // Saving must finish the detail screen.
        assertTrue(detail.isFinishing());
        // Robolectric does not route results back on its own, so the detail screen's code and
        // intent are delivered to ContactsActivity by hand, completing the round trip.
        shadowOf(contacts).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }
}
