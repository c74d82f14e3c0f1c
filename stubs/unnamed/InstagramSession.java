// Stand-in for the Instagram sign-in session (not rebuilt): reaches no server and fails unless a test grants a token.
package unnamed;

import android.app.Activity;

public class InstagramSession {

    /** Test hook: the token a sign-in started from now on is granted; null (the default) = not signed in. */
    public static String grantedToken;

    public interface Listener {
        void onSuccess();

        void onFailure(String error);
    }

    private Listener listener;
    private String accessToken;

    public InstagramSession(Activity activity, String clientId, String clientSecret, String redirectUrl,
                            boolean flag1, long value1, long value2, boolean flag2) {
        // nothing is signed in here, so none of these is used
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens no sign-in page: reports at once, onSuccess with grantedToken or onFailure. */
    public void start() {
        if (grantedToken == null) {
            listener.onFailure("not signed in");
        } else {
            accessToken = grantedToken;
            listener.onSuccess();
        }
    }

    /** Ends the session: nothing is reported any more. */
    public void stop() {
        listener = null;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
