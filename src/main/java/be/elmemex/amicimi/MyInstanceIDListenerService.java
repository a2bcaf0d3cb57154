package be.elmemex.amicimi;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    String className =getClass().getName();
    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Start the registration service again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // A refreshed token has to be registered again, so the same service MainActivity starts is
        // run once more.
        startService(intent);
    }
}
