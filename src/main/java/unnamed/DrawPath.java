package unnamed;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One finger stroke with the paint (colour, width) it was drawn with, in canvas pixels.
 * Redraw it with canvas.drawPath(path, paint).
 */
public class DrawPath {
    public Path path;
    public Paint paint;

    public DrawPath(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }
}
