/*
 * Sends a "safe" message for one queued alert on a background thread, then records the result on
 * the main thread and tells the user. The feedback is a toast with a vibration, or a notification.
 * Unlike in the sibling tasks, statusId is public and may be set before execute. sendSafe reads
 * its arguments differently depending on whether it was set.
 */
package be.elmemex.amicimi.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;

import com.github.kevinsawicki.http.HttpRequest;
import timber.log.Timber;

public class SafeSendTask extends AsyncTask<String , Integer, String> {

	private AmicimiApplication app;
	/**
	 * When this is still null at send time, sendSafe takes the id from pars[3].
	 */
	public String statusId;

	public SafeSendTask(AmicimiApplication app) {
		this.app = app;
	}
	@Override
	protected String doInBackground(String... params) {
		return sendSafe(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onSafeResult(result);
	}
	
	protected void onSafeResult(String result) {
		Timber.d("Result safe: " + result );
		
		app.removeFromQueue(Long.parseLong(statusId));
		
		if(result!=null) { 
			Timber.d("json:" + result);
			
			AlarmDatabase.getInstance().updateAlertState(statusId, "Y");
			// The choice of feedback depends on app.isAlarmChecked for this process: either a
			// toast with a one-second vibration posted to the main looper, or a notification with
			// id 91000.
			if(app.isAlarmChecked(android.os.Process.myPid())) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(app, R.string.txt_safe_sent, Toast.LENGTH_SHORT).show();
						
						Vibrator vibrator = (Vibrator) app
								.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(1000);
					}
				});
			 }
			 else {
                 // show a notification instead
                 app.showNotification(app.getResources().getString(R.string.txt_safe_sent), 91000);


			 }

			
			
		}
		
	}
	
	protected String sendSafe(String... pars) {
		Timber.i(pars[0]);
		
		String result = null;
		// With statusId preset, pars[3] is the attempt count; without it, pars[3] is the status id
		// and pars[4] the count. With three or fewer arguments nothing is read here, and any
		// preset statusId is used as it is.
		if(pars.length > 3) {
			int attempts;
			if(statusId == null) {
				attempts = Integer.parseInt(pars[4]);
				statusId = pars[3];
			}
			else {
				attempts = Integer.parseInt(pars[3]);
			}
			AlarmDatabase.getInstance().updateAlertAttempts(statusId, attempts + 1);
			// The limit matches the other tasks: 11 earlier attempts stores 12, marks F and shows
			// a failure toast or notification 91001 instead of sending.
			if(attempts > 10) {
				AlarmDatabase.getInstance().updateAlertState(statusId, "F");
				if(app.isAlarmChecked(android.os.Process.myPid())) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(app, R.string.txt_sent_safe_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					// show a notification instead
					app.showNotification(app.getResources().getString(R.string.txt_sent_safe_fail), 91001);
				}
				return null;
			}
		}
		AlarmDatabase.getInstance().updateAlertState(statusId, "W");
		try {
		    HttpRequest request = HttpRequest.get (pars[1]);
		    request.part("body", pars[0]);
		        
		        
		        // Only an ok reply sets result, and onSafeResult treats any non-null body as
		        // success without parsing it.
		        if(request.ok()) {
		            result =  request.body();
		            
		            Timber.d("json safe:" + result);
		        }

            }catch (HttpRequest.HttpRequestException exception) {
                Timber.i("error with request: " + exception.toString());
            }

    	return result;
	}

}
