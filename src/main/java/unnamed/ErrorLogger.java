package unnamed;

import android.util.Log;

/**
 * Logs an exception and keeps its text in AppState.lastError.
 */
public class ErrorLogger {

    public static void log(Exception ex) {
        AppState.lastError = ex.toString();
        Log.e("AnniversaryVideo", AppState.lastError, ex);
    }
}
