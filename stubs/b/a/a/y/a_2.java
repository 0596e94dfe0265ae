/*
 * Stand-in for the Dropbox SDK's user client (DbxClientV2) the app builds from request settings and an access
 * token; works against the local folder described in dropbox.sdk.core.client.DropboxFolder.
 */
package b.a.a.y;

import dropbox.sdk.core.client.DropboxAuth;
import dropbox.sdk.core.client.DropboxFiles;

public class a_2 extends b_2 {

    private final b.a.a.i config;

    /**
     * A client for the given settings and access token.
     */
    public a_2(b.a.a.i config, String token) {
        super(token, new DropboxAuth(token), new DropboxFiles(token));
        this.config = config;
    }

    /**
     * Returns the request settings the client was built with.
     */
    public b.a.a.i getRequestConfig() {
        return config;
    }
}
