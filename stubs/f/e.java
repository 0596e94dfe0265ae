/*
 * Stand-in for a prepared HTTP call of the app's uploads; hands on to OkHttp (okhttp3.Call).
 */
package f;

import java.io.IOException;

import okhttp3.Call;

public class e {

    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /**
     * Runs the request now and returns its response.
     */
    public b0 execute() throws IOException {
        return new b0(call.execute());
    }
}
