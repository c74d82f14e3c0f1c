package unnamed;

import java.util.ArrayList;

/**
 * A group of theme images; an item with position >= 0 is selected in that order.
 */
public class ThemeGroup {
    public ArrayList<Item> items = new ArrayList<>();
    public int status;

    public static class Item {
        public int position = -1;
        public android.net.Uri uri;
    }
}
