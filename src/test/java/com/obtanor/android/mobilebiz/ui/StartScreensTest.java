/*
 * Drives the app from its launcher through the screens it can route to before or beside the
 * dashboard, using Robolectric to click views and to read the intents each screen starts. Each
 * test chains the screens by hand: it takes the intent an activity recorded, builds the next
 * activity from it and goes on. Storage permission is the shared state that decides the route.
 * Without it the dashboard hands over to the permission screen, and once it is granted the
 * launcher reaches the dashboard or, with the update flag set, the update screen.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The screens the start sends a user to besides the dashboard (storage permission, forced update)
 * and the About screen of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * The Robolectric application whose shadow grants permissions and whose resources give the
     * button and menu texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both storage permissions are granted together, since a test that grants only one of them
     * could still be sent to the permission screen.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void withoutStorageTheDashboardAsksForItAndGoesHomeOnceGranted() throws Exception {
        Activity first = AppStart.startLauncher(app);
        // Taps the launcher screen's view whose text is the "done" string, which leads on to the
        // dashboard.
        AppStart.findByText(first.getWindow().getDecorView(), app.getString(R.string.done)).performClick();
        Activity dashboard = AppStart.next(first);
        // No permission was granted in this test, so the dashboard finishes itself at once and
        // hands over to the permission screen.
        assertTrue(dashboard.isFinishing());
        Intent ask = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
        PermissionsActivity permissions = screen.get();

        permissions.findViewById(R.id.btn_continue).performClick();
        // The permission screen's continue button raises a system request with request code 1, and
        // the same code is used below to answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The answers are built after the grant and in the order of requestedPermissions, so each
        // entry reads PERMISSION_GRANTED, as the real result would.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The system's permission dialog pauses the screen; it resumes with the answers.
        screen.pause();
        permissions.onRequestPermissionsResult(1, request.requestedPermissions, results);
        screen.resume();
        assertEquals(PackageManager.PERMISSION_GRANTED, results[0]);
        Intent started = shadowOf(permissions).getNextStartedActivity();
        // The shadow records the system request's intent, which has no component, before the
        // screen's own start. This loop skips such intents, and if none with a component follows,
        // the loop ends in a NullPointerException.
        while (started.getComponent() == null) { // the system's permission request
            started = shadowOf(permissions).getNextStartedActivity();
        }
        // The intent the permission screen started after the grant must lead back to a dashboard
        // that stays open.
        Activity home = AppStart.start(app, started);
        assertEquals(DashboardActivity.class, home.getClass());
        assertTrue(!home.isFinishing());
    }

    @Test
    public void anUpdateTheServerAsksForComesBeforeEverything() throws Exception {
        // Storage is granted first so that the update flag, not the missing permission, decides
        // where the launcher goes.
        shadowOf(app).grantPermissions(STORAGE);
        SynchManager.setPref(app, SyncPref.NEEDS_APPUPDATE, "true");
        Activity update = AppStart.startLauncher(app);
        assertEquals(AppUpdateActivity.class, update.getClass());
        update.findViewById(R.id.app_update_btn).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end in "id=" followed by this app's own package name.
        assertTrue(store.getData().toString().endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void aboutShowsWhatsNewAndTheLicense() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Activity first = AppStart.startLauncher(app);
        AppStart.findByText(first.getWindow().getDecorView(), app.getString(R.string.done)).performClick();
        Activity dashboard = AppStart.next(first);
        DashboardJobsTest.clickDrawerItem(dashboard, app.getString(R.string.menu_whats_new));
        AboutActivity about = (AboutActivity) AppStart.next(dashboard);
        // Lets the main looper run the queued work so that the first tab's page is loaded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(about).contains("What's new in version"));

        // Tab 1 is the license page, and the looper is idled again so that the new content is
        // loaded.
        about.getActionBar().selectTab(about.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        String license = page(about);
        assertTrue(license, license.contains(app.getString(R.string.app_name)));
        assertTrue(license, license.contains("without warranty"));
    }

    private static String page(AboutActivity about) {
        // Takes the first child of the container as the WebView and returns what was last given to
        // loadData. Content given to loadDataWithBaseURL would not be seen here.
        WebView web = (WebView) ((android.view.ViewGroup) about.findViewById(R.id.container)).getChildAt(0);
        return shadowOf(web).getLastLoadData().data;
    }
}
