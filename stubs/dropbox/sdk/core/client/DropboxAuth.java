/*
 * Stand-in for the Dropbox SDK's auth requests (DbxUserAuthRequests: token revoke) returned by b.a.a.y.b_2.a();
 * records the token as revoked in the local-folder setup (see DropboxFolder).
 */
package dropbox.sdk.core.client;

import b.a.a.g_2;

public class DropboxAuth {

    private final String token;

    public DropboxAuth(String token) {
        this.token = token;
    }

    /**
     * Revokes the client's access token.
     */
    public void a() throws g_2 {
        // Marks the token revoked locally; no server call.
        DropboxFolder.revoke(token);
    }
}
