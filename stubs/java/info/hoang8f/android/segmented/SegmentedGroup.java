// Stand-in for the android-segmented library's SegmentedGroup: a RadioGroup (inflated from XML) whose
// updateBackground() skins its RadioButton children as one row of outlined segments, the checked one filled.
package info.hoang8f.android.segmented;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * One fixed tint and square segments, unlike the library, which reads tint, border width and
 * corner radius from sc_ XML attributes and rounds the end segments.
 */
public class SegmentedGroup extends RadioGroup {
    private static final int TINT = 0xFF33B5E5;

    public SegmentedGroup(Context context, AttributeSet attrs) { super(context, attrs); }

    public void updateBackground() {
        int stroke = Math.round(getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (!(v instanceof RadioButton)) continue;
            RadioButton b = (RadioButton) v;
            GradientDrawable on = new GradientDrawable(), off = new GradientDrawable();
            on.setColor(TINT);
            off.setColor(Color.TRANSPARENT);
            off.setStroke(stroke, TINT);
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_checked}, on);
            bg.addState(new int[0], off);
            b.setBackground(bg);
            b.setButtonDrawable(null);
            b.setGravity(Gravity.CENTER);
            b.setTextColor(new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, TINT}));
        }
    }
}
