/*
 * Holds one gallery image or video; selectionNumber starts at -1.
 */
package unnamed;

import android.net.Uri;

public class GalleryPhoto {

    public int imageId;
    public Uri uri;
    public Boolean isVideo;
    public Integer duration;
    public int width;

    public int selectionNumber = -1;
}
