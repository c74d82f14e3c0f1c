package unnamed;

/**
 * The audio file extensions that the device audio list offers (AudioSelectFragment matches
 * "%.<ext>" against the file path): formats that both the preview player and the encoder read.
 */
public class AudioExtensions {

    private static final String[] EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "wav", "amr", "flac"};

    public static String[] getExtensions() {
        return EXTENSIONS;
    }
}
