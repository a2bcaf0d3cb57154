/*
 * Uploads a recorded audio file for one queued alert as a multipart request on a background
 * thread, then records the outcome against that alert. uploadAudio runs first and stores the
 * status id and the file in fields. onUploadResult reads both later on the main thread, so each
 * instance serves a single upload.
 */
package be.elmemex.amicimi.task;

import android.os.AsyncTask;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.storage.AlarmDatabase;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Arguments: pars[0] is sent as the "body" field, pars[1] is passed to HttpRequest.get, pars[2] is a file
 * name under the app's files directory, pars[3] is the numeric status id, and the optional pars[4]
 * is the number of earlier attempts.
 */
public class AudioUploadTask extends AsyncTask<String , Integer, String> {

	private AmicimiApplication app;
	/**
	 * Set by uploadAudio only after the retry check passes; onUploadResult uses it only for a
	 * non-null result, and such a result comes only after it was set.
	 */
	private File audioFile;
	private String statusId;

	public AudioUploadTask(AmicimiApplication app) {
		this.app = app;
	}
	@Override
	protected String doInBackground(String... params) {
		return uploadAudio(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onUploadResult(result);
	}
	protected void onUploadResult(String result) {
		Timber.d("result audio: " + result );
		
		// The entry leaves the queue before the result is checked, so this also happens for a
		// failed or skipped send; statusId must parse as a long.
		app.removeFromQueue(Long.parseLong(statusId));
		
		if(result!=null) { 
			try {
				// A reply that is not JSON throws here and skips both the state update and the
				// deletion, so the alert stays W and the file is kept.
				JSONObject json = new JSONObject(result);
				String alertState = "Y";
				try {
					// A missing key or a non-numeric audio_id is caught below and marks F, the
					// same as an id of 0 or less; "0" gives F, while "12" saves the three strings
					// and keeps Y.
					if (Integer.valueOf(json.getString("audio_id")) > 0) {
						app.saveAudioStrings (json.getString("audio_id"), 
											 json.getString("audio_url"), 
											 json.getString("audio_public_url"));
					}
					else {
						alertState = "F";
					}
					
				} catch (Exception e) {
					Timber.d("problem with audio result: " + e.toString() );
					alertState = "F";
				}
				
				AlarmDatabase.getInstance().updateAlertState(statusId, alertState);
				// Once the reply has parsed as JSON, the file is deleted whether the state is Y or
				// F.
				audioFile.delete();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected String uploadAudio(String... pars) {
		statusId = pars[3];
		String result = null;
		// check if this alert is in the retries
		if(pars.length > 4) { 
			// pars[4] counts earlier attempts, and the stored count is raised before the limit
			// check; 11 stores 12, marks F and sends nothing, while 10 stores 11 and still sends.
			int attempts = Integer.parseInt(pars[4]);
			AlarmDatabase.getInstance().updateAlertAttempts(statusId, attempts + 1);
			if(attempts > 10) {
				AlarmDatabase.getInstance().updateAlertState(statusId, "F");
				return result; // don't send this alert
			}
		}
		
		AlarmDatabase.getInstance().updateAlertState(statusId, "W");		
		
		Timber.i("audio sending");
		
        // A missing file marks F without making a request, and the result stays null.
        audioFile = new File(app.getFilesDir() + "/" + pars[2]);
    	if (audioFile.exists()) {
		    try {
		    	HttpRequest request = HttpRequest.get(pars[1]);
		        request.part("body", pars[0]);
                // The upload always carries the same fixed file name and a generic binary type,
                // whatever pars[2] names.
                request.part("uploaded","audiorecordtest.m4a","application/octet-stream", audioFile);
		        Timber.i("request: " + request );
		        Timber.i("request body: " + pars[0] );
		        // Only an ok reply gives a body; any other status or an HttpRequestException
		        // leaves result null, so onUploadResult only dequeues.
		        if(request.ok()) {
		        		Timber.d("audio ok");
		            result = request.body();
		        }

            }catch (HttpRequest.HttpRequestException exception) {
                Timber.i("error: " + exception.toString());
                exception.printStackTrace();
            }
		}
		else {
			// audio file no longer exists
			AlarmDatabase.getInstance().updateAlertState(statusId, "F");
		}

		return result;
	}
}
