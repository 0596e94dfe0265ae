/*
 * Stand-in for an HTTP request of the app's uploads and its builder; hands on to OkHttp (okhttp3.Request).
 */
package f;

import okhttp3.Request;

public class z {

    final Request request;

    z(Request request) {
        this.request = request;
    }

    /**
     * Builds a request.
     */
    public static class a_2 {

        private final Request.Builder builder = new Request.Builder();

        /**
         * Sets the URL.
         */
        public a_2 b(String url) {
            builder.url(url);
            return this;
        }

        /**
         * Makes it a POST with the given body.
         */
        public a_2 a(a0 body) {
            builder.post(body.body);
            return this;
        }

        /**
         * Returns the request.
         */
        public z a() {
            return new z(builder.build());
        }
    }
}
