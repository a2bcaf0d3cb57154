/*
 * Frames child views and watches each touch before passing it on; a press held longer than 200
 * milliseconds notifies the hosting AlarmActivity through onAlarmMapTouched.
 */
package be.elmemex.amicimi;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class AlarmTouchLayout extends FrameLayout {

	private AlarmInteractionListener	listener;
	private long						lastDownTime	= 0;

	public AlarmTouchLayout(Context context) {
		super(context);

		try {
			listener = (AlarmActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement UpdateMapAfterUserInterection");
		}
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastDownTime = SystemClock.uptimeMillis();
				break;

			case MotionEvent.ACTION_UP:
				// Held time is measured from the last ACTION_DOWN, so lifting after 150 ms
				// triggers nothing, while lifting after 300 ms triggers the callback.
				if (SystemClock.uptimeMillis() - lastDownTime > 200) {
					listener.onAlarmMapTouched();
				}
		}
		return super.dispatchTouchEvent(event);
	}

	public interface AlarmInteractionListener {

		public void onAlarmMapTouched();

	}
}
