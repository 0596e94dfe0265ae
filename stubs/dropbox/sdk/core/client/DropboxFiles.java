/*
 * Stand-in for the Dropbox SDK's file requests (DbxUserFilesRequests: download, list folder, create folder,
 * upload) returned by b.a.a.y.b_2.b() and DropboxClient.files(); works on the local folder (see DropboxFolder).
 */
package dropbox.sdk.core.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import b.a.a.g_2;
import b.a.a.y.e.j;
import b.a.a.y.e.s;
import b.a.a.y.e.w;

public class DropboxFiles {

    private final String token;

    public DropboxFiles(String token) {
        this.token = token;
    }

    /**
     * Creates the folder at the given path, with any missing parents.
     */
    public w a(String path) throws g_2 {
        DropboxFolder.checkToken(token);
        File folder = DropboxFolder.resolve(path);
        if (folder.exists()) {
            throw new g_2("path/conflict/folder: " + path);
        }
        if (!folder.mkdirs()) {
            throw new g_2("Cannot create folder " + path);
        }
        return new w(folder.getName(), DropboxFolder.displayPath(path));
    }

    /**
     * Starts downloading the file at the given path; throws j when there is no such file.
     */
    public DropboxDownload b(String path) throws j, g_2 {
        DropboxFolder.checkToken(token);
        File file = DropboxFolder.resolve(path);
        if (!file.isFile()) {
            throw new j("path/not_found: " + path);
        }
        try {
            return new DropboxDownload(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new j("path/not_found: " + path);
        }
    }

    /**
     * Starts downloading the file at the given path; throws j when there is no such file.
     */
    public DropboxDownload download(String path) throws j, g_2 {
        return b(path);
    }

    /**
     * Lists the files and folders directly inside the folder at the given path, by name; null when the
     * folder does not exist.
     */
    public s c(String path) throws g_2 {
        DropboxFolder.checkToken(token);
        File folder = DropboxFolder.resolve(path);
        File[] children = folder.listFiles();
        // A missing folder gives null here, whereas the SDK's listFolder throws
        // ListFolderErrorException; all entries come back at once, with no cursor or paging.
        if (!folder.isDirectory() || children == null) {
            return null;
        }
        // Entries are sorted by local file name; Dropbox promises no entry order.
        Arrays.sort(children);
        String parent = DropboxFolder.displayPath(path);
        List<w> entries = new ArrayList<w>();
        for (File child : children) {
            entries.add(new w(child.getName(), parent + "/" + child.getName()));
        }
        return new s(entries);
    }

    /**
     * Starts an upload to the given path.
     */
    public DropboxUpload d(String path) throws g_2 {
        DropboxFolder.checkToken(token);
        return new DropboxUpload(DropboxFolder.resolve(path), DropboxFolder.displayPath(path));
    }
}
