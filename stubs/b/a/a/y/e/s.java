/*
 * Stand-in for the Dropbox SDK's folder listing (ListFolderResult) of the local folder.
 */
package b.a.a.y.e;

import java.util.List;

public class s {

    private final List<w> entries;

    public s(List<w> entries) {
        this.entries = entries;
    }

    /**
     * Returns the entries of the folder (a list the caller may reorder).
     */
    public List<w> a() {
        return entries;
    }
}
