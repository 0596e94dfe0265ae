/*
 * Stand-in for a URL-encoded form body of the app's uploads and its builder; hands on to OkHttp (okhttp3.FormBody).
 */
package f;

import okhttp3.FormBody;

public class p extends a0 {

    p(FormBody body) {
        super(body);
    }

    /**
     * Builds a form body.
     */
    public static class a_2 {

        private final FormBody.Builder builder = new FormBody.Builder();

        /**
         * Adds a field.
         */
        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /**
         * Returns the body.
         */
        public p a() {
            return new p(builder.build());
        }
    }
}
