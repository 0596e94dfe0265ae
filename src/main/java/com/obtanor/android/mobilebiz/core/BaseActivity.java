/*
 * Gives plain activities shared start-up state and click handlers. onCreate takes the database
 * from the application object and reads the logged-in company id from default preferences, using 1
 * when it is blank. It then loads that company's settings, builds a currency format without a
 * symbol, and replaces the calling thread's StrictMode policy with a permit-all policy. Cancel
 * finishes the activity, home restarts to the home screen, and the other click methods are empty
 * hooks. Subclasses must let this onCreate run before they read session, company or decimalFormat,
 * because all three are null until then.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public abstract class BaseActivity extends Activity {

    protected BizDatabase session;
    protected SharedPreferences preferences;

    /**
     * Settings of the logged-in company; AppUtils uses them to build the number formats below.
     */
    protected CompanySettings company;
    /**
     * Currency format without the symbol, built from the company settings.
     */
    protected DecimalFormat decimalFormat;

    public void onCancelClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication app = (MyApplication) getApplication();
        session = app.getDataManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The company id is stored as a string, so it is parsed below; a stored value such as
        // "abc" makes Long.parseLong throw NumberFormatException and onCreate fails.
        String tmpId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (AppUtils.isBlank(tmpId)) {
            tmpId = "1";
        }
        company = session.getCompany(Long.parseLong(tmpId));
        DecimalFormat currencyFormat = AppUtils.getCurrencyFormat(company);
        decimalFormat = AppUtils.getCurrencyFormatNoSymbol(company);

        //---Allow network access on the main thread (StrictMode looked up via reflection)---
        if(Build.VERSION.SDK_INT > 9) {
            // Builds new StrictMode.ThreadPolicy.Builder().permitAll().build() by reflection and
            // passes it to StrictMode.setThreadPolicy. Any lookup or invocation failure is
            // swallowed, which leaves the thread's existing policy in place.
            try {
                Class strictMode = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
                Class threadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
                Class threadPolicyBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());

                Method setThreadPolicy = strictMode.getMethod("setThreadPolicy", new Class[]{threadPolicy});
                Method buildPolicy = threadPolicyBuilder.getMethod("build");
                Method permitNetwork = threadPolicyBuilder.getMethod("permitAll");

                Constructor builderConstructor = threadPolicyBuilder.getConstructor();
                Object builder = builderConstructor.newInstance();

                // permitAll returns the builder, so build is invoked on that returned object.
                Object perm = permitNetwork.invoke(builder);
                Object policy = buildPolicy.invoke(perm);

                // setThreadPolicy is static, so the receiver passed to invoke is ignored.
                setThreadPolicy.invoke(strictMode, new Object[]{policy});
            } catch (Exception ex) {
            }

        }
    }

    public void onHomeClick(View v) {
        AppUtils.restartToHome(this);
    }

    /**
     * Empty hook; subclasses override it, and the search, edit, save and delete handlers below, to
     * give those buttons behaviour.
     */
    public void onSearchClick(View v) {

    }

    public void onEditClick(View v) {

    }

    public void onSaveClick(View v) {

    }

    public void onDeleteClick(View v) {

    }

}
