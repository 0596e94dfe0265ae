/*
 * Stand-in for the rate-the-app prompt the sales and purchase screens set up. Does its own small work: counts
 * launches and days since the first launch in SharedPreferences ("apprate_prefs") and, once both thresholds are
 * reached, shows a dialog (Rate / Later / Never); "Rate" opens the app's store page.
 */
package b.f.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class a_2 {

    private static final String PREFS = "apprate_prefs";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW = "dont_show_again";
    private static final String KEY_CRASHED = "app_crashed";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    private long minDays = 0;
    private long minLaunches = 0;
    private boolean showIfCrashed = true;

    public a_2(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Sets how many days after the first launch the prompt may show.
     */
    public a_2 a(long days) {
        minDays = days;
        return this;
    }

    /**
     * Sets how many launches must pass before the prompt may show.
     */
    public a_2 b(long launches) {
        minLaunches = launches;
        return this;
    }

    /**
     * Sets whether the prompt may show after the app has crashed.
     */
    public a_2 a(boolean showIfAppHasCrashed) {
        showIfCrashed = showIfAppHasCrashed;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when both thresholds are reached, unless the user declined it
     * or (when so set) the app has crashed.
     */
    public void a() {
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        if (!showIfCrashed) {
            watchForCrash();
            if (prefs.getBoolean(KEY_CRASHED, false)) {
                return;
            }
        }
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.putLong(KEY_LAUNCHES, launches);
        editor.apply();
        if (launches >= minLaunches && now - firstLaunch >= minDays * DAY_MILLIS) {
            showDialog();
        }
    }

    /**
     * Records in the preferences that the app crashed, then lets the previous handler act.
     */
    private void watchForCrash() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashRecorder) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
    }

    /**
     * Shows the prompt.
     */
    private void showDialog() {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is there.
     */
    private void openStorePage() {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Uncaught-exception handler that notes the crash before handing on.
     */
    private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        public void uncaughtException(Thread thread, Throwable ex) {
            prefs.edit().putBoolean(KEY_CRASHED, true).commit();
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }
}
