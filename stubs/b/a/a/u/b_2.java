/*
 * Stand-in for the Dropbox SDK's OkHttp requestor (OkHttp3Requestor); holds the f.w (OkHttp) client it is given.
 * The local-folder stand-ins make no HTTP calls, so the client is only kept.
 */
package b.a.a.u;

public class b_2 {

    private final f.w client;

    public b_2(f.w client) {
        this.client = client;
    }

    /**
     * Returns a new HTTP client with default settings.
     */
    public static f.w a() {
        return new f.w();
    }

    /**
     * Returns the HTTP client this requestor holds.
     */
    public f.w getClient() {
        return client;
    }
}
