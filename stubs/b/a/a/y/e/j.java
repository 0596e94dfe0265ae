/*
 * Stand-in for the Dropbox SDK's download error (DownloadErrorException): no file at the path in the local folder.
 */
package b.a.a.y.e;

public class j extends b.a.a.g_2 {

    public j(String message) {
        super(message);
    }
}
