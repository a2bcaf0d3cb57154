/*
 * Asks how long the alarm should run, as hours 0 to 10 and minutes 0 to 59, and stores the choice
 * in seconds on the SmartAlarm. Every picker change goes through enforceMinimumDuration, so 0 h 0
 * min can never stay chosen. Only the type5 flow saves the value and continues to contact picking.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;

import tools.log.Logger;

public class PickDurationActivity extends Activity implements
		OnValueChangeListener {
	private NumberPicker hoursPicker;
	private NumberPicker minutesPicker;
	private TextView calculatedTimeView;
	private TextView timeView;
	private TextView titleView;
	private Button nextButton;
	private SmartAlarm alarmSettings;
	private String pickType;
	private boolean valueChanged = false; //keeps track if the user has made a choice or not
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide titlebar and statusbar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    Window w = this.getWindow();
	    w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	               WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setContentView(R.layout.activity_pick_sensitivity_time);
		alarmSettings = AlarmDatabase.getInstance().getSmartAlarm();
		Logger.log("lat from datasource: " + alarmSettings.getLatitude());

		//initialize datapickers
		hoursPicker = (NumberPicker) findViewById(R.id.hoursPicker);
		// The longest choice is 10 h 59 min, which is 36000 + 3540 = 39540 seconds.
		hoursPicker.setMaxValue(10);
		hoursPicker.setMinValue(0);

		minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
		minutesPicker.setMaxValue(59);
		minutesPicker.setMinValue(0);

		hoursPicker.setOnValueChangedListener(this);
		minutesPicker.setOnValueChangedListener(this);
		
		calculatedTimeView = (TextView) findViewById(R.id.txtCalculatedTime);
		timeView = (TextView) findViewById(R.id.txtTime);
		titleView = (TextView) findViewById(R.id.title);
		nextButton = (Button) findViewById(R.id.btnNext);
		
		alarmSettings = AlarmDatabase.getInstance().getSmartAlarm();
		
		// Runs once at start, so the initial 0 and 0 is bumped to 1 minute before the user touches
		// anything.
		enforceMinimumDuration();

		pickType = getIntent().getStringExtra("type");
		
		//for type3 show the "how long do you stay" title
		if (pickType != null && pickType.equals("type3")) {
			titleView.setText(R.string.txt_duration_stay);
		}
	}
	
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Checked after every change to either picker, e.g. lowering hours from 1 to 0 while
		// minutes is 0 moves minutes to 1.
		enforceMinimumDuration();
		valueChanged = true;
	}

	private void enforceMinimumDuration() {
		
		if (hoursPicker.getValue() == 0 && minutesPicker.getValue() == 0) {
			minutesPicker.setValue(1);
		}
	}
/*
 * go to next view, save duration as seconds in database
 */
	public void btnNextClicked(View view) {
		// Only type5 saves and moves on; for other types this button does nothing. Example: 2 h 15
		// min stores 2 × 3600 + 15 × 60 = 8100 seconds.
		if ("type5".equals(pickType)) {
			alarmSettings.setDuration(hoursPicker.getValue() * 3600
					+ minutesPicker.getValue() * 60);
			AlarmDatabase.getInstance().updateSmartAlarm(alarmSettings);

			// create intent
			Intent intent = new Intent(PickDurationActivity.this,
						PickContactsActivity.class);

				Bundle b = new Bundle();
				// The type is forwarded so PickContactsActivity can choose its next screen from
				// it.
				b.putString("type", pickType);
				intent.putExtras(b);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/*
	 * close view
	 */
	public void closeView(View view){
		// navigate to homeview
		Intent intent = new Intent(PickDurationActivity.this,
				HomeActivity.class);
		// Clears the task, so home is the only screen left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}


}
