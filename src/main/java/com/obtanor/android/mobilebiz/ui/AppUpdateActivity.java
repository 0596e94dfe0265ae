/*
 * Shows an update prompt with two button handlers. One opens the app's store listing, built from
 * its own package name, and the other closes the screen. Neither handler changes any stored state.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Shown when the server asks for a newer version of the app (the NEEDS_APPUPDATE sync preference
 * is "true"): it says so and opens the app's store page. The flag itself is left to the server
 * and the next sync.
 */
public class AppUpdateActivity extends BaseActivity_ {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the views inflated
        // afterwards use it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        setTitle(R.string.app_update_hdr);
        // Up navigation is hidden, so only the two buttons or the back key leave this screen.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Opens the store page of this app, or its web page when no store app is installed.
     */
    public void onUpdateClick(View view) {
        String packageName = getPackageName();
        try {
            // startActivity throws when no app handles the store scheme, and catching that sends
            // the user to the web fallback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception ex) {
                // If neither intent can be handled, a toast is the only feedback and the screen
                // stays open.
                AppUtils.showToast(this, getString(R.string.app_update_no_store_msg));
            }
        }
    }

    public void onLaterClick(View view) {
        finish();
    }
}
