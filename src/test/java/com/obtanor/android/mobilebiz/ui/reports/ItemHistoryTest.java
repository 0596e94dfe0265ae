/*
 * Opens an item's view and checks the documents listed on its sales and purchases tabs. The helper
 * starts each tab's screen on its own from the intent the tab was set up with and returns that
 * screen's page. The item and its documents come from the shared report data.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.ProductViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The item view's sales and purchase tabs list the documents that hold the item, with totals.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemHistoryTest {

    /** Starts the tab's screen with the intent the tab was given; gives its page. */
    private static String tab(ProductViewActivity item, String tag) throws Exception {
        // The tab is found by its tag, and its content intent is started as a standalone activity
        // instead of inside the TabHost.
        TabHost.TabSpec spec = shadowOf(item.getTabHost()).getSpecByTag(tag);
        Intent intent = shadowOf(spec).getContentAsIntent();
        Activity screen = AppStart.start(RuntimeEnvironment.getApplication(), intent);
        return shadowOf((WebView) screen.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void salesAndPurchaseTabsListTheItemsDocuments() throws Exception {
        ReportData data = new ReportData();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class);
        open.putExtra("item", data.itemId);
        ProductViewActivity item = (ProductViewActivity) AppStart.start(RuntimeEnvironment.getApplication(), open);

        String sales = tab(item, "sales");
        // The invoice's two lines (2 + 1) and the cash sale (1.5): 48.50 and 30, 78.50 in all.
        assertTrue(sales, GridReportsTest.cell(sales, "48.5") && GridReportsTest.cell(sales, "30")
                && GridReportsTest.cell(sales, "78.50"));

        String purchases = tab(item, "purchases");
        // The purchase tab shows the 50.00 amount and the quantity 5.
        assertTrue(purchases, GridReportsTest.cell(purchases, "50.00") && GridReportsTest.cell(purchases, "5"));
    }
}
