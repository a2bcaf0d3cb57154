/*
 * Custom view that fills the top-left half of its bounds, cut by a diagonal from bottom-left to
 * top-right, in the intro_anim_blue color. onDraw resolves the color and rebuilds the triangle
 * from the current size on every pass.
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

public class SlantViewBlue extends View {

    Path path;
    Paint paint;
    private Context context;

    public SlantViewBlue(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        // With FILL_AND_STROKE, the 2 px stroke widens the triangle by 1 px past its outline on
        // every side.
        paint.setStrokeWidth(2);
        // Resolved through ContextCompat so the resource color also loads on older API levels.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.intro_anim_blue));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        int x1 =  0;
        int y1 =  height;

        int x2 =  width;
        int y2 =  0;

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x1, y2);
        path.close();

        canvas.drawPath(path, paint);
    }
}
