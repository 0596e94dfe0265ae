/*
 * Stand-in for a media (content) type of the app's uploads; hands on to OkHttp (okhttp3.MediaType).
 */
package f;

import okhttp3.MediaType;

public class u {

    final MediaType type;

    u(MediaType type) {
        this.type = type;
    }

    /**
     * Parses a type such as "image/jpeg".
     */
    public static u a(String type) {
        return new u(MediaType.get(type));
    }

    /**
     * Returns the type as text, e.g. "application/pdf".
     */
    @Override
    public String toString() {
        return type.toString();
    }
}
