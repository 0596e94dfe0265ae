/*
 * Keeps one process-wide client built from a base URL and key; the first init call creates it, and
 * getClient throws until that has happened.
 */
package com.obtanor.android.mobilebiz.ui;

public class ApiClientHolder {
    private static b.a.a.y.a_2 client;

    public static void init(String apiKey,String apiBaseUrl) {
        // Later init calls keep the first client, whatever arguments they pass.
        if (client == null) {
            b.a.a.i.b_2 builder = b.a.a.i.a(apiBaseUrl);
            builder.a(new b.a.a.u.b_2(b.a.a.u.b_2.a()));
            b.a.a.i conn = builder.a();
            client = new b.a.a.y.a_2(conn, apiKey);
        }
    }

    public static b.a.a.y.a_2 getClient() {
        if (client == null) throw new IllegalStateException("Client not initialized.");
        return client;
    }
}
