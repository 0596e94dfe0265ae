/*
 * Stand-in for the Dropbox client type the CSV import names (no such class is served); base of b.a.a.y.b_2.
 * Works against the local folder described in DropboxFolder.
 */
package dropbox.sdk.core.client;

public abstract class DropboxClient {

    /**
     * Returns the file requests (download, list, create folder, upload).
     */
    public abstract DropboxFiles files();
}
