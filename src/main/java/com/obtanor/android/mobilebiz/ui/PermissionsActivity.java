/*
 * Shows a panel for each missing runtime permission (storage, contacts and location) and requests
 * them when Continue is tapped. A panel is hidden once its permission is granted.
 * updatePermissionViews rechecks this on every resume, and again through the EasyPermissions
 * callback after a grant. Only the two storage permissions decide when the screen leaves: once
 * both are granted, the app restarts to home, whether or not contacts and location were allowed.
 */
package com.obtanor.android.mobilebiz.ui;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsActivity extends BaseActivity_ {

    private View storageLayout;
    private View contactsLayout;
    private View locationLayout;

    /**
     * Checks a single permission against the current grant state.
     */
    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * EasyPermissions calls this method again when every permission requested under code 1 is
     * granted, using the results forwarded in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1)
    private void doAskPermission() {
        // Only the storage pair decides whether to ask, but all five permissions are requested
        // together under request code 1, matching the annotation.
        if (!hasStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS}, 1);
            // Returns without refreshing; the views are updated when the activity resumes or when
            // the annotated method runs again.
            return;
        }
        updatePermissionViews();
    }

    private void updatePermissionViews() {
        // The storage panel hides only when both storage permissions are granted.
        boolean storageGranted = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storageLayout.setVisibility(storageGranted ? View.GONE : View.VISIBLE);
        contactsLayout.setVisibility(hasPermission(Manifest.permission.READ_CONTACTS) ? View.GONE : View.VISIBLE);
        // The location panel checks only fine location.
        locationLayout.setVisibility(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ? View.GONE : View.VISIBLE);

        // Because onResume also calls this, reopening the screen with storage already granted
        // leaves it immediately.
        if (hasStoragePermissions(this)) {
            AppUtils.restartToHome(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.app_name);

        setContentView(R.layout.activity_permissions);

        storageLayout = findViewById(R.id.lyt_storage);
        contactsLayout = findViewById(R.id.lyt_contacts);
        locationLayout = findViewById(R.id.lyt_location);


        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAskPermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so EasyPermissions can call the method annotated with request code
        // 1.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on every resume, which covers grants made in system settings and the return
        // from the permission prompt.
        updatePermissionViews();
    }

    /**
     * Needs only a Context, so other code can check storage access without an instance of this
     * activity.
     */
    public static boolean hasStoragePermissions(Context appContext) {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
