/*
 * Custom view that fills the bottom-left half of its bounds in the intro_anim_blue color, bounded
 * by a diagonal from the top-left corner to the bottom-right corner. Color and path are rebuilt
 * from the current size on every draw.
 */
package be.elmemex.amicimi.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import be.elmemex.amicimi.R;

public class SlantViewMirroredBlueAlt extends View {

    Path path;
    Paint paint;
    private Context context;

    public SlantViewMirroredBlueAlt(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        paint.setStrokeWidth(2);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.intro_anim_blue));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        int x1 =  0;
        int y1 =  0;

        int x2 =  width;
        int y2 =  height;

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // Closing through (x1, y2) = (0, height) puts the triangle below the diagonal, while
        // SlantViewMirrored closes through the top-right corner and fills above it.
        path.lineTo(x1, y2);
        path.close();

        canvas.drawPath(path, paint);
    }
}
