package unnamed;

import android.view.View;
import android.widget.FrameLayout;

/**
 * What a MovableTextView reports to the screen that holds it (its Context).
 */
public interface TextViewCallback {

    /**
     * The text view was dragged or resized to these params.
     */
    void onLayoutParamsChanged(FrameLayout.LayoutParams params);

    /**
     * The text view was created or touched: it is the one being edited.
     */
    void onTextViewSelected(MovableTextView tView);

    /**
     * Asked before the text shrinks; true stops it.
     */
    boolean isBelowMinTextSize(boolean value);

    /**
     * The delete handle was pressed.
     */
    void onTextViewDeleted();

    /**
     * The text was double tapped: edit it.
     */
    void onTextViewEdit();

    /**
     * A drag or a resize ended.
     */
    void onTextViewReleased();

    /**
     * A single tap on the text; v is the text inside the view's frame.
     */
    void onTapListener(View v);
}
