/*
 * Acts as the launch dispatcher: it sets no layout, decides which screen to open and then always
 * finishes. It first checks Google Play Services and starts RegistrationIntentService only when
 * they are available. Unless AmicimiApplication.resumeAlarm() returns true, it reads the stored
 * user profile from AlarmDatabase and maps the profile's state string to the next onboarding
 * screen or the home screen. onResume and onPause report activation and deactivation to the
 * Facebook app events logger.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import timber.log.Timber;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //WHEN WE LAUNCH THIS APP, WE FIRST CHECK IF GOOGLE PLAY SERVICES ARE AVAILABLE
        if (checkPlayServices()) {
            // Start the registration service.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Registration is skipped when Play Services are missing; by then checkPlayServices
            // has already shown either a dialog or a toast.
            startService(intent);
        }

        // When resumeAlarm() returns true, all routing below is skipped and only the finish() at
        // the end still runs.
        if (!((AmicimiApplication)getApplication()).resumeAlarm())
        {
            UserData profile = AlarmDatabase.getInstance().getUserData();

            Timber.d("Amicimi oncreate", profile.getState());
            /** Now that we have this, we will decide on which state we are */
            if (profile.getState().equals("intro")) {
                Intent intent = new Intent(this, IntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("activate")) {
                Intent intent = new Intent(this, ActivateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("info")) {
                Intent intent = new Intent(this, PersonalInfoActivity.class);
                intent.putExtra("type", "steps");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("picture")) {
                Intent intent = new Intent(this, PictureActivity.class);
                intent.putExtra("type", "steps");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("medical")) {
                Intent intent = new Intent(this, MedicalActivity.class);
                intent.putExtra("type", "steps");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("done")) {
                Intent intent = new Intent(this, DoneActivity.class);
                intent.putExtra("type", "steps");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("doneshort")) {
                Intent intent = new Intent(this, DoneActivity.class);
                intent.putExtra("type", "stepsshort");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("donealarm")) {
                Intent intent = new Intent(this, DoneActivity.class);
                intent.putExtra("type", "stepsalarm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("donelong")) {
                Intent intent = new Intent(this, DoneActivity.class);
                intent.putExtra("type", "stepslong");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (profile.getState().equals("agree")) {
                Intent intent = new Intent(this, AgreeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else  {
                // Any state string not matched above falls through to HomeActivity.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // Runs on every path, whichever screen was started or none, so this activity closes right
        // after dispatching.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause for the Facebook app events logger.
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    /**
     * Check the device to make sure it has Google Play Services. If the
     * problem can be resolved by the user, display the error dialog;
     * otherwise show a message and close.
     */
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. Every other code returns false, after
        // showing either the resolution dialog (for a recoverable error) or the
        // device-not-supported toast.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // If isUserRecoverableError accepts the code, a dialog is shown and the activity stays open. Otherwise a
            // message is shown and it finishes.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showPlayServicesError(resultCode);
            } else {
                Toast.makeText(this, getResources().getString(R.string.device_not_supported), Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    void showPlayServicesError(int resultCode)
    {
        // 1001 is the request code the dialog uses when it starts its resolution activity.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1001);
        dialog.show();
    }
}
