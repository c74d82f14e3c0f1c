/*
 * Holds one gallery album's name, id, uri, photo list and count.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

public class AlbumInfo {
    public String name;
    public ArrayList<GalleryPhoto> photos;
    public int photoCount;
    public String albumId;
    public Uri uri;
}
