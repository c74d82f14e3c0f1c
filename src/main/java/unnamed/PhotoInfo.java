package unnamed;

/**
 * A photo chosen for the video, as a row of the image database: its running index, gallery image
 * id, uri or file path, crop index, order position and whether it came from the web or is a file.
 */
public class PhotoInfo {
    public int cropIndex;
    public int imageId;
    public String path;
    public int position;
    public boolean fromWeb;
    public int imageIndex;
    public boolean isFile;

    public int getImageIndex() {
        return imageIndex;
    }

    public int getImageId() {
        return imageId;
    }

    public String getPath() {
        return path;
    }

    public int getCropIndex() {
        return cropIndex;
    }

    public boolean isFromWeb() {
        return fromWeb;
    }

    public boolean isFile() {
        return isFile;
    }

    public int getPosition() {
        return position;
    }
}
