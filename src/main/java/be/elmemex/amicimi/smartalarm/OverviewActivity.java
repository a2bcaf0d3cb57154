/*
 * Shows a summary of the pending smart alarm held by AlarmDatabase and sends it to the server when
 * the user saves. The scenario arrives as the "type" intent extra and decides which labels and
 * rows appear. onCreate reads the alarm and session, fills the text views, then prepares the map
 * and marker. doSave builds a JSON request on a worker thread and routes the answer by HTTP
 * status. On success handleServerResponse stores the server's alarm id, returns to HomeActivity
 * and starts a geofence or the sensors, depending on the alarm type. A progress dialog is shown
 * with handler message 1 and hidden with 0.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.LocationHolder;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.geofence.GeofenceEntry;
import be.elmemex.amicimi.geofence.GeofenceManager;
import be.elmemex.amicimi.utils.AppUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import common.logging.Logger;

public class OverviewActivity extends FragmentActivity {
	private GoogleMap googleMap;
	private Marker marker;
	TextView destinationText, methodText, timeText, timeDescrText;
	EditText commentInput;
	View methodDivider;
	ProgressDialog progressDialog;
	private Button saveButton;
	private Context context;
	/**
	 * Shared alarm record that doSave fills with ids, a start time and a type before
	 * handleServerResponse writes it back to AlarmDatabase.
	 */
	private SmartAlarm alarm;
	private UserData session;
	private String scenarioType;
	AmicimiApplication application;

	/**
	 * The handler is created with the activity on the main thread, so worker threads can send 1 or
	 * 0 to show or hide the dialog on the UI thread. Any value other than 1 dismisses it, and
	 * exceptions from a dialog whose window is gone are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1)
					progressDialog.show();
				else
					progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_overview);
		context = this;

		application = (AmicimiApplication) getApplication();

		saveButton = (Button) findViewById(R.id.btnSave);
		alarm = AlarmDatabase.getInstance().getSmartAlarm();
		session = AlarmDatabase.getInstance().getUserData();

		Intent intent = getIntent();
		// Expected values are "type1" to "type6" or "update"; "update" matches no branch in
		// showDetails, so the title keeps its layout text.
		scenarioType = intent.getStringExtra("type");

		setContentView(R.layout.activity_sa_overview);

		progressDialog = new ProgressDialog(this);
		progressDialog
				.setTitle(getResources().getString(R.string.txt_loading));
		progressDialog.setMessage(getResources().getString(R.string.txt_wait));
		progressDialog.setCancelable(false);

		alarm = AlarmDatabase.getInstance().getSmartAlarm();
		destinationText = (TextView) findViewById(R.id.destination_txt);
		methodText = (TextView) findViewById(R.id.method_txt);
		timeText = (TextView) findViewById(R.id.time_txt);
		timeDescrText = (TextView) findViewById(R.id.time_descr);
		commentInput = (EditText) findViewById(R.id.txtComment);
		methodDivider = findViewById(R.id.div_method);

		// showDetails and setupMap need the views found above. placeMarker needs the googleMap
		// that setupMap obtains.
		showDetails();
		setupMap();
		placeMarker();
	}

	private void showDetails() {
		TextView title = (TextView) findViewById(R.id.title_txt);
		// The duration is shown as the clock time at which the alarm ends, not as a length of
		// time.
		timeText.setText(formatTime(alarm.getDuration()));
		if (scenarioType.equals("type1")) {
			title.setText(R.string.sa_type1);
		} else if (scenarioType.equals("type2")) {
			title.setText(R.string.sa_type2);
		} else if (scenarioType.equals("type3")) {
			title.setText(R.string.sa_type3);
			timeDescrText.setText(R.string.txt_stay_here);
			// Scenarios type3, type5 and type6 have no travel method, so the method row is hidden
			// and the transport text set below stays invisible.
			methodText.setVisibility(View.GONE);

		} else if (scenarioType.equals("type4")) {
			title.setText(R.string.sa_type4);
			timeDescrText.setText(R.string.txt_we_will_call_at);

		} else if (scenarioType.equals("type5")) {
			title.setText(R.string.txt_no_movement_descr);
			timeDescrText.setText(R.string.txt_track_until);
			methodText.setVisibility(View.GONE);

		} else if (scenarioType.equals("type6")) {
			title.setText(R.string.sa_type6);
			timeDescrText.setText(R.string.txt_stay_here);
			methodText.setVisibility(View.GONE);
		}

		destinationText.setText(alarm.getLocationString());

		// The codes map out of order: 1 shows sa_transport3 and 2 shows sa_transport2. Any value
		// outside 0 to 2 shows sa_transport5.
		if (alarm.getTransportType() == 0)
			methodText.setText(R.string.sa_transport1);
		else if (alarm.getTransportType() == 1)
			methodText.setText(R.string.sa_transport3);
		else if (alarm.getTransportType() == 2)
			methodText.setText(R.string.sa_transport2);
		else
			methodText.setText(R.string.sa_transport5);
	}

	/**
	 * Splits the seconds into whole hours and leftover minutes, drops any remaining seconds, and
	 * adds both to the current time. For example, 5400 seconds at 14:45 gives 1 hour and 30
	 * minutes, so 16:15. Calendar carries past midnight, so 23:30 plus 90 minutes shows 01:00.
	 */
	private String formatTime(int seconds) {
		int hours = seconds / 60 / 60;
		int minutes = seconds / 60 % 60;

		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, minutes);

		return String.format("%s:%s", formatTwoDigits(c.get(Calendar.HOUR_OF_DAY)),
				formatTwoDigits(c.get(Calendar.MINUTE)));
	}

	private String formatTwoDigits(int input) {
		// Pads a single digit with a leading zero, so 7 becomes "07" and 12 stays "12".
		return input >= 10 ? Integer.toString(input) : String.format("0%s", Integer.toString(input));
	}

	/**
	 * The View parameter matches the signature of Android layout onClick handlers. The
	 * task-clearing flags make HomeActivity the only activity left in the task.
	 */
	public void closeView(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(intent);
		this.finish();
	}

	private void setupMap() {
		boolean hideMap = true;
		if (alarm.getLatitude() != null && alarm.getLongitude() != null)
			hideMap = false;
		// A location counts as present only when both coordinates are non-null and non-empty.
		// placeMarker repeats this test.
		if (!hideMap && (alarm.getLatitude().equals("") || alarm.getLongitude().equals("")))
			hideMap = true;

		if (hideMap) {
			hideMap();
		}

		// The map reference is fetched even when the map is hidden, and all gestures and zoom
		// controls are off, so the map is a fixed preview.
		if (googleMap == null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			googleMap.getUiSettings().setAllGesturesEnabled(false);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	private void hideMap() {
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
				.getView().setVisibility(View.GONE);

		// With no location there is no destination or method to show, so those rows go along with
		// the map.
		destinationText.setVisibility(View.GONE);
		methodText.setVisibility(View.GONE);
		methodDivider.setVisibility(View.GONE);
	}

	private void placeMarker() {
		if (alarm.getLatitude() != null && alarm.getLongitude() != null
				&& !alarm.getLatitude().equals("")
				&& !alarm.getLongitude().equals("")) {
			// Each coordinate string is parsed with Double.parseDouble, so a value that is not a
			// number throws here during onCreate. Zoom 16 frames the spot at street level.
			googleMap
					.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(alarm.getLatitude()),
									Double.parseDouble(alarm.getLongitude())),
							16));
			marker = googleMap
					.addMarker(new MarkerOptions()
							.position(new LatLng(Double.parseDouble(alarm
									.getLatitude()), Double.parseDouble(alarm
									.getLongitude()))));
			marker.setDraggable(false);
		}
	}

	public void doSave(View v) {
		// Shows the dialog before the network work starts. Every exit path below sends 0 to hide
		// it.
		handler.sendEmptyMessage(1);
		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject json = new JSONObject();

				try {
					json.put("api_key", AppUtils.getApiName());
					json.put("version", "0.1");
					json.put("auth_token", session.getAuthToken());
					json.put("user_id", session.getUserId());

					// An "update" resends the alarm's existing server and internal ids with status
					// 2. Any other scenario asks for a new alarm with status 1 and uses the
					// current epoch second as the internal id.
					if (scenarioType.equals("update")) {
						json.put("smart_alarm_id", alarm.getAlarmId());
						json.put("int_smart_alarm_id", alarm.getInternalId());
						json.put("status", 2);
					} else {
						json.put("smart_alarm_id", 0);
						int internalId = (int) (System.currentTimeMillis() / 1000);
						alarm.setInternalId(internalId);
						json.put("int_smart_alarm_id", internalId);
						json.put("status", 1);
					}

					long startTimestamp = System.currentTimeMillis() / 1000;
					// The end time is the start second plus the duration. For example, a start of
					// 1000000 and a duration of 3600 give "1003600".
					int endTime = (int) startTimestamp + alarm.getDuration();

					json.put("end_time", Integer.toString(endTime));
					alarm.setStartTimestamp((int) startTimestamp);
					// Location fields are sent only when the location condition is empty or "on".
					// Otherwise the server receives no destination or transport.
					if (alarm.getLocationCondition().equals("")
							|| alarm.getLocationCondition().equals("on")) {
						json.put("location_lat", alarm.getLatitude());
						json.put("location_lng", alarm.getLongitude());
						json.put("location_string", alarm.getLocationString());
						json.put("location_type", alarm.getLocationReached());
						json.put("radius", alarm.getRadius());
						json.put("transport_type", alarm.getTransportType());
					}

					alarm.setAlarmType(scenarioType);

					json.put("scenario", scenarioType);
					json.put("notes", commentInput.getText());
					json.put("contacts", alarm.getContacts());

					// Registering a null receiver for the sticky battery broadcast returns its
					// latest intent without subscribing.
					IntentFilter ifilter = new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = context.registerReceiver(null,
							ifilter);

					float currentLevel = batteryStatus.getIntExtra(
							BatteryManager.EXTRA_LEVEL, -1);
					float maxLevel = batteryStatus.getIntExtra(
							BatteryManager.EXTRA_SCALE, -1);

					// The level and scale are floats, so 45 of 100 gives 45.0 instead of integer
					// division.
					json.put("battery_level", (currentLevel / maxLevel) * 100);

					json.put("app_version", AppUtils.getAppVersionCode());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String result;
					int status;
					try {
						// The JSON goes as a multipart part named "body" to the smartAlarm path of
						// the API base URL. The code is read after the body.
						HttpRequest request = HttpRequest.get(AppUtils
								.getApiBaseUrl() + "smartAlarm");
						request.part("body", json.toString());
						result = request.body();

						// get the status
						status = request.code();
					} catch (Exception e) {
						// Any failure while connecting or reading counts as a connection problem,
						// and the thread ends after the toast.
						Log.d("OverviewActivity", e.getMessage());

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(),
										R.string.txt_problem_internet_connection,
										Toast.LENGTH_SHORT).show();
								handler.sendEmptyMessage(0);
							}
						});
						return;
					}

					// Status 210 means the trial has expired. It only shows a toast, and the final
					// branch skips it.
					if (status == 210) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getBaseContext(),
										R.string.txt_trial_expired,
										Toast.LENGTH_SHORT).show();
								handler.sendEmptyMessage(0);
							}
						});
					}

					// Status 211 carries an "error" message that is logged and shown. The same
					// body is then passed to handleServerResponse, which needs a "smart_alarm_id"
					// field and throws JSONException without one.
					if (status == 211) {
						final JSONObject errorJson = new JSONObject(result);
						Logger.log(errorJson.getString("error"));

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Toast.makeText(getBaseContext(),
											errorJson.getString("error"),
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(0);
							}
						});

						handleServerResponse(result);
					}

					if (status == 200) {
						handleServerResponse(result);
					} else if (status != 210 && status != 211) {
						// Any other answer, such as a server error, activates nothing.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(),
										R.string.txt_something_went_wrong,
										Toast.LENGTH_SHORT).show();
								handler.sendEmptyMessage(0);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. The "smart_alarm_id" string is read as a string and parsed as an
	 * int, so a non-numeric id throws before the alarm is saved.
	 */
	private void handleServerResponse(String result) throws JSONException {
		Logger.log("Overview", "result:" + result);
		JSONObject data = new JSONObject(result);

		Logger.log("OVERVIEW", "smart_alarm_id:" + data.getString("smart_alarm_id"));

		application.setSmartAlarmStatus(data.getString("smart_alarm_id"));

		alarm.setAlarmId(Integer.parseInt(data.getString("smart_alarm_id")));
		AlarmDatabase.getInstance().updateSmartAlarm(alarm);

		// HomeActivity is started before the geofence is requested. The geofence callback later
		// finishes this activity.
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(intent);

		handler.sendEmptyMessage(0);

		// Only type1 and type2 watch movement with a geofence, while type5 relies on the
		// application's sensors.
		if (alarm.getAlarmType().equals("type1")
				|| alarm.getAlarmType().equals("type2"))
			startGeofence();

		if (alarm.getAlarmType().equals("type5"))
			application.registerSensors();
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private void startGeofence() {
		// Needs a known current position. A latitude or longitude of exactly 0.0 counts as
		// unknown, and then no geofence is added and the activity stays open.
		if (LocationHolder.currentLocation != null
				&& LocationHolder.currentLocation.latitude != 0.0
				&& LocationHolder.currentLocation.longitude != 0.0) {
			GeofenceEntry geofence = new GeofenceEntry();
			geofence.name = alarm.getLocationString();
			geofence.latitude = LocationHolder.currentLocation.latitude;
			geofence.longitude = LocationHolder.currentLocation.longitude;
			// The fence is centred on where the user is now with radius 100, while the destination
			// and its radius travel along as separate fields.
			geofence.radius = 100f;
			geofence.enabled = true;
			geofence.destinationLatitude = alarm.getLatitude();
			geofence.destinationLongitude = alarm.getLongitude();
			geofence.destinationRadius = alarm.getRadius();
			geofence.alarmType = alarm.getAlarmType();
			geofence.locationString = alarm.getLocationString();
			geofence.transportType = alarm.getTransportType();

			GeofenceManager.getInstance().addGeofence(geofence, geofenceListener);
		}
	}

	/**
	 * Success and failure both end the same way, so a geofence error does not block the return
	 * home already started.
	 */
	private GeofenceManager.GeofenceCallback geofenceListener = new GeofenceManager.GeofenceCallback() {
		@Override
		public void onSuccess() {
			// close view
			Log.v("Overview", "Geofence from overview");

			closeView();

		}

		@Override
		public void onFailure() {
			// close view
			Log.v("Overview", "Geofence error");

			closeView();
		}
	};

	/**
	 * Finishes only this activity, unlike closeView(View), and hides the dialog through the
	 * handler, since the callback may run on another thread.
	 */
	private void closeView() {
		this.finish();
		handler.sendEmptyMessage(0);
	}

}
