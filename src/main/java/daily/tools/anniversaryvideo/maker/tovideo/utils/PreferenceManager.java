/*
 * Holds the app's settings and counters in one private SharedPreferences file, read and written
 * through static methods. setContext keeps the application context and opens the file; init
 * reopens it from that saved context, and load opens it only when no preferences object exists
 * yet. Every getter and setter goes through the static prefs field, so the file must be opened
 * before any of them is called. Each setter uses its own editor and apply(), so memory updates at
 * once and the disk write happens in the background.
 */
package daily.tools.anniversaryvideo.maker.tovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The app's saved settings and counters, kept in SharedPreferences. AnniversaryApp hands over the
 * application context when the process starts; init() and load() open the preferences from it.
 */
public class PreferenceManager {

    private static final String PREFS_NAME = "anniversary_video_prefs";
    private static Context appContext;
    private static SharedPreferences prefs;

    /**
     * Only the application context is kept, so a static reference to the context passed in, such
     * as an activity, does not outlive it.
     */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
        init();
    }

    /**
     * appContext is read here, so setContext must have run first. Calling init again replaces
     * prefs with a fresh handle on the same file.
     */
    public static void init() {
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This does nothing when prefs is already set, so it is cheap to call at the start of any
     * screen.
     */
    public static void load() {
        if (prefs == null) {
            init();
        }
    }

    private static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * A missing key reads as "" rather than null, so callers can test for an empty string.
     */
    private static String getString(String key) {
        return prefs.getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as false.
     */
    private static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getActionBarSize() {
        return getInt("action_bar_size", 0);
    }

    /**
     * getPreviewSize and getCanvasSize both read this key, so one call sizes both squares. For
     * example, 1080 gives a 1080 by 1080 preview and canvas. Until it is set, both read 0.
     */
    public static void setScreenWidth(int width) {
        putInt("screen_width", width);
    }

    /** The preview is a square as wide as the saved screen width. */
    public static int getPreviewSize() {
        return getInt("screen_width", 0);
    }

    /** The editor's canvas is a square as wide as the saved screen width. */
    public static int getCanvasSize() {
        return getInt("screen_width", 0);
    }

    /** "portrait" unless something stores "landscape"; nothing in the app does. */
    public static String getOrientation() {
        return prefs.getString("orientation", "portrait");
    }

    public static void setSelectedTheme(int theme) {
        putInt("selected_theme", theme);
    }

    public static void setSelectedMusic(int music) {
        putInt("selected_music", music);
    }

    public static void setSelectedFrame(int frame) {
        putInt("selected_frame", frame);
    }

    /**
     * A null Boolean cannot be unboxed for putBoolean, so the argument must not be null.
     */
    public static void setEditMode(Boolean editMode) {
        putBoolean("edit_mode", editMode);
    }

    public static boolean isAudioSelected() {
        return getBoolean("audio_selected");
    }

    public static void setAudioSelected(boolean selected) {
        putBoolean("audio_selected", selected);
    }

    public static void setStoryState(int state) {
        putInt("story_state", state);
    }

    public static int getCounter() {
        return getInt("counter", 0);
    }

    public static void setCounter(int counter) {
        putInt("counter", counter);
    }

    public static int getImageCounter() {
        return getInt("image_counter", 0);
    }

    public static void setImageCounter(int counter) {
        putInt("image_counter", counter);
    }

    public static int getAlbumState() {
        return getInt("album_state", 0);
    }

    public static void setAlbumState(int state) {
        putInt("album_state", state);
    }

    public static int getNextSelectionNumber() {
        return getInt("next_selection_number", 0);
    }

    public static void setNextSelectionNumber(int number) {
        putInt("next_selection_number", number);
    }

    /**
     * When no colour has been stored, this returns opaque black.
     */
    public static int getBackgroundColor() {
        return getInt("background_color", Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        putInt("background_color", color);
    }

    public static void setInstagramAccessToken(String token) {
        putString("instagram_access_token", token);
    }

    public static String getInstagramUserName() {
        return getString("instagram_user_name");
    }

    public static String getDropboxAccessToken() {
        return getString("dropbox_access_token");
    }

    public static void setDropboxAccessToken(String token) {
        putString("dropbox_access_token", token);
    }

    public static String getDropboxUserName() {
        return getString("dropbox_user_name");
    }

    public static void setDropboxUserName(String name) {
        putString("dropbox_user_name", name);
    }

    public static boolean isDropboxLoggedIn() {
        return getBoolean("dropbox_logged_in");
    }

    public static void setDropboxLoggedIn(boolean loggedIn) {
        putBoolean("dropbox_logged_in", loggedIn);
    }
}
