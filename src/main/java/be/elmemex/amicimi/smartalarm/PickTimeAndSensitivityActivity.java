/*
 * For type5 alarms, picks an interval in hours and minutes, a sensitivity from a seek bar and
 * whether fall detection is on. It saves these into the shared smart alarm and then opens
 * PickDurationActivity. The pickers are pulled off 0 h 0 min at start and after every user change
 * by enforceMinimumDuration. The sensitivity lives in a field that the seek bar listener updates.
 * It is stored in the alarm's radius field, which is also where the bar reads its starting
 * position.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;

import common.logging.Logger;

public class PickTimeAndSensitivityActivity extends Activity implements NumberPicker.OnValueChangeListener {

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView calculatedTimeText;
    private TextView timeText;
    private TextView titleText;
    private Button nextButton;
    private boolean pickerChanged = false;
    private String type;
    private SmartAlarm settings;
    private SeekBar sensitivitySeekBar;
    private CheckBox fallDetectionCheckBox;
    /**
     * Saved as the radius and computed as (progress + 2) × 10, so progress 10 gives 120.
     */
    private int sensitivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_pick_sensitivity);

        settings = AlarmDatabase.getInstance().getSmartAlarm();
        Logger.log("lat from datasource: " + settings.getLatitude());

        this.hoursPicker = (NumberPicker) findViewById(R.id.hoursPicker);
        sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivity);
        fallDetectionCheckBox = (CheckBox) findViewById(R.id.chkFallDetection);

        hoursPicker.setMaxValue(10);
        hoursPicker.setMinValue(0);

        this.minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        minutesPicker.setValue(10);

        hoursPicker.setOnValueChangedListener(this);
        minutesPicker.setOnValueChangedListener(this);

        calculatedTimeText = (TextView) findViewById(R.id.txtCalculatedTime);
        timeText = (TextView) findViewById(R.id.txtTime);
        titleText = (TextView) findViewById(R.id.title);

        nextButton = (Button) findViewById(R.id.btnNext);

        settings = AlarmDatabase.getInstance().getSmartAlarm();

        enforceMinimumDuration();
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        if (type != null && type.equals("type3")) {
            titleText.setText(R.string.txt_duration_stay);
        }

        // A radius of 0 means nothing is stored yet, so the bar starts at 10 on small screens
        // (sensitivity 120) or at 40 otherwise (420).
        if (settings.getRadius() == 0) {
            if (AmicimiApplication.getInstance().isSmallScreen()) {
                sensitivitySeekBar.setProgress(10);
            } else {
                sensitivitySeekBar.setProgress(40);
            }
        } else {
            // A stored radius is a sensitivity, so the bar shows it again: 120 gives progress 10.
            sensitivitySeekBar.setProgress(settings.getRadius() / 10 - 2);
        }
        sensitivity = (sensitivitySeekBar.getProgress() + 2) * 10;

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 counts as 1, so dragging to the start gives 30 rather than 20.
                if (progress == 0) {
                    progress = 1;
                }

                sensitivity = (progress + 2) * 10;

                Logger.log("sensitivity: %d", sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        enforceMinimumDuration();
        pickerChanged = true;
    }

    private void enforceMinimumDuration() {
        if (hoursPicker.getValue() == 0) {
            if (minutesPicker.getValue() == 0) {
                this.minutesPicker.setValue(1);
            }
        }
    }

    /**
     * Only type5 acts; for other types the press does nothing. The interval in minutes goes into
     * the transport type field, so 1 h 5 min stores 65. locationReached becomes 3 with fall
     * detection and 0 without.
     */
    public void btnNextClicked(View view) {
        if ("type5".equals(type)) {
            settings.setTransportType(hoursPicker.getValue() * 60 + minutesPicker.getValue());
            settings.setRadius(sensitivity);

            if (fallDetectionCheckBox.isChecked()) {
                settings.setLocationReached(3);
            } else {
                settings.setLocationReached(0);
            }
            AlarmDatabase.getInstance().updateSmartAlarm(settings);

            Intent intent = new Intent(this, PickDurationActivity.class);

            Bundle b = new Bundle();
            b.putString("type", type);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.startActivity(intent);
        }
    }

    /**
     * Restarts HomeActivity as the root of a new task and finishes this screen.
     */
    public void closeView(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        finish();
    }
}
