package be.elmemex.amicimi.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Arguments: pars[0] is the "body" field, pars[1] is passed to HttpRequest.get, pars[2] is the status id,
 * and the optional pars[3] is the number of earlier attempts.
 */
public class PositionUpdateTask extends AsyncTask<String , Integer, String> {

	private AmicimiApplication app;
	private String statusId;

	public PositionUpdateTask(AmicimiApplication app) {
		this.app = app;
	}
	@Override
	protected String doInBackground(String... params) {
		return sendPosition(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onPositionResult(result);
	}
	
	protected void onPositionResult(String result) {
		Timber.d("Result position update: " + result );
		// The queue entry is removed whether or not the send produced a result, so the poll
		// retries a failed send.
		app.removeFromQueue(Long.parseLong(statusId));
		if(result!=null) {
			try {
				// The reply is parsed only to check that it is JSON; the state becomes "Y" only
				// when it parses.
				JSONObject json = new JSONObject(result);

				AlarmDatabase.getInstance().updateAlertState(statusId, "Y");
			} catch (JSONException e) {
				Timber.d("onPostExecute: ");
				e.printStackTrace();
			}
		}
	}
	protected String sendPosition(String... pars) {
		Timber.i(pars[0]);
		statusId = pars[2];

		if(pars.length > 3) {
			int attempts = Integer.parseInt(pars[3]);
			AlarmDatabase.getInstance().updateAlertAttempts(statusId, attempts + 1);
			if(attempts > 10) {
				AlarmDatabase.getInstance().updateAlertState(statusId, "F");
				// When attempts run out, the user sees a toast if the alarm is checked for this
				// process, otherwise a notification.
				if(app.isAlarmChecked(android.os.Process.myPid())) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(app, R.string.txt_could_not_send_pos_update, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(app.getApplicationContext())
							.setSmallIcon(app.getNotificationIcon())
							.setContentTitle(app.getString(R.string.txt_amicimi))
							.setContentText(app.getString(R.string.txt_could_not_send_pos_update));

					NotificationManager mNotifyMgr =
							(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

					Notification note = builder.build();
					// The fixed id 301 means a later failure replaces this notification instead of
					// adding another.
					mNotifyMgr.notify(301, note);

				}
				return null;
			}
		}
		String result = null;
		AlarmDatabase.getInstance().updateAlertState(statusId, "W");
		try {
            HttpRequest request = HttpRequest.get(pars[1]);
            request.part("body", pars[0]);
            if(request.ok()) {
                final String resultJSON = request.body();
                // The reply is returned even if its status field cannot be read.
                result = resultJSON;
                // "-1" is the default, so a missing or unparseable status never triggers the
                // alarm.
                String status = "-1";
                try {
                    JSONObject json = new JSONObject(resultJSON);

                    status = json.getString("status");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(status.equals("2")) {
                    // status "2": turn off the alarm timer
                    app.setAlarmTimerActive(false);
                    // The alarm timer is switched off before the alarm is triggered, on the main
                    // thread because triggerAlarm starts a CountDownTimer.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            app.triggerAlarm();
                        }
                    });
                }

            }

        }catch (HttpRequest.HttpRequestException exception) {
            Timber.i("error with request: " + exception.toString());
        }

    	return result;
	}
}
