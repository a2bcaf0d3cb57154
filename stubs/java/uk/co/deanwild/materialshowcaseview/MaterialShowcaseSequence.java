// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence, as the home screen uses it:
// new MaterialShowcaseSequence(activity, id), setConfig(config), addSequenceItem(target, title, content, dismissText)
// adds a step, start() starts. Each step is a dimmed overlay over the activity with a circle cut out around the
// target, the title and text, and a dismiss button that shows the next step. The sequence is single-use: once
// finished, its id is remembered and start() does nothing.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String id;
    private ShowcaseConfig config = new ShowcaseConfig();
    private final List<Object[]> steps = new ArrayList<>();

    public MaterialShowcaseSequence(Activity activity, String id) { this.activity = activity; this.id = id; }

    public void setConfig(ShowcaseConfig config) { this.config = config; }

    public void addSequenceItem(View target, String title, String content, String dismissText) {
        steps.add(new Object[]{target, title, content, dismissText});
    }

    private SharedPreferences prefs() { return activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE); }

    public void start() {
        if (!prefs().getBoolean(id, false)) show(0);
    }

    private void show(final int n) {
        // The id is marked done only after the last step, so a sequence left midway starts again
        // at step 0, unlike the library, which stores the step reached and resumes there.
        if (n >= steps.size()) { prefs().edit().putBoolean(id, true).apply(); return; }
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        Object[] s = steps.get(n);
        final Overlay overlay = new Overlay(activity, (View) s[0]);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity), text = new TextView(activity);
        title.setText((String) s[1]);
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        text.setText((String) s[2]);
        text.setTextColor(Color.WHITE);
        Button dismiss = new Button(activity);
        dismiss.setText((String) s[3]);
        dismiss.setOnClickListener(v -> { root.removeView(overlay); show(n + 1); });
        box.addView(title);
        box.addView(text);
        box.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, overlay.targetInTopHalf() ? Gravity.BOTTOM : Gravity.TOP));
        overlay.setAlpha(0f);
        root.postDelayed(() -> {
            root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.animate().alpha(1f).setDuration(config.fade);
        }, config.delay);
    }

    private static class Overlay extends FrameLayout {
        private final View target;
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context, View target) {
            super(context);
            this.target = target;
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setWillNotDraw(false);
            setClickable(true);
        }

        boolean targetInTopHalf() {
            if (target == null) return false;
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            return loc[1] + target.getHeight() / 2 < getResources().getDisplayMetrics().heightPixels / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(0xDD000000);
            if (target != null) {
                int[] t = new int[2], me = new int[2];
                target.getLocationInWindow(t);
                getLocationInWindow(me);
                float r = Math.max(target.getWidth(), target.getHeight()) / 2f + 16;
                canvas.drawCircle(t[0] - me[0] + target.getWidth() / 2f, t[1] - me[1] + target.getHeight() / 2f, r, clear);
            }
            canvas.restoreToCount(layer);
        }
    }
}
