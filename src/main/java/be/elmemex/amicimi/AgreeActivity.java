package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

/**
 * The user agreement, with a link to the terms (TermsActivity "eula_ami"). Accepting continues the
 * onboarding: with a linked button (major and minor from the extras, else the stored ones) the PIN
 * is set with CodeActivity "code1", without one with "code4"; the light flow ("stepsLight") ends at
 * HomeActivity "firstLight". The state is "agree" while it is open, so MainActivity comes back here.
 */
public class AgreeActivity extends Activity {

    private String type;
    private int major;
    private int minor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_agree);

        UserData profile = AlarmDatabase.getInstance().getUserData();
        profile.setState("agree");
        AlarmDatabase.getInstance().updateUserData(profile);

        // "type" is steps/stepsshort/stepsalarm/stepslong/stepsLight or missing (MainActivity,
        // StartActivity, DoneActivity's result). "MAC" is not read: callers put it as a String or an int.
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        major = intent.getIntExtra("major", profile.getMajor());
        minor = intent.getIntExtra("minor", profile.getMinor());
    }

    /** doTerms shows the terms of use */
    public void doTerms(View view) {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("type", "eula_ami");
        startActivity(intent);
    }

    /** doAgree accepts the agreement and opens the next onboarding step */
    public void doAgree(View view) {
        Intent intent;
        if ("stepsLight".equals(type)) {
            // Ends the light flow as CodeActivity's code4Light does.
            UserData profile = AlarmDatabase.getInstance().getUserData();
            profile.setState("home");
            AlarmDatabase.getInstance().updateUserData(profile);
            ((AmicimiApplication) getApplication()).startAlarmRepeating();
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra("type", "firstLight");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, CodeActivity.class);
            if (major > 0 && minor > 0) {
                intent.putExtra("type", "code1");
                intent.putExtra("minor", minor);
                intent.putExtra("major", major);
            } else {
                intent.putExtra("type", "code4");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();
    }
}
