package daily.tools.anniversaryvideo.maker;

import android.app.Application;

import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

/**
 * Hands the application context to PreferenceManager before any screen reads a setting.
 */
public class AnniversaryApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.setContext(this);
    }
}
