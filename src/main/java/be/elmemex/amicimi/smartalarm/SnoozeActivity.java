/*
 * Lets the user pick a snooze delay for the current smart alarm and then snooze, cancel or trigger
 * it. The delay starts at 10 minutes. Once the Google Play services location client connects and
 * location permission is held, the first fix starts a background directions lookup to the alarm's
 * stored coordinates. The travel time it returns replaces the delay, unless the user has already
 * moved a picker. showSnoozeTime keeps snoozeUntil, snoozeMinutes and snoozeSeconds in step with
 * the text, and snoozeClicked reads those fields to send the snoozed alarm, save it locally and
 * restart the application's scheduling and polling.
 */
package be.elmemex.amicimi.smartalarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.task.SmartAlarmSendTask;
import be.elmemex.amicimi.utils.AppUtils;

import timber.log.Timber;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnoozeActivity extends Activity implements NumberPicker.OnValueChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	
	AmicimiApplication application;
	private Button snoozeTimeButton;
	
	/**
	 * Moment the snooze would end. showSnoozeTime and the dialog's OK button reset it, and the
	 * dialog reads it to prefill the remaining time.
	 */
	Calendar snoozeUntil;
	private SmartAlarm alarm;
	private UserData session;
	/**
	 * Delay last shown by showSnoozeTime; snoozeClicked turns it into the alarm's duration in
	 * seconds.
	 */
	int snoozeMinutes;
	int snoozeSeconds;
	TextView timeText;
	/**
	 * Travel time from the last lookup, split into minutes and seconds; the dialog starts from it
	 * while timeChanged is false.
	 */
	int travelMinutes;
	int travelSeconds;
	/**
	 * Pickers of the most recent dialog. onValueChange compares against secondPicker by reference,
	 * so both are reassigned each time the dialog is built.
	 */
	NumberPicker minutePicker;
	NumberPicker secondPicker;
	/**
	 * Set as soon as any picker moves, even if the dialog is then cancelled. From then on, lookup
	 * results no longer replace the shown delay.
	 */
	boolean timeChanged;
	
	GoogleApiClient apiClient;
	/**
	 * Last fix, written on the main thread by onLocationChanged and read by the lookup thread.
	 */
	private double latitude;
    private double longitude;
    LocationListener locationListener;
    /**
     * Shared high-accuracy request: updates come about every 5000 ms, and the app accepts them as
     * often as every 16 ms.
     */
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(5000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_snooze);
		snoozeTimeButton = (Button)findViewById(R.id.btnSnoozeTime);
		timeText = (TextView)findViewById(R.id.txtSnoozeTime);

		this.application = (AmicimiApplication)getApplication();
		timeChanged = false;
		// Placeholder in the same "minutes, seconds (HH:MM)" layout as showSnoozeTime; the
		// showSnoozeTime call further down replaces it with the default delay.
		StringBuilder timeString = new StringBuilder(200);
		timeString.append("0").append(" "+this.getResources().getString(R.string.minute)+", "  ).append("0")
				.append(" "+this.getResources().getString(R.string.txt_second)+" (");
	
		timeString.append("00" ).append( ":" );
		timeString.append("00" ).append( ")" );
		timeText.setText(timeString);

		Button snoozeTimeView = (Button) findViewById(R.id.btnSnoozeTime);
		snoozeTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showSnoozeDialog();
			}
		});
		snoozeUntil = Calendar.getInstance();
		// Both come from the AlarmDatabase singleton and are dereferenced later without checks, so
		// a smart alarm and user data must already be stored.
		alarm = AlarmDatabase.getInstance().getSmartAlarm();
		session = AlarmDatabase.getInstance().getUserData();
		// Default delay of 10 minutes, kept until a travel time or a picker choice replaces it.
		showSnoozeTime(10, 0);
		locationListener = this;
		alarm.getTransportType();
		// Only these two alarm types connect here; onResume, which follows onCreate, connects the
		// client for every type.
		if (alarm.getAlarmType().equals("type1") || alarm.getAlarmType().equals("type2")) {
			buildApiClient();
			apiClient.connect();
	    	}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// buildApiClient reuses an existing client, so each resume reconnects the same instance
		// after onLocationChanged or onStop disconnected it.
		buildApiClient();
		apiClient.connect();

	}
	@Override
	protected void onStop() {
		super.onStop();

		// Null check because the client is only built lazily, in onCreate or onResume.
		if(apiClient!=null) {
			apiClient.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(apiClient!=null) {
			apiClient.disconnect();
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		Timber.d("position update received");
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Transport codes 0, 1 and 2 map to the directions modes walking, bicycling and driving;
		// codes of 3 or more skip the lookup.
		int transport = alarm.getTransportType();
		String strTransport = "";
		if(transport == 0){
			strTransport ="walking";
		}else if(transport == 1){
			strTransport ="bicycling";
		}
		if(transport == 2){
			strTransport ="driving";
		}

		if(!timeChanged && transport < 3) {
			final String mode = strTransport;
			// The lookup waits on the network, so it runs on its own thread and the time is shown
			// back on the main thread, unless the user picked one meanwhile or it failed (0).
			new Thread(new Runnable() {
				public void run() {
					try {

						// Destination coordinates are stored as strings. A missing or non-numeric
						// one throws here, reaches the catch below and leaves the shown time
						// unchanged.
						final double time = fetchTravelSeconds(latitude, longitude,Double.parseDouble(alarm.getLatitude()),Double.parseDouble(alarm.getLongitude()),mode );
						Timber.d("duration in snooze: " + time);
						runOnUiThread(new Runnable() {
							public void run() {
								if (time == 0 || timeChanged) {
									return;
								}
								// Example: 754 s gives 12 minutes and 754 - 720 = 34 seconds; any
								// fraction of a second is dropped by the int cast.
								travelMinutes = (int) Math.floor(time / 60);
								travelSeconds = (int)time - travelMinutes * 60;
								showSnoozeTime(travelMinutes, travelSeconds);
							}
						});

					}catch(Exception ex){
						Timber.d("error: "+ex);
					}
				}
			}).start();
		}

		// Disconnecting after one fix stops further updates, so only the first position of each
		// connection is used.
		apiClient.disconnect();

	}

	/**
	 * Creates the client only once; the activity itself receives the connection callbacks and
	 * failures.
	 */
	private void buildApiClient() {
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
	}
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Log the newly selected number from picker
		Timber.i("value is", (newVal)+"");
		timeChanged = true;
		// The second picker does not wrap, so these cases emulate a carry. A report of 59 to 59
		// moves to the next minute with 0 s, and 0 to 0 borrows a minute and sets 59 s if a minute
		// is left.
		if(picker ==secondPicker) {
			if (oldVal == 59 && newVal == 59) {
				minutePicker.setValue(minutePicker.getValue() + 1);
				secondPicker.setValue(0);
			}
			if (oldVal == 0 && newVal == 0 && minutePicker.getValue() > 0) {
				minutePicker.setValue(minutePicker.getValue() - 1);
				secondPicker.setValue(59);
			}
		}
	}

	/**
	 * Restarts snoozeUntil from the current time, so the same delay yields a later end on each
	 * call. Example: 10 min 0 s at 23:55 shows "(00:05)", because Calendar.add rolls over the hour
	 * and the day.
	 */
	private void showSnoozeTime(int minutes, int seconds){
		snoozeUntil = Calendar.getInstance();
		snoozeUntil.add(Calendar.MINUTE, minutes);
		snoozeUntil.add(Calendar.SECOND, seconds);

		StringBuilder timeString = new StringBuilder(200);
		timeString.append(minutes).append(" "+this.getResources().getString(R.string.minute)+", "  ).append(seconds)
				.append(" "+this.getResources().getString(R.string.txt_second)+" (");
		timeString.append( padTwoDigits( snoozeUntil.get( Calendar.HOUR_OF_DAY ) ) ).append( ":" );
		timeString.append( padTwoDigits( snoozeUntil.get( Calendar.MINUTE ) ) ).append( ")" );
		timeText.setText(timeString);
		// Kept for snoozeClicked, which sends these values rather than snoozeUntil.
		snoozeMinutes = minutes;
		snoozeSeconds = seconds;

	}

	/**
	 * Pads 0 to 9 with a leading zero: 7 gives "07", while 12 stays "12".
	 */
	private String padTwoDigits( int n ) {
		return n >= 10 ? Integer.toString(n) : String.format("0%s", Integer.toString(n));
	}
	/**
	 * Blocking HTTP GET, called only from the lookup thread in onLocationChanged. Returns the
	 * first route's first-leg duration in seconds, or 0.0 if the request or the parsing fails; the
	 * caller treats 0.0 as no result.
	 */
	private double fetchTravelSeconds(double originLat, double originLng, double destinationLat, double destinationLng, String transportMode) {

		Double seconds = 0.0;
		// The base URL can be overridden with the system property amicimi.directions_url.
		// Coordinates are appended as plain Double.toString values, e.g. origin=50.85,4.35.
		HttpRequest request = HttpRequest.get(System.getProperty("amicimi.directions_url", "http://maps.googleapis.com/maps/api/directions/json") + "?origin="
				+ originLat + "," + originLng
				+ "&destination=" + destinationLat + "," + destinationLng
				+ "&mode="+transportMode+"&sensor=false");

		/* Process a response */
		String response = "";
		try{
			// Network errors surface from body() and end the method with 0.0.
			response = request.body();
		}catch (Exception ex){
			Log.d("Amicimi", ex.getMessage());
			return  seconds;
		}
		JSONObject json = null;
		try{
			json = new JSONObject(response);
			JSONArray  routesJSON = json.getJSONArray("routes");
			// An empty routes or legs array makes getJSONObject(0) throw; the catch below handles
			// it and the result stays 0.0.
			JSONArray legsJSON = routesJSON.getJSONObject(0).getJSONArray("legs");
			JSONObject firstLeg = legsJSON.getJSONObject(0);
			Timber.i("Steps", firstLeg.toString());
			JSONObject duration = firstLeg.getJSONObject("duration");
			seconds = Double.parseDouble(duration.getString("value"));

		}catch(JSONException e){
			e.printStackTrace();
		}
		return  seconds;
	}
	/**
	 * Builds a new dialog on each click. The pickers are prefilled, and only OK applies their
	 * values, through showSnoozeTime.
	 */
	public void showSnoozeDialog() {


		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.txt_snooze_time);
		dialog.setContentView(R.layout.numberpicker_dialog);
		Button okButton = (Button) dialog.findViewById(R.id.button1);
		Button cancelButton = (Button) dialog.findViewById(R.id.button2);
		minutePicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);

		// Minutes range from 0 to 500 and seconds from 0 to 59, both without wrap-around, which is
		// why onValueChange emulates the carry.
		minutePicker.setMaxValue(500);
		minutePicker.setMinValue(0);
		minutePicker.setWrapSelectorWheel(false);
		minutePicker.setOnValueChangedListener(this);

		secondPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
		secondPicker.setMaxValue(59);
		secondPicker.setMinValue(0);
		secondPicker.setWrapSelectorWheel(false);
		secondPicker.setOnValueChangedListener(this);

		if(snoozeUntil != null) {


			Calendar now = Calendar.getInstance();
			long snoozeMillis = snoozeUntil.getTimeInMillis();
			long nowMillis = now.getTimeInMillis();

// calculate the difference  in milli seconds
			long diff = snoozeMillis - nowMillis;

// calculate the difference in seconds
			long diffSeconds = diff / 1000;
			// Remaining time until snoozeUntil, split into picker values. Example: 125 s left
			// gives minutes 125 / 60 = 2 and seconds 125 - 120 = 5.
			int seconds = (int) (diffSeconds);
			int minutes = (int) (diffSeconds / 60);
			int hours = (int) (diffSeconds / 3600);
			long days = diffSeconds / (24 * 60 * 60);
			minutePicker.setValue(minutes);
			secondPicker.setValue(seconds - (minutes * 60));
		}
		// While no picker has moved, the travel time overrides the remaining time set above. A
		// zero travelMinutes is stored back as 10, so before any lookup the dialog opens at 10
		// minutes.
		if(!timeChanged) {
			if(travelMinutes ==0) travelMinutes = 10;
			minutePicker.setValue(travelMinutes);
			secondPicker.setValue(travelSeconds);

		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// snoozeUntil is set here and again inside showSnoozeTime, which also records
				// snoozeMinutes and snoozeSeconds for snoozeClicked.
				SnoozeActivity.this.snoozeUntil = Calendar.getInstance();
				snoozeUntil.add(Calendar.MINUTE, minutePicker.getValue());
				snoozeUntil.add(Calendar.SECOND, secondPicker.getValue());
				showSnoozeTime(minutePicker.getValue(), secondPicker.getValue());

				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void snoozeTimeClicked(View v){

	}
	

	
	/**
	 * finish() only schedules the end of the activity, so the rest of this method still runs. The
	 * alarm gets a duration and start time from the current delay; it is then saved, recorded as
	 * an alert and sent by SmartAlarmSendTask, and the application restarts its scheduling and
	 * polling.
	 */
	public void snoozeClicked(View v){
		finish();
		JSONObject json = new JSONObject();
        try {
            json.put("api_key", AppUtils.getApiName());
            json.put("version", "0.1");
            json.put("auth_token", this.session.getAuthToken());
            json.put("user_id", this.session.getUserId());
            json.put("smart_alarm_id", alarm.getAlarmId());
            json.put("int_smart_alarm_id", alarm.getInternalId());
            json.put("status", 2);
			// Duration is in seconds; e.g. 12 min 34 s gives 754. end_time is that duration plus
			// the current Unix time in seconds, sent as a string.
			alarm.setDuration(snoozeMinutes*60+snoozeSeconds);
            long ts = System.currentTimeMillis()/1000;
            json.put("end_time",  Integer.toString((int)(alarm.getDuration()+ts)));
            alarm.setStartTimestamp((int) ts);
            if(alarm.getLocationCondition().equals("")||alarm.getLocationCondition().equals("on")) {
                json.put("location_lat", alarm.getLatitude());
                json.put("location_lng", alarm.getLongitude());
                json.put("location_string", alarm.getLocationString());
                json.put("location_type", alarm.getLocationReached());
            }
            // Types other than these three send no alarm_type field.
            if(alarm.getAlarmType().equals("silent")){
                json.put("alarm_type", 0);
			}else if(alarm.getAlarmType().equals("sound")){
                json.put("alarm_type", 1);
			}else if(alarm.getAlarmType().equals("fake")){
                json.put("alarm_type", 2);
			}
            // Any value other than 1 is stored back on the alarm as 0 and sent as 0.
            if(alarm.getSecuritasEnabled() ==1) {
				alarm.setSecuritasEnabled(1);
                json.put("securitas", 1);
            }else{
                json.put("securitas", 0);
				alarm.setSecuritasEnabled(0);
                }
            json.put("notes", alarm.getPersonalNote());
            json.put("battery_level", 100);
            json.put("app_version", AppUtils.getAppVersionCode());

        } catch (JSONException ex) {
            // After a JSONException, the payload built so far is still saved and sent below.
            ex.printStackTrace();
        }
        String url = AppUtils.getApiBaseUrl()+"smartAlarm";
		// The updated alarm is saved before the alert row is inserted; the row id goes to the send
		// task as its third argument.
		AlarmDatabase.getInstance().updateSmartAlarm(alarm);
        // Store the alert in the local database before sending it.
        long alertId = AlarmDatabase.getInstance().insertAlert("smartalarm", json.toString(), "", 0, url, "S");
        new SmartAlarmSendTask(application).execute(new String[]{json.toString(), url, String.valueOf(alertId)});
		application.scheduleSmartAlarm();
		application.startAlarmPolling();
		if(alarm.getAlarmType().equals("type5")){
			application.registerSensors();
		}
	}
	/**
	 * Stops and clears the smart alarm, then opens HomeActivity in a new task with the extra
	 * type=alarmStopped before closing this screen.
	 */
	public void cancelAlarmClicked(View v){
		application.stopSmartAlarmFlow(false);
		application.clearSmartAlarm();

		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", "alarmStopped");
		startActivity(intent);

		this.finish();
	}

	/**
	 * Starts the alarm first, then stops and clears the smart-alarm flow and closes this screen.
	 */
	public void activateAlarmClicked(View v){
		application.startAlarm();
		application.stopSmartAlarmFlow(false);
		application.clearSmartAlarm();
		finish();
	}
	@Override
	public void onConnected(Bundle dataBundle) {
		// Without fine location permission, a permission request with code 1 is made instead. If
		// it is refused, the delay stays at its default or at the user's choice.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			LocationServices.FusedLocationApi.requestLocationUpdates( apiClient, locationRequest, this);
		}else{

			ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}

		Timber.d("", "connected");
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// Code 1 matches the request made in onConnected. The permission is checked again before
		// requesting updates, and locationListener is this activity, as set in onCreate.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Timber.i("Amicimi","Location fine granted " );
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
				} else {
					Timber.i("Amicimi","Location fine denied " );
				}
			}
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {

	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}
}
