/*
 * Frames child views and watches each touch before passing it on; a press held longer than 200
 * milliseconds notifies the hosting StartActivity through onStartMapTouched.
 */
package be.elmemex.amicimi;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StartTouchLayout extends FrameLayout {

	private OnUserInteractionListener	listener;
	private long						lastDownTime	= 0;

	public StartTouchLayout(Context context) {
		super(context);

		try {
			// Construction fails unless the context is a StartActivity.
			listener = (StartActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement UpdateMapAfterUserInterection");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastDownTime = SystemClock.uptimeMillis();
				break;

			case MotionEvent.ACTION_UP:
				// The gap since the last ACTION_DOWN decides: releasing after 150 ms does nothing,
				// while releasing after 300 ms fires the callback.
				if (SystemClock.uptimeMillis() - lastDownTime > 200) {
					listener.onStartMapTouched();

				}
		}
		return super.dispatchTouchEvent(event);
	}

	public interface OnUserInteractionListener {

		public void onStartMapTouched();

	}
}
