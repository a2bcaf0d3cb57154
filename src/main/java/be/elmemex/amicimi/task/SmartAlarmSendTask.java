/*
 * Sends a smart-alarm request for one queued alert on a background thread. Once it returns, the
 * smart_alarm_id from the JSON reply is stored on the app and the alert is marked Y.
 * sendSmartAlarm saves the status id in a field, which onSmartAlarmResult later uses to dequeue
 * the entry and update its state.
 */
package be.elmemex.amicimi.task;

import android.os.AsyncTask;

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
public class SmartAlarmSendTask extends AsyncTask<String , Integer, String> {

	private AmicimiApplication app;
	private String statusId;

	public SmartAlarmSendTask(AmicimiApplication app) {
		this.app = app;
	}
	@Override
	protected String doInBackground(String... params) {
		return sendSmartAlarm(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onSmartAlarmResult(result);
	}
	
	protected void onSmartAlarmResult(String result) {
		Timber.d("Result smart alarm: " + result );
		
		app.removeFromQueue(Long.parseLong(statusId));
		
		if(result!=null) {
			try {
				JSONObject json = new JSONObject(result);
				// A missing smart_alarm_id or a reply that is not JSON throws before the state
				// update, so the alert stays W even after an ok response.
				Timber.d("smart_alarm_id:" + json.getString("smart_alarm_id"));
				app.setSmartAlarmStatus(json.getString("smart_alarm_id"));

				
				AlarmDatabase.getInstance().updateAlertState(statusId, "Y");
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	protected String sendSmartAlarm(String... pars) {
		Timber.i(pars[0]);
		statusId = pars[2];
		String result = null;
		// check if this alert is in the retries
		if(pars.length > 3) { 
			int attempts = Integer.parseInt(pars[3]);
			// The stored attempt count is raised before the check; more than 10 earlier attempts
			// marks the alert F and skips the request, so 11 stores 12 and sends nothing.
			AlarmDatabase.getInstance().updateAlertAttempts(statusId, attempts + 1);
			if(attempts > 10) {
				AlarmDatabase.getInstance().updateAlertState(statusId, "F");
				return result; // don't send this alert
			}
		}
		
		AlarmDatabase.getInstance().updateAlertState(statusId, "W");
		
		try {
		        HttpRequest request = HttpRequest.get (pars[1]);
		        request.part("body", pars[0]);

                // A non-ok status or an HttpRequestException leaves result null, so afterward only
                // the queue entry is removed and the state stays W.
                if(request.ok()) {
                    result =  request.body();


                }

            }catch (HttpRequest.HttpRequestException exception) {
		        Timber.i("error with request: " + exception.toString());
		    }

    	return result;
	}

}
