/*
 * Stand-in for the Dropbox SDK's base error (DbxException) the app catches after every Dropbox call; thrown by
 * the local-folder stand-ins (see dropbox.sdk.core.client.DropboxFolder).
 */
package b.a.a;

public class g_2 extends Exception {

    public g_2(String message) {
        super(message);
    }

    public g_2(String message, Throwable cause) {
        super(message, cause);
    }
}
