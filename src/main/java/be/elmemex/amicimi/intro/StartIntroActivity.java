/*
 * Opening full-screen intro page with an angel image that bobs up and down without end. onCreate
 * sizes the bob from the screen height and starts the loop. Tapping the angel goes on to
 * IntroAnimationActivity, while doActivate jumps straight to ActivateActivity; both close this
 * screen.
 */
package be.elmemex.amicimi.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import be.elmemex.amicimi.ActivateActivity;
import be.elmemex.amicimi.R;

public class StartIntroActivity extends Activity {

    private Button nextButton;
    private ImageView angelView;
    private int animDuration = 1000;
    /**
     * The 30 is only a starting value; onCreate replaces it with a sixty-fourth of the screen
     * height.
     */
    private int angelOffset = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start_intro);

        nextButton = (Button)findViewById(R.id.btnNext);
        angelView = (ImageView)findViewById(R.id.angel);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A screen 1280 px tall gives 20, so the angel moves between -20 and +20 px.
        angelOffset = metrics.heightPixels/64;

        slideAngelUp();
    }

    /**
     * Public with a View parameter, the form that a layout onClick handler needs; the same holds
     * for doActivate.
     */
    public void doAngel(View view) {
        Intent introIntent = new Intent(this, IntroAnimationActivity.class);
        startActivity(introIntent);
        finish();
    }

    public void doActivate(View view) {
        Intent activateIntent = new Intent(this, ActivateActivity.class);
        activateIntent.putExtra("type", "steps");
        activateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activateIntent);
        finish();
    }

    private void slideAngelUp() {
        // Up and down reschedule each other every animDuration ms (1 s), so the loop runs until
        // the activity finishes.
        angelView.animate().translationY(-angelOffset).setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) slideAngelDown();
            }
        }, animDuration);
    }

    private void slideAngelDown() {
        // Each leg crosses the full swing from -angelOffset to +angelOffset, 40 px in the example
        // above.
        angelView.animate().translationY(angelOffset).setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) slideAngelUp();
            }
        }, animDuration);
    }
}
