package be.elmemex.amicimi.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.storage.AlarmDatabase;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Arguments: pars[0] is the "body" field, pars[1] is passed to HttpRequest.get, pars[2] is the numeric
 * status id, and the optional pars[3] is the number of earlier attempts.
 */
public class LocationSendTask extends AsyncTask<String , Integer, String> {

	private AmicimiApplication app;
	private String statusId;

	public LocationSendTask(AmicimiApplication app) {
		this.app = app;
	}
	@Override
	protected String doInBackground(String... params) {
		return sendLocation(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onLocationResult(result);
	}
	
	protected void onLocationResult(String result) {
		Timber.d("Result location: " + result );
		// The queue entry is removed whether or not the send produced a result, so the poll
		// retries a failed send.
		app.removeFromQueue(Long.parseLong(statusId));
		if(result!=null) { 
			try {
				applyLocationResult(result);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	private void applyLocationResult(final String result) throws JSONException {

		final JSONObject json = new JSONObject(result);
		Timber.d("alert_id:" + json.getString("alert_id"));
		
		// The alert id is only stored while the start time is nonzero.
		if(app.getStartTime() != 0L) {
			app.setAlarmStatus(json.getString("alert_id"));
		}
		
		AlarmDatabase.getInstance().updateAlertState(statusId, "Y");
		// A failure in finishResult is logged and swallowed so that the server flags below are
		// still applied.
		try {
			if(app.locationSender != null) {
				app.locationSender.finishResult();
			}
		} catch (Exception e) {
			Timber.e("LocationSender finishResult: %s", e.getMessage());
		}
		// stop_alarm is ignored when the app is not in alarm.
		if(json.has("stop_alarm") && json.getString("stop_alarm").equals("1") && app.isInAlarm()) {
			app.stopAlarm(true);
		}
		if(json.has("stop_recording") && json.getString("stop_recording").equals("1")) {
			app.stopRecording();
		}
        if(json.has("ecg_alarm_packets")) {
            app.alarmProgress = json.getInt("ecg_alarm_packets");
        }
        if(json.has("outgoing_call")) {
            app.callTwilioNumber(json.getString("outgoing_call"));
        }
        if(json.has("error_message")) {
            // json is final so the posted runnable can read error_message after this method has
            // returned.
            new Handler(app.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        app.sendTestMessage(json.getString("error_message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}
	
	protected String sendLocation(String... pars) {
		Timber.i(pars[0]);
		statusId = pars[2];
		String result = null;
		// check if this alert is in the retries
		if(pars.length > 3) { 
			// The stored count is raised before the check; with more than 10 earlier attempts the
			// alert is marked "F" and nothing is sent.
			int attempts = Integer.parseInt(pars[3]);
			AlarmDatabase.getInstance().updateAlertAttempts(statusId, attempts + 1);
			if(attempts > 10) {
				AlarmDatabase.getInstance().updateAlertState(statusId, "F");
				return result; // don't send this alert
			}
		}
		
		AlarmDatabase.getInstance().updateAlertState(statusId, "W");
		try {
            HttpRequest request = HttpRequest.get(pars[1]);
            request.part("body", pars[0]);
            Timber.i("request code: " + request.code());
            final int code = request.code();
            final String resultJSON = request.body();
            // This runs on the background thread, so the 210 handling is posted to the main
            // looper; the reply is still returned below when request.ok() holds.
            if(code == 210) {
                // status 210: stop the alarm on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.stopAlarm(false);
                        app.openHomeActivity();
                        app.sendQueuedAlerts();
                    }
                });

            }
            if(request.ok()) {
                result = resultJSON;
            }

        }catch (Exception exception) {
            Timber.i("error with request: " + exception.toString());
        }

    	return result;
	}

}
