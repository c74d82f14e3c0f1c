// Stand-in for the Dropbox client2 SDK (sign-in is not rebuilt): a failed Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
