/*
 * Builds the slide-out navigation menu for a host activity and runs the logout and role-change
 * flows started from it. The constructor creates the SlidingMenu and calls buildMenu. buildMenu
 * fills a SlidingMenuItems tree, filtering some entries by whether this device is the default
 * device, and hands it to a SlidingMenuAdapter on the list view with id R.id.list. The two buttons
 * in the top group open dialogs that launch sync actions for a result. onActivityResult routes
 * each result to the relogin, role-picker, role-button refresh or payment step, so the host
 * activity must forward its results here. SyncRunner holds a callback back until an optional sync
 * prompt finishes.
 */
package com.obtanor.android.mobilebiz.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncListener;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.ChoiceItem;
import com.obtanor.android.mobilebiz.ui.CompaniesActivity;
import com.obtanor.android.mobilebiz.ui.ContactViewActivity;
import com.obtanor.android.mobilebiz.ui.ContactsActivity;
import com.obtanor.android.mobilebiz.ui.OptionList;
import com.obtanor.android.mobilebiz.ui.PreferencesActivity;
import com.obtanor.android.mobilebiz.ui.ProductViewActivity;
import com.obtanor.android.mobilebiz.ui.ProductsActivity;
import com.obtanor.android.mobilebiz.ui.ReportCustomerProfitability;
import com.obtanor.android.mobilebiz.ui.ReportItemInventory;
import com.obtanor.android.mobilebiz.ui.ReportItemProfitabilityDetails;
import com.obtanor.android.mobilebiz.ui.ReportMonthlyTaxes;
import com.obtanor.android.mobilebiz.ui.ReportPaymentRegister;
import com.obtanor.android.mobilebiz.ui.ReportPurchaseRegister;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.SalesActivity;
import com.obtanor.android.mobilebiz.ui.SalesViewActivity;
import com.obtanor.android.mobilebiz.ui.ActivityResultHandler;
import com.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationMenu implements ActivityResultHandler {

    /**
     * Host activity; supplies strings, views and preferences, and is the context for every dialog,
     * toast and sync action started here.
     */
    private Activity activity;
    private SlidingMenu slidingMenu;
    /**
     * Supplies the company name for the top group, the date and time patterns for the last-sync
     * text, and the user id that loadRoles compares against.
     */
    private CompanySettings company;
    /**
     * Id of the currently selected entry, passed unchanged to the adapter.
     */
    private Integer selectedId;

    /**
     * Attached to the role button of the top group's two-button child; opens the change-role
     * confirmation (action 2).
     */
    View.OnClickListener changeRoleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionDialog(2);
        }
    };

    /**
     * Attached to the logout button of the same child; opens the logout dialog (action 1).
     */
    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionDialog(1);
        }
    };

    /**
     * Menu construction and list building happen here, so the activity's content must already
     * contain the R.id.list view. menuExpandItemId may be null, in which case only the default
     * groups and those flagged in preferences are expanded.
     */
    public NavigationMenu(Activity previewActivity,
            CompanySettings companySettings, Integer menuSelectedItemId,
            Integer menuExpandItemId) {

        this.activity = previewActivity;
        this.company = companySettings;
        this.selectedId = menuSelectedItemId;

        // configure the SlidingMenu
        SlidingMenu menu = new SlidingMenu(previewActivity);

        menu.g(0);
        menu.l(0);
        menu.k(R.dimen.shadow_width);
        menu.i(R.drawable.shadow);
        menu.b(R.dimen.slidingmenu_offset);
        menu.d(R.dimen.slidingmenu_width);
        menu.c(0.35f);
        menu.a(previewActivity, 1);
        menu.f(R.layout.menu_);

        // Kept so that later steps such as closeMenu, syncNow and openDashboard can act on the
        // same menu instance.
        slidingMenu = menu;

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // add menu list

        buildMenu(menuExpandItemId);
    }

    /**
     * The DATA_CHANGED preference is stored as a string with default "false". Boolean.valueOf
     * yields true only for "true", ignoring case, so any other stored text keeps the plain logout
     * prompt.
     */
    private String getLogoutMessage() {
        String dialogMsg = activity.getString(R.string.sync_logout_confirm);
        // check if local changes
        if (Boolean.valueOf(SynchManager.getPrefOrDefault(activity,
                SyncPref.DATA_CHANGED, "false"))) {
            dialogMsg = activity.getString(R.string.sync_data_unsynced_msg);
        }
        return dialogMsg;
    }

    /**
     * Uses a forced SyncRunner, so the callback runs at once with no sync prompt. With no
     * connection only a toast is shown; otherwise sync action "1" is started and the menu is acted
     * on.
     */
    public void syncNow() {
        new SyncRunner(true, new SyncListener() {
            @Override
            public void onDone() {
                if (!AppUtils.isNetworkConnected(activity)) {
                    AppUtils.showToast(activity,
                            activity.getString(R.string.msg_internet_connection_is_required));
                } else {
                    AppUtils.startSynchAction(activity, "1");
                    slidingMenu.f();
                }
            }
        });
    }

    /**
     * Network is checked before starting the sync. Without a connection the user gets a toast and
     * stays logged in. The request code 902839 matches the case in onActivityResult that relogs in
     * on RESULT_OK or reports failure.
     */
    protected void logout() {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(activity,
                    activity.getString(R.string.msg_internet_connection_is_required));
            return;
        }
        AppUtils.startSynchActionForResult(activity, "1", 902839);
    }

    /**
     * Looks the button up by its "role_btn" tag under the activity's content view. If either view
     * is missing nothing happens, so this is safe to call before the menu layout exists. It runs
     * after the role sync started by openDashboard returns.
     */
    public void updateRoleButton() {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            Button btn = (Button) contentView.findViewWithTag("role_btn");
            if (btn != null)
                btn.setText(SynchManager.getRoleName(activity));
        }
    }

    /**
     * Forwards to the sliding menu with the argument true; syncNow and openDashboard use the
     * no-argument form instead.
     */
    public void closeMenu() {
        slidingMenu.f(true);
    }

    /**
     * Groups are added in this order, which fixes their list positions: sync group 0, company 1,
     * reports 2, features 3, tools 4, cloud account 5, about 6. The expansion code at the end
     * depends on those positions.
     */
    private void buildMenu(Integer expandGroupId) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // Falls back to the literal "MY COMPANY" when the company name is blank; otherwise the
        // name is upper-cased for the group header.
        String companyName = "MY COMPANY";
        if (AppUtils.isNotBlank(company.getName()))
            companyName = company.getName().toUpperCase();

        String roleName = SynchManager.getRoleName(activity);

        // When false, the purchases, vendors, products, multiple-companies, quickbooks,
        // manage-data, sync-options, reset-cloud-data and manage-users entries are left out. The
        // positions of the groups stay the same.
        boolean default_role = SyncDeviceMatcher.isDefaultDevice(activity);

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // build menu
        SlidingMenuItems items = new SlidingMenuItems(this);
        // The top group carries the current role name and logout on one two-button child, wired to
        // the two listeners above.
        items.addGroup(
                activity.getString(R.string.sync_now),
                100,
                57,
                R.drawable.actbar_redo, false).addButtonChild(
                        R.layout.slidingmenu_child_layout_2_buttons,
                        roleName,
                        58,
                        changeRoleListener,
                        activity.getString(R.string.logout),
                        56,
                        logoutListener
                        );

        // company
        SlidingMenuItems.MenuEntry group = null;
        group = items.addGroup(companyName,
                10, 35, null, false);
        group.addChild(activity.getString(R.string.home),
                10, R.drawable.actbar_home);
        group.addChild(activity.getString(R.string.sales),
                11, R.drawable.actbar_calculator);
        if (default_role) {
            group.addChild(activity.getString(R.string.purchases),
                    15, R.drawable.actbar_calculator);
        }
        group.addChild(activity.getString(R.string.title_customers),
                12, R.drawable.actbar_person);
        if (default_role) {
            group.addChild(activity.getString(R.string.title_vendors),
                    14, R.drawable.actbar_person);
            group.addChild(activity.getString(R.string.title_products),
                    13, R.drawable.actbar_box);
        }

        // reports
        group = items.addGroup(activity.getString(R.string.menu_reports),
                20);
        group.addChild(activity.getString(R.string.menu_dashboard),
                21, R.drawable.actbar_barchart);
        group.addChild(activity.getString(R.string.menu_summary_reports),
                22, R.drawable.actbar_barchart);
        group.addChild(activity.getString(R.string.menu_saved_reports),
                23, R.drawable.actbar_barchart);

        // features
        group = items.addGroup(activity.getString(R.string.menu_features),
                30);
        group.addChild(activity.getString(R.string.menu_signatures),
                33, R.drawable.actbar_signature);
        group.addChild(activity.getString(R.string.menu_statements),
                37, R.drawable.actbar_content_copy);
        group.addChild(activity.getString(R.string.menu_scan_barcodes),
                34,
                R.drawable.actbar_barcode);
        if (default_role)
        {
            group.addChild(activity.getString(R.string.menu_multiple_companies),
                    35, R.drawable.actbar_building);
        }
        group.addChild(activity.getString(R.string.menu_recurring_invoices),
                38, R.drawable.actbar_redo);
        if (default_role)
        {
            group.addChild(activity.getString(R.string.menu_quickbooks),
                    36,
                    R.drawable.actbar_content_copy);
        }

        // settings
        group = items.addGroup(activity.getString(R.string.menu_tools),
                40);
        group.addChild(activity.getString(R.string.menu_lists),
                41, R.drawable.actbar_list);
        group.addChild(activity.getString(R.string.menu_settings),
                42, R.drawable.actbar_action_settings);
        if (default_role) {
            group.addChild(activity.getString(R.string.menu_manage_data),
                    43, R.drawable.actbar_database);
        }
        group.addChild(activity.getString(R.string.menu_dropbox),
                44, R.drawable.actbar_dropbox);
        group.addChild(activity.getString(R.string.menu_ui_options),
                65, R.drawable.actbar_colors_grid);

        group = items.addGroup(
                activity.getString(R.string.menu_cloud_account),
                50);
        if (default_role) {
            group.addChild(activity.getString(R.string.menu_sync_options),
                    51,
                    R.drawable.actbar_action_settings);
        }
        group.addChild(activity.getString(R.string.menu_reset_device_data),
                52,
                R.drawable.actbar_compose);
        if (default_role) {
            group.addChild(activity.getString(R.string.menu_reset_cloud_data),
                    53,
                    R.drawable.actbar_upload);
            group.addChild(activity.getString(R.string.menu_manage_users),
                    54,
                    R.drawable.actbar_social_group);
        }
        group.addChild(activity.getString(R.string.menu_login_website),
                55,
                R.drawable.actbar_collections_cloud);

        group = items.addGroup(activity.getString(R.string.menu_about),
                60);
        group.addChild(activity.getString(R.string.menu_whats_new),
                61, R.drawable.actbar_iphone);
        group.addChild(activity.getString(R.string.title_contact_us),
                66, R.drawable.actbar_content_email);
        group.addChild(activity.getString(R.string.menu_send_review),
                62, R.drawable.actbar_rating_good);
        group.addChild(activity.getString(R.string.menu_help),
                63, R.drawable.actbar_lightbulb);

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // build adapter

        ExpandableListView exlistView = (ExpandableListView) activity.findViewById(R.id.list);
        // One adapter serves both as the list adapter and as the child and group click handler.
        // The last-sync text is set before the adapter is attached to the list.
        SlidingMenuAdapter adapter = new SlidingMenuAdapter(activity,
                slidingMenu, items, selectedId);

        adapter.setLastSync(getLastSyncText(preferences));
        exlistView.setAdapter(adapter);
        exlistView.setOnChildClickListener(adapter);
        exlistView.setOnGroupClickListener(adapter);

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // expanded groups

        int pos = -1;
        // Translates the requested group id to a list position with getGroupPosition. An id it
        // does not map, or null, gives -1 and expands nothing extra.
        if (expandGroupId != null)
            pos = getGroupPosition(expandGroupId);
        if (pos >= 0) {
            exlistView.expandGroup(pos);
        }

        // top default groups
        exlistView.expandGroup(0);
        exlistView.expandGroup(1);

        // check collapsed
        boolean e1 = preferences.getBoolean("c_1", false);
        boolean e2 = preferences.getBoolean("c_2", false);
        boolean e3 = preferences.getBoolean("c_3", false);
        boolean e4 = preferences.getBoolean("c_4", false);
        boolean e5 = preferences.getBoolean("c_5", false);
        if (e1)
            exlistView.expandGroup(2);
        if (e2)
            exlistView.expandGroup(3);
        if (e3)
            exlistView.expandGroup(4);
        if (e4)
            exlistView.expandGroup(5);
        if (e5)
            exlistView.expandGroup(6);
    }

    /**
     * Fixed table: 20 gives 1, 30 gives 2, 40 gives 3, 50 gives 4 and 60 gives 5. Every other id,
     * including 10 and 100, gives -1.
     */
    private int getGroupPosition(Integer groupId) {
        int groupPos = -1;
        if (groupId != null) {
            if (groupId == 20) {
                groupPos = 1;
            } else if (groupId == 30) {
                groupPos = 2;
            } else if (groupId == 40) {
                groupPos = 3;
            } else if (groupId == 50) {
                groupPos = 4;
            } else if (groupId == 60) {
                groupPos = 5;
            }
        }
        return groupPos;
    }

    /**
     * Returns true for the four request codes handled here and false for any other, so the host
     * can handle the rest itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the role sync started in openDashboard; the role button is refreshed
            // whatever the result code.
            case 45391:
                updateRoleButton();
                return true;
            // Result of sync action "6" from the change-role dialog; on success the intent's
            // "roles" extra feeds the role picker.
            case 52178: {
                if (resultCode == Activity.RESULT_OK) {
                    loadRoles(data);
                }
                return true;
            }
            // Result of the sync started by logout(). Only RESULT_OK logs out and relogs in; any
            // other code leaves the session as it is and shows a toast.
            case 902839:
                if (resultCode == Activity.RESULT_OK) {
                    AppUtils.markLoggedOutAndRelogin(activity);
                } else {
                    AppUtils.showToast(activity,
                            activity.getString(R.string.sync_not_success_msg));
                }
                return true;
            // Reads the "customer" long from the extras and opens payment entry for it.
            // Bundle.getLong gives 0 when the key is absent, and missing extras skip the step.
            case 3789182: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        long customerId = b.getLong("customer");
                        AppUtils.openPaymentAdd(activity, customerId);
                    }
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Action 1 is the logout dialog and action 2 is the change-role dialog; any other value shows
     * nothing.
     */
    protected void showActionDialog(final int action) {
        AlertDialog.Builder alert;
        switch (action) {
            case 1:
                alert = new AlertDialog.Builder(activity)
                        .setMessage(getLogoutMessage())
                        .setPositiveButton(R.string.sync_logout_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di,
                                            int n) {
                                        di.dismiss();
                                        // Sync-then-logout path: logout() checks the network and
                                        // waits for the sync result before relogging in.
                                        logout();
                                    }

                                })
                        .setNeutralButton(R.string.logout_only_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di,
                                            int n) {
                                        di.dismiss();
                                        // Logout-only path: marks the user logged out and relogs
                                        // in straight away, with no sync, so unsynced changes
                                        // flagged by getLogoutMessage are not uploaded first.
                                        AppUtils.markLoggedOutAndRelogin(activity);
                                    }

                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                alert.create().show();
                break;
            case 2:
                alert = new AlertDialog.Builder(activity)
                        .setMessage(R.string.sync_change_role_question)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di,
                                            int n) {
                                        di.dismiss();
                                        // Launches sync action "6" with request code 52178. Its
                                        // result returns through onActivityResult to loadRoles,
                                        // which shows the role list.
                                        AppUtils.startSynchActionForResult(activity,
                                                "6",
                                                52178);
                                    }

                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                alert.create().show();
                break;
        }
    }

    /**
     * Uses a non-forced SyncRunner, so in the listed activities a sync prompt may run before the
     * change-role dialog appears.
     */
    public void changeRole() {
        new SyncRunner(new SyncListener() {
            @Override
            public void onDone() {
                showActionDialog(2);
            }
        });
    }

    /*
     * New Role selected.
     */
    private boolean selectRole(ChoiceItem item) {

        // The value is built in loadRoles as id_co_type. Splitting on "_" yields, for "7_3_X", id
        // "7", company "3" and type "X". Exactly these three indexes are read.
        String value = item.value;

        String[] iparts = value.split("_");
        String role_id = iparts[0];
        String role_company_id = iparts[1];
        String role_type = iparts[2];

        // check if role exists
        // compare roles type
        String sCurType = SynchManager.getRoleType(activity);
        String sCurRole = SynchManager.getRoleCompany(activity);
        String sRole = role_type;
        String sRoleCo = role_company_id;

        // check if same role
        boolean bErr = false;
        // Counts as the same role only when both the type and the company match the current ones.
        // A match shows a toast and starts no sync; a difference in either field switches roles.
        if (sRole.equals(sCurType) && sRoleCo.equals(sCurRole)) {
            bErr = true;
            AppUtils.showToast(activity,
                    activity.getString(R.string.sync_role_already_inuse));
        }
        if (!bErr) {
            // set new role
            openDashboard(role_id, role_company_id);
        }
        // Returns true whether or not the role changed.
        return true;
    }

    /*
     * New Role selected.
     */
    protected void openDashboard(String role_id, String role_company_id) {

        // The menu is acted on first, then the role sync starts with the target "dashboard" and
        // request code 45391, whose result refreshes the role button.
        slidingMenu.f();

        AppUtils.startRoleSync(
                activity, 
                role_id,
                role_company_id,
                "dashboard",
                null,
                45391);

    }

    private void loadRoles(Intent data) {

        // A null intent or a missing "roles" extra ends the method quietly, with no dialog and no
        // message.
        if (data == null)
            return;

        final String roles_str = data.getStringExtra("roles");
        if (roles_str == null)
            return;

        try
        {
            JSONArray jarr = new JSONArray(roles_str);

            // create role choices
            final OptionList optionList = new OptionList();
            // Any key missing from an element leaves that field as an empty string, so such an
            // entry still appears, with a value like "_co_type".
            for (int i = 0; roles_str != null && i < jarr.length(); i++)
            {
                try
                {
                    JSONObject job = jarr.getJSONObject(i);
                    String id = "";
                    String name = "";
                    String type = "";
                    String co = "";

                    if (job.has("id"))
                        id = job.getString("id");
                    if (job.has("name"))
                        name = job.getString("name");
                    if (job.has("type"))
                        type = job.getString("type");
                    if (job.has("co"))
                        co = job.getString("co");

                    ChoiceItem opt = new ChoiceItem(id + "_" + co + "_" + type, name);

                    // checked?
                    String sCurType = SynchManager.getRoleType(activity);
                    // An entry is pre-checked when its co equals the company's user id as text and
                    // its type equals the current role type. That check decides the initial
                    // selection passed to the dialog.
                    if (co.equals(String.valueOf(company.getUserId()))
                            && type.equals(sCurType))
                    {
                        opt.checked = true;
                    }

                    optionList.addOption(opt);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // show menu
            new AlertDialog.Builder(activity).setTitle(
                    R.string.sync_select_another_role).setSingleChoiceItems(
                            optionList.getLabels(),
                            optionList.getSelectedIndex(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Clearing all selections first keeps exactly one option
                                    // selected, matching the single-choice list.
                                    optionList.setAllSelected(false);
                                    optionList.setSelected(which, true);
                                }

                            }).setPositiveButton(R.string.sync_use_this_role,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // set text
                                    if (AppUtils.isNotBlank(optionList
                                            .getSelectedValues())) {
                                        ChoiceItem selItem = optionList
                                                .getOption(optionList
                                                        .getSelectedIndex());
                                        selectRole(selItem);
                                        dialog.dismiss();
                                    } else {
                                        AppUtils.showToast(activity,
                                                activity.getString(R.string.sync_select_role));
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A stored time of 0, which is also the default when the key is absent, yields the "none"
     * string.
     */
    private String getLastSyncText(SharedPreferences preferences) {

        // SET TEXT
        String sLastSyncText = activity.getString(R.string.sync_last_sync_none);
        Long dLastSync = preferences.getLong(
                SyncPref.LAST_SYNCH_TIME.getValue(), 0);
        if (dLastSync != 0) {
            Date dval = new Date(Long.valueOf(dLastSync));
            String sDate = AppUtils.formatDate(company, dval);
            // The date from AppUtils.formatDate is joined to the time by a space, so the result
            // reads "date time". With no time pattern the text keeps the date followed by a
            // trailing space.
            sDate = sDate
                    + " "
                    + (company.getTimePattern() != null ? new SimpleDateFormat(
                            company.getTimePattern())
                            .format(dval)
                            : "");
            sLastSyncText = activity.getString(R.string.sync_last_sync, sDate);
        }
        return sLastSyncText;
    }

    /**
     * Non-forced like changeRole, so the logout dialog may wait for a sync prompt to finish.
     */
    public void showLogoutDialog() {
        new SyncRunner(new SyncListener() {
            @Override
            public void onDone() {
                showActionDialog(1);
            }
        });
    }

    /**
     * Defers a SyncListener callback until an optional sync prompt completes. Creating an instance
     * starts the work, so callers never keep a reference.
     */
    public class SyncRunner {
        private SyncListener callback;
        private boolean force;

        public SyncRunner(SyncListener callback) {
            this(false, callback);
        }

        /**
         * noSync is true when forced or when the activity is none of the listed types. A prompt
         * via SyncPrompt.syncIfNeeded therefore runs only for an unforced runner inside one of
         * those activities; otherwise the callback runs at once.
         */
        private void runAfterSync() {
            boolean noSync = force
                    || (!(activity instanceof ContactsActivity)
                            && !(activity instanceof ProductsActivity)
                            && !(activity instanceof SalesActivity)
                            && !(activity instanceof ContactViewActivity)
                            && !(activity instanceof ProductViewActivity)
                            && !(activity instanceof SalesViewActivity)
                            && !(activity instanceof PreferencesActivity)
                            && !(activity instanceof CompaniesActivity)
                            && !(activity instanceof ReportSalesRegister)
                            && !(activity instanceof ReportCustomerProfitability)
                            && !(activity instanceof ReportItemInventory)
                            && !(activity instanceof ReportItemProfitabilityDetails)
                            && !(activity instanceof ReportMonthlyTaxes)
                            && !(activity instanceof ReportPaymentRegister) && !(activity instanceof ReportPurchaseRegister));
            if (!noSync) {
                new SyncPrompt(activity)
                        .syncIfNeeded(false,
                                new SyncPrompt.CompletionCallback() {
                                    @Override
                                    public void onDone() {
                                        callback.onDone();
                                    }

                                });
            } else {
                callback.onDone();
            }
        }

        /**
         * The callback and force flag must be set before runAfterSync, which reads both during
         * construction.
         */
        public SyncRunner(boolean forceSync, SyncListener callback) {
            this.callback = callback;
            this.force = forceSync;
            runAfterSync();
        }
    }

    /**
     * Always returns false; the menu consumes no key events.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
