/*
 * Walks a fresh install from the launcher through the first-steps screen to the dashboard, then
 * uses its side drawer to start the sales screen. Each screen is taken from the intents
 * Robolectric recorded and launched with AppStart.start, so the test passes only if every screen
 * in the chain starts without error.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the first screen of a fresh install to the dashboard, its drawer and a screen the drawer starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void firstStepsDoneOpensTheDashboardWhoseDrawerStartsAScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);

        Activity first = AppStart.startLauncher(app);
        assertEquals(FirstSteps.class, first.getClass());
        // Tapping the button labelled R.string.done skips the rest of the setup, and that click
        // records the dashboard intent used below.
        AppStart.findByText(first.getWindow().getDecorView(), app.getString(R.string.done)).performClick();

        Activity dashboard = AppStart.start(app, shadowOf(first).getNextStartedActivity());
        assertEquals(DashboardActivity.class, dashboard.getClass());
        // Once the dashboard has started, its own expandable list must hold at least one group.
        assertTrue(((DashboardActivity) dashboard).getExpandableListView().getExpandableListAdapter().getGroupCount() > 0);

        // The home menu item opens the drawer. Its list must be visible and hold more than two
        // groups, because group 1 is used below.
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        ExpandableListView drawer = (ExpandableListView) dashboard.findViewById(R.id.list);
        assertTrue(drawer.isShown());
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        assertTrue(groups.getGroupCount() > 2);

        // The company group lists Home first, then Sales: Sales opens the list of sales documents.
        int company = 1;
        View sales = groups.getChildView(company, 1, false, null, drawer);
        // The row at child 1 must show the Sales label before it is clicked, so a reordered group
        // fails here rather than opening a different screen.
        assertNotNull(AppStart.findByText(sales, app.getString(R.string.sales)));
        ((ExpandableListView.OnChildClickListener) groups).onChildClick(drawer, sales, company, 1,
                groups.getChildId(company, 1));
        // The adapter is also the drawer's child-click listener. The click it handled must have
        // recorded an intent for SalesActivity, and starting that intent must not fail.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), started.getComponent().getClassName());
        AppStart.start(app, started);
    }
}
