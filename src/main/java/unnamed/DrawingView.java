package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A transparent layer over the photo that holds finger strokes. In state 1 a finger draws a new
 * stroke with the current colour and width; in state 0 it only shows the strokes and lets touches
 * through to the photo below.
 */
public class DrawingView extends View {
    private ArrayList<DrawPath> paths = new ArrayList<DrawPath>();
    private DrawPath currentPath;
    private int viewState;
    private int color = Color.WHITE;
    private float strokeWidth = 8f;

    public DrawingView(Context context, int backgroundColor, int width, int height) {
        super(context);
        setBackgroundColor(backgroundColor);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * 1 draws with the finger, 0 only shows.
     */
    public void setViewState(int state) {
        viewState = state;
    }

    public void clearPaths() {
        paths.clear();
        invalidate();
    }

    /**
     * Adds the given strokes (none for null) after those already held.
     */
    public void setPathArr(ArrayList<DrawPath> pathArr) {
        if (pathArr != null) {
            paths.addAll(pathArr);
        }
        invalidate();
    }

    /**
     * The strokes shown, oldest first.
     */
    public ArrayList<DrawPath> getPaths() {
        return paths;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Removes the newest stroke.
     */
    public void undo() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawPath drawPath : paths) {
            canvas.drawPath(drawPath.path, drawPath.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewState != 1) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                Path path = new Path();
                path.moveTo(x, y);
                // a dot shows even if the finger does not move
                path.lineTo(x, y);
                currentPath = new DrawPath(path, paint);
                paths.add(currentPath);
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                currentPath = null;
                break;
        }
        invalidate();
        return true;
    }
}
