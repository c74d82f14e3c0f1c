package unnamed;

/**
 * Image entry with its size, orientation, lock state and selection state.
 */
public class PhotoInfo {
    public int index;
    public int width;
    public String path;
    public int height;
    public boolean locked;
    public int orientation;
    public boolean selected;

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getHeight() {
        return height;
    }
}
