/*
 * Stand-in for the Dropbox SDK's request settings (DbxRequestConfig) and their builder; the local-folder
 * stand-ins keep the client name and HTTP requestor given, as nothing goes over the network.
 */
package b.a.a;

public class i {

    private final String clientIdentifier;
    private final b.a.a.u.b_2 requestor;

    private i(String clientIdentifier, b.a.a.u.b_2 requestor) {
        this.clientIdentifier = clientIdentifier;
        this.requestor = requestor;
    }

    /**
     * Starts settings for the app with the given client name.
     */
    public static b_2 a(String clientIdentifier) {
        return new b_2(clientIdentifier);
    }

    /**
     * Returns the client name the settings were made for.
     */
    public String getClientIdentifier() {
        return clientIdentifier;
    }

    /**
     * Returns the HTTP requestor given to the builder (null when none was given).
     */
    public b.a.a.u.b_2 getRequestor() {
        return requestor;
    }

    /**
     * Builds request settings.
     */
    public static class b_2 {

        private final String clientIdentifier;
        private b.a.a.u.b_2 requestor;

        b_2(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        /**
         * Sets the HTTP requestor.
         */
        public b_2 a(b.a.a.u.b_2 requestor) {
            this.requestor = requestor;
            return this;
        }

        /**
         * Returns the settings.
         */
        public i a() {
            return new i(clientIdentifier, requestor);
        }
    }
}
