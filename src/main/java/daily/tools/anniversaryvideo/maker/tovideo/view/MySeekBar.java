/*
 * A SeekBar subclass whose only constructor passes context and attributes straight through to
 * SeekBar.
 */
package daily.tools.anniversaryvideo.maker.tovideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The music panel's seek bar.
 */
public class MySeekBar extends SeekBar {

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
