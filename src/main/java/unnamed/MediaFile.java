/*
 * Holds a media item's uri, path, name and pixel size.
 */
package unnamed;

import android.net.Uri;

public class MediaFile {
    public Uri uri;
    public String path, name;
    public int width, height;
}
