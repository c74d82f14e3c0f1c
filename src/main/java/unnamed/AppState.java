/*
 * Holds process-wide mutable state as static fields that activities, fragments and adapters read
 * and write directly, with no synchronisation. It also offers screen-size and density helpers and
 * a connectivity check. Every field keeps its value until code resets it or the process ends.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class AppState {

    public static String currentName = null;

    public static int counter = 0;

    public static String pendingName = null;

    public static String pendingUrl = null;

    public static String previousName = null;

    public static int selectedPosition = -1;

    /**
     * PhotoCardAdapter reads this path in its constructor to find which theme is already applied;
     * while it is null, no card gets the selected mark.
     */
    public static String themeFilePath = null;

    public static long lastSyncTime = 0;

    public static long lastCheckTime = 0;

    public static boolean flagOne = false;

    public static boolean flagTwo = true;

    public static ArrayList<Integer> selectedIndexes = new ArrayList<>();

    public static ArrayList<ThemeGroup> themeGroups = new ArrayList<ThemeGroup>();

    public static ArrayList<PhotoGroup> photoGroups = new ArrayList<PhotoGroup>();

    public static ArrayList<String> names = new ArrayList<String>();

    public static ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();

    public static ArrayList<FontItem> fontItems = new ArrayList<>();

    public static ArrayList<StickerItem> stickerItems = new ArrayList<>();

    public static ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();

    public static ArrayList<ThemeInfo> instagramPhotos = new ArrayList<ThemeInfo>();

    public static int currentIndex = 0;

    public static String lastError;

    public static boolean isFromDrawer = false;

    /**
     * Reads the system Resources display metrics, so it needs no Context; getScreenHeight below
     * works the same way.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Multiplies by the display density and truncates toward zero. At density 2.0, 8 dp gives 16
     * px; at density 1.5, 5 dp gives 7.5, which becomes 7.
     */
    public static int dpToPx(int dp) {
        return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns false when the service is missing or any exception occurs. A network that is still
     * connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobileNetworkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetworkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Mobile is checked first and Wi-Fi only as a fallback, so if either one is up or
                // coming up, the result is true.
                if (mobileNetworkInfo != null
                        && mobileNetworkInfo.isConnectedOrConnecting()) {
                    isAvailable = true;
                } else if (wifiNetworkInfo != null
                        && wifiNetworkInfo.isConnectedOrConnecting()) {
                    isAvailable = true;
                }
            }
            return isAvailable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
