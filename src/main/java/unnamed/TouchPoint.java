package unnamed;

/**
 * A touch position in pixels.
 */
public class TouchPoint {
    public int x;
    public int y;

    public TouchPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
