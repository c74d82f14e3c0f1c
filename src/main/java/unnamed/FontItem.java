package unnamed;

/**
 * A file item; position >= 0 means selected in that order.
 */
public class FontItem {
    public int position = -1;
    public String path;
}
