/*
 * Swipe-refresh layout, inflatable only through its XML constructor, which stores the device's
 * scaled touch slop in pixels.
 */
package be.elmemex.amicimi.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
	private int touchSlop;

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
}
