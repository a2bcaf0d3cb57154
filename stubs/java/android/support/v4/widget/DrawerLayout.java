// Stand-in for the support library's DrawerLayout: a ViewGroup whose children with a horizontal layout_gravity
// are drawers, hidden until opened: openDrawer(gravity), closeDrawer(gravity), closeDrawer(view). A touch outside an
// open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawers appear and vanish through visibility alone, with no slide, scrim or edge drag, unlike
 * the support library.
 */
public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    private int side(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        return g == LayoutParams.UNSPECIFIED_GRAVITY ? 0
                : Gravity.getAbsoluteGravity(g, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View drawer(int gravity) {
        int want = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) if (side(getChildAt(i)) == want) return getChildAt(i);
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) if (side(getChildAt(i)) != 0) getChildAt(i).setVisibility(GONE);
    }

    public void openDrawer(int gravity) {
        View drawer = drawer(gravity);
        // With no drawer at that gravity nothing happens, where the support library's openDrawer
        // and closeDrawer throw IllegalArgumentException.
        if (drawer != null) { drawer.setVisibility(VISIBLE); drawer.bringToFront(); }
    }

    public void closeDrawer(int gravity) { closeDrawer(drawer(gravity)); }

    /**
     * Any non-null view is hidden, drawer or not; the library throws for a non-drawer view.
     */
    public void closeDrawer(View drawer) { if (drawer != null) drawer.setVisibility(GONE); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        boolean closed = false;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            Rect r = new Rect();
            c.getHitRect(r);
            if (side(c) != 0 && c.getVisibility() == VISIBLE && !r.contains((int) ev.getX(), (int) ev.getY())) { closeDrawer(c); closed = true; }
        }
        return closed;
    }
}
