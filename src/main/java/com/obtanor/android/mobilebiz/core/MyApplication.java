/*
 * Application object that owns the shared BizDatabase, which every base screen fetches through
 * getDataManager. onCreate opens the database first and builds the client from a stored token.
 * Then, in one guarded block, it creates the external folder, loads the install id, registers the
 * notification channel and ensures the recurring scheduler. An exception in that block is printed
 * and skips the remaining steps without stopping startup. onTerminate closes the database.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.memorized.RecurringScheduler;
import com.obtanor.android.mobilebiz.ui.ApiClientHolder;
import com.obtanor.android.mobilebiz.ui.DropboxSettings;

import java.io.File;

public class MyApplication extends MultiDexApplication {

    private BizDatabase dataManager;
    private b.a.a.y.a_2 dropboxClient;

    private b.a.a.y.a_2 buildDropboxClient() {
        String token = DropboxSettings.getStoredToken(PreferenceManager.getDefaultSharedPreferences(this));
        // With no stored token the client stays null, so getDropboxClient callers must handle
        // null; initDropbox can be called again once a token exists.
        if (token == null) return null;
        ApiClientHolder.init(token, getString(R.string.app_name));
        return ApiClientHolder.getClient();
    }

    /**
     * Initialize notification channel for app to pass important message to user
     */
    private void initNotificationChannel() {
        // Notification channels exist only from API 26; notifications posted to this one must name
        // the id APP_MESSAGES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_backups_exports);
            NotificationChannel channel =
                    new NotificationChannel(
                            "APP_MESSAGES",
                            name,
                            NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private void disableKeepAliveOnOldOs() {
        // Only below API 8 is HTTP keep-alive turned off, for the whole process, through the
        // http.keepAlive system property.
        if (Build.VERSION.SDK_INT < 8) {
            java.lang.System.setProperty("http.keepAlive", "false");
        }
    }

    public BizDatabase getDataManager() {
        return dataManager;
    }

    public b.a.a.y.a_2 getDropboxClient() {
        return dropboxClient;
    }

    public void initDropbox() {
        dropboxClient = buildDropboxClient();
    }

    public void initNotificationChannelSafely() {
        try {
            initNotificationChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dataManager = new BizDatabase(this);
        initDropbox();
        disableKeepAliveOnOldOs();

        try {
            File f = AppUtils.getExternalDbFolder(this);
            // A null folder skips creation, and an existing folder is left as it is.
            if (f != null && !f.exists()) {
                try {
                    f.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failure here throws RuntimeException, which the outer catch handles, so the
            // channel and scheduler setup are skipped.
            InstallIdStore.getInstallId(this); // Pre-fetch and store install ID
            initNotificationChannelSafely();

            RecurringScheduler.ensureScheduled(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (dataManager != null) {
            dataManager.close();
        }
    }
}
