/*
 * Stand-in for an HTTP response of the app's uploads; hands on to OkHttp (okhttp3.Response).
 */
package f;

import okhttp3.Response;

public class b0 {

    private final Response response;

    b0(Response response) {
        this.response = response;
    }

    /**
     * Returns the response body.
     */
    public c0 j() {
        return new c0(response.body());
    }

    /**
     * Returns the response headers.
     */
    public r n() {
        return new r(response.headers());
    }
}
