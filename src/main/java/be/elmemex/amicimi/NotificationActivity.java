/*
 * Shows no screen of its own: it finishes at once and asks the application to open the home screen
 * if it is idle.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so the call below still runs.
        finish();
        AmicimiApplication application = (AmicimiApplication)getApplication();
        application.openHomeIfIdle();
    }
}
