/*
 * Runs one request against the sync server per instance and turns the reply into preference
 * updates and one hook call: a constructor starts a SynchTask, runRequest or runSynch post
 * multipart forms through post and send, readStatus and storeLimits record the server's status and
 * limits, and dispatch picks the hook once the request has ended. The per-request state (outcome,
 * message, overLimitType, nextStep) is written during the request and read only by dispatch
 * afterwards. The static helpers share the same path: every preference access goes through prefs,
 * which also refreshes serverHost, appPath and useSelfSignedCert, so post uses whatever the
 * settings held at the last call. The blocking helpers turn failed statuses into exceptions
 * through checkStatus instead of hooks.
 */
package com.obtanor.android.mobilebiz.synch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.SyncCallback;
import com.obtanor.android.mobilebiz.core.UploadRequestBuilder;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.ZipCompressor;
import com.obtanor.android.mobilebiz.errors.ParseException2;
import com.obtanor.android.mobilebiz.errors.SyncException;
import com.obtanor.android.mobilebiz.errors.ValidationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the sync server: the sync preferences (account, token, role, record limits, flags),
 * the blocking file helpers, and one server request per instance. A subclass is created with the
 * request's parameters and overrides the hooks it needs; the constructor starts the request,
 * on a SynchTask for the screens, or on the calling thread for the background service.
 * <p>
 * Server address: {@link #serverHost} (host[:port]) and {@link #appPath} come from the default
 * SharedPreferences keys "sync_server_host", "sync_server_path" and "sync_server_selfsigned"
 * (read again by every call that gets a Context), or else from the Java system properties
 * "mobilebiz.sync.host", "mobilebiz.sync.path" and "mobilebiz.sync.selfsigned". With no host set
 * every request fails as a network error, so the device reads as one that never synced.
 * <p>
 * State: SyncPref.ROLE holds the role JSON of the last login or role change. A device that has
 * never signed in (no LOGGED_IN_ONCE) owns its own data (DeviceHashes.PRIMARY); after a sign-in
 * only the server's role counts. The record limits are the LIMITS_* preferences the server sends;
 * until it sends them no limit is reached.
 * <p>
 * Protocol (all calls are POST over https, multipart/form-data with a Content-Length, to
 * https://host/appPath/...):
 * <ul>
 * <li>Envelope: every request sends requesttype (a RequestType name), acct, authtoken (not on
 * login), device (install id) and devicename, plus its own fields; a File value is sent as a
 * file part, JSON values as their text.</li>
 * <li>"synch": every RequestType. SYNCH_ALL_CHANGES and SYNCHIN_THENRESET are sent in two steps:
 * phase=numbers with pending (the documents waiting for a number; skipped when none), whose reply
 * carries trannos, then phase=changes with lastsynch (ms, blank when never synced) and changes
 * (the changed rows).</li>
 * <li>Replies are JSON (GET_ROLES and INVENTORY_ADD send roles, CHANGE_ROLE role, DOWNLOAD_ALL,
 * DOWNLOAD_FILES and DATAFILE_UPLOAD file): {"status":"ok|error|unauthorized|update|reset|limit|invalid|nocompany",
 * "message", "overlimit":1 customer|2 transaction|3 company, "limits":{"customer"|"transaction"|
 * "company":{"max","count","isover"}}, "authtoken", "role":{"id","type","co","name","sid"},
 * "roles":[...], "permissions", "company", "companyhasdb", "versiondata", "producttype",
 * "next":"download|sync|setup|account" (login), "trannos":[...], "file":id, "full":bool,
 * "synchto":ms}.</li>
 * <li>"synch/file" (id) returns the data file (H::/D:: lines, plain or zipped); "files/dblist"
 * and "files/csvlist" reply {"status","files":[names]}; "files/download" (type, name, company)
 * returns the file; "files/upload/csv" (company, file) and "files/upload/templates" (file,
 * name) reply a status.</li>
 * <li>A file reply that fails comes with a non-200 code and the header mb_status
 * ([Unauthorized], [Update App], [Reset] or [Error]), as the document service does.</li>
 * </ul>
 */
public abstract class SynchManager {

    /** host[:port] of the sync server, without scheme. */
    public static String serverHost = System.getProperty("mobilebiz.sync.host", "");

    /** First path segment of every server URL. */
    public static String appPath = System.getProperty("mobilebiz.sync.path", "mb");

    /** Accept the server's certificate without checking its chain or host name. */
    public static boolean useSelfSignedCert = Boolean.parseBoolean(System.getProperty("mobilebiz.sync.selfsigned", "false"));

    /**
     * Multipart framing uses CRLF line ends; the same constant is both counted into the body
     * length and written, so the Content-Length stays in step with what is sent.
     */
    private static final String LINE_END = "\r\n";

    /**
     * The requests a SynchManager can run; the name is sent as requesttype.
     */
    public enum RequestType {
        /**
         * The constant's name itself is posted, because post sends an Enum value as name();
         * renaming a constant changes the requesttype the server receives.
         */
        LOGIN_AND_SYNCH, SYNCH_ALL_CHANGES, SYNCHIN_THENRESET, DOWNLOAD_ALL, DOWNLOAD_FILES,
        DATAFILE_UPLOAD, LOGO_UPLOAD, GET_ROLES, CHANGE_ROLE, INVENTORY_ADD, REMOVE_TEMPLATE
    }

    /**
     * How a request ended; decides which hook runs.
     */
    private enum Outcome {
        /**
         * Set once per request by readStatus, runRequest, runSynch or fail; ERROR also covers an
         * unknown status and any exception other than SyncFailedException.
         */
        SUCCESS, NETWORK, UNAUTHORIZED, UPDATE, RESET, LIMIT, ERROR, INVALID, NOCOMPANY
    }

    /**
     * Supplies the Context for every request and receives the progress, the messages and the
     * refresh.
     */
    private final SyncCallback ui;
    /**
     * The request's fields; runSynch copies the map before adding its phase fields, so a sync
     * never changes the map passed in, while storeLogin reads acct and email from it.
     */
    private final HashMap<String, Object> params;
    private final String progressMessage;
    private final RequestType requestType;

    /**
     * Written by the request on the worker thread and read by dispatch after the request has
     * ended; null at that point is turned into ERROR.
     */
    private Outcome outcome;
    /**
     * The last server message, overwritten by readStatus on every reply ("" when the reply has
     * none), or the text given to fail; the default hooks show it.
     */
    private String message;
    /**
     * The overlimit number of a limit reply, 0 when the reply lacks it; dispatch hands it to
     * onProgress.
     */
    private int overLimitType;
    /**
     * The login reply's next field; dispatch reads it only for LOGIN_AND_SYNCH when the outcome is
     * SUCCESS.
     */
    private String nextStep;

    /**
     * Starts the request on a SynchTask; the hooks run on the UI thread when it ends. The message
     * is shown while it runs.
     */
    public SynchManager(SyncCallback ui, HashMap<String, Object> params, String progressMessage) {
        this.ui = ui;
        this.params = params;
        this.progressMessage = progressMessage;
        // params must map requesttype to a RequestType value; any other type there makes this cast
        // throw before a request starts.
        this.requestType = (RequestType) params.get("requesttype");
        // The task starts inside the constructor, so doInBackground may call hooks such as
        // getPreferences before the subclass constructor has finished and its fields are assigned;
        // hooks must not depend on them.
        new SynchTask(false).execute();
    }

    /**
     * Starts a login request (LOGIN_AND_SYNCH) on a SynchTask.
     */
    public SynchManager(SyncCallback ui, HashMap params) {
        // Passes a null progress message, which onPreExecute hands to showError as it is and
        // showProgress shows as an empty text.
        this(ui, params, (String) null);
    }

    /**
     * With fromService the request runs to its end on the calling thread (the service's worker
     * thread) before the constructor returns; otherwise it runs on a SynchTask.
     */
    public SynchManager(SyncCallback ui, HashMap<String, Object> params, boolean fromService) {
        this.ui = ui;
        this.params = params;
        // The message is read from resources here, so ui.getContext must already work while this
        // constructor runs.
        this.progressMessage = ui.getContext().getString(R.string.sync_in_progress_msg);
        this.requestType = (RequestType) params.get("requesttype");
        SynchTask task = new SynchTask(fromService);
        if (fromService) {
            // runInline runs every step, including the final dispatch, before this constructor
            // returns, so no hook can see fields the subclass assigns after its super call.
            task.runInline();
        } else {
            task.execute();
        }
    }

    /**
     * Runs the request and reports its progress. Inline tasks (the service) report straight to
     * the callback; the others go through publishProgress to the UI thread.
     */
    public class SynchTask extends AsyncTask<Void, Integer, Void> {

        /**
         * True on the service path, where the task is never executed, so progress goes straight to
         * showProgress on the calling thread.
         */
        private final boolean inline;

        SynchTask(boolean inline) {
            this.inline = inline;
        }

        /**
         * Reports a percentage given as text, e.g. "40".
         */
        public void publishStatus(String percent) {
            int value;
            try {
                // Parses as a double and truncates, so "12.7" reports 12; a null or non-numeric
                // text is dropped without reporting anything.
                value = (int) Double.parseDouble(percent.trim());
            } catch (Exception e) {
                return;
            }
            if (inline) {
                showProgress(value);
            } else {
                publishProgress(value);
            }
        }

        /**
         * Calls the three AsyncTask steps directly on the caller's thread in the order execute
         * would use, with no thread switch before onPostExecute.
         */
        void runInline() {
            onPreExecute();
            doInBackground();
            onPostExecute(null);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress message with 100 through showError at the start of every request.
            ui.showError(progressMessage, 100);
        }

        @Override
        protected Void doInBackground(Void... none) {
            runRequest(this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // publishStatus sends one value per call, so only the first one is read.
            showProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // refresh runs before the hook; with the default onSuccess the callback is refreshed
            // twice after a success.
            ui.refresh();
            dispatch();
        }
    }

    // ---------------------------------------------------------------- hooks

    /** The preferences the sync state is written to. */
    protected abstract SharedPreferences getPreferences();

    /** The server refused the request because a record limit is reached (1 customer, 2 transaction, 3 company). */
    protected abstract void onProgress(int overLimitType);

    /** The request failed with a message for the user. */
    protected void onStatus(String message) {
        // Every default failure hook ends here, so overriding onStatus alone changes how all of
        // them are shown.
        ui.showError(message, null);
    }

    /** The request succeeded. */
    protected void onSuccess() {
        ui.refresh();
    }

    /** The server could not be reached. */
    protected void onNetworkError() {
        // Uses the resource text rather than message, because a server that was never reached sent
        // no message.
        onStatus(ui.getContext().getString(R.string.sync_connect_to_server_failed_msg));
    }

    /** The server requires a newer app; NEEDS_APPUPDATE is already "true". */
    protected void onUpdateRequired() {
        // message holds the text of the update reply as readStatus stored it, which may be "".
        onStatus(message);
    }

    /** The server reset this device's data (licence, quota or a reset elsewhere). */
    protected void onDataReset() {
        onStatus(message);
    }

    /** The session token was refused. */
    protected void onUnauthorized() {
        onStatus(message);
    }

    /** Returns the JSON text of the rows changed since lastSync, or null when nothing changed. */
    protected String formatTimestamp(long lastSync) {
        // The default posts no changes field; a subclass returns the changed rows as JSON text to
        // upload them.
        return null;
    }

    /** Returns the documents waiting for a server number, or null when there are none. */
    protected JSONObject buildOutgoingJson(Long lastSync) {
        // Returning null skips the numbers phase entirely; lastSync arrives as 0 for a device that
        // never synced.
        return null;
    }

    /** Applies the numbers the server gave to the pending documents. */
    protected boolean applyTrannos(JSONArray trannos) {
        // The default accepts only an empty list, so a subclass that returns pending documents
        // must override this or every sync that gets numbers ends in ERROR.
        return trannos.length() == 0;
    }

    /** Receives the roles the server sent. */
    protected boolean applyRoles(JSONArray roles) {
        // Called only when the reply carries roles, so the default accepts any list; returning
        // false turns the request into ERROR.
        return roles != null;
    }

    /** Imports a full data file; from start to end percent. */
    protected boolean onPartialDownload(File file, SynchTask task, int start, int end) {
        // A full import is a delta import with no bounds, so a subclass that overrides only
        // onDeltaDownload has to treat null lastSynch and synchTo as the whole data.
        return onDeltaDownload(file, task, null, null, start, end);
    }

    /** Imports the rows changed between lastSynch and synchTo; from start to end percent. */
    protected boolean onDeltaDownload(File file, SynchTask task, Long lastSynch, Long synchTo, int start, int end) {
        // The default refuses, so any reply carrying a file ends in ERROR unless a subclass
        // imports it.
        return false;
    }

    /** Login: the account is ready and nothing else is to be done. */
    protected void onSyncFinished() {
        // The login hooks fall back to the general ones: the finished, setup, download and sync
        // hooks end in onSuccess, and the failures in onStatus with the server message.
        onSuccess();
    }

    /** Login: the server could not be reached. */
    protected void onConnectFailed() {
        onNetworkError();
    }

    /** Login: wrong email or password. */
    protected void onInvalidCredentials() {
        onUnauthorized();
    }

    /** Login: the account code is unknown. */
    protected void onNoSuchCompany() {
        // Goes through onError to onStatus, so an unknown account code shows the server's message.
        onError();
    }

    /** Login: any other failure. */
    protected void onError() {
        onStatus(message);
    }

    /** Login: the account has no data yet; this device sets it up. */
    protected void onSetupRequired() {
        onSyncFinished();
    }

    /** Login: the account was set up again elsewhere; this device must reset. */
    protected void onAccountSetup() {
        onDataReset();
    }

    /** Login: a message from the server. */
    protected void onMessage(String msg) {
        // Shown with 100 as the percentage, before dispatch runs the next-step hook.
        ui.showMessage(msg, 100);
    }

    /** Login: this device has to download the account's data. */
    protected void openDashboard() {
        onSyncFinished();
    }

    /** Login: this device already holds the data and has to sync. */
    protected void openDashboardAfterSync() {
        onSyncFinished();
    }

    // ---------------------------------------------------------------- request runner

    private void showProgress(int percent) {
        // A null progress message shows as an empty text next to the percentage.
        ui.showMessage(progressMessage != null ? progressMessage : "", percent);
    }

    /**
     * Runs this instance's request to its end and records the outcome; called off the UI thread
     * (or on the service's worker thread).
     */
    private void runRequest(SynchTask task) {
        // The context is taken once for this request; every preference helper below still reads
        // the settings again through prefs.
        Context context = ui.getContext();
        try {
            // Both sync types take the two-phase path; every other type is one post to synch with
            // the params as they are.
            if (requestType == RequestType.SYNCH_ALL_CHANGES || requestType == RequestType.SYNCHIN_THENRESET) {
                runSynch(context, task);
            } else {
                JSONObject reply = send(context, "synch", params);
                // When readStatus returns false it has already recorded the outcome and message,
                // so the request just stops here.
                if (!readStatus(context, reply)) return;
                if (requestType == RequestType.LOGIN_AND_SYNCH) {
                    // A login stores the token, the company data and the next step; other requests
                    // keep only a role, and only when the reply sends one.
                    storeLogin(context, reply);
                } else {
                    storeRole(context, reply);
                }
                // Roles are applied before any file import, so a refused role list stops the
                // request before the download.
                if (reply.has("roles") && !applyRoles(reply.getJSONArray("roles"))) {
                    fail(null);
                    return;
                }
                if (reply.has("file")) {
                    // The data file fills 10 to 95 percent of the progress.
                    task.publishStatus("10");
                    File data = downloadDataFile(context, reply.getString("file"));
                    if (!onPartialDownload(data, task, 10, 95)) {
                        fail(null);
                        return;
                    }
                    // Stored only after the import succeeded, so a failed import leaves the
                    // previous sync point in place.
                    storeSynchTime(reply);
                }
                if (requestType == RequestType.DATAFILE_UPLOAD) {
                    // The upload flag is cleared only when every earlier step has succeeded.
                    getPreferences().edit().putString(SyncPref.NEEDS_DBUPLOAD.getValue(), "false").commit();
                }
                outcome = Outcome.SUCCESS;
            }
        } catch (SyncFailedException e) {
            // Only a failure to reach the server becomes NETWORK; a refused data file (a plain
            // IOException from downloadDataFile), a JSON error or any other exception goes to the
            // generic catch and becomes ERROR with the fallback text.
            outcome = Outcome.NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            fail(null);
        }
    }

    /**
     * The two steps of a sync: numbers for pending documents, then the changes up and the delta
     * (or, for SYNCHIN_THENRESET or a full reply, the whole data) down.
     */
    private void runSynch(Context context, SynchTask task) throws Exception {
        // LAST_SYNCH holds the server's synchto in milliseconds as text; "12345" gives 12345,
        // while blank or unparsable text gives null and counts as never synced.
        String last = getPreferences().getString(SyncPref.LAST_SYNCH.getValue(), "");
        Long lastSynch = null;
        try {
            lastSynch = Long.valueOf(last.trim());
        } catch (NumberFormatException e) {
            lastSynch = null;
        }

        // The hooks get 0 for a device that never synced, while the server gets a blank lastsynch.
        JSONObject pending = buildOutgoingJson(lastSynch == null ? 0L : lastSynch);
        if (pending != null) {
            // The numbers phase posts its own copy of params, so its phase and pending fields do
            // not carry over into the changes post.
            HashMap<String, Object> numbers = new HashMap<String, Object>(params);
            numbers.put("phase", "numbers");
            numbers.put("pending", pending);
            JSONObject reply = send(context, "synch", numbers);
            if (!readStatus(context, reply)) return;
            // A reply without trannos counts as an empty list, which the default applyTrannos
            // accepts.
            JSONArray trannos = reply.has("trannos") ? reply.getJSONArray("trannos") : new JSONArray();
            if (!applyTrannos(trannos)) {
                fail(null);
                return;
            }
        }
        // Progress moves to 10 after the numbers phase, to 25 before the changes post and to 40
        // after it; the import then spans 40 to 95.
        task.publishStatus("10");

        HashMap<String, Object> changes = new HashMap<String, Object>(params);
        changes.put("phase", "changes");
        changes.put("lastsynch", lastSynch == null ? "" : String.valueOf(lastSynch));
        // formatTimestamp gets the same lastSynch as buildOutgoingJson, so both phases select rows
        // against one sync point.
        String changed = formatTimestamp(lastSynch == null ? 0L : lastSynch);
        if (changed != null) {
            changes.put("changes", changed);
        }
        task.publishStatus("25");
        JSONObject reply = send(context, "synch", changes);
        if (!readStatus(context, reply)) return;
        // Only the role is taken from the sync reply here; its limits were already stored by
        // readStatus.
        storeRole(context, reply);
        task.publishStatus("40");

        if (reply.has("file")) {
            File data = downloadDataFile(context, reply.getString("file"));
            // synchto is the upper bound of the delta import; without it the delta gets null as
            // that bound.
            Long synchTo = reply.has("synchto") ? reply.getLong("synchto") : null;
            // The whole data is imported when the device never synced, when a reset was asked for,
            // or when the server marks the file full; for example lastSynch 12345 with full false
            // calls onDeltaDownload(data, task, 12345, synchTo, 40, 95).
            boolean full = lastSynch == null || requestType == RequestType.SYNCHIN_THENRESET
                    || reply.optBoolean("full", false);
            boolean imported = full ? onPartialDownload(data, task, 40, 95)
                    : onDeltaDownload(data, task, lastSynch, synchTo, 40, 95);
            if (!imported) {
                fail(null);
                return;
            }
        }
        // Runs even when no file came back, so LAST_SYNCH advances to synchto (when sent) and the
        // success time is stamped on every ok sync.
        storeSynchTime(reply);
        // DATA_CHANGED is reset only here, after both phases and any import have succeeded.
        getPreferences().edit().putString(SyncPref.DATA_CHANGED.getValue(), "false").commit();
        outcome = Outcome.SUCCESS;
    }

    /**
     * Keeps the given text or the fixed fallback; outcome ERROR selects onError for a login and
     * onStatus for other requests.
     */
    private void fail(String text) {
        outcome = Outcome.ERROR;
        message = (text != null) ? text : "Sync failed";
    }

    /**
     * Reads the status of a reply, stores the limits and flags it carries, and records the
     * outcome of a failed one. Returns true when the status is ok.
     */
    private boolean readStatus(Context context, JSONObject reply) {
        // Limits are stored before the status is checked, so a limit or error reply still updates
        // the limit preferences.
        storeLimits(context, reply);
        // A reply without status counts as error.
        String status = reply.optString("status", "error");
        message = reply.optString("message", "");
        if ("ok".equals(status)) {
            // Any ok reply clears the app-update flag that an earlier update reply set.
            setPref(context, SyncPref.NEEDS_APPUPDATE, "false");
            return true;
        }
        if ("unauthorized".equals(status)) {
            outcome = Outcome.UNAUTHORIZED;
        } else if ("update".equals(status)) {
            setPref(context, SyncPref.NEEDS_APPUPDATE, "true");
            outcome = Outcome.UPDATE;
        } else if ("reset".equals(status)) {
            setPref(context, SyncPref.NEEDS_DATARESET, "true");
            outcome = Outcome.RESET;
        } else if ("limit".equals(status)) {
            // overlimit 1, 2 or 3 names customer, transaction or company; a missing value leaves 0
            // for onProgress.
            overLimitType = reply.optInt("overlimit", 0);
            outcome = Outcome.LIMIT;
        } else if ("invalid".equals(status)) {
            outcome = Outcome.INVALID;
        } else if ("nocompany".equals(status)) {
            outcome = Outcome.NOCOMPANY;
        } else {
            // An unknown status keeps the server's message when it has one, else the fallback
            // text.
            fail(AppUtils.isNotBlank(message) ? message : null);
        }
        return false;
    }

    /**
     * Runs the hook for the recorded outcome.
     */
    private void dispatch() {
        boolean login = requestType == RequestType.LOGIN_AND_SYNCH;
        // A request that recorded nothing is shown as a failure instead of reaching the switch
        // with null, which would throw.
        if (outcome == null) {
            fail(null);
        }
        switch (outcome) {
            case SUCCESS:
                // A login success shows the server's message first, then picks the hook from next;
                // an empty or unknown next falls to onSyncFinished.
                if (login) {
                    if (AppUtils.isNotBlank(message)) onMessage(message);
                    if ("download".equals(nextStep)) openDashboard();
                    else if ("sync".equals(nextStep)) openDashboardAfterSync();
                    else if ("setup".equals(nextStep)) onSetupRequired();
                    else if ("account".equals(nextStep)) onAccountSetup();
                    else onSyncFinished();
                } else {
                    onSuccess();
                }
                break;
            case NETWORK:
                if (login) onConnectFailed(); else onNetworkError();
                break;
            case UNAUTHORIZED:
                if (login) onInvalidCredentials(); else onUnauthorized();
                break;
            // INVALID goes to the login hook for every request type.
            case INVALID:
                onInvalidCredentials();
                break;
            case NOCOMPANY:
                onNoSuchCompany();
                break;
            case UPDATE:
                // For a login an update status goes to onSyncFinished, with NEEDS_APPUPDATE
                // already set to "true" by readStatus.
                if (login) onSyncFinished(); else onUpdateRequired();
                break;
            case RESET:
                if (login) onAccountSetup(); else onDataReset();
                break;
            case LIMIT:
                // The limit type reaches the abstract hook; the matching LIMITS_ISOVER flag was
                // already set by storeLimits.
                onProgress(overLimitType);
                break;
            default:
                if (login) onError(); else onStatus(message);
                break;
        }
    }

    /**
     * Keeps what a login reply tells about the account, the session and this device's role.
     */
    private void storeLogin(Context context, JSONObject reply) throws JSONException {
        SharedPreferences.Editor editor = getPreferences().edit();
        // A reply without authtoken stores an empty token, which later requests then send.
        editor.putString(SyncPref.AUTH_TOKEN.getValue(), reply.optString("authtoken", ""));
        if (reply.has("acct")) {
            editor.putString(SyncPref.ACCOUNT.getValue(), reply.getString("acct"));
        }
        editor.putString(SyncPref.PERMISSIONS.getValue(), reply.optString("permissions", ""));
        editor.putString(SyncPref.COMPANY.getValue(), reply.optString("company", ""));
        editor.putString(SyncPref.COMPANY_HASDB.getValue(), String.valueOf(reply.optBoolean("companyhasdb", false)));
        editor.putString(SyncPref.VERSION_DATA.getValue(), reply.optString("versiondata", ""));
        editor.putString(SyncPref.PRODUCT_TYPE.getValue(), reply.optString("producttype", ""));
        editor.putString(SyncPref.LOGGED_IN.getValue(), "true");
        editor.putString(SyncPref.LOGGED_IN_ONCE.getValue(), "true");
        // The remembered account and email come from the request, not the reply; String.valueOf
        // turns a missing entry into the text "null".
        editor.putString(SyncPref.ACCOUNT_LAST.getValue(), String.valueOf(params.get("acct")));
        editor.putString(SyncPref.EMAIL_LAST.getValue(), String.valueOf(params.get("email")));
        editor.commit();
        // storeRole writes through setPref into the default preferences, where getRole reads it,
        // whatever getPreferences returns.
        storeRole(context, reply);
        // dispatch reads next only when the login ends with SUCCESS.
        nextStep = reply.optString("next", "");
    }

    private void storeRole(Context context, JSONObject reply) throws JSONException {
        // A reply without role leaves the stored role as it was, so getRoleType keeps answering
        // from the previous one.
        if (reply.has("role")) {
            setPref(context, SyncPref.ROLE, reply.getJSONObject("role").toString());
        }
    }

    private void storeSynchTime(JSONObject reply) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // One timestamp fills both time keys, LAST_SYNCH_TIME as a long and
        // LAST_SYNCH_TIME_SUCCESS as its text; LAST_SYNCH itself is the server's synchto, not the
        // device clock.
        long now = System.currentTimeMillis();
        if (reply.has("synchto")) {
            editor.putString(SyncPref.LAST_SYNCH.getValue(), String.valueOf(reply.optLong("synchto")));
        }
        editor.putLong(SyncPref.LAST_SYNCH_TIME.getValue(), now);
        editor.putString(SyncPref.LAST_SYNCH_TIME_SUCCESS.getValue(), String.valueOf(now));
        editor.commit();
    }

    /**
     * Writes the record limits of a reply ("limits") to the limit preferences, and marks the
     * limit named by an over-limit reply as reached.
     */
    private static void storeLimits(Context context, JSONObject reply) {
        JSONObject limits = reply.optJSONObject("limits");
        if (limits != null) {
            storeLimit(context, limits.optJSONObject("customer"), SyncPref.LIMITS_MAX_CUSTOMER,
                    SyncPref.LIMITS_ACTUALCOUNT_CUSTOMER, SyncPref.LIMITS_ISOVER_CUSTOMER);
            storeLimit(context, limits.optJSONObject("transaction"), SyncPref.LIMITS_MAX_TRANSACTION,
                    SyncPref.LIMITS_ACTUALCOUNT_TRANSACTION, SyncPref.LIMITS_ISOVER_TRANSACTION);
            storeLimit(context, limits.optJSONObject("company"), SyncPref.LIMITS_MAX_COMPANY,
                    SyncPref.LIMITS_ACTUALCOUNT_COMPANY, SyncPref.LIMITS_ISOVER_COMPANY);
        }
        // Applied after the limits block, so it wins: a reply with transaction isover false and
        // overlimit 2 leaves LIMITS_ISOVER_TRANSACTION "true". Other values set nothing, and only
        // an explicit isover false ever writes "false".
        int over = reply.optInt("overlimit", 0);
        if (over == 1) setPref(context, SyncPref.LIMITS_ISOVER_CUSTOMER, "true");
        if (over == 2) setPref(context, SyncPref.LIMITS_ISOVER_TRANSACTION, "true");
        if (over == 3) setPref(context, SyncPref.LIMITS_ISOVER_COMPANY, "true");
    }

    private static void storeLimit(Context context, JSONObject limit, SyncPref max, SyncPref count, SyncPref over) {
        if (limit == null) return;
        // Each field is written only when present, and as text: a max of 500 is stored as "500"
        // and read back by getLimitValue.
        if (limit.has("max")) setPref(context, max, limit.optString("max"));
        if (limit.has("count")) setPref(context, count, limit.optString("count"));
        if (limit.has("isover")) setPref(context, over, String.valueOf(limit.optBoolean("isover")));
    }

    /**
     * Fetches the data file named by a reply into the download cache, unzipping it when it is a
     * zip; returns the file of H::/D:: lines.
     */
    private File downloadDataFile(Context context, String id) throws SyncFailedException, IOException {
        // The envelope comes from this request's params rather than the preferences; a missing
        // entry is null and is left out of the post.
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("acct", params.get("acct"));
        fields.put("authtoken", params.get("authtoken"));
        fields.put("device", params.get("device"));
        fields.put("devicename", params.get("devicename"));
        fields.put("id", id);
        // The same cache file serves every download and export and is overwritten each time.
        File cache = getDownloadCacheFile(context);
        String status = sendForFile(context, "synch/file", fields, cache);
        if (status != null) {
            throw new IOException("data file refused: " + status);
        }
        // The returned file is either the cache file itself or the unpacked synch-data.txt beside
        // it.
        return unzipIfZipped(context, cache);
    }

    // ---------------------------------------------------------------- preferences

    /**
     * The default SharedPreferences, after taking the server address settings from them.
     */
    private static SharedPreferences prefs(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored host or path replaces the system-property value even when it is blank, and a
        // blank host then makes every post fail as a network error; the self-signed flag changes
        // only when its key exists.
        String host = sp.getString("sync_server_host", null);
        if (host != null) serverHost = host.trim();
        String path = sp.getString("sync_server_path", null);
        if (path != null) appPath = path.trim();
        if (sp.contains("sync_server_selfsigned")) {
            useSelfSignedCert = sp.getBoolean("sync_server_selfsigned", false);
        }
        return sp;
    }

    /** host[:port] of the server that the settings name now. */
    public static String getServerHost(Context context) {
        prefs(context);
        return serverHost;
    }

    /** The stored value, or "" when there is none. */
    public static String getPref(Context context, SyncPref key) {
        return getPrefOrDefault(context, key, "");
    }

    /** The stored value, or defaultValue when there is none. */
    public static String getPrefOrDefault(Context context, SyncPref key, String defaultValue) {
        String value = prefs(context).getString(key.getValue(), null);
        return (value == null) ? defaultValue : value;
    }

    public static void setPref(Context context, SyncPref key, String value) {
        // commit writes synchronously, so the value is stored when this returns.
        prefs(context).edit().putString(key.getValue(), value).commit();
    }

    public static void clearPref(Context context, SyncPref key) {
        prefs(context).edit().remove(key.getValue()).commit();
    }

    public static boolean isAutoSynchEnabled(Context context) {
        // Only the exact text "true" enables it; an unset preference reads as "" and disables it.
        return "true".equals(getPref(context, SyncPref.SYNC_OPTION_AUTO));
    }

    public static void setAutoSynch(Context context, boolean enabled) {
        setPref(context, SyncPref.SYNC_OPTION_AUTO, String.valueOf(enabled));
    }

    // ---------------------------------------------------------------- role

    /**
     * The role the server gave this device at login or on a role change (SyncPref.ROLE), or null
     * when none is stored.
     */
    private static JSONObject getRole(Context context) {
        String role = getPref(context, SyncPref.ROLE);
        // Blank or unreadable JSON is treated as no role.
        if (AppUtils.isBlank(role)) return null;
        try {
            return new JSONObject(role);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The role type (a DeviceHashes value). A device that has never signed in to an account holds
     * only its own data and is its owner (PRIMARY); once it has signed in, the role the server
     * gave governs, and without one the device has no role (""). Never null.
     */
    public static String getRoleType(Context context) {
        JSONObject role = getRole(context);
        if (role == null) {
            // With no stored role, a device whose LOGGED_IN_ONCE is unset gets PRIMARY, and a
            // device that has signed in once gets "".
            return AppUtils.isBlank(getPref(context, SyncPref.LOGGED_IN_ONCE)) ? DeviceHashes.PRIMARY : "";
        }
        return role.optString("type", "");
    }

    /** The server id of the company the role belongs to, or "". */
    public static String getRoleCompany(Context context) {
        JSONObject role = getRole(context);
        return (role == null) ? "" : role.optString("co", "");
    }

    /** The role's display name, or "". */
    public static String getRoleName(Context context) {
        JSONObject role = getRole(context);
        return (role == null) ? "" : role.optString("name", "");
    }

    /**
     * The server id (emp_sid) of the employee this device's role stands for, or "" when there is
     * none; it is written into SQL as a number.
     */
    public static String getRoleEmail(Context context) {
        JSONObject role = getRole(context);
        String sid = (role == null) ? "" : role.optString("sid", "");
        // Only an optional minus sign followed by digits passes: "42" and "-1" are returned, while
        // "42a" or "" give "".
        return sid.matches("-?\\d+") ? sid : "";
    }

    /** Same as getRoleEmail. */
    public static String getEmployeeSid(Context context) {
        return getRoleEmail(context);
    }

    /**
     * The author name for a template: the role's employee "first last" or id, else the account
     * email.
     */
    public static String getEmailFromCodec(Context context, BizDatabase db) {
        String name = "";
        String sid = getRoleEmail(context);
        if (AppUtils.isNotBlank(sid)) {
            // The employee's first and last names are joined and trimmed, and when both are blank
            // the employee id is used; with no sid, no row or a still blank name the account email
            // from EMAIL is returned.
            Cursor c = db.getEmployee(sid);
            if (c.moveToFirst()) {
                name = (AppUtils.getStringColumn(c, "emp_fname") + " " + AppUtils.getStringColumn(c, "emp_lname")).trim();
                if (AppUtils.isBlank(name)) name = AppUtils.getStringColumn(c, "emp_empid");
            }
            // Reached on both the found and the not-found path, so the cursor is closed either
            // way.
            c.close();
        }
        return AppUtils.isNotBlank(name) ? name : getPref(context, SyncPref.EMAIL);
    }

    // ---------------------------------------------------------------- record limits

    /** A limit preference as a number, or null when the server never sent it. */
    public static Integer getLimitValue(Context context, SyncPref key) {
        try {
            // An unset preference is "" and fails to parse, giving null, and a non-integer such as
            // "1.5" gives null too.
            return Integer.valueOf(getPref(context, key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isTransactionLimitReached(Context context) {
        // Compared ignoring case, so "TRUE" also counts; anything else, unset included, means not
        // reached.
        return "true".equalsIgnoreCase(getPref(context, SyncPref.LIMITS_ISOVER_TRANSACTION));
    }

    public static boolean isCustomerLimitReached(Context context) {
        return "true".equalsIgnoreCase(getPref(context, SyncPref.LIMITS_ISOVER_CUSTOMER));
    }

    public static boolean isCompanyLimitReached(Context context) {
        return "true".equalsIgnoreCase(getPref(context, SyncPref.LIMITS_ISOVER_COMPANY));
    }

    // ---------------------------------------------------------------- helpers

    /** Adds the number of rows of the cursor to total. */
    public static long cursorCountPlus(Cursor cursor, long total) {
        return total + cursor.getCount();
    }

    /** The scratch file downloads and exports are written to. */
    public static File getDownloadCacheFile(Context context) {
        // A fixed name in the app's cache directory, shared by its callers and overwritten by the
        // next download or export.
        return new File(context.getCacheDir(), "synch-download");
    }

    /** Adds the envelope fields (account, token, device, device name) to a document request. */
    public static void addAuthParams(UploadRequestBuilder builder, Context context) {
        for (Map.Entry<String, Object> field : authFields(context).entrySet()) {
            // Each value is sent as text; String.valueOf writes a null value as "null".
            builder.addField(field.getKey(), String.valueOf(field.getValue()));
        }
    }

    private static HashMap<String, Object> authFields(Context context) {
        // Calling prefs first refreshes the server settings, and a new map is built on every call,
        // so callers can add their own fields to it.
        SharedPreferences sp = prefs(context);
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("acct", getPref(context, SyncPref.ACCOUNT));
        fields.put("authtoken", getPref(context, SyncPref.AUTH_TOKEN));
        fields.put("device", InstallIdStore.getInstallId(context));
        fields.put("devicename", AppUtils.getDeviceAlias(sp));
        return fields;
    }

    /**
     * Opens an https connection; with selfSigned the server's certificate and host name are not
     * checked (a server with a self-signed certificate).
     */
    public static HttpsURLConnection openConnection2(Context context, String url, boolean selfSigned) throws IOException {
        prefs(context);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        // 30 seconds to connect and 120 seconds per read; a read that waits longer fails, and post
        // reports it as a network error.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        if (selfSigned) {
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                conn.setSSLSocketFactory(ssl.getSocketFactory());
                conn.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Exception e) {
                // A failure while setting up the TLS context surfaces as an IOException, which
                // post turns into SyncFailedException.
                throw new IOException(e);
            }
        }
        return conn;
    }

    /**
     * Posts the fields as multipart/form-data to https://serverHost/appPath/path and returns the
     * open connection with the response pending.
     */
    private static HttpsURLConnection post(Context context, String path, Map<String, Object> fields)
            throws SyncFailedException {
        prefs(context);
        // Checked before any connection is opened, so a device with no server configured fails at
        // once as NETWORK.
        if (AppUtils.isBlank(serverHost)) {
            throw new SyncFailedException();
        }
        // A random boundary per request keeps it from turning up inside a field's text.
        String boundary = "----synch" + UUID.randomUUID().toString().replace("-", "");
        try {
            // The body is laid out first (text as bytes, files by reference) so that its length
            // is known and it goes out with a Content-Length.
            ArrayList<Object> parts = new ArrayList<Object>();
            // Counts every byte the body will have; a field phase=changes, for example, adds its
            // header bytes, 7 bytes of value and 2 for CRLF, and the closing boundary line is
            // added once after the loop.
            long length = 0;
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                Object value = field.getValue();
                // Null values are left out entirely, so to the server a null field looks the same
                // as an absent one.
                if (value == null) continue;
                String head = "--" + boundary + LINE_END;
                byte[] body = null;
                if (value instanceof File) {
                    head += "Content-Disposition: form-data; name=\"" + field.getKey() + "\"; filename=\"" + ((File) value).getName() + "\"" + LINE_END
                            + "Content-Type: application/octet-stream" + LINE_END + LINE_END;
                } else {
                    // Enums go as name(), so requesttype posts as e.g. SYNCH_ALL_CHANGES; other
                    // values, JSONObjects included, go as toString().
                    String text = (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString();
                    head += "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END;
                    body = text.getBytes("UTF-8");
                }
                byte[] headBytes = head.getBytes("UTF-8");
                parts.add(headBytes);
                length += headBytes.length;
                if (body != null) {
                    parts.add(body);
                    length += body.length;
                } else {
                    parts.add(value);
                    // A file is counted by File.length() now and streamed later, so it must keep
                    // its size until then or the body no longer matches the fixed length.
                    length += ((File) value).length();
                }
                byte[] end = LINE_END.getBytes("UTF-8");
                parts.add(end);
                length += end.length;
            }
            byte[] close = ("--" + boundary + "--" + LINE_END).getBytes("UTF-8");
            parts.add(close);
            length += close.length;

            HttpsURLConnection conn = openConnection2(context, "https://" + serverHost + "/" + appPath + "/" + path, useSelfSignedCert);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Redirects are not followed; a redirect reply reaches send as a non-JSON body and
            // becomes an error status.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            // Streams the body with the Content-Length computed above instead of buffering all of
            // it in memory.
            conn.setFixedLengthStreamingMode(length);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            for (Object part : parts) {
                if (part instanceof File) {
                    InputStream in = new FileInputStream((File) part);
                    AppUtils.copy(in, out);
                    in.close();
                } else {
                    out.write((byte[]) part);
                }
            }
            out.flush();
            out.close();
            // Reading the response code sends the request and waits for the answer, so connection
            // and I/O failures surface inside this try as SyncFailedException rather than in the
            // callers.
            conn.getResponseCode();
            return conn;
        } catch (IOException e) {
            e.printStackTrace();
            throw new SyncFailedException();
        }
    }

    /** Posts and reads the JSON reply. */
    private static JSONObject send(Context context, String path, Map<String, Object> fields) throws SyncFailedException {
        HttpsURLConnection conn = post(context, path, fields);
        try {
            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which can be null,
            // leaving an empty body.
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String body = "";
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                AppUtils.copy(new BufferedInputStream(in), buffer);
                in.close();
                body = buffer.toString("UTF-8");
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // A body that is not JSON, an empty one included, becomes a made-up reply with the
                // status from the mb_status header and the message "HTTP code"; a 401 with header
                // [Unauthorized], for example, yields status unauthorized and message HTTP 401.
                JSONObject reply = new JSONObject();
                reply.put("status", statusFromHeader(conn.getHeaderField("mb_status")));
                reply.put("message", "HTTP " + code);
                return reply;
            }
        } catch (IOException e) {
            throw new SyncFailedException();
        } catch (JSONException e) {
            throw new SyncFailedException();
        } finally {
            // The connection is closed on every path, the parsed ones included.
            conn.disconnect();
        }
    }

    /**
     * Posts and saves a file reply to dest. Returns null when the file arrived, else the reply
     * status (from the mb_status header or the JSON body).
     */
    private static String sendForFile(Context context, String path, Map<String, Object> fields, File dest)
            throws SyncFailedException {
        HttpsURLConnection conn = post(context, path, fields);
        try {
            int code = conn.getResponseCode();
            String header = conn.getHeaderField("mb_status");
            // Only a 200 without an mb_status header counts as the file; a 200 that carries the
            // header is treated as a refusal.
            if (code == HttpsURLConnection.HTTP_OK && header == null) {
                // dest needs a parent directory in its path, because getParentFile is used without
                // a null check.
                dest.getParentFile().mkdirs();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                OutputStream out = new FileOutputStream(dest);
                AppUtils.copy(in, out);
                out.close();
                in.close();
                return null;
            }
            // On this path the status comes only from the header, a missing header gives "error",
            // and the body is not read.
            return statusFromHeader(header);
        } catch (IOException e) {
            throw new SyncFailedException();
        } finally {
            conn.disconnect();
        }
    }

    private static String statusFromHeader(String header) {
        // Looks for the bracketed markers anywhere in the header; it never returns ok or limit.
        if (header == null) return "error";
        if (header.contains("[Unauthorized]")) return "unauthorized";
        if (header.contains("[Update App]")) return "update";
        if (header.contains("[Reset]")) return "reset";
        return "error";
    }

    /**
     * Turns a failed status of a blocking helper into its exception: unauthorized
     * ValidationException, update SyncException (and NEEDS_APPUPDATE), reset or limit
     * ParseException2. Returns true for ok, false for any other error.
     */
    private static boolean checkStatus(Context context, String status)
            throws ValidationException, SyncException, ParseException2 {
        if ("ok".equals(status)) return true;
        if ("unauthorized".equals(status)) throw new ValidationException();
        if ("update".equals(status)) {
            setPref(context, SyncPref.NEEDS_APPUPDATE, "true");
            throw new SyncException();
        }
        if ("reset".equals(status) || "limit".equals(status)) throw new ParseException2();
        // Any other status, error included, returns false without throwing.
        return false;
    }

    private static boolean checkReply(Context context, JSONObject reply)
            throws ValidationException, SyncException, ParseException2 {
        // As in readStatus, the limits are stored even when the status fails.
        storeLimits(context, reply);
        return checkStatus(context, reply.optString("status", "error"));
    }

    /** Returns the first entry of a zip file unpacked next to it, or the file itself when it is not a zip. */
    private static File unzipIfZipped(Context context, File file) throws IOException {
        byte[] magic = new byte[2];
        InputStream head = new FileInputStream(file);
        int n = head.read(magic);
        head.close();
        // Only the two leading bytes P and K are checked; a file shorter than two bytes, an empty
        // one included, is returned unchanged.
        if (n < 2 || magic[0] != 'P' || magic[1] != 'K') {
            return file;
        }
        // A fixed output name, overwritten by every zipped download.
        File out = new File(context.getCacheDir(), "synch-data.txt");
        ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
        try {
            // Only the first entry is unpacked and later entries are ignored; a zip with no entry
            // fails with IOException.
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) throw new IOException("empty data zip");
            OutputStream os = new FileOutputStream(out);
            AppUtils.copy(zip, os);
            os.close();
        } finally {
            zip.close();
        }
        return out;
    }

    private static ArrayList<String> fetchList(Context context, String path)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        JSONObject reply = send(context, path, authFields(context));
        ArrayList<String> names = new ArrayList<String>();
        // A non-ok status that does not throw, such as error, gives an empty list, the same as an
        // account without files.
        if (checkReply(context, reply)) {
            JSONArray files = reply.optJSONArray("files");
            // A reply without files also gives an empty list.
            for (int i = 0; files != null && i < files.length(); i++) {
                names.add(files.optString(i));
            }
        }
        return names;
    }

    /** Names of the database backups kept online for the account. */
    public static ArrayList<String> fetchDbList(Context context, SharedPreferences preferences)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        return fetchList(context, "files/dblist");
    }

    /** Names of the CSV exports kept online for the account. */
    public static ArrayList<String> fetchCsvList(Context context, SharedPreferences preferences)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        return fetchList(context, "files/csvlist");
    }

    /**
     * Downloads an online file into dest: type 1 a named database backup, type 2 all print
     * templates as a zip.
     */
    public static boolean downloadFileByType(Context context, int type, String name, File dest, long companyId)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        HashMap<String, Object> fields = authFields(context);
        fields.put("type", String.valueOf(type));
        fields.put("name", name);
        fields.put("company", String.valueOf(companyId));
        String status = sendForFile(context, "files/download", fields, dest);
        // A refused download never gets ok from checkStatus, so it throws for unauthorized, update
        // or reset and returns false otherwise; a header [Reset], for example, throws
        // ParseException2.
        return (status == null) || checkStatus(context, status);
    }

    /** Keeps a copy of a CSV export online. */
    public static boolean uploadCsv(Context context, long companyId, File file)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        HashMap<String, Object> fields = authFields(context);
        fields.put("company", String.valueOf(companyId));
        // The File value makes post send the CSV as a file part.
        fields.put("file", file);
        return checkReply(context, send(context, "files/upload/csv", fields));
    }

    /** Uploads all print templates (the styles folder) as one zip. */
    public static boolean uploadZip(Context context)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        // The whole styles folder goes up with an empty name, while uploadZipByName sends the
        // folder's own name.
        return uploadTemplates(context, AppUtils.getPrintStylesDir(context), "");
    }

    /** Uploads one template folder as a zip. */
    public static boolean uploadZipByName(Context context, String folderPath)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        File folder = new File(folderPath);
        return uploadTemplates(context, folder, folder.getName());
    }

    private static boolean uploadTemplates(Context context, File folder, String name)
            throws ValidationException, SyncException, ParseException2, SyncFailedException {
        // A fixed name in the cache directory, rebuilt for every upload.
        File zip = new File(context.getCacheDir(), "templates-upload.zip");
        new ZipCompressor().zipDirectory(zip, folder);
        HashMap<String, Object> fields = authFields(context);
        fields.put("name", name);
        fields.put("file", zip);
        try {
            return checkReply(context, send(context, "files/upload/templates", fields));
        } finally {
            // The zip is removed whether the upload succeeds, fails or throws.
            zip.delete();
        }
    }
}
