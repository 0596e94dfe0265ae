/*
 * Stand-in for the Dropbox SDK's upload error (UploadErrorException): another file already at the path in the
 * local folder.
 */
package b.a.a.y.e;

public class b0 extends b.a.a.g_2 {

    public b0(String message) {
        super(message);
    }
}
