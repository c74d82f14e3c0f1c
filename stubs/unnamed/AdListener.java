// Stand-in for the Google Mobile Ads listener (ads are not rebuilt).
package unnamed;

public class AdListener {

    public void onAdClosed() {
    }
}
