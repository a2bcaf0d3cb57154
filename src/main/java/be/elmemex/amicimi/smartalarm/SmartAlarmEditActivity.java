/*
 * Drives the edit screen for the single smart alarm that AlarmDatabase holds. onCreate loads that
 * record and the user session, then fills the screen according to the launching intent's "type"
 * extra. The "step" values carry a picked time and contacts, while "edit" and "update" rebuild the
 * screen from the stored record. It registers the switch and radio listeners last, so they only
 * react to user changes. The When, Who and location buttons open pickers, and onActivityResult
 * writes their results into the record. doSave turns the record into a JSON payload, stores both
 * the record and a queued alert, starts SmartAlarmSendTask, and schedules the alarm unless it is
 * an update.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.task.SmartAlarmSendTask;
import be.elmemex.amicimi.utils.AppUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAlarmEditActivity extends Activity {

    private TextView txtWhenRight;
    private TextView txtWhoRight;
    private Switch swtLocation;
    private RadioGroup grpIf;
    private RadioButton rdbStill;
    private RadioButton rdbNotYet;
    private TextView txtHowRight;
    private Switch swtSecuritas;
    private EditText txtNote;
    private Button btnLocation;
    private TextView txtIf;
    private UserData userSession;
    /**
     * Launch mode read once in onCreate. doSave checks it again to choose between update and
     * create, so it must keep the value the intent gave.
     */
    private String type;
    private Context context;
    private Button saveButton;
    /**
     * The record from AlarmDatabase that every control on this screen reads from and writes into.
     * doSave stores it back with updateSmartAlarm.
     */
    private SmartAlarm smartAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to run before setContentView, so this order is
        // fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_smartalarm_edit);
        context = this;

        txtWhenRight = (TextView) findViewById(R.id.txtWhenRight);
        txtWhoRight = (TextView) findViewById(R.id.txtWhoRight);
        swtLocation = (Switch) findViewById(R.id.switchLocation);
        // The location switch and "still" radio start checked as defaults for a new alarm. The
        // edit and update branch below may overwrite them.
        swtLocation.setChecked(true);

        grpIf = (RadioGroup) findViewById(R.id.radioIf);
        rdbStill = (RadioButton) findViewById(R.id.radioIfStill);
        rdbStill.setChecked(true);
        rdbNotYet = (RadioButton) findViewById(R.id.radioIfNotYet);

        txtHowRight = (TextView) findViewById(R.id.txtHowRight);
        swtSecuritas = (Switch) findViewById(R.id.switchSecuritas);
        txtNote = (EditText) findViewById(R.id.editTxtNote);

        btnLocation = (Button) findViewById(R.id.btnChooseLocation);
        txtIf = (TextView) findViewById(R.id.txtIf);
        saveButton = (Button) findViewById(R.id.btnSave);

        smartAlarm = AlarmDatabase.getInstance().getSmartAlarm();
        userSession = AlarmDatabase.getInstance().getUserData();

        Intent launchingIntent = getIntent();
        type = launchingIntent.getStringExtra("type");

        // Every launch must carry a "type" extra. step1 sets both time and contacts, step2 sets
        // only the time, and step3 turns the location condition off. Any other value keeps the
        // defaults above.
        if (type.equals("step1")) {
            int minutes = launchingIntent.getIntExtra("minutes", 0);
            int seconds = launchingIntent.getIntExtra("seconds", 0);
            // The picked time arrives as separate parts, so 10 minutes and 5 seconds become 5 + 10
            // * 60 = 605 seconds of duration.
            int timeSeconds = seconds + (minutes * 60);
            smartAlarm.setDuration(timeSeconds);
            updateTimeLabel();
            smartAlarm.setContacts(launchingIntent.getStringExtra("contacts"));
            updateContactsLabel();

        } else if (type.equals("step2")) {
            int minutes = launchingIntent.getIntExtra("minutes", 0);
            int seconds = launchingIntent.getIntExtra("seconds", 0);
            int timeSeconds = seconds + (minutes * 60);
            smartAlarm.setDuration(timeSeconds);
            updateTimeLabel();

        } else if (type.equals("step3")) {
            // The switch listener is not registered yet, so the record's condition must be set by
            // hand to match the unchecked switch.
            swtLocation.setChecked(false);
            smartAlarm.setLocationCondition("off");
            updateVisibility();

        } else if (type.equals("edit") || type.equals("update")) {
            // The alarm ends at its start plus its duration, so subtracting now gives the seconds
            // remaining, e.g. 1700000000 + 600 - 1700000000 = 600, shown as "10 min, 0 sec".
            int unixTimestamp = (int) (System.currentTimeMillis() / 1000L);
            smartAlarm.setDuration(smartAlarm.getStartTimestamp() + smartAlarm.getDuration() - unixTimestamp);
            updateTimeLabel();
            updateContactsLabel();
            // The switch follows the record's condition, by the same rule as updateVisibility.
            swtLocation.setChecked(smartAlarm.getLocationCondition().equals("") || smartAlarm.getLocationCondition().equals("on"));
            updateVisibility();
            // 0 means the "still there" choice and any other value means "not yet". The service
            // treats 1 as arrival and 0 as leaving the radius.
            if (smartAlarm.getLocationReached() == 0) {
                rdbStill.setChecked(true);
            } else {
                rdbNotYet.setChecked(true);
            }
            // An empty latitude means no location has been picked, so the button keeps its layout
            // text.
            if (!smartAlarm.getLatitude().equals("")) {
                btnLocation.setText(smartAlarm.getLocationString());
            }
            if (smartAlarm.getAlarmType().equals("silent")) {
                txtHowRight.setText("Silent message");
            } else if (smartAlarm.getAlarmType().equals("sound")) {
                txtHowRight.setText("Notification with sound");
            } else if (smartAlarm.getAlarmType().equals("fake")) {
                txtHowRight.setText("Fake call");
            }

            if (smartAlarm.getSecuritasEnabled() == 1) {
                swtSecuritas.setChecked(true);
            }
            txtNote.setText(smartAlarm.getPersonalNote());
            // Both modes enable the save button. They differ only in its label, and doSave checks
            // type for the same split.
            if (type.equals("edit")) {
                saveButton.setText("Create smart alarm");
            } else {
                saveButton.setText("Update smart alarm");
            }
            saveButton.setEnabled(true);
        }

        // Registered after the setup above, so the setChecked calls there do not fire these
        // listeners. Only user changes write back into the record.
        swtLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    smartAlarm.setLocationCondition("on");
                } else {
                    smartAlarm.setLocationCondition("off");
                }
                updateVisibility();
            }
        });

        // Both buttons sit in grpIf, so checking one unchecks the other and both listeners fire.
        // Each writes the same value: 0 for still, 1 for not yet.
        rdbStill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    smartAlarm.setLocationReached(0);
                } else {
                    smartAlarm.setLocationReached(1);
                }
            }
        });

        rdbNotYet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    smartAlarm.setLocationReached(1);
                } else {
                    smartAlarm.setLocationReached(0);
                }
            }
        });

    }

    /**
     * An empty condition counts as "on", the same test that onCreate and doSave use. INVISIBLE
     * hides the location controls but keeps their space in the layout.
     */
    private void updateVisibility() {
        if (smartAlarm.getLocationCondition().equals("") || smartAlarm.getLocationCondition().equals("on")) {
            btnLocation.setVisibility(View.VISIBLE);
            grpIf.setVisibility(View.VISIBLE);
            txtIf.setVisibility(View.VISIBLE);
        } else {
            btnLocation.setVisibility(View.INVISIBLE);
            grpIf.setVisibility(View.INVISIBLE);
            txtIf.setVisibility(View.INVISIBLE);
        }
    }

    public void btnWhenClicked(View view) {
        Intent intent = new Intent(this, PickTimeActivity.class);
        intent.putExtra("type", "edit");
        // Splits the stored seconds back into the picker's form, e.g. 605 becomes 10 minutes and 5
        // seconds.
        int pickedMinutes = smartAlarm.getDuration() / 60;
        int pickedSeconds = smartAlarm.getDuration() % 60;
        intent.putExtra("minutes", pickedMinutes);
        intent.putExtra("seconds", pickedSeconds);
        // All three pickers use request code 1. onActivityResult tells their results apart by the
        // "type" extra they return, not by request code.
        startActivityForResult(intent, 1);
    }

    public void btnWhoClicked(View view) {
        Intent intent = new Intent(this, PickContactsActivity.class);
        intent.putExtra("type", "edit");
        intent.putExtra("contacts", smartAlarm.getContacts());
        startActivityForResult(intent, 1);
    }

    public void btnChooseLocationClicked(View view) {
        Intent intent = new Intent(this, LocationPickerActivity.class);
        intent.putExtra("type", "edit");
        // Passes the current location, address and radius so the picker opens on what is already
        // stored.
        intent.putExtra("latitude", smartAlarm.getLatitude());
        intent.putExtra("longitude", smartAlarm.getLongitude());
        intent.putExtra("address", smartAlarm.getLocationString());
        intent.putExtra("radius", smartAlarm.getRadius());
        startActivityForResult(intent, 1);
    }

    public void btnHowClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The index of an option picks the stored type: 0 is silent, 1 is sound, 2 is fake. The
        // label set for index 1 is shorter than its option text and matches the one onCreate
        // shows.
        final CharSequence[] options = {"Silent message", "Notification with sound (of message)", "Fake call"};
        builder.setTitle("What would you like to do?");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    smartAlarm.setAlarmType("silent");
                    txtHowRight.setText("Silent message");
                } else if (which == 1) {
                    smartAlarm.setAlarmType("sound");
                    txtHowRight.setText("Notification with sound");
                } else if (which == 2) {
                    smartAlarm.setAlarmType("fake");
                    txtHowRight.setText("Fake call");
                }
            }
        });
        // Cancel does nothing, so the alarm type and its label stay as they were.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public void doSave(View view) {
        // finish only asks the activity to close. The payload building, storing and sending below
        // still run before this method returns.
        finish();
        JSONObject alertJson = new JSONObject();

        try {
            alertJson.put("api_key", AppUtils.getApiName());
            alertJson.put("version", "0.1");
            alertJson.put("auth_token", userSession.getAuthToken());
            alertJson.put("user_id", userSession.getUserId());

            // An update resends the stored server id and internal id with status 2. A new alarm
            // sends server id 0 and status 1.
            if (type.equals("update")) {
                alertJson.put("smart_alarm_id", smartAlarm.getAlarmId());
                alertJson.put("int_smart_alarm_id", smartAlarm.getInternalId());
                alertJson.put("status", 2);
            } else {
                alertJson.put("smart_alarm_id", 0);
                // A new alarm's internal id is the current Unix time in seconds, e.g. 1700000000.
                // It is stored in the record and sent in the payload.
                int intSmartAlarmId = (int) (System.currentTimeMillis() / 1000L);
                smartAlarm.setInternalId(intSmartAlarmId);
                alertJson.put("int_smart_alarm_id", intSmartAlarmId);
                alertJson.put("status", 1);
            }

            // The seconds remaining run from now, e.g. now 1700000000 plus 600 ends at 1700000600;
            // the record keeps now as its start and the seconds remaining as its duration.
            int finishTimestamp = (int) (System.currentTimeMillis() / 1000L + smartAlarm.getDuration());
            alertJson.put("end_time", Integer.toString(finishTimestamp));
            smartAlarm.setStartTimestamp(finishTimestamp - smartAlarm.getDuration());

            // The coordinates, address and location_type (0 still, 1 not yet) go out only when the
            // condition is on or empty. An "off" alarm omits these keys.
            if (smartAlarm.getLocationCondition().equals("") || smartAlarm.getLocationCondition().equals("on")) {
                alertJson.put("location_lat", smartAlarm.getLatitude());
                alertJson.put("location_lng", smartAlarm.getLongitude());
                alertJson.put("location_string", smartAlarm.getLocationString());
                alertJson.put("location_type", smartAlarm.getLocationReached());
            }

            // The type string maps to codes 0, 1 and 2. Any other value leaves alarm_type out of
            // the payload.
            if (smartAlarm.getAlarmType().equals("silent")) {
                alertJson.put("alarm_type", 0);
            } else if (smartAlarm.getAlarmType().equals("sound")) {
                alertJson.put("alarm_type", 1);
            } else if (smartAlarm.getAlarmType().equals("fake")) {
                alertJson.put("alarm_type", 2);
            }

            // The record takes the switch state as 1 or 0 at save time, so a switch the user
            // toggled is stored too.
            if (swtSecuritas.isChecked()) {
                smartAlarm.setSecuritasEnabled(1);
                alertJson.put("securitas", 1);
            } else {
                alertJson.put("securitas", 0);
                smartAlarm.setSecuritasEnabled(0);
            }

            alertJson.put("notes", txtNote.getText());
            smartAlarm.setPersonalNote(txtNote.getText().toString());

            // we can now fill in the static fields
            alertJson.put("battery_level", 100);
            alertJson.put("app_version", AppUtils.getAppVersionCode());

        } catch (JSONException e) {
            // On a JSONException the payload keeps the keys put so far, and the record is still
            // stored and sent below.
            e.printStackTrace();
        }

        String apiUrl = AppUtils.getApiBaseUrl() + "smartAlarm";
        // The record is stored before the alert row is inserted. The row id is handed to the send
        // task as a string, together with the same payload and URL.
        AlarmDatabase.getInstance().updateSmartAlarm(smartAlarm);
        long alertId = AlarmDatabase.getInstance().insertAlert("smartalarm", alertJson.toString(), "", 0, apiUrl, "S");
        new SmartAlarmSendTask((AmicimiApplication) getApplication()).execute(alertJson.toString(), apiUrl, String.valueOf(alertId));

        // Only a newly created alarm is scheduled here. The update path does not call
        // scheduleSmartAlarm.
        if (!type.equals("update")) {
            ((AmicimiApplication) getApplication()).scheduleSmartAlarm();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When a picker returns no data, nothing changes. resultCode is not checked.
        if (data != null) {

            if (data.getStringExtra("type").equals("pick_time")) {
                int minutes = data.getIntExtra("minutes", 0);
                int seconds = data.getIntExtra("seconds", 0);
                int timeSeconds = seconds + (minutes * 60);
                smartAlarm.setDuration(timeSeconds);
                updateTimeLabel();
            } else if (data.getStringExtra("type").equals("pick_location")) {
                smartAlarm.setLatitude(data.getStringExtra("latitude"));
                smartAlarm.setLongitude(data.getStringExtra("longitude"));
                smartAlarm.setLocationString(data.getStringExtra("address"));
                // A missing radius extra gives 0.
                smartAlarm.setRadius(data.getIntExtra("radius", 0));
                btnLocation.setText(smartAlarm.getLocationString());
            } else if (data.getStringExtra("type").equals("pick_contacts")) {
                // PickContactsActivity saves the picked contacts in the stored smart alarm.
                smartAlarm.setContacts(AlarmDatabase.getInstance().getSmartAlarm().getContacts());
                updateContactsLabel();
            }
        }
    }

    private void updateContactsLabel() {
        // An empty contact string shows the prompt without trying to parse JSON.
        if (smartAlarm.getContacts().equals("")) {
            txtWhoRight.setText("Select contacts");
        } else {
            // contacts are stored as a JSON array; three entries give the label "3 contacts".
            int count = 0;
            try {
                count = new JSONArray(smartAlarm.getContacts()).length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A parse failure leaves count at 0, so malformed contacts show the same prompt as no
            // contacts.
            if (count > 0) {
                if (count == 1) {
                    txtWhoRight.setText("1 contact");
                } else {
                    txtWhoRight.setText(count + " contacts");
                }
            } else {
                txtWhoRight.setText("Select contacts");
            }
        }
    }

    private void updateTimeLabel() {
        // A zero duration clears the label rather than showing "0 min, 0 sec".
        if (smartAlarm.getDuration() == 0) {
            txtWhenRight.setText("");
        } else {
            int pickedMinutes = smartAlarm.getDuration() / 60;
            int pickedSeconds = smartAlarm.getDuration() % 60;
            Calendar cal = Calendar.getInstance();
            // The clock time is now plus the duration. At 14:58:00 a duration of 605 gives "10
            // min, 5 sec (15:08)". The hour is unpadded and the minute always has two digits.
            cal.add(Calendar.SECOND, smartAlarm.getDuration());
            txtWhenRight.setText(pickedMinutes + " min, " + pickedSeconds + " sec (" +
                    cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + ")");
        }
    }
}
