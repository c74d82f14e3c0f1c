package daily.tools.anniversaryvideo.maker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The toolbar title view of the app's screens.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
