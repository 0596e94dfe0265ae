/*
 * Part of the local-folder stand-ins for the Dropbox SDK (b.a.a.*, dropbox.sdk.core.client.*): this build can't
 * reach Dropbox, so the app's Dropbox files live in a local folder.
 *
 * Setting: the folder is the absolute path stored under the key "dropbox_local_folder" in the app's default
 * SharedPreferences; when that key is unset, it is <app files dir>/dropbox. A remote path "/a/b" is the file
 * a/b inside that folder. Revoked access tokens are kept under the key "dropbox_local_revoked".
 */
package dropbox.sdk.core.client;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import b.a.a.g_2;

public final class DropboxFolder {

    /** Default SharedPreferences key naming the local folder. */
    public static final String PREF_FOLDER = "dropbox_local_folder";
    /** Default SharedPreferences key holding the revoked access tokens. */
    public static final String PREF_REVOKED = "dropbox_local_revoked";

    /**
     * Returns the app's default preferences.
     */
    private static SharedPreferences prefs() throws g_2 {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            throw new g_2("No application to find the local Dropbox folder");
        }
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Returns the local folder that stands for the Dropbox root.
     */
    public static File root() throws g_2 {
        String folder = prefs().getString(PREF_FOLDER, null);
        if (folder != null && folder.trim().length() > 0) {
            return new File(folder.trim());
        }
        return new File(ActivityThread.currentApplication().getFilesDir(), "dropbox");
    }

    /**
     * Returns the local file for a remote path such as "/a/b" ("" and "/" are the root).
     */
    public static File resolve(String path) throws g_2 {
        String relative = path == null ? "" : path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return relative.length() == 0 ? root() : new File(root(), relative);
    }

    /**
     * Returns a remote path in its display form: a leading "/" and no trailing "/" ("" for the root).
     */
    public static String displayPath(String path) {
        String p = path == null ? "" : path.trim();
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.length() > 0 && !p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    /**
     * Throws when the access token was revoked.
     */
    public static void checkToken(String token) throws g_2 {
        if (token == null || prefs().getStringSet(PREF_REVOKED, new HashSet<String>()).contains(token)) {
            throw new g_2("invalid_access_token");
        }
    }

    /**
     * Records the access token as revoked, so later calls made with it fail.
     */
    public static void revoke(String token) throws g_2 {
        checkToken(token);
        SharedPreferences prefs = prefs();
        Set<String> revoked = new HashSet<String>(prefs.getStringSet(PREF_REVOKED, new HashSet<String>()));
        revoked.add(token);
        prefs.edit().putStringSet(PREF_REVOKED, revoked).commit();
    }
}
