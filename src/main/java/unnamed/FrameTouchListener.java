/*
 * Handles touches on a sticker's main view. On down, it shows the handle and corner views,
 * deselects every other sticker in VideoMakerActivity.stickers, and records the starting margins
 * of all three views. On each move, it measures the pointer offset from the down point in raw
 * screen coordinates and adds it to each recorded margin. Each move recomputes from the start
 * values, so rounding never builds up. The listener returns false, so the event still reaches
 * other handlers.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.veltefen.maker.VideoMakerActivity;

/**
 * Drags a view together with its resize handle and corner view, all by the same pointer offset.
 */
public class FrameTouchListener implements View.OnTouchListener {
    private View handleView, cornerView;
    TouchPoint startPoint;
    /**
     * Margins captured at ACTION_DOWN. Every move is measured against these, not against the
     * previous move.
     */
    int startLeftMargin, startTopMargin, startCornerLeft, startCornerTop, startHandleLeft, startHandleTop;
    FrameLayout.LayoutParams viewParams, handleParams, cornerParams;
    /**
     * Set on down to the view's start margins. During a move they become the new left and top
     * margins plus 40.
     */
    int targetX, targetY;
    /**
     * Static, so one value is shared by every instance; it holds the size of whichever view was
     * touched last.
     */
    static int lastViewWidth;
    static int lastViewHeight;

    public FrameTouchListener(View handle, View corner) {
        handleView = handle;
        cornerView = corner;

    }

    /**
     * Raw coordinates are relative to the screen, so moving the view under the finger does not
     * change the measured offset.
     */
    private TouchPoint touchPoint(MotionEvent me) {
        return new TouchPoint((int) me.getRawX(), (int) me.getRawY());
    }

    /**
     * The view's tag holds the sticker index as a string. A view with no tag changes nothing, and
     * a tag that isn't numeric makes parseInt throw.
     */
    public void deselectOthers(View currentStickerView) {
        if (currentStickerView.getTag() == null) return;
        int currentIndex = Integer.parseInt(String.valueOf(currentStickerView.getTag()));
        for (int i = 0; i < VideoMakerActivity.stickers.size(); i++) {
            // Every other sticker in VideoMakerActivity.stickers is deselected by index.
            if (currentIndex != VideoMakerActivity.stickers.get(i).index) {
                VideoMakerActivity.stickers.get(i).stickerView.deselect();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                handleView.setVisibility(View.VISIBLE);
                cornerView.setVisibility(View.VISIBLE);
                deselectOthers(v);
                // The LayoutParams objects are fetched on the first touch only. Later gestures
                // edit those same objects in place before passing them back with setLayoutParams.
                if (viewParams == null)
                    viewParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                if (handleParams == null) {
                    handleParams = (FrameLayout.LayoutParams) handleView.getLayoutParams();
                    cornerParams = (FrameLayout.LayoutParams) cornerView.getLayoutParams();
                }
                startPoint = touchPoint(event);
                startLeftMargin = viewParams.leftMargin;
                startTopMargin = viewParams.topMargin;
                startHandleLeft = handleParams.leftMargin;
                startHandleTop = handleParams.topMargin;
                startCornerLeft = cornerParams.leftMargin;
                startCornerTop = cornerParams.topMargin;
                targetX = startLeftMargin;
                targetY = startTopMargin;
                lastViewWidth = viewParams.width;
                lastViewHeight = viewParams.height;
                break;
            case MotionEvent.ACTION_MOVE:
                TouchPoint end = touchPoint(event);
                // Example: down at raw (100, 200) and move to (130, 190) gives dX 30 and dY -10. A
                // view left margin of 50 becomes 80, and the handle and corner shift by the same
                // amounts.
                float dX = end.x - startPoint.x;
                float dY = end.y - startPoint.y;
                targetX = (int) (startLeftMargin + dX + 40);
                targetY = (int) (startTopMargin + dY + 40);
                viewParams.leftMargin = (int) (startLeftMargin + dX);
                viewParams.topMargin = (int) (startTopMargin + dY);
                v.setLayoutParams(viewParams);
                lastViewWidth = viewParams.width;
                lastViewHeight = viewParams.height;
                handleParams.leftMargin = (int) (startHandleLeft + dX);
                handleParams.topMargin = (int) (startHandleTop + dY);
                handleView.setLayoutParams(handleParams);
                cornerParams.leftMargin = (int) (startCornerLeft + dX);
                cornerParams.topMargin = (int) (startCornerTop + dY);
                cornerView.setLayoutParams(cornerParams);
                break;
        }
        // Returning false means this listener does not consume the touch.
        return false;
    }
}
