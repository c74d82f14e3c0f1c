// Stand-in for the Google Mobile Ads request (ads are not rebuilt): carries nothing.
package unnamed;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
