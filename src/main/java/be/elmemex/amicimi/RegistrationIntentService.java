package be.elmemex.amicimi;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import timber.log.Timber;

/**
 * Gets the push token for the app's sender id and stores it in UserData.identifier, which
 * PersonalInfoActivity sends to the server as device_token. Started by MainActivity,
 * PersonalInfoActivity and, on a token refresh, MyInstanceIDListenerService.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Timber.d("GCM Registration Token: " + token);
            UserData profile = AlarmDatabase.getInstance().getUserData();
            if (token != null && !token.equals(profile.getIdentifier())) {
                profile.setIdentifier(token);
                AlarmDatabase.getInstance().updateUserData(profile);
            }
        } catch (Exception e) {
            Timber.d("Failed to get the push token: " + e);
        }
    }
}
