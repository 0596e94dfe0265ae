/*
 * Stand-in for the Dropbox SDK's file or folder entry (Metadata) of the local folder.
 */
package b.a.a.y.e;

public class w {

    private final String name;
    private final String pathDisplay;

    public w(String name, String pathDisplay) {
        this.name = name;
        this.pathDisplay = pathDisplay;
    }

    /**
     * Returns the entry's name.
     */
    public String a() {
        return name;
    }

    /**
     * Returns the entry's full path, e.g. "/folder/name".
     */
    public String b() {
        return pathDisplay;
    }
}
