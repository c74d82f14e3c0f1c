package unnamed;

/**
 * needsDownload means thumbnailPath still holds a server URL rather than a file path.
 */
public class ThemeItem{
    public String name;
    public boolean needsDownload = false;
    public String thumbnailPath;
}
