// Stand-in for the Dropbox client2 SDK (sign-in is not rebuilt): the app's key and secret.
package com.dropbox.client2.session;

public class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
