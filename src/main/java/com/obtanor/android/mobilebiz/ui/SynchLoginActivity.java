/*
 * Runs the sign-in screen for sync: it collects the company account, email and password, stores
 * them as sync preferences, and starts a login-and-sync request through an anonymous SynchManager
 * whose callbacks report the outcome back on this screen. onCreate fills the fields from stored
 * preferences and builds the sign-up and forgot-password links from SynchManager's host and path.
 * The SyncCallback methods showError and refresh switch a busy state on and off: the progress
 * spinner shows, and the inputs and buttons are disabled while a request runs. Menu item 1 shows
 * or hides the company field.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSherlockFragmentActivity;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.SyncCallback;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.HashMap;

public class SynchLoginActivity extends BaseSherlockFragmentActivity implements SyncCallback{

    private EditText usernameField;
    private EditText passwordField;
    private EditText companyField;
    private TextView messageView;

    /**
     * Starts true only when no account is stored, set in onCreate; menu item 1 flips it.
     */
    boolean showCompanyField = false;

    /**
     * Only the exact string "true" in NEEDS_APPUPDATE starts the update flow; a missing preference
     * falls back to "false", and so does any other value. When the flow starts, the activity
     * finishes and the method returns true.
     */
    private boolean checkAppUpdateNeeded() {
        String needsAppUpdate = SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_APPUPDATE, "false");
        if ("true".equals(needsAppUpdate)) {
            AppUtils.openAppUpdateAndFinish(this);
            finish();
            return true;
        }
        return false;
    }

    private void showConnectError() {
        AppUtils.showToast(this, getString(R.string.sync_connect_to_server_failed_msg));
    }

    /**
     * Steps run in this order: clear the message, require a network, read and trim the fields,
     * reject a blank email or password, save the credentials, then build the request. The account
     * may be blank. The credentials are saved before the server answers, so they remain stored
     * even when the login fails.
     */
    private void signIn() {

        messageView.setText("");

        String msgRequiresInternetConnection = getString(R.string.msg_internet_connection_is_required);
        if (! AppUtils.isNetworkConnected(this))
        {
            AppUtils.showToast(this, msgRequiresInternetConnection);
            return;
        }

        String acct = AppUtils.trimOrEmpty(AppUtils.getEditTextValue(companyField));
        String email = AppUtils.trimOrEmpty(AppUtils.getEditTextValue(usernameField));
        String pwd = AppUtils.trimOrEmpty(AppUtils.getEditTextValue(passwordField));
        // For example, an email of "   " trims to "", so the invalid-credentials message is shown
        // and nothing is stored or sent.
        if (AppUtils.isBlank(email) || AppUtils.isBlank(pwd)) {
            messageView.setText(R.string.invalid_username_passwd_msg);
            return;
        }
        
        // The per-install id goes into the request as "device", next to the user-visible alias
        // under "devicename".
        String device = InstallIdStore.getInstallId(this);
        
        SynchManager.setPref(this, SyncPref.ACCOUNT, acct);
        SynchManager.setPref(this, SyncPref.EMAIL, email);
        SynchManager.setPref(this, SyncPref.PWD, pwd);

        HashMap m = new HashMap();
        m.put("requesttype", SynchManager.RequestType.LOGIN_AND_SYNCH);
        m.put("acct", acct);
        m.put("email", email);
        m.put("pwd", pwd);
        m.put("device", device);
        m.put("devicename", AppUtils.getDeviceAlias(preferences));

        // Each override maps one server outcome onto this screen: focus moves to the field that
        // caused the error, or the activity moves on to home or the dashboard.
        new SynchManager(this, m) {

            @Override
            protected void onSyncFinished() {
                finishLogin();
            }

            @Override
            protected void onConnectFailed() {
                showConnectError();
            }

            @Override
            protected void onInvalidCredentials() {
                messageView.setText(R.string.invalid_username_passwd_msg);
                passwordField.requestFocus();
            }

            @Override
            protected void onNoSuchCompany() {
                messageView.setText(R.string.no_such_company_msg);
                companyField.requestFocus();
            }

            @Override
            protected void onError() {
                // Any other error falls back to the invalid-credentials handling, so the user sees
                // the username/password message and focus moves to the password field.
                onInvalidCredentials();
            }

            @Override
            protected SharedPreferences getPreferences() {
                return preferences;
            }

            @Override
            protected void onSetupRequired() {
                finishSetup();
            }

            @Override
            protected void onAccountSetup() {
                AppUtils.markLastSynchAndRelogin(SynchLoginActivity.this);
            }

            @Override
            protected void onProgress(int progress) {
            }

            @Override
            protected void onMessage(String msg) {                                   
            }

            @Override
            protected void openDashboard() {                                          
                // Calls the same dashboard download as openDashboardAfterSync; the only difference
                // is the action code, "2" here and "1" there.
                AppUtils.startSynchDownload(SynchLoginActivity.this, "2", 
                        "dashboard", null, null);
            }

            @Override
            protected void openDashboardAfterSync() {                                           
                AppUtils.startSynchDownload(SynchLoginActivity.this, "1", 
                        "dashboard", null, null);
            }
            
        };
    }

    /**
     * Clears the email, password, role, auth token and logged-in flag. ACCOUNT and the company
     * field are kept, so the next sign-in still targets the same company.
     */
    private void clearCredentials() {
        SynchManager.clearPref(this, SyncPref.EMAIL);
        SynchManager.clearPref(this, SyncPref.PWD);
        SynchManager.clearPref(this, SyncPref.ROLE);
        SynchManager.clearPref(this, SyncPref.AUTH_TOKEN);
        SynchManager.clearPref(this, SyncPref.LOGGED_IN);

        messageView.setText("");                                          
        usernameField.setText("");
        passwordField.setText("");
    }

    /**
     * Does the same as finishSetup: restart to home, then finish this screen.
     */
    protected void finishLogin() {
        AppUtils.restartToHome(this);
        finish();
    }

    protected void finishSetup() {
        AppUtils.restartToHome(this);
        finish();       
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The result is not checked, so the rest of setup still runs even after finish() has been
        // requested.
        checkAppUpdateNeeded();

        // Android needs window features to be requested before setContentView; that is why this
        // line precedes the layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_synch_login);

        setProgressBarIndeterminateVisibility(false);

        messageView = (TextView) findViewById(R.id.message);

        passwordField = (EditText) findViewById(R.id.password);
        usernameField = (EditText) findViewById(R.id.username);
        companyField = (EditText) findViewById(R.id.sa);

        String account = SynchManager.getPref(this, SyncPref.ACCOUNT);
        String username = SynchManager.getPref(this, SyncPref.EMAIL);

        // The company field is shown only while no account is stored. Once an account is saved it
        // starts hidden, and the menu can reveal it.
        showCompanyField = AppUtils.isBlank(account);
        updateCompanyField(showCompanyField);
        companyField.setText(account);
        usernameField.setText(username);

        // SIGN-UP LINK
        boolean clickableLinks = true;
        TextView tvSignUp = (TextView) findViewById(R.id.register);
        tvSignUp.setClickable(clickableLinks);
        tvSignUp.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='https://"+ SynchManager.serverHost+"/"+ SynchManager.appPath+
                "/signup'>" + getString(R.string.synch_login_create_account) + "</a>";
        tvSignUp.setText( Html.fromHtml(text));

        // FORGOT PASSWORD LINK  
        TextView tvForgotPwd = (TextView) findViewById(R.id.forgot_password);
        tvForgotPwd.setClickable(clickableLinks);
        tvForgotPwd.setMovementMethod(LinkMovementMethod.getInstance());
        // The stored account is added unchanged as the ccd query value, so the password page opens
        // for the company shown in the field.
        text = "<a href='https://"+ SynchManager.serverHost+"/"+ SynchManager.appPath+
                "/password?ccd="+account+"'>" + getString(R.string.synch_login_forgot_password) + "</a>";
        tvForgotPwd.setText( Html.fromHtml(text));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0,  R.string.synch_login_account);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

        case 1:
            // CAN ONLY SEARCH FOR AN ACCOUNT IF NEVER HAVE BEEN SYNCHRONIZED                        
            showCompanyField = !showCompanyField;
            // Only the visibility changes here. updateCompanyField applies its own rule for
            // whether the field can be edited, and the item is then still passed to super.
            updateCompanyField(showCompanyField);
            break;

        }

        return super.onOptionsItemSelected(item);

    }

    public void onResetClick(View v) {
        clearCredentials();
    }

    public void onSignInClick(View v) {
        signIn();
    }

    public void onForgotPasswordClick(View v) {

    }

    /**
     * Visibility follows the argument, but editability follows a different rule: the field can be
     * edited only while LOGGED_IN_ONCE is blank. After a first login it can be shown but not
     * changed.
     */
    private void updateCompanyField(boolean enabled) {
        this.companyField.setVisibility(enabled? View.VISIBLE : View.GONE);        

        String loggedInOnce = SynchManager.getPref(this, SyncPref.LOGGED_IN_ONCE);
        this.companyField.setEnabled( AppUtils.isBlank(loggedInOnce));
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showError(String msgStr, Integer type) {
        // A type marks a request that is starting (busy); none, a request that failed.
        boolean busy = type != null;
        // While busy, the existing message stays. When idle, msgStr replaces it. When idle, the
        // company field is enabled again whatever the LOGGED_IN_ONCE state is.
        setProgressBarIndeterminateVisibility(busy);                             
        if (!busy)
            messageView.setText(msgStr);
        
        companyField.setEnabled(!busy);  
        usernameField.setEnabled(!busy);   
        passwordField.setEnabled(!busy);    
        
        AppUtils.setViewEnabled(this, R.id.signin_btn, !busy);           
        AppUtils.setViewEnabled(this, R.id.reset_btn, !busy);           
        
    }

    @Override
    public void showMessage(String msgStr, Integer mode) {
        
    }    
        
    @Override
    public void refresh() {
        // Ends the busy state and enables every input and button; the message text stays as it is.
        setProgressBarIndeterminateVisibility(false);                                                        
        
        companyField.setEnabled(true);   
        usernameField.setEnabled(true);   
        passwordField.setEnabled(true);   
        
        AppUtils.setViewEnabled(this, R.id.signin_btn, true);           
        AppUtils.setViewEnabled(this, R.id.reset_btn, true);           
    }
    
}
