/*
 * Plays a three-page animated intro: page 1 shows only a caption, page 2 swings the map layout
 * into place, and page 3 swings the overlay in, each with a caption sliding down from above.
 * pageIndex tracks the page. doNext and doBack or the back key step it and choose the forward or
 * reverse animation, leaving for ReactionsActivity after page 3 and for IntroActivity before page
 * 1. The first animation waits until both layouts are laid out, and the buttons stay disabled
 * while an animation runs until a delayed handler re-enables them. A showLastPage extra jumps
 * straight to page 3 with both layouts already in their final pose.
 */
package be.elmemex.amicimi.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.elmemex.amicimi.IntroActivity;
import be.elmemex.amicimi.R;

public class IntroAnimationActivity extends Activity {

    /**
     * Set by runnables posted to each layout, which run after layout, so getHeight and getWidth
     * then return real sizes for the rotation pivots.
     */
    private boolean mapReady;
    private boolean overlayReady;
    private RelativeLayout mapLayout, overlayLayout;
    private LinearLayout textLayout;
    private Button nextButton, backButton;
    private TextView textView;
    /**
     * Caption slide time in ms; page transitions re-enable navigation after twice this, once the
     * old caption has left and the new one arrived.
     */
    private static int animationDuration = 400; // ms
    private int pageIndex;
    /**
     * Also gates the system back key in onBackPressed.
     */
    private boolean navigationEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_animate_intro);
        mapLayout = (RelativeLayout) findViewById(R.id.relMap);
        overlayLayout = (RelativeLayout) findViewById(R.id.relOverlay);
        textLayout = (LinearLayout) findViewById(R.id.relText);
        backButton = (Button) findViewById(R.id.btnBack);
        nextButton = (Button) findViewById(R.id.btnNext);
        textView =(TextView) findViewById(R.id.text);
        overlayLayout.setVisibility(View.INVISIBLE);
        mapLayout.setVisibility(View.INVISIBLE);

        if (getIntent().hasExtra("showLastPage")){
            showLastPage();
        }
        else {
            mapLayout.post(new Runnable() {
                @Override
                public void run() {
                    mapReady = true;
                    // the map and overlay positions are measured, so start the animation
                    showFirstPage();
                }
            });
            overlayLayout.post(new Runnable() {
                @Override
                public void run() {
                    overlayReady = true;
                    showFirstPage();
                }
            });
            pageIndex = 1; // we are at the first page (actually a simple text without animation)
            // With zero duration this makes the caption transparent at once, so the first caption
            // can fade in later.
            hideText(0);
            // Does nothing until both flags are true; each posted runnable calls it again, and
            // only the second one to run finds both flags set, so the first page is shown exactly
            // once.
            showFirstPage();
        }
    }

    private void setNavigationEnabled(boolean value) {
        navigationEnabled = value;
        backButton.setEnabled(value);
        nextButton.setEnabled(value);
    }

    private void enableNavigationDelayed(int millis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setNavigationEnabled(true);
            }
        }, millis);
    }

    /**
     * Places the caption one height above its resting position and transparent, then slides it
     * down and fades it in over showDuration.
     */
    private void showTextWithDelay(final String text, final int showDuration, int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                textView.setText(text);
                int height = textLayout.getHeight();
                textLayout.setTranslationY(-height);
                textLayout.setVisibility(View.VISIBLE);
                textLayout.setAlpha(0f);
                textLayout.animate().translationY(0).alpha(1).setDuration(showDuration);
            }
        }, delay);
    }

    private void showText(String text, int showDuration) {
        // Using the duration as the delay lets the new caption start once a hideText of the same
        // length has finished: with 400 ms, it starts at 400 ms and ends at 800 ms, matching
        // enableNavigationDelayed(animationDuration * 2).
        showTextWithDelay(text, showDuration, showDuration);
    }

    private void showFirstPage() {
        if (mapReady && overlayReady) {
            setNavigationEnabled(false);
            showTextWithDelay(getString(R.string.txt_intro_first), animationDuration, 0);
            enableNavigationDelayed(animationDuration);
        }
    }

    /**
     * Slides the caption up by its own height while fading it out; a duration of 0 applies this at
     * once.
     */
    private void hideText(int duration) {
        int height = textLayout.getHeight();
        textLayout.setVisibility(View.VISIBLE);
        textLayout.setAlpha(1f);
        textLayout.animate().translationY(-height).alpha(0).setDuration(duration);
    }

    private void showSecondPage() {
        if (mapReady && overlayReady) {
            setNavigationEnabled(false);
            // show the map, rotated by 90 degrees around the left lower corner
            mapLayout.setVisibility(View.VISIBLE);
            // The pivot is x = 0 and y = 1.1 × height, a little below the lower-left corner; for a
            // 1000 px tall map that is y = 1100, and turning from 90 to 0 degrees swings the map
            // up into place.
            final float pivotY = mapLayout.getHeight() * 1.1f;
            RotateAnimation anim = new RotateAnimation(90f, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, pivotY);
            anim.setRepeatCount(0);
            // fillAfter keeps the final rotation after the animation ends; the reverse animation
            // relies on this to leave the map turned away while it stays VISIBLE.
            anim.setFillAfter(true);
            anim.setDuration(800);
            anim.setInterpolator(new DecelerateInterpolator());
            mapLayout.startAnimation(anim);

            hideText(animationDuration);
            showText(getString(R.string.txt_intro_second), animationDuration);
            enableNavigationDelayed(animationDuration * 2);
        }
    }

    /**
     * Mirror of showSecondPage: the map turns from 0 back to 90 degrees around the same pivot
     * while the first caption returns.
     */
    private void reverseToFirstPage() {
        // hide the map rotated around the left lower corner
        final float pivotY = mapLayout.getHeight() * 1.1f;
        RotateAnimation anim = new RotateAnimation(0f, 90f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, pivotY);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setDuration(800);
        anim.setInterpolator(new AccelerateInterpolator());

        hideText(animationDuration);
        showText(getString(R.string.txt_intro_first), animationDuration);

        mapLayout.startAnimation(anim);
    }

    private void showThirdPage() {
        setNavigationEnabled(false);
        overlayLayout.setVisibility(View.VISIBLE);

        final float pivotY = overlayLayout.getHeight() * 1f;
        final float width = overlayLayout.getWidth();
        // The pivot x is 0.11 × width from the left edge, at the bottom edge; for a 1000 px wide
        // overlay that is x = 110, and the overlay turns from 100 degrees to 0.
        RotateAnimation anim = new RotateAnimation(100f, 0f, Animation.ABSOLUTE, width - width*0.89f, Animation.ABSOLUTE, pivotY);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setDuration(800);
        anim.setInterpolator(new DecelerateInterpolator());

        hideText(animationDuration);
        showText(getString(R.string.txt_intro_third), animationDuration);
        enableNavigationDelayed(animationDuration * 2);

        overlayLayout.startAnimation(anim);
    }

    /**
     * Mirror of showThirdPage: the overlay turns from 0 back to 100 degrees while the second
     * caption returns.
     */
    private void reverseToSecondPage() {
        // we know the height of the mapLayout and the size of  the overlayLayout,
        // so calculate the center coordinate where we want to rotate
        setNavigationEnabled(false);
        overlayLayout.setVisibility(View.VISIBLE);

        final float pivotY = overlayLayout.getHeight() * 1f;
        final float width = overlayLayout.getWidth();
        RotateAnimation anim = new RotateAnimation(0f, 100f, Animation.ABSOLUTE, width - width*0.89f, Animation.ABSOLUTE, pivotY);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setDuration(800);
        anim.setInterpolator(new AccelerateInterpolator());

        hideText(animationDuration);
        showText(getString(R.string.txt_intro_second), animationDuration);
        enableNavigationDelayed(animationDuration * 2);

        overlayLayout.startAnimation(anim);
    }

    /**
     * Puts both layouts directly into their page 3 pose: the 1 ms rotations end almost at once,
     * and fillAfter holds their final angles.
     */
    private void showLastPage(){
        textView.setText(R.string.txt_intro_third);
        pageIndex = 3;
        mapReady = overlayReady = true;
        overlayLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.VISIBLE);

        setNavigationEnabled(true);
        // we know the height of the mapLayout and the size of  the overlayLayout,
        // so calculate the center coordinate where we want to rotate
        final float pivotY = overlayLayout.getHeight() * 1f;
        final float width = overlayLayout.getWidth();
        RotateAnimation anim = new RotateAnimation(100f, 0f, Animation.ABSOLUTE, width-width*0.89f, Animation.ABSOLUTE, pivotY);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setDuration(1);
        anim.setInterpolator(new DecelerateInterpolator());

        overlayLayout.startAnimation(anim);

        mapLayout.setVisibility(View.VISIBLE);
        final float mapPivotY = mapLayout.getHeight() * 1.1f;
        RotateAnimation mapAnim = new RotateAnimation(90f, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, mapPivotY);
        mapAnim.setRepeatCount(0);
        mapAnim.setFillAfter(true);
        mapAnim.setDuration(1);
        mapAnim.setInterpolator(new DecelerateInterpolator());
        mapLayout.startAnimation(mapAnim);

    }

    /**
     * On page 3, next raises pageIndex to 4, opens ReactionsActivity and finishes; the clamp then
     * keeps the value at 3.
     */
    public void doNext(View v){
        pageIndex++;
        if (pageIndex == 2)
            showSecondPage();
        if (pageIndex == 3)
            showThirdPage();
        if (pageIndex == 4) {
            startActivity(new Intent(IntroAnimationActivity.this, ReactionsActivity.class));
            finish();
        }
        if (pageIndex > 3)
            pageIndex = 3;
    }

    public void doBack(View v){
        goToPreviousPage();
    }

    /**
     * On page 1, back drops pageIndex to 0, opens IntroActivity and finishes; the clamp keeps the
     * value at 1.
     */
    private void goToPreviousPage(){
        pageIndex--;
        if (pageIndex == 0) {

            Intent introIntent = new Intent(this, IntroActivity.class);
            introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(introIntent);
            finish();
        }
        if (pageIndex == 1)
            reverseToFirstPage();
        if (pageIndex == 2)
            reverseToSecondPage();
        if (pageIndex < 1)
            pageIndex = 1;
    }

    /**
     * Never calls super, so the back key cannot close this screen directly and does nothing while
     * an animation has navigation disabled.
     */
    @Override
    public void onBackPressed() {
        if (navigationEnabled)
            goToPreviousPage();
    }

}
