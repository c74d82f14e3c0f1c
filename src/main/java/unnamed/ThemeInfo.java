package unnamed;

public class ThemeInfo {
    public String name;
    public String imageUrl;
    /**
     * Starts at -1, which means no selection number has been given yet.
     */
    public int selectionNumber = -1;
}
