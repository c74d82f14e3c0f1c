/*
 * Calls PackageListTask.requestPackageNames directly rather than executing the task, so the SOAP
 * call runs synchronously on the calling thread and returns its array, or null on failure.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

/******************************************************************************************
 * PACKAGE LIST LOADER
 **/
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PackageListLoader {
    static StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    public String[] fetchPackageNames(){
        PackageListTask mListTask = new PackageListTask();
        return mListTask.requestPackageNames();
    }
}
