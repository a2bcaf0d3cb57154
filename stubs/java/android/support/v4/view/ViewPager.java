// Stand-in for the support library's ViewPager: a ViewGroup that shows the adapter's current page (one page
// instantiated at a time), pages on a horizontal swipe and tells the OnPageChangeListener which page is selected.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Unlike the support library's ViewPager, which keeps neighbouring pages built and animates the
 * swipe, this instantiates only the current page and switches at once on release; it never calls
 * onPageScrolled or onPageScrollStateChanged.
 */
public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
        void onPageScrolled(int position, float offset, int offsetPixels);
    }

    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current = -1;
    private Object currentItem;
    private float downX, downY;
    private final int slop;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && currentItem != null) this.adapter.destroyItem(this, current, currentItem);
        this.adapter = adapter;
        current = -1;
        currentItem = null;
        if (adapter != null && adapter.getCount() > 0) show(0);
    }

    public void setOnPageChangeListener(OnPageChangeListener l) { listener = l; }

    public void setCurrentItem(int item) {
        if (adapter == null || item < 0 || item >= adapter.getCount() || item == current) return;
        show(item);
        if (listener != null) listener.onPageSelected(item);
    }

    private void show(int item) {
        if (currentItem != null) adapter.destroyItem(this, current, currentItem);
        current = item;
        currentItem = adapter.instantiateItem(this, item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = ev.getX(); downY = ev.getY(); return false; }
        float dx = Math.abs(ev.getX() - downX);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && dx > slop && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = ev.getX(); downY = ev.getY(); return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (dx < -slop) setCurrentItem(current + 1);
                else if (dx > slop) setCurrentItem(current - 1);
                return true;
            default: return true;
        }
    }
}
