/*
 * Robolectric tests for smart alarms: the multi-step wizard from scenario pick to overview, a
 * running alarm watched by SmartAlarmLocationService, the fake call with PIN check-in, snooze,
 * cancel and edit, location and motion rules, and follow-me places kept as geofences. Each test
 * builds the app's real screens, follows the intent one screen starts to build the next, and
 * checks the AlarmDatabase row, the test server's smart alarm records, notifications and the
 * stored places. The @Before method gives every test a user with one contact, location permission
 * and a one-minute ringtone. arm seeds a running alarm on server and database; watch then runs the
 * service the app started, and must be called again after each arm or scheduleSmartAlarm because
 * it consumes that start.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.android.gms.location.*;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

import be.elmemex.amicimi.geofence.*;
import be.elmemex.amicimi.receiver.BootReceiver;
import be.elmemex.amicimi.smartalarm.*;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import replacement.Platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Smart alarms: the wizard, running one to its end, fake call, snooze/stop/edit, follow-me places. */
public class SmartAlarmTest extends AppTestBase {

    /**
     * One contact as stored JSON; tests extend it by replacing the closing "}]" to append more
     * entries.
     */
    private static final String CONTACTS =
            "[{\"first_name\":\"Ann\",\"name\":\"Peeters\",\"email_address\":\"ann@example.org\",\"phone\":\"0470000001\"}]";

    /** Wizard type1 through the real screens to the server; the save learns a follow-me place. */
    @Test
    public void wizardCreatesType1AlarmAndLearnsPlace() {
        register("wizard@example.org");
        SmartAlarmPickActivity pick = Robolectric.buildActivity(SmartAlarmPickActivity.class).setup().get();
        // Block 1 is scenario type1.
        click(pick, "btnBlock1Clicked");
        PickLocationActivity where = follow(PickLocationActivity.class);
        click(where, "otherBtnClicked");
        click(where, "setLocationClicked");
        // The map picker is opened for a result; forResult picks that request out of the started
        // ones.
        Intent ask = forResult(where, LocationPickerActivity.class);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, ask).setup().get();
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .getOnMapClickListener().onMapClick(new LatLng(50.0896, 4.0));
        click(picker, "btnNextClicked");
        // The picker's result, carrying the chosen destination 50.0896, 4.0, is delivered back by
        // hand.
        shadowOf(where).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        click(where, "btnNextClicked");

        PickTimeActivity time = follow(PickTimeActivity.class);
        fix(50.0, 4.0); // 9963 m on foot: 7173 s, shown as 1 h 59 min
        // The pickers start at one minute and change only once the position and travel time
        // arrive, so waiting for the minutes to move waits for the lookup.
        waitFor(() -> picked(time, R.id.minutesPicker) != 1);
        assertEquals("1:59", picked(time, R.id.hoursPicker) + ":" + picked(time, R.id.minutesPicker));
        click(time, "btnNextClicked");
        PickContactsActivity who = follow(PickContactsActivity.class);
        // Lets the contact list fill before searching for a check box.
        idle(0);
        // find returns the first CheckBox depth-first, here the one contact stored by @Before.
        find(who.getWindow().getDecorView(), CheckBox.class).performClick();
        click(who, "btnNextClicked");
        click(follow(OverviewActivity.class), "doSave");

        // The stored alarm id stays 0 until the server answers with one, so a non-zero id means
        // the save round trip is done.
        waitFor(() -> AlarmDatabase.getInstance().getSmartAlarm().getAlarmId() != 0);
        SmartAlarm row = AlarmDatabase.getInstance().getSmartAlarm();
        Platform.SmartAlarm saved = onServer(row.getAlarmId());
        // Scenario, destination latitude and location type 1 are joined so one assertion checks
        // all three.
        assertEquals("type1 50.0896 1", saved.data.get("scenario").getAsString() + " " + saved.data.get("location_lat").getAsString()
                + " " + saved.data.get("location_type").getAsString());
        // The end is now plus 1 h 59 min, 7140 s, not the 7173 s travel time, because the pickers
        // hold whole minutes; the 5 s delta covers elapsed time.
        assertEquals(7140, saved.endTime - System.currentTimeMillis() / 1000, 5);
        assertEquals("Ann", saved.contacts.get(0).getAsJsonObject().get("first_name").getAsString());
        assertEquals("type1 1", row.getAlarmType() + " " + row.getLocationReached());
        // After saving, home is opened.
        assertTrue(started(nextStarted(), HomeActivity.class));

        // The learned place is stored asynchronously.
        waitFor(() -> !stored().isEmpty());
        GeofenceEntry place = stored().values().iterator().next();
        // The place is learned where the user stood, latitude 50.0, with the alarm's destination
        // 50.0896.
        assertEquals("type1 50.0896 50.0", place.alarmType + " " + place.destinationLatitude + " " + place.latitude);
        // A non-null PendingIntent shows the place was registered as a geofence, not only stored.
        assertNotNull(GeofencingApi.pendingIntentFor(place.id));
    }

    /** Each scenario's first step opens its next screen and stores its part. */
    @Test
    public void eachScenarioFirstStepLeadsOnAndStores() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The position 51.0, 3.0 is where the user stands, which scenarios 3 and 6 take as their
        // place.
        fix(51.0, 3.0);
        SmartAlarmPickActivity pick = Robolectric.buildActivity(SmartAlarmPickActivity.class).setup().get();
        // Scenarios 1 and 2 open the location screen first, carrying their type.
        for (int n : new int[]{1, 2}) {
            click(pick, "btnBlock" + n + "Clicked");
            assertEquals("type" + n, follow(PickLocationActivity.class).getIntent().getStringExtra("type"));
        }
        for (int n : new int[]{3, 6}) { // the place is where the user stands
            click(pick, "btnBlock" + n + "Clicked");
            click(follow(LocationPickerActivity.class), "btnNextClicked");
            assertEquals("type" + n, follow(PickTimeActivity.class).getIntent().getStringExtra("type"));
            SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
            // Both store the user's position as place with the location condition on;
            // locationReached is 0 for type3 and 2 for type6.
            assertEquals("51.0 3.0 on " + (n == 3 ? 0 : 2), alarm.getLatitude() + " " + alarm.getLongitude() + " " + alarm.getLocationCondition() + " " + alarm.getLocationReached());
        }
        // Scenario 4 has no place and goes straight to the time screen.
        click(pick, "btnBlock4Clicked");
        PickTimeActivity time = follow(PickTimeActivity.class);
        assertEquals(app.getString(R.string.txt_time_type4), ((TextView) time.findViewById(R.id.txtTime)).getText().toString());
        ((NumberPicker) time.findViewById(R.id.hoursPicker)).setValue(1);
        ((NumberPicker) time.findViewById(R.id.minutesPicker)).setValue(30);
        click(time, "btnNextClicked");
        assertEquals("type4", follow(PickContactsActivity.class).getIntent().getStringExtra("type"));
        // 1 h 30 min is stored as 5400 seconds.
        assertEquals(5400, AlarmDatabase.getInstance().getSmartAlarm().getDuration());

        SmartAlarm stored = AlarmDatabase.getInstance().getSmartAlarm();
        // Radius 120 is stored before scenario 5 so the check below shows that screen keeps it
        // rather than overwriting it.
        stored.setRadius(120);
        AlarmDatabase.getInstance().updateSmartAlarm(stored);
        click(pick, "btnBlock5Clicked");
        PickTimeAndSensitivityActivity sensitivity = follow(PickTimeAndSensitivityActivity.class);
        ((CheckBox) sensitivity.findViewById(R.id.chkFallDetection)).setChecked(true);
        click(sensitivity, "btnNextClicked");
        click(follow(PickDurationActivity.class), "btnNextClicked");
        assertEquals("type5", follow(PickContactsActivity.class).getIntent().getStringExtra("type"));
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        // no movement for 0:10 (kept in minutes), fall detection on, watched for 0:01, the stored sensitivity kept
        assertEquals("10 3 60 120", alarm.getTransportType() + " " + alarm.getLocationReached() + " " + alarm.getDuration() + " " + alarm.getRadius());
    }

    /** The server refuses: 210 shows "trial expired", 211 its error text, any other answer "something went wrong" and
     * the wait ends; nothing is activated. */
    @Test
    public void overviewShowsTrialExpiredAndServerError() {
        String email = "refused@example.org";
        register(email);
        // A trial end one second ago makes the server refuse with the trial-expired answer.
        server.setTrialEnd(email, System.currentTimeMillis() - 1000);
        click(overview("type4", 600), "doSave");
        waitFor(() -> app.getString(R.string.txt_trial_expired).equals(ShadowToast.getTextOfLatestToast()));
        // The trial moves a day (86400000 ms) ahead so the next refusal comes from the zero
        // duration: an end equal to now is rejected with the server's own text.
        server.setTrialEnd(email, System.currentTimeMillis() + 86400000L);
        click(overview("type4", 0), "doSave");
        waitFor(() -> "end_time lies in the past".equals(ShadowToast.getTextOfLatestToast()));
        UserData user = user();
        user.setAuthToken("stale"); // answered 401
        saveUser(user);
        click(overview("type4", 600), "doSave");
        waitFor(() -> app.getString(R.string.txt_something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // The wait dialog shown during the save is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No alarm id was stored and no screen started, so nothing was activated.
        assertEquals(0, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());
        assertNull(nextStarted());
    }

    /** A saved type1 runs from home: countdown, end alarm on the service, positions, arrival is "safe" and tells the
     * server the location rule; a type4 past its end rings the fake call, unanswered for 30 s it raises the alarm. */
    @Test
    public void runningAlarmEndsSafeOnArrivalOrInAlarmAtTimeout() {
        register("run@example.org");
        // type1 with locationReached 1, started now, running 600 s.
        int id = arm("type1", 1, 0, 600);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        watch();
        TextView countdown = home.findViewById(R.id.textSmartAlarmProgress);
        // isShown needs the view and every parent visible, so the countdown is on screen and has
        // text.
        assertTrue(countdown.isShown() && countdown.getText().length() > 0);
        // Picks the scheduled alarm whose operation starts SmartAlarmLocationService; orElseThrow
        // fails the test when there is none.
        ShadowAlarmManager.ScheduledAlarm end = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> started(shadowOf(a.operation).getSavedIntent(), SmartAlarmLocationService.class)).findFirst().orElseThrow();
        // The end alarm must start a service.
        assertTrue(shadowOf(end.operation).isService());

        // 50.01, 4.0 is about 1.1 km from the destination 50.0, 4.0, outside its 100 m radius, so
        // the position is only reported.
        fixAfterTheWatchWait(50.01, 4.0);
        waitFor(() -> onServer(id).positions.size() == 1);
        // Still running: the stored id is unchanged.
        assertEquals(id, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());
        // 50.0002 is about 22 m north of the destination, inside 100 m, so arrival ends the alarm
        // with status 3.
        fixAfterTheWatchWait(50.0002, 4.0);
        waitFor(() -> onServer(id).status == 3);
        // Notification 1 carries the safe message.
        assertEquals(app.getString(R.string.txt_safe_home), text(1));
        assertEquals(1, onServer(id).data.get("location_type").getAsInt());
        // The local alarm is cleared after the safe end.
        assertEquals(0, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());

        // Started 700 s ago with 600 s to run, this type4 is already 100 s past its end, so
        // watching it rings the fake call at once.
        int late = arm("type4", 0, 700, 600);
        Robolectric.buildActivity(HomeActivity.class).setup();
        watch();
        Robolectric.buildActivity(FakeCallActivity.class, nextOf(FakeCallActivity.class)).setup();
        // Idling 31 s passes the 30 s the call waits to be answered, so the alarm is raised with
        // status 4.
        idle(31);
        waitFor(() -> onServer(late).status == 4);
        assertTrue(startedAny(AlarmActivity.class));
    }

    /** type5: no movement for the set minutes raises the alarm, a shake restarts the wait, a fall raises it. */
    @Test
    public void noMovementAndFallRaiseTheAlarm() {
        register("still@example.org");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow sensor manager so the service has one to listen
        // on.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        alarm.setTransportType(10);  // minutes without movement
        alarm.setRadius(120);        // shake sensitivity
        alarm.setLocationReached(3); // fall detection on
        AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        // Saving starts the watch; the test then waits until the app is registered as a sensor
        // listener.
        click(overview("type5", 3600), "doSave");
        waitFor(() -> shadowOf(sensors).hasListener(app));
        // A still reading: gravity on z only.
        move(sensors, accelerometer, 0, 0, 9.8f);
        // 540 s is 9 minutes, under the 10 set, so no call yet.
        idle(540);
        assertFalse(startedAny(FakeCallActivity.class));
        long t = System.currentTimeMillis();
        // Lets more than 150 ms of clock pass between the still reading and the shake.
        waitFor(() -> System.currentTimeMillis() > t + 150);
        move(sensors, accelerometer, 9, 9, 9.8f); // a shake
        // The shake restarts the wait: 540 s later there is still no call, but 70 s more, 610 s
        // after the shake, passes 10 minutes and the fake call starts.
        idle(540);
        assertFalse(startedAny(FakeCallActivity.class));
        idle(70);
        assertTrue(startedAny(FakeCallActivity.class));

        // A second type5 alarm is saved to test a fall on its own.
        click(overview("type5", 3600), "doSave");
        waitFor(() -> shadowOf(sensors).hasListener(app));
        move(sensors, accelerometer, 0.3f, 0.3f, 0.3f); // free fall
        // Within 11 s of the free-fall reading the call has started, far sooner than the 10 minute
        // wait.
        idle(11);
        assertTrue(startedAny(FakeCallActivity.class));
    }

    /** The fake call at a smart alarm's end: answered, it asks the PIN, and no PIN in the 30 s raises the alarm;
     * declined raises it too. */
    @Test
    public void fakeCallAnsweredAsksThePinDeclinedIsAlarm() {
        register("call@example.org");
        int id = arm("type4", 0, 700, 600);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        watch();
        answerCall();
        // Answering makes home ask the PIN with type "codeSmartAlarm".
        Intent ask = forResult(home, CodeActivity.class);
        assertEquals("codeSmartAlarm", ask.getStringExtra("type"));
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, ask).setup().get();
        // Answering alone neither ends nor raises the alarm: status stays 1.
        assertEquals(1, onServer(id).status);
        // No PIN within 30 s: the PIN screen finishes and the alarm goes to status 4.
        idle(31);
        assertTrue(code.isFinishing());
        waitFor(() -> onServer(id).status == 4);
        assertTrue(startedAny(AlarmActivity.class));

        app.stopAlarm(true); // else the alarm screen may come from home resuming the first alarm, not from the decline
        int declined = arm("type4", 0, 700, 600);
        Robolectric.buildActivity(HomeActivity.class).setup();
        watch();
        // This time the call is declined.
        click(Robolectric.buildActivity(FakeCallActivity.class, nextOf(FakeCallActivity.class)).setup().get(), "declineCall");
        waitFor(() -> onServer(declined).status == 4);
        assertTrue(startedAny(AlarmActivity.class));
        // Raising the alarm clears the stored smart alarm.
        assertEquals(0, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());
    }

    /** Deactivating from home asks the PIN, tells the server (status 0) and clears the stored alarm. */
    @Test
    public void homeDeactivatesWithPinAndTellsServer() throws Exception {
        register("pin@example.org");
        storePin("1234");
        int id = arm("type1", 1, 0, 600);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        watch();
        // The smart alarm button asks for confirmation first; its positive button leads to the PIN
        // request.
        home.findViewById(R.id.smart_alarm_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the PIN request start.
        idle(0);
        Intent ask = forResult(home, CodeActivity.class);
        assertEquals("codeSmartAlarm", ask.getStringExtra("type"));
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, ask).setup().get();
        digits(code, "1234");
        // The PIN screen's result goes back to home by hand, which then tells the server.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(code).getResultIntent());
        waitFor(() -> onServer(id).status == 0);
        SmartAlarm row = AlarmDatabase.getInstance().getSmartAlarm();
        // Cleared: id 0, an empty type and duration 0 join as "0  0" with two spaces.
        assertEquals("0  0", row.getAlarmId() + " " + row.getAlarmType() + " " + row.getDuration());
        assertEquals(app.getString(R.string.txt_alarm_stopped_toast), ShadowToast.getTextOfLatestToast());
    }

    /** After a check-in (the fake call answered, then the PIN): snooze moves the end, tells the server and stops the
     * call's timer; cancel clears the alarm; activate raises the alarm. */
    @Test
    public void snoozeCancelOrRaiseAfterCheckIn() throws Exception {
        register("snooze@example.org");
        storePin("1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int id = arm("type4", 0, 700, 600);
        // Home was built before this alarm existed, so the app is told directly to schedule it;
        // watch then runs the service that started.
        app.scheduleSmartAlarm();
        watch();
        // checkIn gets through the fake call and PIN and returns the snooze screen.
        click(checkIn(home), "snoozeClicked");
        waitFor(() -> onServer(id).status == 2);
        long now = System.currentTimeMillis() / 1000;
        SmartAlarm row = AlarmDatabase.getInstance().getSmartAlarm();
        // Snooze puts the end 600 s from now on the server and locally (start plus duration).
        assertEquals(600, onServer(id).endTime - now, 5);
        assertEquals(600, row.getStartTimestamp() + row.getDuration() - now, 5);
        // type4 has no location rule: location type 0.
        assertEquals(0, onServer(id).data.get("location_type").getAsInt());
        // 31 s after snoozing no alarm rises, so the call's 30 s timer was stopped.
        idle(31);
        assertFalse(startedAny(AlarmActivity.class));

        arm("type4", 0, 700, 600);
        app.scheduleSmartAlarm();
        watch();
        click(checkIn(home), "cancelAlarmClicked");
        // Cancel returns home with type "alarmStopped" and clears the row.
        assertEquals("alarmStopped", nextOf(HomeActivity.class).getStringExtra("type"));
        assertEquals(0, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());

        arm("type4", 0, 700, 600);
        app.scheduleSmartAlarm();
        watch();
        // Activate raises the alarm at once and clears the row too.
        click(checkIn(home), "activateAlarmClicked");
        assertTrue(startedAny(AlarmActivity.class));
        assertEquals(0, AlarmDatabase.getInstance().getSmartAlarm().getAlarmId());
    }

    /** Editing a running alarm from home's options: counts its contacts, keeps its end, takes a new time and "still",
     * sent as its location type; a record with the location condition off shows its switch off. */
    @Test
    public void editRunningAlarmFromHome() {
        register("edit@example.org");
        // Started 30 s ago for 600 s: 570 s, 9 min 30 s, remain, shown starting "9 min".
        int id = arm("type1", 1, 30, 600);
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        // A second contact, Bo, is appended so the edit screen counts two.
        alarm.setContacts(CONTACTS.replace("}]", "},{\"first_name\":\"Bo\",\"name\":\"\",\"email_address\":\"\",\"phone\":\"2\"}]"));
        AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.smart_alarm_button).performClick();
        // The button offers a list of options; the first entry is edit.
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(app.getString(R.string.txt_sa_edit), options.getAdapter().getItem(0));
        shadowOf(options).performItemClick(0);
        SmartAlarmEditActivity edit = Robolectric.buildActivity(SmartAlarmEditActivity.class, nextOf(SmartAlarmEditActivity.class)).setup().get();
        assertEquals("2 contacts", ((TextView) edit.findViewById(R.id.txtWhoRight)).getText().toString());
        assertTrue(((TextView) edit.findViewById(R.id.txtWhenRight)).getText().toString().startsWith("9 min"));
        // locationReached 1 selects the "if not yet" choice.
        assertTrue(((RadioButton) edit.findViewById(R.id.radioIfNotYet)).isChecked());
        // Choosing "still" must store locationReached 0 and send location type 0 once saved.
        edit.findViewById(R.id.radioIfStill).performClick();

        click(edit, "btnWhenClicked");
        Intent ask = forResult(edit, PickTimeActivity.class);
        PickTimeActivity time = Robolectric.buildActivity(PickTimeActivity.class, ask).setup().get();
        ((NumberPicker) time.findViewById(R.id.hoursPicker)).setValue(1);
        ((NumberPicker) time.findViewById(R.id.minutesPicker)).setValue(30);
        click(time, "btnNextClicked");
        shadowOf(edit).receiveResult(ask, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        click(edit, "doSave");
        // The edit reaches the server as status 2, as a snooze does.
        waitFor(() -> onServer(id).status == 2);
        long now = System.currentTimeMillis() / 1000;
        SmartAlarm row = AlarmDatabase.getInstance().getSmartAlarm();
        // The new time counts from now: 1 h 30 min puts the end 5400 s ahead, on the server and
        // locally.
        assertEquals(5400, onServer(id).endTime - now, 5);
        assertEquals(5400, row.getStartTimestamp() + row.getDuration() - now, 5);
        assertEquals(0, row.getLocationReached());
        assertEquals(0, onServer(id).data.get("location_type").getAsInt());

        // With the condition off in the stored record, a fresh edit screen in "update" mode must
        // show its location switch off.
        row.setLocationCondition("off");
        AlarmDatabase.getInstance().updateSmartAlarm(row);
        edit = Robolectric.buildActivity(SmartAlarmEditActivity.class, new Intent(app, SmartAlarmEditActivity.class).putExtra("type", "update")).setup().get();
        assertFalse(((Switch) edit.findViewById(R.id.switchLocation)).isChecked());
    }

    /** Location rules: the server's "2" on a position update rings the fake call; leaving the zone ends type3
     * "safe" (offline, with the no-internet warning); leaving before the end rings type6's call; staying until the
     * end is "safe". */
    @Test
    public void locationRulesEndSafeOrRaiseTheAlarm() {
        register("rules@example.org");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int due = arm("type4", 0, 0, 600);
        // This type4 record is pushed to status 2 on the server with an end 10 s ago, so the
        // server answers the next position update with "2" although the local row is not due.
        post("smartAlarm", auth("\"smart_alarm_id\":" + due + ",\"status\":2,\"end_time\":" + (System.currentTimeMillis() / 1000 - 10)));
        app.scheduleSmartAlarm();
        watch();
        fixAfterTheWatchWait(50.0, 4.0);
        // checkIn needs the fake call to have been started, so it also serves as the check.
        checkIn(home);

        int id = arm("type3", 0, 0, 600);
        app.scheduleSmartAlarm();
        watch();
        // 22 m from the place, inside its zone, type3 stays running: status 1.
        fixAfterTheWatchWait(50.0002, 4.0);
        assertEquals(1, onServer(id).status);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network: leaving must still end the alarm safe and post the no-internet
        // warning as notification 99.
        shadowOf(cm).setActiveNetworkInfo(null);
        fixAfterTheWatchWait(50.01, 4.0);
        waitFor(() -> onServer(id).status == 3);
        assertEquals(app.getString(R.string.txt_safe_home), text(1));
        assertEquals(app.getString(R.string.txt_no_internet), text(99));
        // The network comes back for the steps that follow.
        shadowOf(cm).setActiveNetworkInfo(connected);

        // type6 with locationReached 2: leaving the 100 m zone, here 1.1 km out, before the end
        // rings the call.
        arm("type6", 2, 0, 600);
        app.scheduleSmartAlarm();
        watch();
        fixAfterTheWatchWait(50.01, 4.0);
        checkIn(home);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cleared so text(1) can only come from this alarm; started 700 s ago
        // with 600 s to run it is past its end, and having stayed it ends safe without a call.
        arm("type6", 2, 700, 600);
        app.scheduleSmartAlarm();
        watch();
        assertEquals(app.getString(R.string.txt_safe_home), text(1));
        assertFalse(startedAny(FakeCallActivity.class));
    }

    /** Leaving a learned place posts a suggestion; its tap opens the wizard on that place's destination. */
    @Test
    public void leavingALearnedPlaceSuggestsItsAlarm() throws Exception {
        GeofenceEntry place = learn("Station 100%", 51.0);
        // The place's PendingIntent is fired by hand with an exit transition, as leaving the place
        // would.
        GeofencingApi.pendingIntentFor(place.id).send(app, 0,
                GeofencingEvent.intentFor(Geofence.GEOFENCE_TRANSITION_EXIT, place.id));
        Intent delivered = nextStartedService(GeofenceIntentService.class);
        // The delivered intent is run through the service as the system would.
        Robolectric.buildService(GeofenceIntentService.class, delivered).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        // The suggestion ends with the place's name and a question mark; the percent sign in the
        // name comes through as written.
        assertTrue(text(0).endsWith("Station 100%?"));

        // The notification's content intent is opened as a tap would.
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(SmartAlarmPickActivity.class, tap).setup();
        PickLocationActivity where = follow(PickLocationActivity.class);
        // The wizard opens as type2 on that place's id.
        assertEquals("type2 " + place.id, where.getIntent().getStringExtra("type") + " " + where.getIntent().getStringExtra("geoId"));
        assertEquals("Home street 1", ((TextView) where.findViewById(R.id.destination_txt)).getText().toString());
        click(where, "btnNextClicked");
        assertEquals("type2", follow(PickTimeActivity.class).getIntent().getStringExtra("type"));
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        // The place's destination 50.0896, 4.0 with radius 100 is stored, locationReached 1.
        assertEquals("50.0896 4.0 100 1", alarm.getLatitude() + " " + alarm.getLongitude() + " " + alarm.getRadius() + " " + alarm.getLocationReached());
    }

    /** The places list: a row's switch is stored, a place is viewed and deleted, after a boot each stored place is
     * registered again and storage kept. */
    @Test
    public void placesListSwitchDeleteAndRegisterAfterBoot() {
        GeofenceEntry first = learn("A place", 51.0), second = learn("B place", 52.0);
        ListView list = Robolectric.buildActivity(GeofenceActivity.class).setup().get().findViewById(R.id.list_geofence);
        // Lets the list fill.
        idle(0);
        assertEquals(2, list.getAdapter().getCount());
        // The first row's switch disables the first place in storage.
        list.getChildAt(0).findViewById(R.id.table_toggle_geofence).performClick();
        assertFalse(stored().get(first.id).enabled);

        shadowOf(list).performItemClick(1);
        GeofenceInfoActivity info = follow(GeofenceInfoActivity.class);
        assertEquals("B place", ((TextView) info.findViewById(R.id.txt_geo_info_name)).getText().toString());
        // OK on the info screen deletes the place: it leaves storage and its geofence is
        // unregistered.
        info.findViewById(R.id.ok_btn_id).performClick();
        waitFor(info::isFinishing);
        assertEquals(Set.of(first.id), stored().keySet());
        assertNull(GeofencingApi.pendingIntentFor(second.id));

        GeofenceEntry third = learn("C place", 53.0);
        LocationServices.GeofencingApi.removeGeofences(null, List.of(first.id, third.id)); // a reboot drops the registrations
        // The boot receiver registers every stored place again; storage keeps the same two entries
        // and the deleted place does not return.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> GeofencingApi.pendingIntentFor(first.id) != null && GeofencingApi.pendingIntentFor(third.id) != null);
        assertEquals(Set.of(first.id, third.id), stored().keySet());
    }

    /** Learning a place within 100 m of a stored one replaces that one, and the caller hears it was learned. */
    @Test
    public void learningANearbyPlaceReplacesTheStoredOne() {
        GeofenceEntry old = learn("Station", 51.0);
        GeofenceEntry near = new GeofenceEntry();
        near.name = "Station";
        // 51.0005 lies about 56 m north of the stored place at 51.0, within 100 m.
        near.latitude = 51.0005;
        near.longitude = 3.0;
        near.radius = 100f;
        List<String> heard = new ArrayList<>();
        GeofenceManager.getInstance().addGeofence(near, new GeofenceManager.GeofenceCallback() {
            @Override
            public void onSuccess() {
                heard.add("learned");
            }

            @Override
            public void onFailure() {
                heard.add("failed");
            }
        });
        // Runs the pending work so the callback is called.
        idle(0);
        assertEquals(List.of("learned"), heard);
        // Only the new place remains, and the old one's geofence is unregistered.
        assertEquals(Set.of(near.id), stored().keySet());
        assertNull(GeofencingApi.pendingIntentFor(old.id));
    }

    /** Contacts are ticked by the row shown: a parent stored after another contact is the one under Parents. */
    @Test
    public void pickedContactIsTheRowShown() {
        UserData user = user();
        // Piet is appended after Ann with the parents type; Ann has none.
        user.setContacts(CONTACTS.replace("}]", "},{\"first_name\":\"Piet\",\"name\":\"Peeters\",\"email_address\":\"piet@example.org\","
                + "\"phone\":\"0470000002\",\"type\":\"" + app.getString(R.string.txt_parents) + "\"}]"));
        saveUser(user);
        PickContactsActivity who = Robolectric.buildActivity(PickContactsActivity.class,
                new Intent(app, PickContactsActivity.class).putExtra("type", "type4")).setup().get();
        idle(0);
        find(who.getWindow().getDecorView(), CheckBox.class).performClick(); // the first row under Parents
        click(who, "btnNextClicked");
        // The saved contacts hold Piet and not Ann, who was stored first, so the choice follows
        // display order.
        assertTrue(AlarmDatabase.getInstance().getSmartAlarm().getContacts().contains("\"Piet\""));
        assertFalse(AlarmDatabase.getInstance().getSmartAlarm().getContacts().contains("\"Ann\""));
    }

    /** The map picker opened with a last known fix puts its marker at the next fix. */
    @Test
    public void locationPickerMarksTheNextFix() {
        fix(51.0, 3.0);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class,
                new Intent(app, LocationPickerActivity.class).putExtra("type", "location")).setup().get();
        idle(0);
        // The marker moves to this second position, and Next returns it as latitude and longitude
        // strings.
        fix(51.1, 3.1);
        click(picker, "btnNextClicked");
        assertEquals("51.1 3.1", shadowOf(picker).getResultIntent().getStringExtra("latitude") + " "
                + shadowOf(picker).getResultIntent().getStringExtra("longitude"));
    }

    /** A failed directions lookup keeps the time shown: snooze stays at 10 min, the travel time pickers at 0:01. */
    @Test
    public void failedDirectionsLookupKeepsTheTimeShown() {
        register("nodirections@example.org");
        arm("type1", 1, 700, 600);
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        alarm.setTransportType(0); // on foot
        AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        // The directions URL is read from a system property; its value is kept here and put back
        // in finally so later tests see it.
        String directions = System.getProperty("amicimi.directions_url");
        System.setProperty("amicimi.directions_url", server.url() + "/nodirections/json"); // answered 404
        try {
            SnoozeActivity snooze = Robolectric.buildActivity(SnoozeActivity.class).setup().get();
            fix(50.05, 4.0);
            // One lookup reached the 404 path.
            waitFor(() -> server.received("nodirections").size() == 1);
            // The snooze time keeps its 10 minute value.
            assertTrue(((TextView) snooze.findViewById(R.id.txtSnoozeTime)).getText().toString().startsWith("10 "));

            // Duration 0 so the time screen takes its value from the lookup, which fails.
            alarm.setDuration(0);
            AlarmDatabase.getInstance().updateSmartAlarm(alarm);
            PickTimeActivity time = Robolectric.buildActivity(PickTimeActivity.class,
                    new Intent(app, PickTimeActivity.class).putExtra("type", "type1")).setup().get();
            fix(50.1, 4.0);
            waitFor(() -> server.received("nodirections").size() == 2);
            // The pickers keep 0 hours and 1 minute, read unpadded as "0:1".
            assertEquals("0:1", picked(time, R.id.hoursPicker) + ":" + picked(time, R.id.minutesPicker));
        } finally {
            System.setProperty("amicimi.directions_url", directions);
        }
    }

    // ---- helpers

    /** The user has one contact; the device has location permission and a one-minute ringtone. */
    @Before
    public void userWithContactAndLocation() {
        UserData user = user();
        user.setContacts(CONTACTS);
        saveUser(user);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A 60000 ms media entry for the default ringtone URI lets the fake call's player prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** A smart alarm the wizard saved and the server holds (destination 50.0, 4.0, 100 m), started secondsAgo. */
    private int arm(String type, int reached, int secondsAgo, int duration) {
        // Seconds since the epoch, as server and database use.
        long now = System.currentTimeMillis() / 1000;
        // The server record always ends 600 s from now, whatever the arguments; only the local row
        // takes secondsAgo and duration.
        JsonObject reply = post("smartAlarm", auth("\"smart_alarm_id\":0,\"status\":1,\"end_time\":" + (now + 600) + ",\"scenario\":\"" + type + "\""));
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        alarm.setAlarmId(reply.get("smart_alarm_id").getAsInt());
        alarm.setInternalId((int) now);
        alarm.setStartTimestamp((int) (now - secondsAgo));
        alarm.setDuration(duration);
        alarm.setAlarmType(type);
        alarm.setLocationReached(reached);
        // type4 gets an empty location condition, every other type "on".
        alarm.setLocationCondition(type.equals("type4") ? "" : "on");
        alarm.setLatitude("50.0");
        alarm.setLongitude("4.0");
        alarm.setRadius(100);
        alarm.setContacts(CONTACTS);
        AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        return alarm.getAlarmId();
    }

    /** The wizard's last screen for a scenario whose steps are done. */
    private OverviewActivity overview(String type, int duration) {
        // Sets duration and contacts on the wizard's row so the overview can save; other fields
        // stay as earlier steps left them.
        SmartAlarm alarm = AlarmDatabase.getInstance().getSmartAlarm();
        alarm.setDuration(duration);
        alarm.setContacts(CONTACTS);
        AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        return Robolectric.buildActivity(OverviewActivity.class, new Intent(app, OverviewActivity.class).putExtra("type", type)).setup().get();
    }

    private static Platform.SmartAlarm onServer(int id) {
        // Fails with NoSuchElementException when the server holds no record with that id.
        return server.smartAlarms().stream().filter(a -> a.id == id).findFirst().orElseThrow();
    }

    /**
     * The service run by the previous watch call, destroyed before the next runs so only one
     * instance handles positions.
     */
    private ServiceController<SmartAlarmLocationService> watching;

    /** Runs the watch service the app started, as the system does (ending the one it ran before). */
    private void watch() {
        if (watching != null) watching.destroy();
        Intent intent = nextStartedService(SmartAlarmLocationService.class);
        assertNotNull("watch service not started", intent);
        // Built from the exact intent the app started, so its extras reach onStartCommand.
        watching = Robolectric.buildService(SmartAlarmLocationService.class, intent).create().startCommand(0, 1);
        idle(0);
    }

    /** A fix as the GPS reports it, after the 20 s the watch waits between fixes. */
    private void fixAfterTheWatchWait(double lat, double lng) {
        // 21 s is just past the 20 s wait, so the position given next is taken rather than
        // skipped.
        idle(21);
        fix(lat, lng);
    }

    private static void move(SensorManager sensors, Sensor sensor, float x, float y, float z) {
        // Sends x, y, z to every listener registered on the shadow manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
    }

    /** The text of the notification posted under this id. */
    private String text(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertNotNull("no notification " + id, notification);
        // String.valueOf turns a missing text into "null" instead of throwing, so the failing
        // assertion shows it.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The screen this activity asked a result of. */
    private static Intent forResult(Activity from, Class<? extends Activity> type) {
        // Drains requests in order and returns the first of the wanted type; requests of other
        // types are consumed and lost.
        for (var r = shadowOf(from).getNextStartedActivityForResult(); r != null; r = shadowOf(from).getNextStartedActivityForResult())
            if (started(r.intent, type)) return r.intent;
        throw new AssertionError(type.getSimpleName() + " not asked");
    }

    /** The user answers the fake call the app opened. */
    private void answerCall() {
        click(follow(FakeCallActivity.class), "answerCall");
    }

    /** The check-in: the user answers the fake call and enters the PIN 1234 on the screen home asks, whose result
     * opens the snooze choices. */
    private SnoozeActivity checkIn(HomeActivity home) {
        answerCall();
        Intent ask = forResult(home, CodeActivity.class);
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, ask).setup().get();
        digits(code, "1234");
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(code).getResultIntent());
        return follow(SnoozeActivity.class);
    }

    /**
     * Depth-first, children in index order; returns the root itself when it matches and null when
     * nothing does.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                V v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    private static int picked(Activity a, int id) {
        return ((NumberPicker) a.findViewById(id)).getValue();
    }

    /** A follow-me place learned on a type2 alarm from (lat, 3.0) to 50.0896, 4.0. */
    private GeofenceEntry learn(String name, double lat) {
        GeofenceEntry place = new GeofenceEntry();
        place.name = name;
        place.latitude = lat;
        place.longitude = 3.0;
        place.radius = 100f;
        place.enabled = true;
        place.destinationLatitude = "50.0896";
        place.destinationLongitude = "4.0";
        place.destinationRadius = 100;
        place.alarmType = "type2";
        place.locationString = "Home street 1";
        // No callback, so completion is detected by polling storage.
        GeofenceManager.getInstance().addGeofence(place, null);
        waitFor(() -> stored().containsKey(place.id));
        return place;
    }

    /** The follow-me places as stored, by id. */
    private Map<String, GeofenceEntry> stored() {
        // TreeMap orders by id; each stored value is a JSON string parsed back into an entry.
        Map<String, GeofenceEntry> all = new TreeMap<>();
        app.getSharedPreferences(PrefsConstants.PrefsKeys.GEOFENCES, Context.MODE_PRIVATE).getAll()
                .forEach((k, v) -> all.put(k, new Gson().fromJson((String) v, GeofenceEntry.class)));
        return all;
    }
}
