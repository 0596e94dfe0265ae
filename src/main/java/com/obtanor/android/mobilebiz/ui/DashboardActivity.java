/*
 * Runs the app's home dashboard. It shows an expandable list of shortcut buttons, four reminder
 * counts filtered by chosen date ranges, any saved reports placed on the dashboard, and recently
 * opened records. It also offers numbered dialogs for new records, setup and customization. Each
 * DashboardListAdapter construction queries the counts and rebuilds the shared groups list.
 * refreshList installs a new adapter whenever a date range, the saved report set or the history
 * changes. onCreate and onResume first check the lock, app update and first-steps gates, any of
 * which may finish the activity. Date range codes and shortcut selections live in preferences and
 * are read back at startup.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseExpandableListActivity_;
import com.obtanor.android.mobilebiz.core.OptionTable;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.template.TemplateRecord;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;
import com.obtanor.android.mobilebiz.ui.reports.DashboardReports;
import com.obtanor.android.mobilebiz.ui.reports.ReportType;
import com.obtanor.android.mobilebiz.ui.reports.ReportsHomeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Dialog ids used with showDialog: 2 sale type, 4 setup, 5 new record, 6 customize, 7 custom
 * fields, 8 to 11 reminder date ranges 1 to 4, 12 recent history, 13 shortcuts, 14 statuses, 15
 * saved report options, and 16 the prompt shown when no pin is stored.
 */
public class DashboardActivity extends BaseExpandableListActivity_  {

    /**
     * Label arrays loaded once in onCreate from string-array resources. Each dialog lists one of
     * them, and the matching on...Selected method maps the chosen position back to its label and
     * compares that label with specific string resources. So reordering an array needs no code
     * change, but a label that no longer matches any resource opens nothing.
     */
    private String[] setupLinks;
    private String[] customizeLinks;
    private String[] customFieldLinks;
    private String[] addLinks;
    private String[] saleTypes;

    /**
     * Built in onCreate. It receives every activity result and closes the menu from the action
     * bar, so it must exist before any options item or result arrives.
     */
    private NavigationMenu navigationHelper;

    private String prefsPrefix = "dashboard_";
    /**
     * Evaluates to "dashboard_shortcuts", the preference key holding the shortcut selection JSON
     * that saveShortcuts writes and getSavedShortcuts reads. Field initializers run in declaration
     * order, so prefsPrefix is already set when this concatenation runs.
     */
    private String shortcutsKey = prefsPrefix + "shortcuts";

    ExpandableListAdapter listAdapter;
    /**
     * Replaced by every DashboardListAdapter constructor, so it always belongs to the adapter
     * built last. onChildClick indexes into it with the positions the list view reports for that
     * same adapter.
     */
    ArrayList<DashboardGroup> groups;

    /**
     * Holds the position, not the identity, of the group expanded last. It starts at 0, survives
     * recreation through onSaveInstanceState, and lets refreshList reopen a group after the
     * adapter is replaced.
     */
    private int lastExpandedGroup;

    /**
     * Selectable shortcut options built by loadShortcuts. Each option's value names one shortcut
     * button, and its checked flag decides whether that button is shown.
     */
    private OptionList shortcuts;

    /** Last used date label indexes **/
    private OptionTable reminderDateFilter;
    /**
     * Tables of date range options. reminderDateFilter serves the first three reminders;
     * memorizedDateFilter serves only recurring transactions. Both are built in onCreate before
     * loadReminderRanges turns the stored codes into positions in them.
     */
    private OptionTable memorizedDateFilter;
    /**
     * Each reminder keeps two forms of one choice. The index is the position in its filter table,
     * used for the count query and for the dialog's checked radio button. The range is the code
     * stored in preferences, used for the row label and when opening the filtered list.
     * setReminderRange always updates both together.
     */
    private int reminderIndex1;
    private int reminderIndex2;
    private int reminderIndex3;
    private int reminderIndex4;
    private String reminderRange1;
    private String reminderRange2;
    private String reminderRange3;
    private String reminderRange4;

    /**
     * Created once by registerSyncReceiver, registered on every onResume and unregistered in
     * onPause.
     */
    private SyncResultReceiver syncReceiver;

    /**
     * The adapter attaches these listeners to row images. Each one only shows a dialog, so the
     * behaviour lives in the matching onCreateDialog case. Ids 8 to 11 belong to reminders 1 to 4
     * in order.
     */
    private View.OnClickListener clearHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(12);
        }
    };

    private View.OnClickListener savedReportsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(15);
        }
    };

    private View.OnClickListener moreShortcutsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(13);
        }
    };

    private View.OnClickListener reminderDate1Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(8);
        }
    };

    private View.OnClickListener reminderDate2Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(9);
        }
    };

    private View.OnClickListener reminderDate3Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(10);
        }
    };

    private View.OnClickListener reminderDate4Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(11);
        }
    };

    /**
     * One child row. type picks both the layout in getChildView and the action in
     * handleChildAction. This adapter creates types 1 to 4 for reminders, 5 for a saved report, 6
     * for a recent record, 7 for the shortcuts row and 8 for the saved report summary. data
     * carries what is needed to open the row: a serialized RecordRef for type 6 and
     * "id_templateType" for type 5.
     */
    public class DashboardItem {

        String title;
        String subtitle;
        int type;
        String data;

        public DashboardItem(String title, int type, String subtitle, String data) {
            super();
            this.title = title;
            this.subtitle = subtitle;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * A group header plus its children. The adapter uses type 1 for reminders, 2 for shortcuts, 3
     * for recent records and 4 for saved reports; getGroupView and getChildView branch on these
     * values.
     */
    public class DashboardGroup {
        String title;
        String subtitle;
        int type;
        ArrayList<DashboardItem> children = new ArrayList<DashboardItem>();
        public DashboardGroup(String title, int type, String subtitle, String data) {
            super();
            this.title = title;
            this.type = type;
            this.subtitle = subtitle;
        }
        public void addChild(DashboardItem item) {
            children.add(item);
        }
    }

    /**
     * Adapter whose constructor does all the data loading: four count queries, then the groups in
     * order shortcuts, reminders, saved reports (only when any exist) and recent records. The list
     * therefore holds 3 or 4 groups, and recent records sits at position 2 or 3 depending on
     * whether saved reports exist.
     */
    public class DashboardListAdapter extends BaseExpandableListAdapter {

        DashboardListAdapter() {

            Date[] dateRange;

            // The constructor reads reminderIndex1 to reminderIndex4 and both date filters, so
            // onCreate must call createDateFilter and loadReminderRanges before the first adapter
            // is built. Each resolveDates() result is used as a pair: index 0 is the start and
            // index 1 is the end passed to the count query.
            dateRange = reminderDateFilter.itemAt(reminderIndex1).resolveDates();
            long totalQuotes = session.countOpenEstimates(company.getUserId(),
                    dateRange[0],
                    dateRange[1]);
            dateRange = reminderDateFilter.itemAt(reminderIndex2).resolveDates();
            long totalSpecial1 = session.countOpenSalesOrders(company.getUserId(),
                    dateRange[0],
                    dateRange[1]);
            dateRange = reminderDateFilter.itemAt(reminderIndex3).resolveDates();
            long totalSpecial2 = session.countInvoicesDue(company.getUserId(),
                    dateRange[0],
                    dateRange[1]);

            // The fourth reminder reads its range from memorizedDateFilter using reminderIndex4,
            // so that index refers to a different table than the first three indexes.
            dateRange = memorizedDateFilter.itemAt(reminderIndex4).resolveDates();
            long totalRecurring = session.countMemorized(
                    company,
                    dateRange[0],
                    dateRange[1],
                    new int[] {1, 3});

            //Setup Groups
            groups = new ArrayList<DashboardGroup>();

            /****** Shortcuts ******/
            String shortcutsTitle = getString(R.string.dashbd_shortcuts);
            // The shortcuts group has exactly one child. getChildView ignores that child's fields
            // and inflates the shortcut button row for any child of a type 2 group.
            DashboardGroup group = new DashboardGroup(shortcutsTitle, 2, "", "");
            group.addChild(new DashboardItem("All", 7, "", ""));
            groups.add(group);

            /****** Reminders ******/
            String remindersTitle = getString(R.string.dashbd_reminders) +
                    " (" + (totalQuotes + totalSpecial1 + totalSpecial2+ totalRecurring) + ")";
            // The title above carries the sum of the four counts. For example, 2 quotes, 1 order,
            // 0 invoices and 3 recurring transactions give the suffix " (6)". Each child below
            // shows its own count, converted to text, as its subtitle.
            group = new DashboardGroup(remindersTitle, 1, "", "");

            String reminderTitle = getString(R.string.dashbd_reminders_exp_quotes);
            String reminderSubtitle = totalQuotes + "";
            DashboardItem item = new DashboardItem(reminderTitle, 1, reminderSubtitle, "");
            group.addChild(item);

            reminderTitle = getString(R.string.dashbd_reminders_order_bill);
            reminderSubtitle = totalSpecial1 + "";
            item = new DashboardItem(reminderTitle, 2, reminderSubtitle, "");
            group.addChild(item);

            reminderTitle = getString(R.string.dashbd_reminders_unpaid_inv);
            reminderSubtitle = totalSpecial2 + "";
            item = new DashboardItem(reminderTitle, 3, reminderSubtitle, "");
            group.addChild(item);

            reminderTitle = getString(R.string.dashbd_reminders_recur_trans);
            reminderSubtitle = totalRecurring + "";
            item = new DashboardItem(reminderTitle, 4, reminderSubtitle, "");
            group.addChild(item);
            groups.add(group);

            /****** Dynamic Saved Reports ******/
            String savedReportsTitle = getString(R.string.dashbd_saved_reports);
            group = new DashboardGroup(savedReportsTitle, 4, "", "");
            // addSavedReports fills the group and returns whether any report loaded. With none,
            // the group is left out and the recent records group moves up one position.
            if (addSavedReports(group)) {
                groups.add(group);
            }

            /****** Recent Records ******/
            String recentTitle = getString(R.string.dashbd_recent_records);
            group = new DashboardGroup(recentTitle, 3, "", "");
            // Each recent record becomes a type 6 row with its name as title, its date as subtitle
            // and its serialized form as data. handleChildAction later rebuilds a RecordRef from
            // that string to open the record.
            ArrayList<RecordRef> recent = AppUtils.loadRecentRecords(preferences, company.getUserId());
            Collections.reverse(recent); //reverse order, most recent first

            for (RecordRef r : recent) {
                String recentLabel = r.name;
                String recentData = r.date;
                String dataString = r.serialize();

                item = new DashboardItem(recentLabel, 6, recentData, dataString);
                group.addChild(item);
            }
            groups.add(group);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            DashboardGroup group = groups.get(groupPosition);
            DashboardItem item = group.children.get(childPosition);
            return item;
        }

        /**
         * Ids are simply positions. refreshList never edits groups in place; it installs a whole
         * new adapter instead.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            DashboardGroup dg = (DashboardGroup)getGroup(groupPosition);
            View rowView;
            // Every child of the shortcuts group renders as the shortcut row. bindShortcutViews
            // then shows or hides its buttons from the current shortcut selection each time the
            // row is inflated.
            if (dg.type == 2) {

                rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_shortcuts, null, false);
                bindShortcutViews(rowView);
            } else {

                DashboardItem item = (DashboardItem)getChild(groupPosition, childPosition);

                // Layout by item type: reminders 1 to 4 use child_4, saved report rows 5 and 8 use
                // child_3, recent records (type 6) use child_2, and any type not listed falls back
                // to the plain child layout.
                switch (item.type) {
                case 1:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_4, null, false);
                    break;
                case 2:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_4, null, false);
                    break;
                case 3:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_4, null, false);
                    break;
                case 4:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_4, null, false);
                    break;
                case 5:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_3, null, false);
                    break;
                case 6:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_2, null, false);
                    break;
                case 8:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_3, null, false);
                    break;
                case 9:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_3, null, false);
                    break;

                case 10:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 12:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 13:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 14:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 15:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 16:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_5, null, false);
                    break;
                case 17:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child_3, null, false);
                    break;

                default:
                    rowView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.activity_dashboard_expandable_child, null, false);
                }

                // Only reminder rows get the date picker image and the current range name in
                // text3. The item type selects which of the four dialogs opens and which stored
                // code is shown; type 4 reads its names from memorizedDateFilter, and types 1 to 3
                // read from reminderDateFilter.
                if (dg.type == 1) {
                    ImageView img1 = rowView.findViewById(R.id.img1);
                    TextView text3 = rowView.findViewById(R.id.text3);
                    img1.setVisibility(View.VISIBLE);
                    switch (item.type) {
                    case 1:
                        img1.setOnClickListener(reminderDate1Click);
                        text3.setText(reminderDateFilter.nameForCode(reminderRange1));
                        break;
                    case 2:
                        img1.setOnClickListener(reminderDate2Click);
                        text3.setText(reminderDateFilter.nameForCode(reminderRange2));
                        break;
                    case 3:
                        img1.setOnClickListener(reminderDate3Click);
                        text3.setText(reminderDateFilter.nameForCode(reminderRange3));
                        break;
                    case 4:
                        img1.setOnClickListener(reminderDate4Click);
                        text3.setText(memorizedDateFilter.nameForCode(reminderRange4));
                        break;
                    }
                }

                // text1 and text2 are null-checked, so a layout that lacks either view still
                // renders without failing.
                TextView vw = rowView.findViewById(R.id.text1);
                TextView vw2 = rowView.findViewById(R.id.text2);
                if (vw != null) {
                    vw.setText(item.title);
                }
                if (vw2 != null) {
                    vw2.setText(item.subtitle);
                }
            }
            return rowView;
        }



        @Override
        public int getChildrenCount(int groupPosition) {
            DashboardGroup group = groups.get(groupPosition);

            return group.children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            // A header view is inflated on every call and filled from the group at this position.
            View v;
            LayoutInflater vi = LayoutInflater.from(DashboardActivity.this);
            v = vi.inflate(R.layout.activity_dashboard_expandable_group, null, false);

            DashboardGroup dg = (DashboardGroup)getGroup(groupPosition);
            TextView vw = v.findViewById(R.id.text1);
            TextView vw2 = v.findViewById(R.id.text2);
            ImageView img = v.findViewById(R.id.img1);

            vw.setText(dg.title);
            vw2.setText(dg.subtitle);

            // The action image is made visible only on expanded headers of recent records (clear
            // history dialog), saved reports (report options dialog) and shortcuts (more shortcuts
            // dialog). The reminders header gets no action image.
            if (isExpanded) {
                if (dg.type == 3) {
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(clearHistoryClick);
                } else if (dg.type == 4) {
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(savedReportsClick);
                } else if (dg.type == 2) {
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(moreShortcutsClick);
                }
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        /**
         * Expanding a group different from the recorded one collapses the recorded one first. For
         * example, with group 1 open, expanding group 3 collapses 1 and records 3. Expanding the
         * recorded group again skips the collapse.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {

            //Collapse other groups
            if (groupPosition != lastExpandedGroup) {
                getExpandableListView().collapseGroup(lastExpandedGroup);
            }
            super.onGroupExpanded(groupPosition);

            lastExpandedGroup = groupPosition;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to the navigation helper first. Request code 10 is the customer pick
        // that onNewRecordSelected starts for accepting a payment. On RESULT_OK, the returned
        // "customer" id opens the payment screen.
        navigationHelper.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    long cid = b.getLong("customer");
                    // Launch payment add screen with selected customer
                    AppUtils.openPaymentAdd(this, cid);
                }
            }
        }
    }

    public void onAddClick(View view) {
        showDialog(5);
    }

    /**
     * Maps a position in customFieldLinks back to its label and opens whichever list's string
     * resource matches, ignoring case. A label that matches none of them opens nothing.
     */
    protected void onCustomFieldSelected(int position) {

        String item = customFieldLinks[position];
        if (item.equalsIgnoreCase(getString(R.string.custom_body_fields))) {
            AppUtils.openCustomValueList(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.custom_column_fields))) {
            AppUtils.openCustomListType2(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.custom_entity_fields))) {
            AppUtils.openCustomListType3(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.custom_item_fields))) {
            AppUtils.openItemCustomList(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.custom_company_fields))) {
            AppUtils.openCompanyCustomList(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.custom_project_fields))) {
            AppUtils.openProjectCustomList(this);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // Looks up the clicked item in the current groups list and lets handleChildAction decide
        // by its type. Returning true marks the click as handled.
        DashboardGroup group = groups.get(groupPosition);
        DashboardItem item = group.children.get(childPosition);

        handleChildAction(item);
        return true;
    }

    public void onCompanyClick(View view) {
        AppUtils.openCompanies(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        // Gate checks run in fixed order: lock screen, then app update, then first steps. Each one
        // starts its own screen and finishes this one when it applies. Returning here skips all
        // remaining setup, so no adapter is built and no query runs for a finishing activity.
        if (startLockIfNeeded()) {
            return;
        }

        if (startUpdateIfNeeded()) {
            return;
        }

        if (startFirstStepsIfNeeded()) {
            return;
        }
        setContentView(R.layout.activity_dashboard);

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        updateTitle();
        // Reads back the values that onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            lastExpandedGroup = savedInstanceState.getInt("lastExpandedGroupPosition");
            shortcuts = (OptionList)savedInstanceState.getSerializable("shortcutList");
        }

        boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(this);

        loadShortcuts();

        //Setup links
        setupLinks = getResources().getStringArray(R.array.dashboard_setup_links);

        //Customize links
        customizeLinks = getResources().getStringArray(R.array.dashboard_customize_links);

        //Custom fields
        customFieldLinks = getResources().getStringArray(R.array.dashboard_customfield_links);

        // The new-record dialog lists a different label array when
        // SyncDeviceMatcher.isSpecialDevice is true.
        addLinks = isSpecial ?
                getResources().getStringArray(R.array.dashboard_add_links_sales) :
                getResources().getStringArray(R.array.dashboard_add_links);
        int maxRecentRecords = preferences.getInt("recentrec_co_maxsize_" + company.getUserId(), 10);

        // Create options for "Reminders" date filters
        reminderDateFilter = createDateFilter(R.array.date_filters_reminders);
        memorizedDateFilter = createDateFilter(R.array.date_filters_memorized);
        loadReminderRanges();

        //Create adapter
        listAdapter = new DashboardListAdapter() ;
        // The counts are queried here once, and again on every onResume through refreshList.
        setListAdapter(listAdapter);

        ExpandableListView elv = getExpandableListView();
        elv.setDivider(getResources().getDrawable(R.color.list_divider));
        elv.setDividerHeight(1);
        elv.setFocusable(true);
        registerForContextMenu(elv);

        // Get menu for picking a sale type
        saleTypes = getResources().getStringArray(R.array.dashboard_sale_types);

        // Navigation drawer
        navigationHelper = createDialog(this, 10);

        // Without storage permissions, PermissionsActivity is started with FLAG_ACTIVITY_CLEAR_TOP
        // and this activity finishes.
        if (!PermissionsActivity.hasStoragePermissions(this)) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Android calls this once per dialog id, on the first showDialog for that id, and reuses the
     * dialog afterwards. Values read here, such as the checked radio button from reminderIndex1 to
     * 4 or the shortcut flags, are therefore those current at first display. Unknown ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

        case 8:
            dialog = new AlertDialog.Builder(this)
                   .setTitle(R.string.dashbd_date_reminder)
                   .setSingleChoiceItems(reminderDateFilter.getNames(), reminderIndex1,
                               new Dialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            /* User clicked on a radio button */
                            setReminderRange(which, 8);
                            // Single-choice items do not close an AlertDialog by themselves, so
                            // the dialog is dismissed here after setReminderRange has stored the
                            // pick and rebuilt the list.
                            dialog.dismiss();
                        }
                    }
                )
                .create();
            break;

        case 9:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dashbd_date_reminder)
                    .setSingleChoiceItems(reminderDateFilter.getNames(), reminderIndex2,
                                new Dialog.OnClickListener() {

                         public void onClick(DialogInterface dialog, int which) {
                             /* User clicked on a radio button */
                             setReminderRange(which, 9);
                             dialog.dismiss();
                         }
                     }
                )
                 .create();
                break;

        case 10:
            dialog = new AlertDialog.Builder(this)
                 .setTitle(R.string.dashbd_date_reminder)
                 .setSingleChoiceItems(reminderDateFilter.getNames(), reminderIndex3,
                             new Dialog.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which) {
                          /* User clicked on a radio button */
                          setReminderRange(which, 10);
                          dialog.dismiss();
                      }
                  }
             )
             .create();
            break;

        case 11:
            dialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.dashbd_date_reminder)
                      .setSingleChoiceItems(memorizedDateFilter.getNames(), reminderIndex4,
                                  new Dialog.OnClickListener() {

                           public void onClick(DialogInterface dialog, int which) {
                               /* User clicked on a radio button */
                               setReminderRange(which, 11);
                               dialog.dismiss();
                           }
                       }
                )
                .create();
            break;

        // Lists built with setItems close on a pick. Cases 2, 4, 5, 6, 7 and 14 therefore only
        // forward the chosen position to their handler; the negative buttons just close.
        case 2:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_choose_sale_type)
                .setItems(saleTypes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onSaleTypeSelected(which);
                    }
                })
                .create();
            break;

        case 4:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_setup_title)
                .setItems(setupLinks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onSetupSelected(which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        case 5:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_new_record)
                .setItems(addLinks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onNewRecordSelected(which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        case 6:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_select_below)
                .setItems(customizeLinks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onCustomizeSelected(which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        case 7:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_select_below)
                .setItems(customFieldLinks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onCustomFieldSelected(which);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        // Each checkbox change updates the option, saves the whole selection as JSON and reapplies
        // visibility, so a change is kept without pressing OK. OK only reapplies visibility.
        case 13:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_more_shortcuts)
                .setMultiChoiceItems(shortcuts.getLabels(), shortcuts.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        shortcuts.setSelected(which, isChecked);
                        saveShortcuts();
                        updateShortcutVisibility();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateShortcutVisibility();
                    }
                })
                .create();
            break;

        // Clear history asks the session to clear recent records for this company's user id and
        // then rebuilds the list, so the recent records group reloads from that store.
        case 12:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_recent_records)
                .setNeutralButton(R.string.dashbd_clear_history, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        session.clearRecentRecords(company.getUserId());
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        case 14:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_choose_status_type)
                .setItems(R.array.dashboard_sales_statuses, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onStatusSelected(which);
                    }
                })
                .create();
            break;

        // Option 0 opens the reports screen on ReportsHomeActivity.TAB_LAST. Options 1 and 2 clear
        // all dashboard reports or save all of them. When either call reports a change, company is
        // loaded again from the session by user id. The list is then rebuilt, so the saved reports
        // group appears or disappears.
        case 15:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_saved_reports)
                .setItems(R.array.dashboard_report_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                AppUtils.openReports(DashboardActivity.this, ReportsHomeActivity.TAB_LAST);
                                break;
                            case 1:
                                boolean updated = DashboardReports.clearDashboard(DashboardActivity.this, session, preferences, company);
                                if (updated) {
                                    company = session.getCompany(company.getUserId());
                                }
                                refreshList();
                                break;
                            case 2:
                                updated = DashboardReports.saveAllToDashboard(DashboardActivity.this, session, preferences, company);
                                if (updated) {
                                    company = session.getCompany(company.getUserId());
                                }
                                refreshList();
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        // Shown by onLockClick when no pin is stored. Yes calls openLockHome with null; No just
        // closes the dialog.
        case 16:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dashbd_cannot_lock_title)
                .setMessage(R.string.dashbd_cannot_lock_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No pin currently set, need to start edit view
                        AppUtils.openLockHome(DashboardActivity.this, null);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The sync item (id 2) and the menu item (id 5) always show in the action bar, and
     * onOptionsItemSelected switches on these same ids. updateRefreshItem runs after item 2 has
     * been added to the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, 2, 1, "Sync Now")
            .setIcon(R.drawable.actbar_navigation_refresh_red)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        RefreshMenuHelper.updateRefreshItem(this, menu, 2, 2);

        menu.add(Menu.NONE, 5, 1, "Menu")
            .setIcon(R.drawable.actbar_list)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Only default devices get the customize dialog; on other devices the tap does nothing.
     */
    public void onCustomizeClick(View v) {
        if (SyncDeviceMatcher.isDefaultDevice(this)) {
            showDialog(6);
        }
    }

    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    };

    public void onListCashSalesClick(View v){
        AppUtils.openCashSales(this, true);
    }

    public void onListCustomersClick(View v){
        AppUtils.openContacts(this, 2);
    }

    public void onListInvoicesClick(View v){
        AppUtils.openInvoiceSales(this, true);
    }

    public void onListItemsClick(View v){
        AppUtils.openProducts(this);
    }

    public void onListPurchaseOrderClick(View v){
        // When isSpecialDevice is true, taps on purchase orders and vendors are ignored, matching
        // the shortcuts hidden for those devices.
        if(!SyncDeviceMatcher.isSpecialDevice(this)){
            AppUtils.openPurchaseOrders(this, true);
        }
    }

    public void onListQuotesClick(View v){
        AppUtils.openEstimates(this, true);
    }

    public void onListSalesClick(View v){
        AppUtils.openSalesList(this, null, true);
    }

    public void onListSalesOrdersClick(View v){
        AppUtils.openSalesOrders(this, true);
    }

    public void onListVendorClick(View v){
        if(!SyncDeviceMatcher.isSpecialDevice(this)){
            AppUtils.openContacts(this, 1);
        }
    }

    public void onListsClick(View v){
        AppUtils.openListsMenu(this);
    }

    /**
     * A blank pin leads to dialog 16. Otherwise both lock flags are committed synchronously, then
     * startLockIfNeeded runs. It starts LockHome only when both flags are true, and this screen
     * finishes.
     */
    public void onLockClick(View v) {

        String pin = preferences.getString("lock_pin", null);
        if (AppUtils.isBlank(pin)) {
            showDialog(16);
        } else {
            preferences.edit().putBoolean("lock_home", true).commit();
            preferences.edit().putBoolean("lock_start", true).commit();
            startLockIfNeeded();
            finish();
        }
    }

    public void onManageDataClick(View v) {
        if (SyncDeviceMatcher.isDefaultDevice(this)) {
            Intent intent = new Intent(this, ManageDataActivity.class);
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(intent);
        }
    }

    /**
     * Id 2 starts a sync only when a network connection exists; otherwise a toast explains why. Id
     * 5 and the home button both call closeMenu. Every item, known or not, is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 2:
            if (!AppUtils.isNetworkConnected(this)) {
                AppUtils.showToast(this,
                    getString(R.string.msg_internet_connection_is_required));
            } else {
                AppUtils.startSynchAction(DashboardActivity.this, "1");
            }
            return true;

        case 5:
            navigationHelper.closeMenu();
            return true;

        case android.R.id.home:
            navigationHelper.closeMenu();
            return true;
        }

        return true;
    }

    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, as happens after onResume
        // returns early at a gate check before registerSyncReceiver. The exception is caught and
        // ignored so pausing continues.
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception ex) {
        }
    }

    public void onQuickbooksClick(View v){
        AppUtils.openQuickbooksExport(this);
    }

    public void onRefreshClick(View v){
        AppUtils.startSync(this, 0, true);
    }

    public void onReportsClick(View v){
        AppUtils.openSavedReports(this);
    }

    protected void onResume() {

        super.onResume();

        // Same gates in the same order as onCreate. When one applies, nothing below runs,
        // including receiver registration and the list rebuild.
        if (startLockIfNeeded()) {
            return;
        }

        if (startUpdateIfNeeded()) {
            return;
        }

        if (startFirstStepsIfNeeded()) {
            return;
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        updateTitle();
        registerSyncReceiver();  // rebuilds the action bar menu after syncs
        // Rebuilding here recounts the reminders, reloads saved reports and recent records each
        // time the dashboard returns to the front, and reopens lastExpandedGroup. On a fresh start
        // that value is 0, so the shortcuts group opens.
        refreshList();
    }

    /**
     * The keys match the reads in onCreate.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("lastExpandedGroupPosition", lastExpandedGroup);
        outState.putSerializable("shortcutList", shortcuts);
    }

    public void onSettingsClick(View v){
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    public void onSetupClick(View v){
        showDialog(4);
    }

    /**
     * Matches the chosen setup label ignoring case. Unlike onManageDataClick, this path opens the
     * manage data screen without FLAG_ACTIVITY_CLEAR_TOP and without the default device check.
     */
    protected void onSetupSelected(int position) {
        String item = setupLinks[position];
        if (item.equalsIgnoreCase(getString(R.string.dashboard_managedata))) {
            Intent intent = new Intent(this, ManageDataActivity.class);
            startActivity(intent);
        }
        if (item.equalsIgnoreCase(getString(R.string.settings_lbl))) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the dialog that customizes the chosen part of the dashboard: shortcuts (13), saved
     * reports (15), recent records (12), custom fields (7) or statuses (14).
     */
    protected void onCustomizeSelected(int position) {
        String item = customizeLinks[position];
        if (item.equalsIgnoreCase(getString(R.string.dashbd_shortcuts))) {
            showDialog(13);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashbd_saved_reports))) {
            showDialog(15);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashbd_recent_records))) {
            showDialog(12);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashbd_custom_fields))) {
            showDialog(7);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashbd_statuses))) {
            showDialog(14);
        }
    }

    /**
     * Status labels are read again from the resource array on each pick, in the same order dialog
     * 14 listed them, and are matched ignoring case.
     */
    protected void onStatusSelected(int position) {
        String item = getResources().getStringArray(R.array.dashboard_sales_statuses)[position];
        if (item.equalsIgnoreCase(getString(R.string.dashboard_sales_statuses_quotes))) {
            AppUtils.openEstimateStatuses(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_sales_statuses_orders))) {
            AppUtils.openSalesOrderStatuses(this);
        }
    }

    /**
     * When AppUtils.isNotBlank rejects the stored name, a name built by withCompanyName from the
     * user id is used instead.
     */
    private String getCompanyName() {
        String name = company.getName();

        if (AppUtils.isNotBlank(name)) {
            return name;
        } else {
            return AppUtils.withCompanyName(this, company.getUserId() + "");
        }
    }

    /**
     * Redirects to FirstSteps and returns true for the default user whose co_firststeps setting is
     * not "true". Boolean.valueOf treats the default "false" and any other text, for example
     * "yes", as false.
     */
    private boolean startFirstStepsIfNeeded() {

        //FirstSteps for new companies
        if (company.isDefaultUser() && !Boolean.valueOf(company.getSettingOrDefault("co_firststeps", "false"))) {

            Intent intent = new Intent(this, FirstSteps.class);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Both preferences must be true. LockHome receives mode 1, and the return value tells the
     * caller whether this activity was finished.
     */
    private boolean startLockIfNeeded() {

        boolean start  = preferences.getBoolean("lock_start", false);
        boolean lock  = preferences.getBoolean("lock_home", false);
        boolean locked = false;

        if (start && lock) {
            Intent intent = new Intent(this, LockHome.class);
            locked = true;
            intent.putExtra("mode", 1);
            startActivity(intent);
            finish();
        }
        return locked;
    }

    /**
     * Only the exact text "true" triggers the update screen; "TRUE" or "1" do not. Returns whether
     * this activity was finished.
     */
    private boolean startUpdateIfNeeded() {

        String needsUpdate = SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_APPUPDATE, "false");
        boolean update  = "true".equals(needsUpdate);
        boolean updated = false;

        if (update) {

            AppUtils.openAppUpdateAndFinish(this);
            finish();
            updated = true;
        }
        return updated;
    }

    /**
     * Options come from the resource array, and the saved selection is then applied to them. The
     * default of selecting "item" applies only when no selection JSON exists at all. Non-default
     * devices start with nothing selected. Visibility is refreshed at the end.
     */
    private void loadShortcuts() {

        shortcuts = new OptionList();

        // Load with shortcut options, excluding disabled (Vendor, POs for Special)
        String[] links = getResources().getStringArray(R.array.dashboard_setup_shortcuts);
        for (int i=0; i<links.length; i++) {
            // split takes a regular expression, in which a bare "|" matches the empty string at
            // every position, so the bar is escaped. pair[1] is the value matched against names
            // such as "vendor" or "item", and pair[0] is passed as the second ChoiceItem argument.
            String[] pair = links[i].split("\\|"); // "|" is a special character
            // When isSpecialDevice is true, the vendor and purchase order options are never added,
            // so dialog 13 cannot list them.
            if (SyncDeviceMatcher.isSpecialDevice(this) &&
                (
                  pair[1].equals("vendor") ||
                  pair[1].equals("purchaseorder")
                )) {

                    // skip
            } else {
               shortcuts.addOption(new ChoiceItem(pair[1], pair[0]));
            }
        }

        // Restore previous user selections
        String json = getSavedShortcuts();
        shortcuts.restoreFromJson(json);

        // If nothing was saved yet, select the item shortcut by default on default devices
        if (AppUtils.isBlank(json)) {
            String[] selectionKeys;
            if (SyncDeviceMatcher.isDefaultDevice(this)) {
                selectionKeys = new String[]{"item"};
            } else {
                selectionKeys = new String[]{};
            }

            shortcuts.selectValues(selectionKeys);
        }
        updateShortcutVisibility();
    }

    private String getSavedShortcuts() {
        return preferences.getString(shortcutsKey, "");
    }

    private void refreshList() {
        // Building a new adapter reruns every count query, reloads saved reports and recent
        // records, and replaces groups.
        listAdapter = new DashboardListAdapter() ;
        setListAdapter(listAdapter);
        // Reopens the recorded group by position after the new adapter is set, when that
        // position still exists.
        if (lastExpandedGroup < listAdapter.getGroupCount()) {
            // Example: with saved reports there are 4 groups and recent records is at position 3.
            // If the reports are then cleared, the count becomes 3 and nothing reopens. A recorded
            // 2 would now open recent records instead of saved reports.
            getExpandableListView().expandGroup(lastExpandedGroup);
        }
    }

    /**
     *  This receiver listens for syncs.
     *  On success, the options menu (with the Sync Now icon) is rebuilt.
     */
    private void registerSyncReceiver() {

        // The menu is rebuilt at once on each resume. The receiver object is made once and kept,
        // so onPause unregisters the same object that each onResume registers for the
        // "SYNC_SUCCESSFUL" action.
        invalidateOptionsMenu();
        if (syncReceiver == null) {
            syncReceiver = new SyncResultReceiver() {
                @Override
                public void onSyncSuccess() {
                    invalidateOptionsMenu();
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter("SYNC_SUCCESSFUL");
        registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * With Screens.isCompanyOnTitle true, the title is the company name. Otherwise the app name is
     * the title and the company name the subtitle.
     */
    private void updateTitle() {
        ActionBar actionBar = getActionBar();

        if (Screens.isCompanyOnTitle(this)) {
           actionBar.setTitle(getCompanyName());
        } else {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.setSubtitle(getCompanyName());
        }
    }

    /**
     * commit writes the preference before returning, so the selection is stored by the time
     * visibility is updated.
     */
    private void saveShortcuts() {

        String json = shortcuts.toJson();
        preferences.edit().putString(shortcutsKey, json)
                          .commit();
    }

    /**
     * Each code falls back to "w+0" when none is stored. Each code is then turned into a position
     * in its own table; the fourth uses memorizedDateFilter.
     */
    private void loadReminderRanges() {

        //Date range codes of the reminder filters
        reminderRange1 = preferences.getString("reminder_daterange_1", "w+0");
        reminderRange2 = preferences.getString("reminder_daterange_2", "w+0");
        reminderRange3 = preferences.getString("reminder_daterange_3", "w+0");
        reminderRange4 = preferences.getString("reminder_daterange_4", "w+0");

        //Convert ranges to index positions
        reminderIndex1 = reminderDateFilter.indexOfCode(reminderRange1);
        reminderIndex2 = reminderDateFilter.indexOfCode(reminderRange2);
        reminderIndex3 = reminderDateFilter.indexOfCode(reminderRange3);
        reminderIndex4 = memorizedDateFilter.indexOfCode(reminderRange4);
    }

    /**
     *  Stores the range picked in one of the reminder date dialogs and refreshes the list.
     */
    private void setReminderRange(int position, int dialogId) {
        // Example: choosing position 2 in dialog 9 sets reminderIndex2 to 2 and reminderRange2 to
        // the code at position 2 of reminderDateFilter. It stores that code as
        // reminder_daterange_2, and refreshList then recounts open sales orders with the new
        // range. Any other dialog id changes nothing but still triggers the refresh.
        switch (dialogId) {
        case 8:
            reminderIndex1 = position;
            reminderRange1 = reminderDateFilter.codeAt(position);
            preferences.edit().putString("reminder_daterange_1", reminderRange1).commit();
            break;
        case 9:
            reminderIndex2 = position;
            reminderRange2 = reminderDateFilter.codeAt(position);
            preferences.edit().putString("reminder_daterange_2", reminderRange2).commit();
            break;
        case 10:
            reminderIndex3 = position;
            reminderRange3 = reminderDateFilter.codeAt(position);
            preferences.edit().putString("reminder_daterange_3", reminderRange3).commit();
            break;
        case 11:
            reminderIndex4 = position;
            reminderRange4 = memorizedDateFilter.codeAt(position);
            preferences.edit().putString("reminder_daterange_4", reminderRange4).commit();
            break;
        default:
            break;
        }
        refreshList();
    }

    /**
     * Turns the string-array resource into an OptionTable through AppUtils.
     */
    private OptionTable createDateFilter(int resId) {
        OptionTable table = AppUtils.getStringArrayHolder(this, resId);
        return table;
    }

    private void handleChildAction(DashboardItem item) {

        // Maps the row type to its action. Types 1 to 4 open lists filtered by each reminder's
        // stored code, 5 opens a saved report grid, 6 opens the stored record, 8 the dashboard
        // report and 17 the saved reports list. Type 7, the shortcuts row, has no case, so tapping
        // it does nothing here.
        switch (item.type)
        {
            case 1:
                openQuoteReminders(item);
                break;
            case 2:
                openOrderBillReminders(item);
                break;
            case 3:
                openUnpaidInvoiceReminders(item);
                break;
            case 4:
                openRecurringTransactions(item);
                break;
            case 5:
                openRecentRecord(item);
                break;
            case 6:
                RecordRef ref = new RecordRef(item.data);
                ref.open(this);
                break;

            case 8:
                AppUtils.openReport(this, ReportType.DASHBOARD, null);
                break;

            case 10:
                AppUtils.openReport(this, ReportType.SALES_BY_MONTH, null);
                break;
            case 12:
                AppUtils.openReport(this, ReportType.SALES_BY_QTR, null);
                break;
            case 13:
                AppUtils.openReport(this, ReportType.SALES_BY_YEAR, null);
                break;
            case 14:
                AppUtils.openReport(this, ReportType.SALES_BY_CUSTOMER, null);
                break;
            case 15:
                AppUtils.openReport(this, ReportType.CUSTOMER_AGING, null);
                break;
            case 16:
                AppUtils.openReport(this, ReportType.SALES_BY_ITEM, null);
                break;
            case 17:
                AppUtils.openSavedReports(this);
                break;
        }
    }

    /**
     *  Shows or hides the shortcut buttons inside the given shortcuts row.
     */
    protected void bindShortcutViews(View view) {
        // For each option, the value selects one button and checked chooses VISIBLE or GONE.
        // Values that match no button are skipped. Working on the given view lets this run on a
        // freshly inflated shortcuts row.
        for (int i=0; i<shortcuts.getCount(); i++) {
            ChoiceItem item = shortcuts.getOption(i);
            String index = item.value;
            boolean checked = item.checked;

            if (AppUtils.isNotBlank(index) && view != null) {

                View v = null;

                if (index.equalsIgnoreCase("estimate")) {
                    v = view.findViewById(R.id.shortcut_quotes);
                }
                if (index.equalsIgnoreCase("salesorder")) {
                    v = view.findViewById(R.id.shortcut_orders);
                }
                if (index.equalsIgnoreCase("invoice")) {
                    v = view.findViewById(R.id.shortcut_invoices);
                }
                if (index.equalsIgnoreCase("cashsale")) {
                    v = view.findViewById(R.id.shortcut_cashsales);
                }
                if (index.equalsIgnoreCase("item")) {
                    v = view.findViewById(R.id.shortcut_items);
                }
                if (index.equalsIgnoreCase("lock")) {
                    v = view.findViewById(R.id.shortcut_lock);
                }
                if (index.equalsIgnoreCase("vendor")) {
                    v = view.findViewById(R.id.shortcut_vendor);
                }
                if (index.equalsIgnoreCase("purchaseorder")) {
                    v = view.findViewById(R.id.shortcut_purchases);
                }
                if (v != null) {
                    v.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            }
        }
        // Hide special devices items
        if (SyncDeviceMatcher.isSpecialDevice(this)) {
            // Runs after the loop, so on these devices the purchases and vendor buttons stay
            // hidden whatever their checked state.
            view.findViewById(R.id.shortcut_purchases).setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_vendor).setVisibility(View.GONE);
        }
    }

    /**
     *  Shows or hides the shortcuts based on user preferences.
     */
    protected void updateShortcutVisibility() {

        // Same mapping as bindShortcutViews, but applied through AppUtils.setViewVisible on the
        // activity rather than on a given row. When isSpecialDevice is true, the vendor and
        // purchase order buttons are always set hidden.
        for (int i=0; i<shortcuts.getCount(); i++) {
            ChoiceItem item = shortcuts.getOption(i);
            String index = item.value;
            boolean checked = item.checked;

            if (AppUtils.isNotBlank(index)) {

                if (index.equalsIgnoreCase("estimate")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_quotes, checked);
                }
                if (index.equalsIgnoreCase("salesorder")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_orders, checked);
                }
                if (index.equalsIgnoreCase("invoice")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_invoices, checked);
                }
                if (index.equalsIgnoreCase("cashsale")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_cashsales, checked);
                }
                if (index.equalsIgnoreCase("item")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_items, checked);
                }
                if (index.equalsIgnoreCase("lock")) {
                    AppUtils.setViewVisible(this, R.id.shortcut_lock, checked);
                }

                if (SyncDeviceMatcher.isSpecialDevice(this)) {
                    // Hide PO/Vendor
                    if (index.equalsIgnoreCase("vendor")) {
                        AppUtils.setViewVisible(this, R.id.shortcut_vendor, false);
                    }
                    if (index.equalsIgnoreCase("purchaseorder")) {
                        AppUtils.setViewVisible(this, R.id.shortcut_purchases, false);
                    }
                } else {
                    if (index.equalsIgnoreCase("vendor")) {
                        AppUtils.setViewVisible(this, R.id.shortcut_vendor, checked);
                    }
                    if (index.equalsIgnoreCase("purchaseorder")) {
                        AppUtils.setViewVisible(this, R.id.shortcut_purchases, checked);
                    }
                }
            }
        }
    }

    /**
     * Labels are matched ignoring case. Accept payment is the only choice that waits for a result:
     * it opens ContactsActivity with request code 10, which onActivityResult handles.
     */
    protected void onNewRecordSelected(int position) {
        String item = addLinks[position];
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_quote))) {
            AppUtils.openEstimate(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_salesorder))) {
            AppUtils.openSalesOrder(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_cashsale))) {
            AppUtils.openCashSale(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_invoice))) {
            AppUtils.openNewInvoice(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_customer))) {
            AppUtils.openNewCustomer(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_vendor))) {
            AppUtils.openNewVendor(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_purchaseorder))) {
            AppUtils.openPurchaseOrder(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.dashboard_new_item))) {
            AppUtils.openNewItem(this);
        }
        if (item.equalsIgnoreCase(getString(R.string.accept_payment_lbl))) {
            Intent i = new Intent(this, ContactsActivity.class);
            i.putExtra("action", 5);
            i.putExtra("type", 2);
            startActivityForResult(i, 10);
        }
    }

    /**
     * Unlike the other handlers, this one compares with equals, so the case must match exactly.
     */
    protected void onSaleTypeSelected(int position) {
        String item = saleTypes[position];
        if (getString(R.string.quote).equals(item)) {
            AppUtils.openEstimate(this);
        }
        if (getString(R.string.salesorder).equals(item)) {
            AppUtils.openSalesOrder(this);
        }
        if (getString(R.string.cashsale).equals(item)) {
            AppUtils.openCashSale(this);
        }
        if (getString(R.string.invoice).equals(item)) {
            AppUtils.openNewInvoice(this);
        }
    }

	/**
	 * Each reminder list opens with its stored range code, not with the index.
	 */
	private void openQuoteReminders(DashboardItem selectedItem) {
		AppUtils.openRemindersFiltered(this, 1, reminderRange1);
	}

	private void openOrderBillReminders(DashboardItem selectedItem) {
		AppUtils.openRemindersFiltered(this, 2, reminderRange2);
	}

	private void openUnpaidInvoiceReminders(DashboardItem selectedItem) {
		AppUtils.openRemindersFiltered(this, 3, reminderRange3);
	}

	private void openRecurringTransactions(DashboardItem selectedItem) {
		// Only the code "today" is passed on as "today"; every other code, including the "w+0"
		// default, opens the list with "thisweek".
		AppUtils.openMemorizeList(this, null, ("today".equals(reminderRange4))
				? "today"
				: "thisweek");
	}

	private void openRecentRecord(DashboardItem selectedItem) {

		//Open record. Single item is report_summary type or record data is ID_TYPE
        if (selectedItem.type == 8) {

            AppUtils.openReport(this, ReportType.DASHBOARD, null);
        } else {
            // data has the form "id_templateType" built by addSavedReports; for example, "42_3"
            // yields id 42 and type 3. Long.valueOf and Integer.valueOf throw
            // NumberFormatException on a part that is not a number.
            String[] data = selectedItem.data.split("_");
            long id = Long.valueOf(data[0]);
            int type = Integer.valueOf(data[1]);
            AppUtils.openSavedReportGrid(this, id, type);
        }
	}

    /**
     * Returns false and leaves the group empty when no dashboard reports load. Otherwise it first
     * adds the type 8 summary row, then one type 5 row per report. Each row's subtitle is the
     * timestamp only for enabled reports and blank otherwise. Its data joins the id and getCount
     * with "_", so id 42 and count 3 give "42_3".
     */
    private boolean addSavedReports(DashboardGroup group) {
        boolean found = false;

        //saved reports
        ArrayList<TemplateRecord> reports = DashboardReports.loadDashboardReports(this, preferences, session, company);
        if (!reports.isEmpty()) {
            found = true;
            group.addChild(new DashboardItem(getString(R.string.dashbd_report), 8, "", ""));

            for (TemplateRecord r : reports) {
                long id = r.getId();
                String displayName = r.getName();
                int templateType = r.getCount();
                long timestamp = r.getTimestamp();
                String s = r.getEnabled() ? (timestamp + "") : "";
                group.addChild(new DashboardItem(displayName, 5, s, id + "_" + templateType));
            }
        }
        return found;
    }
}
