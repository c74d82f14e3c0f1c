/*
 * Draws two vertical and two horizontal lines that cut the rectangle last passed to setGridRect
 * into thirds. setGridRect copies the rectangle and asks for a redraw, and onDraw reads the copy
 * each time.
 */
package daily.tools.anniversaryvideo.maker.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import daily.tools.anniversaryvideo.maker.R;

/**
 * Guide lines over the photo: the rule of thirds inside the rectangle given to setGridRect.
 */
public class IGridLines extends View {
    private RectF gridRect = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IGridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.editor_grid_line));
        paint.setStrokeWidth(1f);
    }

    /**
     * The values are copied, so later changes to the caller's RectF do not move the lines until
     * this is called again.
     */
    public void setGridRect(RectF rect) {
        gridRect.set(rect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i <= 2; i++) {
            // Only the inner lines are drawn. Example: left 0 and width 300 give x = 100 for i = 1
            // and x = 200 for i = 2.
            float x = gridRect.left + gridRect.width() * i / 3f;
            float y = gridRect.top + gridRect.height() * i / 3f;
            canvas.drawLine(x, gridRect.top, x, gridRect.bottom, paint);
            canvas.drawLine(gridRect.left, y, gridRect.right, y, paint);
        }
    }
}
