package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The document view of a sales document: its tabs and the actions of its menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalesViewActivityTest {

    private static final int APPLY_CREDIT = 0x0026;
    private static final int CAPTURE_SIGNATURE = 0x0008;
    private static final int MENU_BILL_EXPENSES = 0x002A;

    private SalesTestData data;
    private Application app;
    private BizDatabase db;

    @Before
    public void setUp() {
        data = new SalesTestData();
        app = data.app;
        db = data.db;
    }

    private long document(String type, double... amounts) {
        return data.document(type, amounts);
    }

    private String field(long id, String column) {
        return data.field(id, column);
    }

    private Menu menu(Activity activity) {
        return SalesTestData.menu(activity);
    }

    private SalesViewActivity open(long id) {
        Intent intent = new Intent(app, SalesViewActivity.class);
        intent.putExtra("transaction", id);
        return Robolectric.buildActivity(SalesViewActivity.class, intent).setup().get();
    }

    @Test
    public void documentViewShowsItsTabsAndEachTabStarts() throws Exception {
        long id = document("invoice", 20.0, 8.5);
        SalesViewActivity view = open(id);
        // Robolectric's TabActivity hands out a TabHost of its own, outside the layout, that keeps
        // the specs and starts no activity: the layout's strip gets the indicators as the real
        // TabHost.addTab adds them, and each tab is started with the intent it was given.
        TabHost host = view.getTabHost();
        TabWidget strip = (TabWidget) view.findViewById(android.R.id.tabs);
        String[] tags = {"saleitems", "payments", "details", "notes"};
        for (String tag : tags) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tag));
            View indicator = spec.getIndicatorAsView();
            ((ViewGroup) indicator.getParent()).removeView(indicator);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            strip.addView(indicator);
            Intent intent = spec.getContentAsIntent();
            assertEquals(id, intent.getLongExtra("transaction", intent.getLongExtra("recordid", 0)));
            Activity tab = AppStart.start(app, intent);
            assertTrue(tag, !tab.isFinishing());
        }
        assertTrue(strip.isShown());
        AppStart.savePng(view, new File("target/sales-view.png"));
        List<String> texts = AppStart.texts(view.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Harbor Cafe"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.tab_transaction_items)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.payments_hdr)));
    }

    @Test
    public void applyCreditPaysTheOpenBalanceAndReopensTheInvoice() throws Exception {
        long id = document("invoice", 20.0, 8.5);
        SalesViewActivity view = open(id);
        assertNotNull(menu(view).findItem(APPLY_CREDIT));
        shadowOf(view).clickMenuItem(APPLY_CREDIT);
        assertEquals(0.0, db.computeOpenBalance(id), 0.001);
        assertEquals(28.5, db.getPaidTotal(id), 0.001);
        SalesViewActivity reopened = (SalesViewActivity) AppStart.start(app, shadowOf(view).getNextStartedActivity());
        assertEquals(id, reopened.getIntent().getLongExtra("transaction", 0));
        assertEquals(app.getString(R.string.data_statustype_invoice_fullypaid), field(id, "name"));
    }

    @Test
    public void signatureDrawnOnThePadIsStoredWithTheDocument() throws Exception {
        long id = document("cashsale", 12.0);
        SalesViewActivity view = open(id);
        assertTrue(menu(view).findItem(CAPTURE_SIGNATURE).isVisible());
        shadowOf(view).clickMenuItem(CAPTURE_SIGNATURE);
        Intent request = shadowOf(view).getNextStartedActivityForResult().intent;
        SignatureActivity pad = (SignatureActivity) AppStart.start(app, request);

        // A stroke as a finger draws it, then Save.
        ViewGroup body = (ViewGroup) pad.findViewById(R.id.body);
        View sheet = body.getChildAt(body.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 30, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 140, 30, 0));
        shadowOf(pad).clickMenuItem(2);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Intent result = shadowOf(pad).getResultIntent();
        File image = new File(result.getStringExtra("path"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(image.toPath());
        Bitmap signed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(signed.getPixel(20, 40)) < 128);
        assertTrue(Color.red(signed.getPixel(20, 200)) > 200);

        shadowOf(view).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(image.getPath(), field(id, "signpath"));
        assertTrue(AppUtils.isNotBlank(field(id, "signdate")));
    }

    @Test
    public void expensesFromTheCompanionAppBecomeLinesGroupedByCategory() throws Exception {
        // The companion expenses app is installed: it answers the EXPENSES action.
        ResolveInfo expensesApp = new ResolveInfo();
        expensesApp.activityInfo = new ActivityInfo();
        expensesApp.activityInfo.packageName = "com.obtanor.atworkseries";
        expensesApp.activityInfo.name = "ExpensesActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.obtanor.atworkseries.EXPENSES"), expensesApp);

        // The import's background work runs inside the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });

        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        assertNotNull(menu(view).findItem(MENU_BILL_EXPENSES));
        shadowOf(view).clickMenuItem(MENU_BILL_EXPENSES);
        Intent ask = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals("com.obtanor.atworkseries.ACTION_GET_EXPENSES", ask.getStringExtra("ACTION"));

        // The companion app answers with three expenses, two of them travel.
        ArrayList<ContentValues> expenses = new ArrayList<ContentValues>();
        expenses.add(expense("e1", "Travel", 50.0));
        expenses.add(expense("e2", "Meals", 12.0));
        expenses.add(expense("e3", "Travel", 30.0));
        shadowOf(view).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("EXPENSES", expenses));

        // The options: a new item "Billable expenses", 10% cost added, grouped by category.
        Intent optionsIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        ExpenseAddOptions options = (ExpenseAddOptions) AppStart.start(app, optionsIntent);
        ((EditText) options.findViewById(R.id.expense_item)).setText("Billable expenses");
        ((EditText) options.findViewById(R.id.expense_cost)).setText("10");
        ((CheckBox) options.findViewById(R.id.expense_group)).setChecked(true);
        options.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        shadowOf(view).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        ShadowLooper.idleMainLooper();

        Cursor lines = db.getTransactionLines(id, data.company.getUserId());
        assertEquals(3, lines.getCount());
        lines.close();
        assertEquals(20.0 + 88.0 + 13.2, Double.parseDouble(field(id, "tranamount")), 0.001);
        assertEquals(SalesViewActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    private static ContentValues expense(String id, String category, double amount) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("category", category);
        values.put("amount", amount);
        return values;
    }
}
