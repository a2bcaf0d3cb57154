package be.elmemex.amicimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.PrefsHelper;

/**
 * Settings (HomeActivity drawer, extra type "settings"): link the alarm button (DoneActivity
 * "setup") or unlink it, listen to the button on/off (UserData.listen), power-button alarm, alarm
 * sound mode (0 sound and vibration, 1 vibration only, 2 silent, as playAlarmSound reads it),
 * fingerprint instead of the PIN, change the PIN (CodeActivity "code3") and, when the server enabled
 * it, the ECG recorder. Registered with the app while it exists, so a button linked through
 * DoneActivity/StartActivity refreshes it through onButtonLinked().
 */
public class SetupActivity extends Activity {

    private AmicimiApplication app;
    TextView buttonStatusText;
    Button linkButton, ecgButton;
    Switch listenSwitch, powerAlarmSwitch, fingerprintSwitch;
    RadioButton soundRadio, vibrateRadio, silentRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setup);

        app = (AmicimiApplication) getApplication();
        app.setSetupActivity(this);

        buttonStatusText = (TextView) findViewById(R.id.txtButtonStatus);
        linkButton = (Button) findViewById(R.id.btnLinkButton);
        ecgButton = (Button) findViewById(R.id.btnEcg);
        listenSwitch = (Switch) findViewById(R.id.switchListen);
        powerAlarmSwitch = (Switch) findViewById(R.id.switchPowerAlarm);
        fingerprintSwitch = (Switch) findViewById(R.id.switchFingerprint);
        soundRadio = (RadioButton) findViewById(R.id.radioAlarmSound);
        vibrateRadio = (RadioButton) findViewById(R.id.radioAlarmVibrate);
        silentRadio = (RadioButton) findViewById(R.id.radioAlarmSilent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshButtonState();
        powerAlarmSwitch.setChecked(PrefsHelper.getPowerAlarm(this).equals("on"));
        fingerprintSwitch.setChecked(PrefsHelper.getUseFingerprint());
        int mode = PrefsHelper.getAlarmNotification();
        (mode == 0 ? soundRadio : mode == 1 ? vibrateRadio : silentRadio).setChecked(true);
        ecgButton.setVisibility(PrefsHelper.getEcgEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        app.setSetupActivity(null);
        super.onDestroy();
    }

    /** Called by the app (from any thread) when a button was linked. */
    public void onButtonLinked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshButtonState();
            }
        });
    }

    /** Status text, link/unlink label and the listen switch (only usable with a linked button). */
    private void refreshButtonState() {
        UserData userData = AlarmDatabase.getInstance().getUserData();
        boolean linked = userData.getMajor() > 0 && userData.getMinor() > 0;
        buttonStatusText.setText(linked ? R.string.txt_button_linked : R.string.txt_button_not_linked);
        linkButton.setText(linked ? R.string.txt_unlink_button : R.string.txt_link_button);
        listenSwitch.setChecked(linked && "on".equals(userData.getListen()));
        listenSwitch.setEnabled(linked);
    }

    /** Links a button through DoneActivity "setup", or unlinks the current one after a confirmation. */
    public void linkButtonClicked(View view) {
        UserData userData = AlarmDatabase.getInstance().getUserData();
        if (userData.getMajor() > 0 && userData.getMinor() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.txt_unlink_confirm)
                    .setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            unlinkButton();
                        }
                    })
                    .setNegativeButton(R.string.txt_no, null)
                    .show();
        } else {
            Intent intent = new Intent(this, DoneActivity.class);
            intent.putExtra("type", "setup");
            startActivity(intent);
        }
    }

    /** Forgets the button (major, minor, MAC, listen off, last seen) and stops listening to it. */
    void unlinkButton() {
        UserData userData = AlarmDatabase.getInstance().getUserData();
        String previousListen = userData.getListen();
        userData.setMajor(0);
        userData.setMinor(0);
        userData.setMac("");
        userData.setListen("off");
        AlarmDatabase.getInstance().updateUserData(userData);
        app.linkUnlinkButton(0, 0, "off", previousListen);
        PrefsHelper.clearLastSeen(this);
        refreshButtonState();
    }

    public void listenClicked(View view) {
        String listen = listenSwitch.isChecked() ? "on" : "off";
        UserData userData = AlarmDatabase.getInstance().getUserData();
        userData.setListen(listen);
        AlarmDatabase.getInstance().updateUserData(userData);
        app.setListenState(listen);
    }

    public void powerAlarmClicked(View view) {
        PrefsHelper.setPowerAlarm(this, powerAlarmSwitch.isChecked() ? "on" : "off");
    }

    public void alarmSoundClicked(View view) {
        PrefsHelper.setAlarmNotification(view == soundRadio ? 0 : view == vibrateRadio ? 1 : 2);
    }

    public void fingerprintClicked(View view) {
        PrefsHelper.setUseFingerprint(fingerprintSwitch.isChecked());
    }

    public void changePinClicked(View view) {
        Intent intent = new Intent(this, CodeActivity.class);
        intent.putExtra("type", "code3");
        startActivity(intent);
    }

    public void ecgClicked(View view) {
        startActivity(new Intent(this, EcgActivity.class));
    }
}
