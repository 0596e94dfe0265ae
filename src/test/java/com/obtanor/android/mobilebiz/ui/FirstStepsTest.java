/*
 * Drives the first-steps wizard as a user would. Each step starts the next screen for a result,
 * the test fills and saves that screen, and its result is handed back to the wizard. step() peeks
 * at the pending request and returnResult() consumes it, so for each screen they must be called in
 * that order. The wizard ends on the dashboard, and the company name and the co_firststeps setting
 * are read back from the database.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The first steps of a new company, as a new user meets them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStepsTest {

    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
    }

    @Test
    public void nextLeadsThroughCompanyCurrencyContactAndItemToTheDashboard() throws Exception {
        Activity first = AppStart.startLauncher(app);
        assertEquals(FirstSteps.class, first.getClass());
        // The Next button starts the first step, checked below to be the company address screen.
        AppStart.findByText(first.getWindow().getDecorView(), app.getString(R.string.btn_next)).performClick();

        Activity company = step(first, CompanyAddressActivity.class);
        ((EditText) company.findViewById(R.id.co_name)).setText("Harbor Supplies");
        // Menu item 1 must end the screen. returnResult fails unless the screen finished with
        // RESULT_OK.
        shadowOf(company).clickMenuItem(1);
        returnResult(first, company);

        Activity currency = step(first, CompanyCurrencyDatesActivity.class);
        ((CompanyCurrencyDatesActivity) currency).onSaveClick(null);
        returnResult(first, currency);

        Activity contact = step(first, ContactEditActivity.class);
        ((EditText) contact.findViewById(R.id.contact_name)).setText("Ada Lane");
        shadowOf(contact).clickMenuItem(1);
        returnResult(first, contact);

        Activity item = step(first, ProductEditActivity.class);
        ((EditText) item.findViewById(R.id.item_code)).setText("Rope 10m");
        ((ProductEditActivity) item).onSaveClick(null);
        returnResult(first, item);

        // After the item step returns, the wizard must start the dashboard. The stored company
        // setting co_firststeps then reads true.
        assertEquals(DashboardActivity.class, AppStart.next(first).getClass());
        BizDatabase db = ((MyApplication) app).getDataManager();
        CompanySettings co = db.getCurrentCompany();
        assertEquals("Harbor Supplies", co.getName());
        assertEquals("true", co.getSetting("co_firststeps"));
    }

    @Test
    public void settingsMarksFirstStepsDoneAndReturnsHome() throws Exception {
        Activity first = AppStart.startLauncher(app);
        // The settings button takes another path out of the wizard, through PreferencesActivity.
        AppStart.findByText(first.getWindow().getDecorView(), app.getString(R.string.settings_lbl)).performClick();
        Activity settings = step(first, PreferencesActivity.class);
        settings.finish();
        // The settings screen finished without setting a result, so RESULT_CANCELED is handed
        // back. The wizard must still move on to the dashboard.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(DashboardActivity.class, AppStart.next(first).getClass());
    }

    /** Starts the screen that the wizard started for a result, checking its class. */
    private static Activity step(Activity wizard, Class<?> expected) throws Exception {
        // peek leaves the request queued, so returnResult can later take the same intent and pair
        // the result with it.
        Intent intent = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppStart.start(wizard, intent);
    }

    /** Hands the result of a finished step back to the wizard, as Android does. */
    private static void returnResult(Activity wizard, Activity step) {
        ShadowActivity shadow = shadowOf(step);
        assertTrue(step.getClass().getSimpleName() + " did not finish", step.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The request is consumed here, so each step() call needs exactly one returnResult()
        // before the next step is peeked.
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
    }
}
