/*
 * Stand-in for a multipart form body of the app's uploads and its builder; hands on to OkHttp (okhttp3.MultipartBody).
 */
package f;

import okhttp3.MultipartBody;

public class v extends a0 {

    /** multipart/form-data. */
    public static final u f_3 = new u(MultipartBody.FORM);

    v(MultipartBody body) {
        super(body);
    }

    /**
     * Builds a multipart body.
     */
    public static class a_2 {

        private final MultipartBody.Builder builder = new MultipartBody.Builder();

        /**
         * Sets the multipart type.
         */
        public a_2 a(u type) {
            builder.setType(type.type);
            return this;
        }

        /**
         * Adds a text field.
         */
        public a_2 a(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        /**
         * Adds a file field with the given file name and content.
         */
        public a_2 a(String name, String fileName, a0 body) {
            builder.addFormDataPart(name, fileName, body.body);
            return this;
        }

        /**
         * Returns the body.
         */
        public v a() {
            return new v(builder.build());
        }
    }
}
