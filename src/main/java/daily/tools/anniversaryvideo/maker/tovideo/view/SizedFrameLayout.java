package daily.tools.anniversaryvideo.maker.tovideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The photo editor's canvas frame; the editor sets its size.
 */
public class SizedFrameLayout extends FrameLayout {

    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
