// Stand-in for the Dropbox client2 SDK (sign-in is not rebuilt): the access types.
package com.dropbox.client2.session;

public interface Session {

    enum AccessType { DROPBOX, APP_FOLDER }
}
