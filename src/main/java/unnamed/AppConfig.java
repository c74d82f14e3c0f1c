package unnamed;

/******************************************************************************************
 * APP CONFIG
 **/
public class AppConfig {
    /**
     * Process-wide static state. The image loader is set from bas.a() once, when this class loads.
     */
    public static boolean initialized = false;
    public static boolean validated = false;
    public static int version = 0;
    public static bas imageLoader = bas.a();
    public static String appPackageName;
    public static String[] appNames;
}
