/*
 * Stand-in for the Dropbox SDK's uploader (UploadUploader) returned by an upload request; writes the file into
 * the local folder (see DropboxFolder). Like Dropbox's default "add" mode, an existing file with other content is
 * a conflict (b0) and one with the same content is left as it is.
 */
package dropbox.sdk.core.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import b.a.a.g_2;
import b.a.a.y.e.b0;
import b.a.a.y.e.w;

public class DropboxUpload {

    private final File target;
    private final String path;

    DropboxUpload(File target, String path) {
        this.target = target;
        this.path = path;
    }

    /**
     * Uploads at most limit bytes of the stream to the target path, creating missing parent folders.
     */
    public w a(InputStream in, long limit) throws b0, g_2, IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new g_2("Cannot create folder for " + path);
        }
        File temp = new File(parent, target.getName() + ".upload");
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            long left = limit;
            int read;
            // No size cap here; Dropbox's single-call upload refuses files over 150 MB, which need
            // an upload session instead.
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            out.close();
        }
        if (target.exists()) {
            boolean same = sameContent(temp, target);
            temp.delete();
            if (!same) {
                throw new b0("path/conflict/file: " + path);
            }
        } else if (!temp.renameTo(target)) {
            temp.delete();
            throw new g_2("Cannot write " + path);
        }
        return new w(target.getName(), path);
    }

    /**
     * Tells whether two files hold the same bytes.
     */
    private static boolean sameContent(File a, File b) throws IOException {
        if (a.length() != b.length()) {
            return false;
        }
        InputStream ia = new BufferedInputStream(new FileInputStream(a));
        InputStream ib = new BufferedInputStream(new FileInputStream(b));
        try {
            int ca;
            do {
                ca = ia.read();
                if (ca != ib.read()) {
                    return false;
                }
            } while (ca != -1);
            return true;
        } finally {
            ia.close();
            ib.close();
        }
    }
}
