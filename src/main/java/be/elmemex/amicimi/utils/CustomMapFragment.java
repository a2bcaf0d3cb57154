/*
 * Map fragment that lays a transparent, full-size layer over the map view it creates. The layer
 * sees touches before the map. It reports downs, ups, pointer ups and cancels to the registered
 * TouchListener, and disables swipeRefresh on a down. It always returns false, leaving each event
 * unconsumed.
 */
package be.elmemex.amicimi.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
	/**
	 * Must be set by the caller before the first touch; it is disabled on every down and never
	 * re-enabled in this class.
	 */
	public CustomSwipeToRefresh swipeRefresh;
	private TouchListener touchListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, parent, savedInstanceState);
		// Added last, so it sits on top and receives touches first.
		TouchInterceptLayout frameLayout = new TouchInterceptLayout(this.getActivity());
		frameLayout.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
		((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public interface TouchListener {
		void onMapTouch();
	}

	public class TouchInterceptLayout extends FrameLayout {
		public TouchInterceptLayout(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// touchListener and swipeRefresh are used without null checks, so both must be
					// set before the map is touched.
					CustomMapFragment.this.touchListener.onMapTouch();
					CustomMapFragment.this.swipeRefresh.setEnabled(false);
					return false;
				case MotionEvent.ACTION_UP:
					CustomMapFragment.this.touchListener.onMapTouch();
					return false;
				case MotionEvent.ACTION_POINTER_UP:
					CustomMapFragment.this.touchListener.onMapTouch();
					return false;
				case MotionEvent.ACTION_CANCEL:
					CustomMapFragment.this.touchListener.onMapTouch();
					return false;
				default:
					return false;
			}
		}
	}
}
