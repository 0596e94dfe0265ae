/*
 * Runs one server request, chosen by the intent's "action" extra, behind a dimmed progress screen
 * and then finishes. onCreate checks several stored and device conditions in turn: a pending app
 * update, a complete stored login, network access, a pending database upload and, for the plain
 * sync action, a running sync service. Any of these can stop onCreate before the layout is set.
 * Each action method builds a HashMap with the account, auth token, install id and device alias
 * plus its own fields, then constructs an anonymous SynchManager whose overridden hooks decide
 * what success, errors, network failure, auth loss and required updates do to this screen. Several
 * actions end through finishWithResult, which routes on the "r_success" or "r_fail" tag. The
 * SyncCallback methods update the status text and progress bar bound in onCreate.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.SyncCallback;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each SynchManager is constructed with this activity as its first argument, so the SyncCallback
 * overrides below (getContext, showError, showMessage, refresh) are reachable through that
 * interface.
 */
public class SynchDirectActivity extends BaseActivity implements SyncCallback {

    /**
     * Both views are bound in onCreate only after every early exit, and every SynchManager is
     * created after that point, so the callback methods never see them unbound on the shown paths.
     */
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Intent extra key read by addInventory; its value is posted unchanged as the "data" field.
     */
    private static final String dataExtraKey = "data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the stored update flag is set, checkAppUpdate has already opened the update flow
        // and finished, so nothing below may run.
        if (checkAppUpdate())
            return;

        // Dim the content behind this window
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Half-dims whatever is behind this window; FLAG_DIM_BEHIND, added next, is what makes the
        // dim amount take effect.
        lp.dimAmount = 0.50f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        String loggedin = SynchManager.getPref(this, SyncPref.LOGGED_IN);
        String role = SynchManager.getPref(this, SyncPref.ROLE);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);
        // All three stored values must be non-blank; if any is missing, the user is sent to log in
        // again and no request is attempted.
        if (AppUtils.isBlank(loggedin) || AppUtils.isBlank(authtoken) || AppUtils.isBlank(role)) {
            AppUtils.markLoggedOutAndRelogin(this);
            return;
        }

        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
            finish();//Failed
            return;
        }

        // Boolean.valueOf is true only for "true" in any letter case, and a missing pref reads as
        // "false". A pending database upload takes priority over whatever action was asked for:
        // sync is started through AppUtils and this screen closes.
        if (Boolean.valueOf(SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_DBUPLOAD, "false"))) {
            AppUtils.startSync(this, 0, true);
            finish();//Failed
            return;
        }

        // The action code picks the request below; r_success and r_fail are routing tags passed to
        // finishWithResult for the matching outcome, not results in themselves.
        final String command = getIntent().getStringExtra("action");
        final String done = getIntent().getStringExtra("r_success");
        final String fail = getIntent().getStringExtra("r_fail");

        // Only action "1" is refused while the background sync service runs; every other action
        // goes ahead regardless.
        if (AppUtils.isSyncServiceRunning(this) && "1".equals(command)) {
            AppUtils.showToast(this, getString(R.string.sync_running_background_msg));
            finish();//Failed
            return;
        }

        setContentView(R.layout.activity_synch_direct);
        statusText = (TextView) findViewById(R.id.text);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // These are separate ifs, but one string can equal at most one code, so at most one
        // request starts; a missing or unknown action leaves the progress layout showing with no
        // request.
        if ("1".equals(command)) {
            startSynch(false, done, fail);
        }
        if ("2".equals(command)) {
            downloadAll(done, fail);
        }
        if ("3".equals(command)) {
            downloadFiles(done, fail);
        }

        if ("9".equals(command)) {
            removeTemplate(done, fail);
        }

        if ("4".equals(command)) {
            uploadLogo(done, fail);
        }
        if ("5".equals(command)) {
            uploadDataFile(done, fail);
        }

        if ("6".equals(command)) {
            getRoles(done, fail);
        }
        if ("7".equals(command)) {
            // Role and company ids are read only for this action; changeRole later parses the
            // company id with Long.valueOf.
            final String role_id = getIntent().getStringExtra("roleid");
            final String company_id = getIntent().getStringExtra("company");
            changeRole(role_id, company_id, done, fail);
        }
        if ("8".equals(command)) {
            addInventory(done, fail);
        }
    }

    /**
     * Posts the "data" extra as an INVENTORY_ADD request for the current company. The roles array
     * passed to applyRoles is kept in the anonymous subclass and, on success, returned to the
     * caller as the "roles" string extra.
     */
    private void addInventory(final String done, final String fail) {
        String data = getIntent().getStringExtra(dataExtraKey);

        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.INVENTORY_ADD);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("company", company.getUserId());
        postMap.put("data", data);

        // The instance is not stored anywhere; the request's outcome reaches this activity only
        // through the hook overrides in this anonymous subclass.
        new SynchManager(this, postMap, getString(R.string.sync_adusting_inventory_msg)) {
            // Written by applyRoles and read by onSuccess, which calls toString on it, so
            // onSuccess relies on applyRoles having supplied an array first.
            private JSONArray updated_roles;

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                // Passing false sets no RESULT_OK, so the caller receives the activity's default
                // result, RESULT_CANCELED.
                finishWithResult(fail, false, null);
            }

            @Override
            protected boolean applyRoles(JSONArray roles) {
                updated_roles = roles;
                return true;
            }

            @Override
            protected void onProgress(int completion) {
                // Hands the reported value to AppUtils.startSynchRecordLimit and closes this
                // screen instead of showing the percentage here.
                AppUtils.startSynchRecordLimit(SynchDirectActivity.this, 4, completion, null);
                finish();
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                Intent data = new Intent();
                data.putExtra("roles", updated_roles.toString());
                finishWithResult(done, true, data);
            }
        };
    }

    /**
     * Sends the "anydata" extra as extrajson in a REMOVE_TEMPLATE request. Both outcomes set
     * RESULT_OK and attach a boolean "success" extra, so the caller reads failure from that extra
     * rather than from the result code; each outcome still routes by its own tag.
     */
    private void removeTemplate(final String done, final String fail) {
        String extrajs = getIntent().getStringExtra("anydata");
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.REMOVE_TEMPLATE);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("extrajson", extrajs);

        new SynchManager(this, postMap, getString(R.string.sync_remove_online_template_msg)) {
            @Override
            protected void onProgress(int completion) {
            }

            @Override
            protected void onStatus(String errorMessage) {
                Intent data = new Intent();
                data.putExtra("success", false);
                finishWithResult(fail, true, data);
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                Intent data = new Intent();
                data.putExtra("success", true);
                finishWithResult(done, true, data);
            }
        };

    }

    /**
     * Fetches the roles for the current company with a GET_ROLES request. As in addInventory, the
     * array given to applyRoles is returned on success as the "roles" extra. Progress reports are
     * ignored, so the screen stays open until success or failure.
     */
    private void getRoles(final String done, final String fail) {
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.GET_ROLES);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("company", company.getUserId());

        new SynchManager(this, postMap, getString(R.string.sync_getting_roles_msg)) {
            private JSONArray updated_roles;

            @Override
            protected void onProgress(int completion) {
            }

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                finishWithResult(fail, false, null);
            }

            @Override
            protected boolean applyRoles(JSONArray roles) {
                updated_roles = roles;
                return true;
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                Intent data = new Intent();
                data.putExtra("roles", updated_roles.toString());
                finishWithResult(done, true, data);
            }
        };
    }

    /**
     * Backs up the local database using the stored "backup_tag" (null when unset) and uploads the
     * resulting file, together with the company name and address, as a DATAFILE_UPLOAD request.
     * The backup is taken before the request map is built, so a failed backup still reaches the
     * request with whatever file backupDatabase returns.
     */
    private void uploadDataFile(final String done, final String fail) {

        String tag = preferences.getString("backup_tag", null);
        final File tempfile = session.backupDatabase(true, tag);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);
        postMap.put("requesttype", SynchManager.RequestType.DATAFILE_UPLOAD);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("file", tempfile);
        postMap.put("synch_coname", company.getName());
        postMap.put("synch_coaddr", company.getAddress());

        new SynchManager(this, postMap, getString(R.string.sync_uploading_new_db_msg)) {
            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                finishWithResult(done, true, null);
            }

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                finishWithResult(fail, false, null);
            }

            @Override
            protected void onProgress(int percent) {
                // Same hand-off as in addInventory: the value goes to startSynchRecordLimit and
                // this screen closes.
                AppUtils.startSynchRecordLimit(SynchDirectActivity.this, 4, percent, null);
                finish();
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            // Downloaded chunks are imported with both sync bounds null, over the start-to-end
            // range that SynchManager passes in.
            @Override
            protected boolean onPartialDownload(File deltaUnzipped, SynchTask task, int start, int end) {
                return session.importFile(deltaUnzipped, null, null, task, start, end);
            }
        };
    }

    /**
     * Uploads the file named by the "uploadfile" extra as LOGO_UPLOAD, with "uploadjson" as
     * extrajson. Each failed precondition (no network, external storage not available, no path,
     * file not present) shows its own toast and finishes without setting a result.
     */
    private void uploadLogo(final String done, final String fail) {

        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
            finish();
            return;
        }
        if (!AppUtils.isExternalStorageAvailable()) {
            AppUtils.showToast(this, getString(R.string.msg_sdcard_not_writable));
            finish();
            return;//Failed
        }
        String uploadfile = getIntent().getStringExtra("uploadfile");
        if (uploadfile == null) {
            AppUtils.showToast(this, getString(R.string.sync_cannot_find_logo_upload_msg));
            finish();
            return;
        }
        final File tempfile = new File(uploadfile);
        if (!tempfile.exists()) {
            AppUtils.showToast(this, getString(R.string.sync_logo_not_accessible_sdcard_msg));
            finish();
            return;
        }
        String uploadjson = getIntent().getStringExtra("uploadjson");

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        postMap.put("requesttype", SynchManager.RequestType.LOGO_UPLOAD);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("file", tempfile);
        // Prepending "" turns the company user id into a String before it goes into the map.
        postMap.put("company", "" + company.getUserId());
        postMap.put("extrajson", uploadjson);

        new SynchManager(this, postMap, getString(R.string.sync_uploading_logo_msg)) {
            @Override
            protected void onProgress(int percent) {
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            // Of the actions, only this one reports success with a bare RESULT_OK and never
            // consults the done tag.
            @Override
            protected void onSuccess() {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            protected void onStatus(String errorMessage) {
                // A status error finishes with no toast and no result set.
                finish();
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }
        };
    }

    /**
     * Asks the server to switch to roleid in the given company. On success it informs the session
     * of the change and chains straight into startSynch, whose request type depends on whether the
     * company was already stored locally before the switch.
     */
    private void changeRole(final String roleid, final String company, final String done, final String fail) {

        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.CHANGE_ROLE);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        // The company parameter shadows the inherited company field, so the id sent is the string
        // from the intent, not the current company's id.
        postMap.put("company", company);
        postMap.put("role", roleid);
        // Long.valueOf throws NumberFormatException if the company extra is null or not a decimal
        // number, before any SynchManager is created. The lookup is made before the request, so it
        // reflects the local data as it was before the role change.
        final boolean firsttime = session.findCompany(Long.valueOf(company), false) == null;// no local record for this company yet

        new SynchManager(this, postMap, getString(R.string.sync_switch_role_msg)) {
            @Override
            protected void onProgress(int percent) {
            }

            @Override
            protected void onStatus(String errorMessage) {
                // Unlike the other actions, a status error here only shows a toast and does not
                // finish the screen itself.
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
                finish();
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                // Runs before startSynch builds its request; the same done and fail tags carry
                // over, so the caller's routing applies only after the follow-up sync ends.
                session.onRoleChanged();
                startSynch(firsttime, done, fail);
            }
        };
    }

    @Override
    public void showError(String message, Integer progressMax) {
        // Either argument may be null to leave that part alone; a non-null progressMax sets a new
        // bar maximum and resets progress to 0.
        if (message != null)
            statusText.setText(message);
        if (progressMax != null) {
            progressBar.setMax(progressMax);
            progressBar.setProgress(0);
        }
    }

    private void showConnectError() {
        // Shared by every action's onNetworkError: one fixed toast, then the screen closes with no
        // result set.
        AppUtils.showToast(this, getString(R.string.sync_connect_to_server_failed_msg));
        finish();
    }

    @Override
    public void refresh() {
        // Shows the bar as full by setting both the maximum and the progress to 100.
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    /**
     * Requests DOWNLOAD_ALL for the current company and imports each downloaded chunk through
     * session.importFile with null sync bounds. It differs from the other actions in two hooks:
     * onDataReset does nothing, and onUnauthorized opens the sync login screen instead of marking
     * the user logged out.
     */
    private void downloadAll(final String done, final String fail) {
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);
        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.DOWNLOAD_ALL);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("company", company.getUserId());

        new SynchManager(this, postMap, getString(R.string.sync_reset_device_data_msg)) {
            @Override
            protected void onProgress(int percent) {
            }

            @Override
            protected void onDataReset() {
            }

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                finishWithResult(fail, false, null);
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
                // openAppUpdateAndFinish is followed by an explicit finish, as in changeRole and
                // checkAppUpdate.
                finish();
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.openSynchLoginAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                finishWithResult(done, true, null);
            }

            @Override
            protected boolean onPartialDownload(File deltaUnzipped, SynchTask task, int start, int end) {
                return session.importFile(deltaUnzipped, null, null, task, start, end);
            }
        };
    }

    /**
     * Ends the screen, optionally reporting RESULT_OK, and routes by tag. showtoast controls only
     * the result: when true, RESULT_OK is set, with data when it is non-null; when false, no
     * result is set. Example: finishWithResult("sync_home", true, null) sets RESULT_OK, calls
     * restartToHome, then finishes.
     */
    private void finishWithResult(final String done, final boolean showtoast, Intent data) {
        if (showtoast) {
            if (data != null)
                setResult(RESULT_OK, data);
            else
                setResult(RESULT_OK);
        }

        // equals is called on the literal, so a null tag does not throw a NullPointerException and
        // falls through to the plain finish at the end. "dashboard" and "sync_home" currently take
        // the same path.
        if ("dashboard".equals(done)) {
            AppUtils.restartToHome(this);
            finish();
            return;
        }
        if ("sync_home".equals(done)) {
            AppUtils.restartToHome(this);
            finish();
            return;
        }
        finish();
    }

    /**
     * Runs a full sync without a company field. The session supplies the outgoing pending
     * transactions and timestamp export, and it imports the downloaded files and transaction
     * numbers. On success a fixed toast is shown before routing to the done tag.
     */
    private void startSynch(final boolean firsttime, final String done, final String fail) {

        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

        HashMap<String, Object> postMap = new HashMap<String, Object>();
        // From action "1" firsttime is always false, so SYNCH_ALL_CHANGES is sent; only changeRole
        // can pass true, when it found no local record of the company.
        postMap.put("requesttype", firsttime ? SynchManager.RequestType.SYNCHIN_THENRESET : SynchManager.RequestType.SYNCH_ALL_CHANGES);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);

        new SynchManager(this, postMap, getString(R.string.sync_in_progress_msg)) {
            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                AppUtils.showToast(SynchDirectActivity.this, SynchDirectActivity.this.getString(R.string.sync_successful_only_msg));
                finishWithResult(done, true, null);
            }

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                finishWithResult(fail, false, null);
            }

            @Override
            protected void onProgress(int percent) {
                AppUtils.startSynchRecordLimit(SynchDirectActivity.this, 4, percent, null);
                finish();
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected String formatTimestamp(long data) {
                // The string this hook returns comes from session.exportSyncData for the given
                // long value.
                return session.exportSyncData(data);
            }

            @Override
            protected boolean onPartialDownload(File deltaUnzipped, SynchTask task, int start, int end) {
                return session.importFile(deltaUnzipped, null, null, task, start, end);
            }

            @Override
            protected boolean onDeltaDownload(File deltaUnzipped, SynchTask task, Long lastsynch, Long synchto, int start, int end) {
                // Delta chunks pass the last-sync and sync-to bounds into importFile, whereas
                // partial chunks in onPartialDownload pass nulls.
                return session.importFile(deltaUnzipped, lastsynch, synchto, task, start, end);
            }

            @Override
            protected JSONObject buildOutgoingJson(Long lastsync) {
                // The session builds the JSON of pending transactions since lastsync; SynchManager
                // receives it through this hook.
                return session.buildPendingTransactionsJson(lastsync);
            }

            @Override
            protected boolean applyTrannos(JSONArray array) {
                return session.importTransactions(array);
            }
        };
    }

    /**
     * Requests DOWNLOAD_FILES for the current company and imports chunks with null sync bounds, as
     * downloadAll does, and reuses its reset-device-data progress message. Unlike downloadAll, a
     * data reset or an unauthorized response sends the user through re-login.
     */
    private void downloadFiles(final String done, final String fail) {
        String instid = InstallIdStore.getInstallId(this);
        String device = AppUtils.getDeviceAlias(preferences);
        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String authtoken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);
        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("requesttype", SynchManager.RequestType.DOWNLOAD_FILES);
        postMap.put("acct", account);
        postMap.put("authtoken", authtoken);
        postMap.put("device", instid);
        postMap.put("devicename", device);
        postMap.put("company", company.getUserId());

        new SynchManager(this, postMap, getString(R.string.sync_reset_device_data_msg)) {
            @Override
            protected void onProgress(int percent) {
            }

            @Override
            protected void onDataReset() {
                AppUtils.markLastSynchAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected void onStatus(String errorMessage) {
                AppUtils.showToast(SynchDirectActivity.this, errorMessage);
                finishWithResult(fail, false, null);
            }

            @Override
            protected void onUpdateRequired() {
                AppUtils.openAppUpdateAndFinish(SynchDirectActivity.this);
            }

            @Override
            protected void onNetworkError() {
                showConnectError();
            }

            @Override
            protected void onUnauthorized() {
                AppUtils.markLoggedOutAndRelogin(SynchDirectActivity.this);
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSuccess() {
                finishWithResult(done, true, null);
            }

            @Override
            protected boolean onPartialDownload(File deltaUnzipped, SynchTask task, int start, int end) {
                return session.importFile(deltaUnzipped, null, null, task, start, end);
            }
        };

    }

    // Returns true when an app update is required and the activity is finishing
    private boolean checkAppUpdate() {
        // A missing pref defaults to "false", and only the exact lowercase "true" triggers the
        // update, unlike the case-insensitive Boolean.valueOf check in onCreate.
        String upgrade = SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_APPUPDATE, "false");
        if ("true".equals(upgrade)) {
            AppUtils.openAppUpdateAndFinish(this);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the Context that SyncCallback users obtain.
        return this;
    }

    @Override
    public void showMessage(final String message, final Integer percentComplete) {
        if (message != null)
            statusText.setText(message);
        if (percentComplete != null) {
            // Values above 100 become 100; zero and negative values pass through unchanged.
            Integer completionpercent = percentComplete <= 100 ? percentComplete : 100;
            progressBar.setProgress(completionpercent);

            String existingmessage = statusText.getText().toString();
            String newmessage = existingmessage;
            // Strips an earlier prefix so percentages do not pile up. The prefix written below is
            // the number, "%" and two spaces, so skipping from indexOf("% ") plus 3 removes it.
            // Example: in "45%  Syncing", "% " is at 2, substring(5) gives "Syncing", and the text
            // becomes "60%  Syncing". The check needs an index above 0, so a "% " at the very
            // start is left in place.
            if (existingmessage.indexOf("% ") > 0)
                newmessage = existingmessage.substring(existingmessage.indexOf("% ") + 3);
            statusText.setText(completionpercent + "%  " + newmessage);
        }
    }
}
