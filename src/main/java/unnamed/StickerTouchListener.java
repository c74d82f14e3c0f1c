/*
 * Turns a one-finger drag on a sticker's corner handle into scaling and rotation of the target
 * view around its centre. On down, it records the layout params of the handle v, of the target,
 * and of the top-right view of the SingleFingerView two levels above v, along with the target's
 * centre. On each move, it compares two vectors from that centre: one to the start touch and one
 * to the current touch. The ratio of their lengths scales the target's width and height, and the
 * angle between them is added to the starting rotation. It then puts the handle at the rotated
 * bottom-right corner and the top-right view at the target's right and top edges.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import daily.tools.anniversaryvideo.maker.video.sticker.SingleFingerView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StickerTouchListener implements View.OnTouchListener {
    private View targetView;
    float downX = -1, downY = -1;
    int startViewWidth;
    int startViewHeight;
    int startRotation;
    int startParamWidth;
    int startParamHeight;
    int startLeftMargin;
    int startTopMargin;
    int startViewLeft;
    int startViewTop;
    int startHandleLeft;
    int startHandleTop;
    TouchPoint startPoint;
    TouchPoint centerPoint;
    double angle;
    private FrameLayout.LayoutParams viewParams;
    private FrameLayout.LayoutParams contentParams;
    private FrameLayout.LayoutParams handleParams;

    public StickerTouchListener(View alteredView) {
        this.targetView = alteredView;
    }

    /**
     * Truncates to two decimal places. For example, (0,0) to (3,4) gives 5.0, and (0,0) to (1,1)
     * gives 1.41.
     */
    private float distance(TouchPoint point1, TouchPoint point2) {
        return (int) (Math
                .sqrt((point1.x - point2.x) * (point1.x - point2.x)
                        + (point1.y - point2.y)
                        * (point1.y - point2.y)) * 100) / 100f;
    }

    /**
     * Adds the handle's margins to the touch offset inside it, giving a point in the parent's
     * coordinate space.
     */
    private TouchPoint touchPoint(FrameLayout.LayoutParams params,
                                  MotionEvent me) {
        return new TouchPoint(params.leftMargin + (int) me.getX(),
                params.topMargin + (int) me.getY());
    }

    /**
     * Finds the point's angle from the pivot using acos of its x offset divided by the radius,
     * adds the rotation converted to radians, and places a point at the same radius. For example,
     * pivot (0,0), point (10,0) and 90 degrees give (0,10).
     */
    private TouchPoint rotatePoint(TouchPoint pivot, TouchPoint point,
                                   float rotationAngle) {
        float radius = distance(pivot, point);
        double angleInRadians = rotationAngle * 3.14159265359 / 180.0;
        return new TouchPoint((int) (pivot.x + radius
                * Math.cos(angleInRadians
                + Math.acos((point.x - pivot.x) / radius))),
                (int) (pivot.y + radius
                        * Math.sin(angleInRadians
                        + Math.acos((point.x - pivot.x) / radius))));
    }

    /**
     * Uses the target's layout bounds, which ignore its rotation. It runs only on down, so the
     * pivot stays fixed for the whole gesture.
     */
    private void computeCenter() {
        centerPoint = new TouchPoint(targetView.getLeft()
                + (targetView.getWidth() / 2), targetView.getTop()
                + (targetView.getHeight() / 2));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                viewParams = (FrameLayout.LayoutParams) v
                        .getLayoutParams();
                contentParams = (FrameLayout.LayoutParams) targetView
                        .getLayoutParams();
                handleParams = (FrameLayout.LayoutParams) ((SingleFingerView) v
                        .getParent().getParent()).topRightView.getLayoutParams();
                startPoint = touchPoint(viewParams, event);
                startParamWidth = contentParams.width;
                startParamHeight = contentParams.height;
                startLeftMargin = contentParams.leftMargin;
                startTopMargin = contentParams.topMargin;
                // The starting rotation is truncated to whole degrees.
                startRotation = (int) targetView.getRotation();
                startViewLeft = viewParams.leftMargin;
                startViewTop = viewParams.topMargin;
                startHandleLeft = handleParams.leftMargin;
                startHandleTop = handleParams.topMargin;
                startViewWidth = viewParams.width;
                startViewHeight = viewParams.height;
                downX = event.getRawX();
                downY = event.getRawY();
                computeCenter();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Moves of less than 5 pixels since the last handled one are ignored
                if ((downX == -1) || (Math.abs(rawX - downX) >= 5.0F) || (Math.abs(rawY - downY) >= 5.0F)) {
                    downX = rawX;
                    downY = rawY;
                    TouchPoint pivot = centerPoint;
                    TouchPoint start = startPoint;
                    TouchPoint end = touchPoint(viewParams, event);
                    // Example: if the start touch is 100 px from the centre and the current touch
                    // is 150 px, s is 1.5 and a 200 px wide target becomes 300 px.
                    float start_distance = distance(pivot, start);
                    float end_distance = distance(pivot, end);
                    float s = end_distance / start_distance;
                    int w = (int) (s * startParamWidth);
                    int h = (int) (s * startParamHeight);
                    // acos of the normalised dot product gives the unsigned angle between 0 and
                    // 180 degrees. For example, start offset (100,0) and end offset (0,100) give
                    // 90.
                    double rotation = Math.acos(((start.x - pivot.x) * (end.x - pivot.x) + (start.y - pivot.y)
                            * (end.y - pivot.y))
                            / (start_distance * end_distance));
                    rotation = rotation * 180 / 3.14159265359;
                    // NaN comes from a zero-length vector or a ratio pushed just outside [-1, 1]
                    // by the rounded distances. The previous angle then picks 0 or 180.
                    if (Double.isNaN(rotation)) {
                        rotation = (angle < 90) || (angle > 270) ? 0 : 180;
                    } else if ((end.y - pivot.y) * (start.x - pivot.x) < (start.y - pivot.y) * (end.x - pivot.x)) {
                        rotation = 360 - rotation;
                    }
                    angle = rotation;
                    float newRotation = (float) (rotation + startRotation) % 360.0F;
                    // Moving the margins by half of each size change keeps the target's centre
                    // still. For example, growing from 200 to 300 wide moves the left margin 50 px
                    // left.
                    contentParams.leftMargin = (startLeftMargin - (w - startParamWidth) / 2);
                    contentParams.topMargin = (startTopMargin - (h - startParamHeight) / 2);
                    contentParams.width = w;
                    contentParams.height = h;
                    targetView.setLayoutParams(contentParams);
                    targetView.setRotation(newRotation);
                    // The bottom-right corner of the unrotated bounds is rotated about the pivot,
                    // and the handle is centred on the result by subtracting half of its starting
                    // size.
                    TouchPoint fixed = new TouchPoint(targetView.getLeft() + targetView.getWidth(), targetView.getTop() + targetView.getHeight());
                    TouchPoint rotated = rotatePoint(pivot, fixed, newRotation);
                    viewParams.leftMargin = rotated.x - startViewWidth / 2;
                    viewParams.topMargin = rotated.y - startViewHeight / 2;
                    // The top-right view follows the target's unrotated right and top edges.
                    handleParams.leftMargin = targetView.getRight();
                    handleParams.topMargin = targetView.getTop();
                    v.setLayoutParams(viewParams);
                    ((SingleFingerView) v.getParent().getParent()).topRightView.setLayoutParams(handleParams);
                }
                break;

        }
        // Returning false means this listener does not consume the touch.
        return false;
    }
}
