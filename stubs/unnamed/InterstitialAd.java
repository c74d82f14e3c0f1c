// Stand-in for the Google Mobile Ads interstitial (ads are not rebuilt): no ad is ever loaded.
package unnamed;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Ads are not rebuilt: the request is dropped and nothing gets loaded. */
    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "no ads in this build (unit " + adUnitId + ")");
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
    }

    /** Nothing is ever loaded, so nothing is shown and the listener is not called. */
    public void show() {
        Log.i("InterstitialAd", "show() without a loaded ad");
    }
}
