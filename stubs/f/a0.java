/*
 * Stand-in for an HTTP request body of the app's uploads; hands on to OkHttp (okhttp3.RequestBody).
 */
package f;

import java.io.File;

import okhttp3.RequestBody;

public class a0 {

    final RequestBody body;

    a0(RequestBody body) {
        this.body = body;
    }

    /**
     * A body holding the given file's content, of the given type.
     */
    public static a0 a(u type, File file) {
        return new a0(RequestBody.create(file, type.type));
    }
}
