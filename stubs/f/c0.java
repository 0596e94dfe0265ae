/*
 * Stand-in for an HTTP response body of the app's uploads; hands on to OkHttp (okhttp3.ResponseBody).
 */
package f;

import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public class c0 {

    private final ResponseBody body;

    c0(ResponseBody body) {
        this.body = body;
    }

    /**
     * Returns the body's content type, or null when the server sent none.
     */
    public u l() {
        MediaType type = body.contentType();
        return type == null ? null : new u(type);
    }

    /**
     * Returns the body as a stream.
     */
    public InputStream j() {
        return body.byteStream();
    }
}
