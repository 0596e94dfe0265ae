/*
 * Stand-in for the Dropbox SDK's OkHttp requestor (OkHttp3Requestor); holds the OkHttp client it is given.
 * The local-folder stand-ins make no HTTP calls, so the client is only kept.
 */
package b.a.a.u;

import okhttp3.OkHttpClient;

public class b_2 {

    private final OkHttpClient client;

    public b_2(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Returns a new HTTP client with default settings.
     */
    public static OkHttpClient a() {
        return new OkHttpClient();
    }

    /**
     * Returns the HTTP client this requestor holds.
     */
    public OkHttpClient getClient() {
        return client;
    }
}
