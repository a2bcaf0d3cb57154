/*
 * Custom view that fills the top-right half of its bounds in white, bounded by a diagonal from the
 * top-left corner to the bottom-right corner. It is the left-right mirror of SlantView's shape.
 */
package be.elmemex.amicimi.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SlantViewMirrored extends View {

    Path path;
    Paint paint;
    private Context context;

    public SlantViewMirrored(Context context, AttributeSet attrs) {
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
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        int x1 =  0;
        int y1 =  0;

        int x2 =  width;
        int y2 =  height;

        // For a 400 x 100 view the corners are (0,0), (400,100) and (400,0).
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x2, y1);
        path.close();

        canvas.drawPath(path, paint);
    }
}
