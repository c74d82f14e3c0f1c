package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Colour filters for the preview pages, the preview playback and the exported frames. Index i is
 * entry i of R.array.vm_filter_names; -1 (no filter) is handled by the callers.
 */
public class ImageFilter {

    /** Grayscale, sepia, invert, warm, cool, vintage: 4x5 colour matrices. */
    private static final float[][] MATRICES = {
            {0.213f, 0.715f, 0.072f, 0, 0,
                    0.213f, 0.715f, 0.072f, 0, 0,
                    0.213f, 0.715f, 0.072f, 0, 0,
                    0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0,
                    0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0,
                    0, 0, 0, 1, 0},
            {-1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0},
            {1.1f, 0, 0, 0, 15,
                    0, 1.0f, 0, 0, 5,
                    0, 0, 0.85f, 0, 0,
                    0, 0, 0, 1, 0},
            {0.85f, 0, 0, 0, 0,
                    0, 1.0f, 0, 0, 5,
                    0, 0, 1.1f, 0, 15,
                    0, 0, 0, 1, 0},
            {0.6f, 0.3f, 0.1f, 0, 30,
                    0.2f, 0.7f, 0.1f, 0, 20,
                    0.2f, 0.2f, 0.5f, 0, 10,
                    0, 0, 0, 1, 0}
    };

    Bitmap source;

    /** The callers pass their activity; the filters need no context. */
    public ImageFilter(Context context, Bitmap bitmap) {
        this.source = bitmap;
    }

    /**
     * Draws the source through filter index into a new bitmap of the same size. recycleSource
     * frees the source afterwards; false keeps it usable (it may be a loader-cached bitmap). A null
     * source (a frame that failed to decode) gives null, which the export then skips.
     */
    public Bitmap apply(int index, boolean recycleSource) {
        if (source == null)
            return null;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(MATRICES[index])));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        if (recycleSource)
            source.recycle();
        return result;
    }
}
