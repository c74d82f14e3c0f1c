package unnamed;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * The edit state of one photo of AppState.selectedPhotos (same index in AppState.stickerItems).
 */
public class StickerItem {
    /**
     * Photo placement on the square canvas; null until the photo is first fitted.
     */
    public Matrix matrix;
    /**
     * Finger drawing; null when nothing was drawn.
     */
    public ArrayList<DrawPath> paths;
    /**
     * Added to red, green and blue (0 keeps the photo).
     */
    public int brightness;
    /**
     * Divided by 100 for PhotoEditorActivity.getContrastMatrix (0 keeps the photo).
     */
    public int contrast;
    /**
     * 256 keeps the photo, 0 is grey.
     */
    public int saturation;
    public ArrayList<TextState> texts;
}
