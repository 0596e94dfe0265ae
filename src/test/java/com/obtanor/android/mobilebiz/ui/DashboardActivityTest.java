package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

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
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity first = AppStart.startLauncher(app);
        assertEquals(FirstSteps.class, first.getClass());
        findByText(first.getWindow().getDecorView(), app.getString(R.string.done)).performClick();

        Activity dashboard = AppStart.start(app, shadowOf(first).getNextStartedActivity());
        assertEquals(DashboardActivity.class, dashboard.getClass());
        assertTrue(((DashboardActivity) dashboard).getExpandableListView().getExpandableListAdapter().getGroupCount() > 0);

        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        ExpandableListView drawer = (ExpandableListView) dashboard.findViewById(R.id.list);
        assertTrue(drawer.isShown());
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        assertTrue(groups.getGroupCount() > 2);

        // The company group lists Home first, then Sales: Sales opens the list of sales documents.
        int company = 1;
        View sales = groups.getChildView(company, 1, false, null, drawer);
        assertNotNull(findByText(sales, app.getString(R.string.sales)));
        ((ExpandableListView.OnChildClickListener) groups).onChildClick(drawer, sales, company, 1,
                groups.getChildId(company, 1));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), started.getComponent().getClassName());
        AppStart.start(app, started);
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
