/*
 * Starts a looping ringtone and repeating vibration on creation and registers itself with the app,
 * which drives the elapsed-seconds display. Answering and declining both silence the screen first
 * through stopRinging, then send their result to the app; onDestroy silences it again and
 * unregisters. The ringtone is optional: if preparing it fails, only the vibration runs.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.CodeActivity;
import be.elmemex.amicimi.R;
import timber.log.Timber;

/**
 * The fake incoming call of a smart alarm (AmicimiApplication.startFakeCall). It rings with the default
 * ringtone and vibrates until answered, declined or the app's 30-second timer closes it, and shows the
 * seconds the timer passes. Answering closes the call ("OK") and asks the PIN while the timer still runs (the
 * check-in); declining sends "NOK", which raises the alarm.
 */
public class FakeCallActivity extends Activity {

    public MediaPlayer ringtonePlayer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable ringtoneRunnable;
    public Runnable vibrateRunnable;

    private AmicimiApplication app;
    private TextView secondsText;
    private Vibrator vibrator;
    private boolean ringtoneReady;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the call show over the lock screen, wake the display and keep it on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fake_call);
        secondsText = (TextView) findViewById(R.id.fake_call_seconds);

        app = (AmicimiApplication) getApplication();
        app.fakeCallActivity = this;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            // Set only after prepare succeeded, so the runnable and stopRinging never start or
            // stop an unprepared player.
            ringtoneReady = true;
        } catch (Exception e) {
            Timber.e("Fake call ringtone: %s", e.getMessage());
        }

        ringtoneRunnable = new Runnable() {
            @Override
            public void run() {
                if (ringtoneReady) {
                    ringtonePlayer.start();
                }
            }
        };
        vibrateRunnable = new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(1000);
                // Reposts itself, giving one second of vibration in every two, until stopRinging
                // removes it.
                handler.postDelayed(this, 2000);
            }
        };
        handler.post(ringtoneRunnable);
        handler.post(vibrateRunnable);
    }

    public void showElapsedSeconds(int seconds) {
        secondsText.setText(getString(R.string.fake_call_seconds, seconds));
    }

    /** The PIN screen's result reaches HomeActivity.onActivityResult, which opens the snooze choices. */
    public void answerCall(View v) {
        stopRinging();
        app.sendFakeCallResult("OK");
        // Without a HomeActivity no PIN screen opens; the OK is still sent and the app's timer is
        // left running.
        if (app.homeActivity != null) {
            Intent intent = new Intent(this, CodeActivity.class);
            intent.putExtra("type", "codeSmartAlarm");
            app.homeActivity.startActivityForResult(intent, 1);
        }
    }

    public void declineCall(View v) {
        stopRinging();
        // Unlike answering, declining cancels the app's timer before the NOK goes out.
        app.cancelFakeCallTimer();
        app.sendFakeCallResult("NOK");
    }

    private void stopRinging() {
        // Removing the posted runnables first keeps a ringtone start that has not run yet from
        // touching the released player.
        handler.removeCallbacks(ringtoneRunnable);
        handler.removeCallbacks(vibrateRunnable);
        vibrator.cancel();
        if (ringtonePlayer != null) {
            if (ringtoneReady) {
                ringtonePlayer.stop();
            }
            // Nulling the player makes a second call, as from onDestroy after a button press, skip
            // the stop and release.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        // Cleared only while it still points here, so a newer fake call screen stays registered.
        if (app.fakeCallActivity == this) {
            app.fakeCallActivity = null;
        }
        super.onDestroy();
    }
}
