// Stand-in for the Dropbox client2 SDK (sign-in is not rebuilt): a sign-in that reaches no server and fails unless a test grants a token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    /** Test hook: the token a sign-in started from now on is granted; null (the default) = not signed in. */
    public static String grantedToken;

    private String accessToken;
    // the token of the sign-in in progress, if it succeeded
    private String pendingToken;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        // no server is asked, so the app's key and access type are not used
    }

    public void setOAuth2AccessToken(String token) {
        accessToken = token;
    }

    /** Opens no sign-in page: the result is whatever grantedToken says at this moment. */
    public void startOAuth2Authentication(Context context) {
        pendingToken = grantedToken;
    }

    public boolean authenticationSuccessful() {
        return pendingToken != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (pendingToken == null)
            throw new IllegalStateException("Dropbox sign-in did not succeed");
        accessToken = pendingToken;
        pendingToken = null;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }
}
