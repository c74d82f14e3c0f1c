package unnamed;

import android.widget.FrameLayout;

/**
 * One text of an edited photo, as the photo editor stores it.
 */
public class TextState {
    public FrameLayout.LayoutParams params;
    public float rotation;
    public int color;
    public String text;
    /**
     * Asset path of the font, "" for the default font.
     */
    public String fontStyle;
}
