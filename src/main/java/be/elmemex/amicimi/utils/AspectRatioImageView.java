/*
 * Image view that takes the full offered width and derives its height from the drawable's
 * intrinsic aspect ratio.
 */
package be.elmemex.amicimi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p>AspectRatioImageView</p>
 * <p>Image view that always adheres to the aspect ratio of its source.</p>
 *
 */
public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet att) {
		super(context, att);
	}

	public AspectRatioImageView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Multiplying before dividing keeps integer precision: width 600 with a 400 x 300 drawable
		// gives 600 * 300 / 400 = 450. A drawable with a non-zero intrinsic width must be set, and
		// the height spec is ignored.
		int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
		setMeasuredDimension(width, height);

	}
}
