/*
 * Stand-in for the HTTP client of the app's uploads (PDF service, cloud files); hands on to OkHttp (okhttp3.OkHttpClient).
 */
package f;

import okhttp3.OkHttpClient;

public class w {

    final OkHttpClient client;

    /**
     * A client with OkHttp's default settings.
     */
    public w() {
        this(new OkHttpClient());
    }

    public w(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Prepares the given request to be run.
     */
    public e a(z request) {
        return new e(client.newCall(request.request));
    }

    /**
     * Returns the wrapped OkHttp client.
     */
    public OkHttpClient getClient() {
        return client;
    }
}
