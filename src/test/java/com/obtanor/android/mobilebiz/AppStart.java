/*
 * Helpers for Robolectric tests: they start activities as the system would, read back what a
 * screen shows, save a screen as a PNG and build inputs such as context-menu items and document
 * lines. startLauncher and next both read the queue of intents that Robolectric keeps for each
 * activity. start builds each screen through its full create, start and resume sequence. The
 * storage helpers change the emulated environment for the screens that open after them.
 */
package com.obtanor.android.mobilebiz;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: the Application (TestMyApplication, which sets up
 * WorkManager as the startup provider would) is created by the test runner, then the launcher activity
 * of the manifest is started, and every screen it starts in turn is started too, until one starts no
 * other. That last screen is what the user sees first.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Starts the launcher activity and follows the screens it starts; returns the one on top. */
    public static Activity startLauncher(Context context) throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity top = null;
        // At most ten screens are followed, so screens that keep starting one another still end
        // the loop; a package with no launch intent returns null.
        for (int i = 0; intent != null && i < 10; i++) {
            top = start(context, intent);
            // getNextStartedActivity also takes the intent off the queue, so each started screen
            // is taken once; null ends the loop, and top is left as the screen shown.
            intent = Shadows.shadowOf(top).getNextStartedActivity();
        }
        return top;
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Context context, Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // The intent must be explicit: its component's class name is loaded and must be an
        // Activity subclass.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup runs create, start, post-create and resume and then makes the activity visible, so
        // its window is attached and shown.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the visible TextViews (buttons and labels included) under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view ends the walk for its whole subtree, so texts inside gone or invisible
        // groups are never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses and are collected too; blank texts are
        // dropped and the rest are trimmed.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        // Children are visited in index order, depth first, so all of a group's texts come before
        // those of its next sibling.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's NATIVE graphics mode). */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out reports 0, so 480 by 800 pixels is used instead; the view is
        // then measured and laid out at exactly that size before it is drawn.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the folders of the target path, such as target for the default picture.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect; the stream is closed even
            // when compressing throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
    /** The first view under root (itself included) that is a TextView showing exactly text. */
    public static View findByText(View root, String text) {
        // contentEquals compares only the characters, so a styled text still matches its plain
        // string; the first match in depth-first order is returned, or null when none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the screen that the activity started last, as Android would. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            // The test fails here with the screen's class name instead of getting a null screen,
            // so a missing navigation shows where it happened.
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        return start(from, intent);
    }

    /**
     * Marks shared storage mounted, with the app's external files folder under its root as on a
     * device (Robolectric may otherwise keep the two in unrelated temporary folders).
     */
    public static void mountSharedStorage(Context context) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String files = context.getExternalFilesDir(null).getPath();
        // Cuts the path at the first separator-Android-separator: for a files folder
        // .../sdcard/Android/data/pkg/files the root is .../sdcard, which then becomes the
        // external storage directory.
        String root = files.substring(0, files.indexOf(File.separator + "Android" + File.separator));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(root).toPath());
    }

    /** Grants the storage permissions that the app asks for before its screens open. */
    public static void grantStorage(Application app) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A context-menu item as a list hands it to onContextItemSelected: its id and the row's menu info. */
    public static MenuItem contextItem(int itemId, final ContextMenu.ContextMenuInfo info) {
        // An anonymous subclass, so that getMenuInfo returns the given info, such as an
        // AdapterContextMenuInfo that carries a row id.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** A document line of the item, quantity at rate, with no discount, tax or cost, for BizDatabase. */
    public static ContentValues documentLine(long parent, long itemId, double quantity, double rate) {
        ContentValues values = new ContentValues();
        values.put("parent", parent);
        values.put("item", itemId);
        values.put("quantity", quantity);
        values.put("rate", rate);
        // amount and grossamt are both quantity times rate: 2 at 20.0 gives 40.0, and with
        // discount, both tax amounts and cost at zero, nothing else changes the line.
        values.put("amount", quantity * rate);
        values.put("grossamt", quantity * rate);
        values.put("discount", 0);
        values.put("taxamt", 0);
        values.put("tax2amt", 0);
        values.put("itemcost", 0);
        return values;
    }
}
