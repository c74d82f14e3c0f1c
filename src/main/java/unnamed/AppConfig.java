package unnamed;

import com.nostra13.universalimageloader.core.ImageLoader;

/******************************************************************************************
 * APP CONFIG
 **/
public class AppConfig {
    /**
     * Process-wide static state. The image loader is set from ImageLoader.getInstance() once, when this class loads.
     */
    public static boolean initialized = false;
    public static boolean validated = false;
    public static int version = 0;
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    public static String appPackageName;
    public static String[] appNames;
}
