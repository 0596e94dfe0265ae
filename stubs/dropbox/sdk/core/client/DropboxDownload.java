/*
 * Stand-in for the Dropbox SDK's downloader (DbxDownloader) returned by a download request; reads the file from
 * the local folder (see DropboxFolder).
 */
package dropbox.sdk.core.client;

import java.io.InputStream;

public class DropboxDownload {

    /**
     * No getResult metadata or close(), unlike DbxDownloader.
     */
    private final InputStream in;

    DropboxDownload(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the downloaded file's content.
     */
    public InputStream j() {
        return in;
    }

    /**
     * Returns the downloaded file's content.
     */
    public InputStream getInputStream() {
        return in;
    }
}
