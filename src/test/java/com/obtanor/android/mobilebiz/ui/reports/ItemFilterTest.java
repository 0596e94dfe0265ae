/*
 * Drives the item inventory report's filter screen and feeds its answer back to the report, as the
 * framework would with an activity result. The filters helper clicks the report's filter button,
 * records the result request in a field and starts the filter screen from it. The apply helper
 * then taps Apply on that screen and delivers the result to the report, after which it reads the
 * page the report reloaded. Each apply must follow the filters call for the same screen, because
 * the stored request is what the result answers.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.ItemFiltersActivity;
import com.obtanor.android.mobilebiz.ui.ReportItemInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The item inventory's filter screen: Apply with its own defaults returns the filter, and a stock
 * comparison it is given narrows the report.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFilterTest {

    /**
     * The last filter request, which apply needs in order to address its result. It is overwritten
     * on each filters call.
     */
    private Intent request;

    private ItemFiltersActivity filters(Activity report) throws Exception {
        report.findViewById(R.id.rpt_filter_btn).performClick();
        Intent intent = shadowOf(report).getNextStartedActivityForResult().intent;
        request = intent;
        assertEquals(ItemFiltersActivity.class.getName(), intent.getComponent().getClassName());
        return (ItemFiltersActivity) AppStart.start(RuntimeEnvironment.getApplication(), intent);
    }

    private String apply(Activity report, ItemFiltersActivity filters) {
        filters.onApplyClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        shadowOf(report).receiveResult(request, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        // Delivering the result makes the report load its page again, and this returns that latest
        // page.
        return shadowOf((WebView) report.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void applyWithTheDefaultsAndWithAStockComparison() throws Exception {
        ReportData data = new ReportData();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ReportItemInventory.class);
        // Looks up the company's system report id with the lookup key 7 and opens the inventory
        // report with it.
        open.putExtra("id", data.db.getSystemReportId(data.company.getUserId(), 7));
        Activity report = AppStart.start(RuntimeEnvironment.getApplication(), open);

        // Applying the screen's own defaults keeps the item in the report.
        String html = apply(report, filters(report));
        assertTrue(GridReportsTest.cell(html, "Coffee Beans 1kg"));

        // Stock greater than 10: the item (0.5 in stock) is left out.
        ItemFiltersActivity narrowed = filters(report);
        ((Spinner) narrowed.findViewById(R.id.filter_onhandqty_compare)).setSelection(2);
        // Idles so that the spinner's selection is handled before the quantity text is entered.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ((EditText) narrowed.findViewById(R.id.filter_onhandqty)).setText("10");
        html = apply(report, narrowed);
        // With 0.5 in stock and a filter of more than 10, no row is left.
        assertTrue(html, html.contains("No records found"));
    }
}
