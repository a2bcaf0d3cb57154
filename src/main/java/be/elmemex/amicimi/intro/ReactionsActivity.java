/*
 * Shows a full-screen, scrollable intro page with a bouncing arrow that hints there is more
 * content below. onCreate sets up the window and sizes the bounce from the screen height. It
 * starts the endless up/down loop, then waits until the scroll view has been laid out before
 * deciding whether the arrow is shown at all. The first scroll of any kind fades the arrow out for
 * good. Back, from the system key or from doBack, reopens IntroAnimationActivity on its last page;
 * doNext moves on to ActivateScreenActivity, and each closes this screen.
 */
package be.elmemex.amicimi.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;

import be.elmemex.amicimi.R;

public class ReactionsActivity extends Activity {
    private ImageView arrowView;
    private ScrollView scrollView;
    /**
     * Length of one bounce leg in ms, so a full up-and-down cycle takes 1.5 s.
     */
    private int animDuration = 750;
    /**
     * Bounce amplitude in pixels, set in onCreate to a seventieth of the screen height.
     */
    private int scrollStep;
    /**
     * Set on the first scroll so the fade runs only once; nothing clears it, so the arrow never
     * comes back.
     */
    private boolean arrowFaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reactions_intro);

        arrowView = (ImageView)findViewById(R.id.arrow);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Stays hidden until showArrowIfScrollable finds content that overflows; the bounce loop
        // runs on it even while hidden.
        arrowView.setVisibility(View.GONE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division: a screen 1920 px tall gives 27, so the arrow swings between -27 and
        // +27 px.
        scrollStep = metrics.heightPixels/70;

        animateArrowUp();

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!arrowFaded) {
                    // Fading to zero alpha leaves the view VISIBLE and still bouncing, only
                    // transparent.
                    arrowView.animate().alpha(0.0f).setDuration(250);
                    arrowFaded = true;
                }
            }
        });

        // Posting to the scroll view delays the check until after its first layout pass; run
        // directly in onCreate, both heights would still read 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                showArrowIfScrollable();
            }
        });
    }

    public void showArrowIfScrollable() {
        // A ScrollView holds a single child, whose height is the full content height.
        int contentHeight = scrollView.getChildAt(0).getHeight();
        int scrollHeight =  scrollView.getHeight();
        // The arrow appears only when content overflows; with equal heights there is nothing to
        // scroll to, so it stays gone.
        if (scrollHeight < contentHeight) arrowView.setVisibility(View.VISIBLE);
    }

    /**
     * Public with a View parameter, the form that a layout onClick handler needs.
     */
    public void doBack(View view) {
        Intent introIntent = new Intent(this, IntroAnimationActivity.class);
        // Tells the intro screen to open at its last page rather than its first.
        introIntent.putExtra("showLastPage", true);
        introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(introIntent);
        finish();
    }

    public void doNext(View view) {
        Intent activateIntent = new Intent(this, ActivateScreenActivity.class);
        startActivity(activateIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super already finishes this activity; the intro is then started on its last page, the
        // same as doBack.
        super.onBackPressed();

        Intent introIntent = new Intent(this, IntroAnimationActivity.class);
        introIntent.putExtra("showLastPage", true);
        introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(introIntent);
        finish();
    }

    /**
     *
     * UNIVERSAL INTRO METHODS
     *
     */

    private void animateArrowUp() {
        // Up and down reschedule each other every animDuration ms, so the bounce loops until the
        // activity finishes.
        arrowView.animate().translationY(-scrollStep).setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) animateArrowDown();
            }
        }, animDuration);
    }

    private void animateArrowDown() {
        arrowView.animate().translationY(scrollStep).setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) animateArrowUp();
            }
        }, animDuration);
    }
}
