/*
 * Stand-in for the Dropbox SDK's client base (DbxClientV2Base): auth, file and account requests. Works against
 * the local folder described in dropbox.sdk.core.client.DropboxFolder, not against Dropbox.
 */
package b.a.a.y;

import java.io.File;

import b.a.a.g_2;
import b.a.a.y.e.w;
import dropbox.sdk.core.client.DropboxAuth;
import dropbox.sdk.core.client.DropboxClient;
import dropbox.sdk.core.client.DropboxFiles;
import dropbox.sdk.core.client.DropboxFolder;

public abstract class b_2 extends DropboxClient {

    private final DropboxAuth auth;
    private final DropboxFiles files;
    private final String token;

    protected b_2(String token, DropboxAuth auth, DropboxFiles files) {
        this.token = token;
        this.auth = auth;
        this.files = files;
    }

    /**
     * Returns the auth requests (token revoke).
     */
    public DropboxAuth a() {
        return auth;
    }

    /**
     * Returns the file requests.
     */
    public DropboxFiles b() {
        return files;
    }

    /**
     * Returns the file requests.
     */
    @Override
    public DropboxFiles files() {
        return files;
    }

    /**
     * Checks the access token and the folder behind the account; returns the folder's entry.
     */
    public w c() throws g_2 {
        DropboxFolder.checkToken(token);
        File root = DropboxFolder.root();
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new g_2("Cannot create the local Dropbox folder " + root);
        }
        return new w(root.getName(), "");
    }
}
