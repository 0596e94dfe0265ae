/*
 * Stand-in for the headers of an HTTP response of the app's uploads; hands on to OkHttp (okhttp3.Headers).
 */
package f;

import java.util.Set;

import okhttp3.Headers;

public class r {

    private final Headers headers;

    r(Headers headers) {
        this.headers = headers;
    }

    /**
     * Returns the header names.
     */
    public Set<String> a() {
        return headers.names();
    }

    /**
     * Returns the last value of the named header, or null.
     */
    public String a(String name) {
        return headers.get(name);
    }
}
