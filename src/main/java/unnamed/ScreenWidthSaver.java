/*
 * Stores the device screen width from AppState in preferences, capped at 1080; for example, 1440
 * is stored as 1080 and 720 as 720.
 */
package unnamed;

import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

public class ScreenWidthSaver {
    public static void saveScreenWidth(int nWidth) {
        int width = AppState.getScreenWidth();
        if (width >= 1080) {
            PreferenceManager.setScreenWidth(1080);
        } else {
            PreferenceManager.setScreenWidth(width);
        }
    }
}
