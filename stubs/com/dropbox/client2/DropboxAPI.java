// Stand-in for the Dropbox client2 SDK (sign-in is not rebuilt): account info without a server.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

public class DropboxAPI<S extends AndroidAuthSession> {

    /** Test hook: the display name of the signed-in account; null (the default) = no account. */
    public static String signedInAs;

    public static class Account {
        public final String displayName;

        Account(String displayName) {
            this.displayName = displayName;
        }
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /** The account of the session's token; throws when the session holds none or no account is set. */
    public Account accountInfo() throws DropboxException {
        if (session.getOAuth2AccessToken() == null || signedInAs == null)
            throw new DropboxException("not signed in");
        return new Account(signedInAs);
    }
}
