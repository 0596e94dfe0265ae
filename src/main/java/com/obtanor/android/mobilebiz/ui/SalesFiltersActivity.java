/*
 * Lets the user build a sales transaction filter across three tabs (filters, sort and results,
 * columns) and hands it back to the calling screen as a TransactionFilter in the result Intent. On
 * first creation it fills OptionList objects from resource arrays and session cursors, then
 * pre-selects them from an incoming "criteria" string; on recreation it restores the same lists
 * from the saved Bundle. Dialogs and widgets change the list selections in place; OK buttons only
 * refresh the labels, while "done and apply" and the Apply menu items call applyAndFinish. A
 * custom date range is kept as a "custom_<from>_<to>" string and wins over any preset date
 * selection when the filter is built. Date picker results come back through onActivityResult.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class SalesFiltersActivity extends BaseActivity_ implements ActionBar.TabListener {
    /**
     * Request codes passed to AppUtils.openDateRangePicker; onActivityResult uses them to tell a
     * transaction-date result from a due-date result.
     */
    private static final int REQUEST_TRANDATE = 1;
    private static final int REQUEST_DUEDATE = 2;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. The sort ids
     * sit in a separate range from the filter dialogs.
     */
    private static final int DIALOG_TYPE = 1;
    private static final int DIALOG_DUE_MENU = 2;
    private static final int DIALOG_TRAN_MENU = 3;
    private static final int DIALOG_STATUS = 4;
    private static final int DIALOG_CUSTOMER = 5;
    private static final int DIALOG_USER = 6;
    private static final int DIALOG_SORT_1 = 100;
    private static final int DIALOG_SORT_2 = 101;
    /**
     * Item ids for the four action bar entries added in onCreateOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    private static final int MENU_APPLY_ID = 1;
    private static final int MENU_APPLY_SAVE_ID = 2;
    private static final int MENU_CLEAR_ALL_ID = 3;
    private static final int MENU_CANCEL_ID = 4;

    /**
     * Position of the visible tab, 0 to 2, in the order the tabs are added in onCreate. It is kept
     * in the saved state and read by showTabPanel.
     */
    private int selectedTab = 0;

    /**
     * Custom transaction date range as "custom_<fromMillis>_<toMillis>". When it is non-empty,
     * applyAndFinish uses it in place of tranDateList. Empty or null means the preset list
     * selection applies.
     */
    private String customDateTran;

    /**
     * Due-date counterpart of customDateTran, with the same format and the same precedence over
     * dueDateList.
     */
    private String customDateTranDue;

    private OptionList typeList;

    private OptionList statusList;

    private TextView statusDisplay;

    private OptionList customerList;

    private OptionList itemList;

    private OptionList tranDateList;

    private OptionList processedList;

    private OptionList userList;

    private OptionList columnList;

    private OptionList dueDateList;

    /**
     * Resource id of a string array of "label|value" sort fields, read from the "sortfields" extra
     * with -1 when absent. It is not saved in the instance state, because it is only needed while
     * the sort lists are built for the first time.
     */
    private Integer sortFieldsRes;

    /**
     * Resource id of the column field array from the "columnfields" extra. loadColumnList reads it
     * only when it is greater than zero.
     */
    private Integer columnFieldsRes;

    /**
     * Extra sort choices passed by the caller. Their value and label are appended after the
     * resource entries in both sort lists.
     */
    private ArrayList<ChoiceItem> sortCustomFields;

    /**
     * Extra column choices from the caller. loadColumnList turns each one into a "label|value"
     * string.
     */
    private ArrayList<ChoiceItem> columnCustomFields;

    private TextView typeDisplay;

    private TextView tranDateDisplay;

    private TextView dueDateDisplay;

    private TextView customerDisplay;

    private TextView userDisplay;

    private EditText maxResultsEdit;

    private Button typeButton;

    private Button statusButton;

    private Button tranDateButton;

    private Button dueDateButton;

    private Button customerButton;

    private Button userButton;

    private Spinner processedSpinner;

    private OptionList sort1List;

    private OptionList sort2List;

    private Button sortBy1Button;

    private ToggleButton sortBy1Desc;

    private Button sortBy2Button;

    private ToggleButton sortBy2Desc;

    /**
     * View ids from the "hidefields" and "hidebuttons" extras. initViews hides each of them, and
     * they are kept in the saved state so they stay hidden after recreation.
     */
    private int[] fieldsToHide;

    private int[] buttonsToHide;

    /**
     * Handles results from the date range picker for both date filters. Action "more" sends the
     * user back to the preset menu dialog. Action "custom" stores the returned from/to strings
     * and, when "apply" is true, also finishes with save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if result cancelled - ignore
        switch (requestCode) {
            case REQUEST_TRANDATE: {
                // A result other than RESULT_OK (for example the user backing out) leaves every
                // filter as it was.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle bun = data.getExtras();
                if (bun != null) {
                    String action = bun.getString("action");
                    // "more" reopens the preset dialog. onPrepareDialog removes that dialog again,
                    // so the next time it is shown it is built from the current tranDateList
                    // state.
                    if ("more".equals(action)) {
                        showDialog(DIALOG_TRAN_MENU);
                    } else if ("custom".equals(action)) {
                        String from = bun.getString("from");
                        String to = bun.getString("to");
                        boolean apply = bun.getBoolean("apply");
                        setCustomTranDate(from, to, apply);
                    }
                }
                break;
            }
            case REQUEST_DUEDATE: {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle bun = data.getExtras();
                if (bun != null) {
                    String action = bun.getString("action");
                    if ("more".equals(action)) {
                        showDialog(DIALOG_DUE_MENU);
                    } else if ("custom".equals(action)) {
                        String from = bun.getString("from");
                        String to = bun.getString("to");
                        boolean apply = bun.getBoolean("apply");
                        setCustomDueDate(from, to, apply);
                    }
                }
                break;
            }
        }
    }

    /**
     * The layout's apply buttons and the menu items share these handlers. The menu passes a null
     * view, which is fine because the view is not used.
     */
    public void onApplyAndSaveClick(View view) {
        applyAndFinish(true);
    }

    /**
     * Applies without the save flag, so the caller gets "save" false.
     */
    public void onApplyClick(View view) {
        applyAndFinish(false);
    }

    public void onClearAllClick(View view) {
        resetFilters();
    }

    /**
     * The checkbox tag is the option index set in rebuildColumnRows. The row text is found by the
     * tag "text_" + value, and its typeface follows the checked state so selected columns show in
     * bold.
     */
    public void onColumnCheckboxClick(View view) {
        CheckBox cb = (CheckBox) view;
        Integer index = (Integer) cb.getTag();
        ChoiceItem ci = columnList.getOption(index);
        ci.checked = cb.isChecked();
        View tr = (View) cb.getParent();
        TextView tv = (TextView) tr.findViewWithTag("text_" + ci.value);
        if (tv != null) {
            tv.setTypeface(null, ci.checked?Typeface.BOLD:Typeface.NORMAL);
        }
    }

    // handle down movement of list
    public void onColumnMoveDownClick(View v) {
        // The tag holds the row's current index in columnList. After the move every row is
        // rebuilt, so the index tags match the new order again.
        Integer targetIndex = (Integer) v.getTag();
        boolean up = false;
        columnList.moveOption(targetIndex, up);
        // The move changes the index of two options, and every tag carries an index, so the whole
        // table has to be rebuilt rather than two rows swapped.
        rebuildColumnRows();
    }

    // handle up movement of list
    public void onColumnMoveUpClick(View v) {
        Integer targetIndex = (Integer) v.getTag();
        boolean up = true;
        columnList.moveOption(targetIndex, up);
        rebuildColumnRows();
    }

    /**
     * Master checkbox on the column tab that checks or unchecks every column row at once.
     */
    public void onColumnToggleClick(View view) {
        CheckBox viewById = (CheckBox) view;
        setAllColumnsChecked(viewById.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_sales);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(Screens.isLogoShown(this));
        setTitle(R.string.searchfilter_sort_hdr);
        // Tab mode must be set before tabs are added. Tab positions 0, 1 and 2 follow the order of
        // the addTab calls below, which showTabPanel maps to the filter, sort and column panels.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Finds the views, loads or restores every OptionList and restores selectedTab before the
        // tabs are created.
        initViews(savedInstanceState);
        actionBar.addTab(actionBar.newTab().setText(R.string.filters_tab_filter).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.filters_tab_results).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.filters_tab_column).setTabListener(this));
        // Shows the tab held in selectedTab, which is 0 on a fresh start.
        actionBar.selectTab(actionBar.getTabAt(selectedTab));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is seeded with the list's labels and current selection when it is built. The
        // item listeners write straight into the OptionList, so a choice is kept even if the user
        // later closes the dialog without OK.
        switch (id) {
            case DIALOG_SORT_1:
                // Single-choice sort dialog: tapping an item selects it in sort1List at once. OK
                // only copies the selected label onto sortBy1Button, or the "not set" text when
                // nothing is selected. "Done and apply" finishes with the current selection.
                return new AlertDialog.Builder(this).setTitle("Select 1st sort order")
                                                    .setSingleChoiceItems(sort1List.getLabels(), sort1List.getSelectedIndex(), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sort1List.setSelected(which, true);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = sort1List.getSelectedLabels();
                                                            sortBy1Button.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set) : selectedLabels);
                                                        }
                                                    })
                                                    .create();
            case DIALOG_SORT_2:
                // Same as the first sort dialog, but it works on sort2List and sortBy2Button.
                return new AlertDialog.Builder(this).setTitle("Select 2nd sort order")
                                                    .setSingleChoiceItems(sort2List.getLabels(), sort2List.getSelectedIndex(), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sort2List.setSelected(which, true);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = sort2List.getSelectedLabels();
                                                            sortBy2Button.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set) : selectedLabels);
                                                        }
                                                    })
                                                    .create();
            // TRANSACTION STATUS
            case DIALOG_STATUS:
                // Multi-choice status dialog: each tick toggles that index in statusList. OK shows
                // the joined selected labels and switches the button text between "not set" and
                // "change". "Done and apply" builds the result right away.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_salestatuses)
                                                    .setMultiChoiceItems(statusList.getLabels(), statusList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            statusList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = statusList.getSelectedLabels();
                                                            statusDisplay.setText(AppUtils.isEmpty(selectedLabels) ? "" : selectedLabels);
                                                            statusButton.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set)
                                                                : getString(R.string.searchfilter_change));
                                                        }
                                                    })
                                                    .create();
            // TRANSACTION TYPE
            case DIALOG_TYPE:
                // Transaction type dialog, built the same way as the status dialog but over
                // typeList, typeDisplay and typeButton.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_saletypes)
                                                    .setMultiChoiceItems(typeList.getLabels(), typeList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            typeList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = typeList.getSelectedLabels();
                                                            typeDisplay.setText(AppUtils.isEmpty(selectedLabels) ? "" : selectedLabels);
                                                            typeButton.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set)
                                                                : getString(R.string.searchfilter_change));
                                                        }
                                                    })
                                                    .create();
            // CUSTOMERS
            case DIALOG_CUSTOMER:
                // Customer dialog over customerList. Its labels are the entity ids loaded in
                // loadCustomerList.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_customers)
                                                    .setMultiChoiceItems(customerList.getLabels(), customerList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            customerList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = customerList.getSelectedLabels();
                                                            customerDisplay.setText(AppUtils.isEmpty(selectedLabels) ? "" : selectedLabels);
                                                            customerButton.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set)
                                                                : getString(R.string.searchfilter_change));
                                                        }
                                                    })
                                                    .create();
            case DIALOG_USER:
                // User dialog over userList. Its labels are the employee ids loaded in
                // loadUserList.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_users)
                                                    .setMultiChoiceItems(userList.getLabels(), userList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            userList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            applyAndFinish(false);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String selectedLabels = userList.getSelectedLabels();
                                                            userDisplay.setText(AppUtils.isEmpty(selectedLabels) ? "" : selectedLabels);
                                                            userButton.setText(AppUtils.isEmpty(selectedLabels) ? getString(R.string.searchfilter_not_set)
                                                                : getString(R.string.searchfilter_change));
                                                        }
                                                    })
                                                    .create();
            case DIALOG_TRAN_MENU:
                // Preset transaction date menu with three buttons: positive opens the custom range
                // picker, neutral drops any custom range and applies, and negative (OK) updates
                // the labels. It is removed in onPrepareDialog, so a later showDialog builds it
                // again from the current state.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_trandates)
                                                    .setMultiChoiceItems(tranDateList.getLabels(), tranDateList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            tranDateList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_custom_date, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The picker starts at the stored custom range, or
                                                            // at the current instant when there is none. If a
                                                            // preset is ticked, the first selected value
                                                            // replaces both bounds. For example, selected values
                                                            // "a,b" give split[0] "a", and
                                                            // DateRange("a").getDateMillis() supplies the from
                                                            // and to millis.
                                                            String[] custom = parseDateRange(customDateTran);
                                                            if (tranDateList.getSelectedCount() > 0) {
                                                                String sel = tranDateList.getSelectedValues();
                                                                String[] split = sel.split(",");
                                                                DateRange dateRange = new DateRange(split[0]);
                                                                long[] d = dateRange.getDateMillis();
                                                                custom[0] = "" + d[0];
                                                                custom[1] = "" + d[1];
                                                            }
                                                            AppUtils.openDateRangePicker(SalesFiltersActivity.this, custom[0], custom[1], REQUEST_TRANDATE);
                                                        }
                                                    })
                                            .setNeutralButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Clearing the custom range makes applyAndFinish
                                                    // fall back to the ticked presets.
                                                    customDateTran = "";
                                                    applyAndFinish(false);
                                                }
                                            })
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Ticking any preset discards the custom range, because applyAndFinish
                            // would otherwise prefer the custom string over the presets.
                            if (tranDateList.getSelectedCount() > 0) {
                                customDateTran = "";
                            }
                            // A custom range is shown as two formatted dates on separate lines.
                            // Otherwise the joined labels of the ticked presets are shown.
                            String customLabel = AppUtils.isNotEmpty(customDateTran) ? formatCustomDateLabel(customDateTran)
                                                                            : tranDateList.getSelectedLabels();
                            tranDateDisplay.setText(AppUtils.isEmpty(customLabel) ? "" : customLabel);
                            tranDateButton.setText(AppUtils.isEmpty(customLabel) ? getString(R.string.searchfilter_not_set)
                                                                           : getString(R.string.searchfilter_change));
                        }
                    })
                    .create();
            case DIALOG_DUE_MENU:
                // Due-date menu, wired the same way as the transaction date menu but over
                // dueDateList, customDateTranDue and REQUEST_DUEDATE.
                return new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_trandates)
                                                    .setMultiChoiceItems(dueDateList.getLabels(), dueDateList.getSelectedFlags(), new DialogInterface.OnMultiChoiceClickListener() {
                                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                            dueDateList.setSelected(which, isChecked);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.searchfilter_custom_date, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The starting range is taken the same way as in the
                                                            // transaction date menu: the first ticked preset
                                                            // wins over the stored custom due range.
                                                            String[] custom = parseDateRange(customDateTranDue);
                                                            if (dueDateList.getSelectedCount() > 0) {
                                                                String sel = dueDateList.getSelectedValues();
                                                                String[] split = sel.split(",");
                                                                DateRange dateRange = new DateRange(split[0]);
                                                                long[] d = dateRange.getDateMillis();
                                                                custom[0] = "" + d[0];
                                                                custom[1] = "" + d[1];
                                                            }
                                                            AppUtils.openDateRangePicker(SalesFiltersActivity.this, custom[0], custom[1], REQUEST_DUEDATE);
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Dropping the custom due range makes the ticked due
                                                            // presets the ones used when the filter is built.
                                                            customDateTranDue = "";
                                                            applyAndFinish(false);
                                                        }
                                                    })
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Ticking a preset replaces the custom due range.
                            if (dueDateList.getSelectedCount() > 0) {
                                customDateTranDue = "";
                            }
                            String customLabel = AppUtils.isNotEmpty(customDateTranDue) ? formatCustomDateLabel(customDateTranDue)
                                                                               : dueDateList.getSelectedLabels();
                            dueDateDisplay.setText(AppUtils.isEmpty(customLabel) ? "" : customLabel);
                            dueDateButton.setText(AppUtils.isEmpty(customLabel) ? getString(R.string.searchfilter_not_set)
                                                                          : getString(R.string.searchfilter_change));
                        }
                    })
                    .create();
        }
        // Ids not listed above fall back to the Activity's default handling.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All four entries are always shown in the action bar with their text, and each calls the
        // same handler as the matching layout button.
        menu.add(0, MENU_APPLY_ID, 0, "Apply").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_APPLY_SAVE_ID, 0, "Apply & Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_CLEAR_ALL_ID, 0, "Clear All").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_CANCEL_ID, 0, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    public void onCustomerClick(View view) {
        showDialog(DIALOG_CUSTOMER);
    }

    public void onDueDateClick(View view) {
        if (AppUtils.isNotEmpty(customDateTranDue)) {
            String[] custom = parseDateRange(customDateTranDue);
            AppUtils.openDateRangePicker(SalesFiltersActivity.this, custom[0], custom[1], REQUEST_DUEDATE);
        } else {
            showDialog(DIALOG_DUE_MENU);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get selected menu item
        switch (item.getItemId()) {
            case MENU_APPLY_ID:
                // Menu handlers pass null because the click methods ignore their view argument.
                onApplyClick(null);
                break;
            case MENU_APPLY_SAVE_ID:
                onApplyAndSaveClick(null);
                break;
            case MENU_CLEAR_ALL_ID:
                onClearAllClick(null);
                break;
            case MENU_CANCEL_ID:
                onCancelClick(null);
                break;
            // The home icon finishes without calling setResult, so the caller receives
            // RESULT_CANCELED and no criteria.
            case android.R.id.home: {
                // app icon in action bar clicked; close the filters
                finish();
                break;
            }

        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Removing the two date menus from the managed dialog cache makes the next showDialog call
        // onCreateDialog again, so they reflect the current selections and custom range.
        switch (id) {
            case DIALOG_DUE_MENU:
                removeDialog(id);
                break;
            case DIALOG_TRAN_MENU:
                removeDialog(id);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The OptionLists are stored as Serializable objects, so initViews can restore the
        // selections without querying the session again. The custom date strings and hide arrays
        // go in next to them.
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
        outState.putSerializable("statusList", statusList);
        outState.putSerializable("typeList", typeList);
        outState.putSerializable("customerList", customerList);
        outState.putSerializable("itemList", itemList);
        outState.putSerializable("processedList", processedList);
        outState.putSerializable("columnList", columnList);
        outState.putSerializable("dueDateList", dueDateList);
        outState.putSerializable("tranDateList", tranDateList);
        outState.putSerializable("sort1List", sort1List);
        outState.putSerializable("sort2List", sort2List);
        outState.putSerializable("sort2List", sort2List);
        outState.putSerializable("buttonsToHide", buttonsToHide);
        outState.putSerializable("fieldsToHide", fieldsToHide);
        outState.putSerializable("userList", userList);
        outState.putString("customDateTran", customDateTran);
        outState.putString("customDateTranDue", customDateTranDue);
        refreshSummaryLabels();
    }

    // handle click of button on display list
    public void onSort1Click(View view) {
        // Opens the single-choice dialog for the first sort field.
        showDialog(DIALOG_SORT_1);
    }

    public void onSort2Click(View view) {
        showDialog(DIALOG_SORT_2);
    }

    public void onStatusClick(View view) {
        showDialog(DIALOG_STATUS);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // nothing
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Recording the position lets it survive recreation through onSaveInstanceState.
        // showTabPanel then reads it to decide which panel to show.
        selectedTab = tab.getPosition();
        showTabPanel(tab);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // nothing
    }

    public void onTranDateClick(View view) {
        // With a stored custom range the picker opens straight on it. Otherwise the preset menu
        // opens first, and its custom button leads to the picker.
        if (AppUtils.isNotEmpty(customDateTran)) {
            String[] custom = parseDateRange(customDateTran);
            AppUtils.openDateRangePicker(SalesFiltersActivity.this, custom[0], custom[1], REQUEST_TRANDATE);
        } else {
            showDialog(DIALOG_TRAN_MENU);
        }
    }

    public void onTranTypeClick(View view) {
        showDialog(DIALOG_TYPE);
    }

    public void onUserClick(View view) {
        showDialog(DIALOG_USER);
    }

    // dateQuery has the form <prefix>_<fromMillis>_<toMillis>
    private String[] parseDateRange(String dateQuery) {
        // Empty or null input yields the current instant for both bounds. That value is not passed
        // through AppUtils.truncateDateToDay, unlike the parsed branch below.
        if (AppUtils.isEmpty(dateQuery)) {
            // default to today
            Date today = new Date();
            String dates = "" + today.getTime();
            return new String[] {dates, dates};
        }
        // For example, "custom_1000_2000" splits into {"custom","1000","2000"}, giving from "1000"
        // and to "2000". A string with no second or third part makes that bound fall back to the
        // current time.
        String[] split = dateQuery.split("_");
        String from = split.length > 1 ? split[1] : null;
        String to = split.length > 2 ? split[2] : null;

        // A part that is not a number makes Long.valueOf throw NumberFormatException, and nothing
        // in this method catches it.
        Date fromDt = from != null ? new Date(Long.valueOf(from)) : new Date();
        Date toDt = to != null ? new Date(Long.valueOf(to)) : new Date();
        // Both bounds go through AppUtils.truncateDateToDay before they are turned back into millisecond
        // strings.
        AppUtils.truncateDateToDay(fromDt);
        AppUtils.truncateDateToDay(toDt);
        from = "" + fromDt.getTime();
        to = "" + toDt.getTime();
        return new String[] {from, to};
    }

    /**
     * Clear All does not build criteria. It returns RESULT_OK with "reset" set to true and closes,
     * so the caller can tell a reset from an applied filter.
     */
    private void resetFilters() {
        Intent i = new Intent();
        i.putExtra("reset", true);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void loadStatusList() {
        // Each option's value is the row _id. Its label joins the category's transaction label and
        // the status name, so a category label "Invoice" and name "Open" give "Invoice: Open". An
        // empty cursor leaves the list empty.
        statusList = new OptionList();
        Cursor statuses = session.queryOpenStatuses(company);
        if (statuses.moveToFirst()) {
            int count = statuses.getCount();
            for (int i = 0; i < count; i++) {
                statuses.moveToPosition(i);
                String status = AppUtils.getStringColumn(statuses, "name");
                String cat = AppUtils.getStringColumn(statuses, "category");
                String label = AppUtils.getTransactionLabel(this, cat);
                String id = AppUtils.getStringColumn(statuses, "_id");
                statusList.addOption(new ChoiceItem(id, label + ": " + status));
            }
        }
    }

    private void loadTypeList() {
        // The labels come from the filter_sale_types array, in array order.
        typeList = new OptionList();
        String[] ar = getResources().getStringArray(R.array.filter_sale_types);
        for (int i = 0; i < ar.length; i++) {
            String type = ar[i];
            // The option value is the id mapped from the label by AppUtils.getRecordTypeCode, so each
            // label in the array must be one that method knows.
            String typeId = AppUtils.getRecordTypeCode(this, type);
            typeList.addOption(new ChoiceItem(typeId, type));
        }
    }

    private void loadCustomerList() {
        customerList = new OptionList();
        // Customers come from findCustomerInvoices for the company's user id. The option value is
        // the row _id and the label is the "entityid" column.
        Cursor cust = session.findCustomerInvoices(company.getUserId());
        if (cust.moveToFirst()) {
            int count = cust.getCount();
            for (int i = 0; i < count; i++) {
                cust.moveToPosition(i);
                String custId = AppUtils.getStringColumn(cust, "entityid");
                String id = AppUtils.getStringColumn(cust, "_id");
                customerList.addOption(new ChoiceItem(id, custId));
            }
        }
    }

    private void loadDueDateList() {
        // Each resource entry has the form "label|value". The pipe is escaped because String.split
        // takes a regular expression, so "A|b" gives label "A" and value "b". An entry without a
        // pipe would make split[1] throw ArrayIndexOutOfBoundsException.
        dueDateList = new OptionList();
        String[] dueDateOptions = getResources().getStringArray(R.array.filter_sale_dates);
        for (int i = 0; i < dueDateOptions.length; i++) {
            String[] split = dueDateOptions[i].split("\\|");
            dueDateList.addOption(new ChoiceItem(split[1], split[0]));
        }
    }

    private void loadItemList() {
        // Items get no dialog on this screen. Their selection comes only from the incoming
        // criteria in applyCriteria and is passed back out unchanged by applyAndFinish.
        itemList = new OptionList();
        Cursor item = session.queryItems(company, true);
        if (item.moveToFirst()) {
            int count = item.getCount();
            for (int i = 0; i < count; i++) {
                item.moveToPosition(i);
                String itemid = AppUtils.getStringColumn(item, "itemid");
                String id = AppUtils.getStringColumn(item, "_id");
                itemList.addOption(new ChoiceItem(id, itemid));
            }
        }
        // This cursor is closed once the loop has copied every row.
        item.close();
    }

    private void loadProcessedList() {
        // The labels and values arrays are paired by index, so values_yesno must have at least as
        // many entries as list_yesno. The option index is used as the spinner position in
        // refreshSummaryLabels and in the spinner listener.
        processedList = new OptionList(1);
        String[] labels = getResources().getStringArray(R.array.list_yesno);
        String[] values = getResources().getStringArray(R.array.values_yesno);
        for (int i = 0; i < labels.length; i++) {
            String line = labels[i];
            String value = values[i];
            processedList.addOption(new ChoiceItem(value, line));
        }
    }

    private void loadSort1Options() {
        // sort options
        sort1List = new OptionList(1);

        // Errors while reading the resource or the custom fields are printed and swallowed. The
        // list then keeps whatever options were added before the failure.
        try {
            // The -1 default from initViews, or a null when no extras were passed, skips the
            // resource entries, so only the custom fields are listed.
            if (sortFieldsRes != null && sortFieldsRes > 0) {
                String[] ar = getResources().getStringArray(sortFieldsRes);
                for (int i = 0; i < ar.length; i++) {
                    String[] split = ar[i].split("\\|");
                    sort1List.addOption(new ChoiceItem(split[1], split[0]));
                }
            }
            if (sortCustomFields != null) {
                for (int i = 0; i < sortCustomFields.size(); i++) {
                    ChoiceItem ci = sortCustomFields.get(i);
                    sort1List.addOption(new ChoiceItem(ci.value, ci.label));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSort2Options() {
        // sort options
        sort2List = new OptionList(1);
        // Builds the same options as loadSort1Options in the same order, so both sort dialogs
        // offer identical choices. This version has no try/catch.
        if (sortFieldsRes != null && sortFieldsRes > 0) {
            String[] ar = getResources().getStringArray(sortFieldsRes);
            for (int i = 0; i < ar.length; i++) {
                String[] split = ar[i].split("\\|");
                sort2List.addOption(new ChoiceItem(split[1], split[0]));
            }
        }
        if (sortCustomFields != null) {
            for (int i = 0; i < sortCustomFields.size(); i++) {
                ChoiceItem ci = sortCustomFields.get(i);
                sort2List.addOption(new ChoiceItem(ci.value, ci.label));
            }
        }
    }

    private void loadTranDateList() {
        tranDateList = new OptionList();
        String[] tranDateOptions = getResources().getStringArray(R.array.filter_sale_dates);
        for (int i = 0; i < tranDateOptions.length; i++) {
            String[] split = tranDateOptions[i].split("\\|");
            tranDateList.addOption(new ChoiceItem(split[1], split[0]));
        }
    }

    private void loadUserList() {
        // Every employee returned by the session is offered. The value is _id and the label is the
        // "emp_empid" column.
        userList = new OptionList();
        Cursor user = session.getEmployees();
        if (user.moveToFirst()) {
            int count = user.getCount();
            for (int i = 0; i < count; i++) {
                user.moveToPosition(i);
                String userid = AppUtils.getStringColumn(user, "emp_empid");
                String id = AppUtils.getStringColumn(user, "_id");
                userList.addOption(new ChoiceItem(id, userid));
            }
        }
    }

    /**
     * Copies the current list state into the display texts and buttons. For the filter buttons it
     * only sets the "change" text when something is selected; the "not set" text comes from the
     * dialog and custom date handlers.
     */
    private void refreshSummaryLabels() {

        String notSet = getString(R.string.searchfilter_not_set);

        // show selected date range as labels and change button text
        // TRAN DATE
        String customLabel = AppUtils.isNotEmpty(customDateTran) ? formatCustomDateLabel(customDateTran) : tranDateList.getSelectedLabels();
        tranDateDisplay.setText(customLabel);
        if (AppUtils.isNotEmpty(customLabel)) {
            tranDateButton.setText(getString(R.string.searchfilter_change));
        }

        // DUE DATE
        customLabel = AppUtils.isNotEmpty(customDateTranDue) ? formatCustomDateLabel(customDateTranDue) : dueDateList.getSelectedLabels();
        dueDateDisplay.setText(customLabel);
        if (AppUtils.isNotEmpty(customLabel)) {
            dueDateButton.setText(getString(R.string.searchfilter_change));
        }

        // types
        String selectedLabels = typeList.getSelectedLabels();
        typeDisplay.setText(selectedLabels);
        if (AppUtils.isNotEmpty(selectedLabels)) {
            typeButton.setText(getString(R.string.searchfilter_change));
        }
        // status
        selectedLabels = statusList.getSelectedLabels();
        statusDisplay.setText(selectedLabels);
        if (AppUtils.isNotEmpty(selectedLabels)) {
            statusButton.setText(getString(R.string.searchfilter_change));
        }
        // customers
        selectedLabels = customerList.getSelectedLabels();
        customerDisplay.setText(selectedLabels);
        if (AppUtils.isNotEmpty(selectedLabels)) {
            customerButton.setText(getString(R.string.searchfilter_change));
        }

        // user
        selectedLabels = userList.getSelectedLabels();
        userDisplay.setText(selectedLabels);
        if (AppUtils.isNotEmpty(selectedLabels)) {
            userButton.setText(getString(R.string.searchfilter_change));
        }

        // processed
        int selectedIndex = processedList.getSelectedIndex();
        processedSpinner.setSelection(selectedIndex);

        String sort1 = sort1List.getSelectedLabels();
        String sort2 = sort2List.getSelectedLabels();
        // Sort buttons show the selected field's label, or the "not set" text when none is chosen.
        sortBy1Button.setText(AppUtils.isNotEmpty(sort1) ? sort1 : notSet);
        sortBy2Button.setText(AppUtils.isNotEmpty(sort2) ? sort2 : notSet);
    }

    /**
     * Rebuilds the column table from columnList, one inflated row per option in list order.
     */
    private void rebuildColumnRows() {
        TableLayout tl = (TableLayout) findViewById(R.id.columns_block);
        // Old rows are removed first, so this can be called again after every move.
        if (tl.getChildCount() > 0) {
            tl.removeAllViews();
        }
        int count = columnList.getCount();
        for (int j = 0; j < count; j++) {
            ChoiceItem option = columnList.getOption(j);
            // Options with an empty label or an empty value get no row.
            if (AppUtils.isNotEmpty(option.label) && AppUtils.isNotEmpty(option.value)) {
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_filters_sales, null);
                row.setVisibility(View.VISIBLE);
                Button upBtn = (Button) row.findViewById(R.id.columns_row_upbtn);
                // The up/down button tags carry the option index j, which onColumnMoveUpClick and
                // onColumnMoveDownClick pass to moveOption.
                upBtn.setTag(j);
                Button downBtn = (Button) row.findViewById(R.id.columns_row_downbtn);
                downBtn.setTag(j);

                CheckBox cbox = (CheckBox) row.findViewById(R.id.columns_row_cbox);
                // Every inflated row uses the same layout ids, so each checkbox gets its own id of
                // 1000 plus its index.
                cbox.setId(1000 + j);
                cbox.setTag(j);
                cbox.setChecked(option.checked);
                TextView tv = (TextView) row.findViewById(R.id.columns_row_text);
                tv.setText(option.label);
                // This tag is the key onColumnCheckboxClick and setAllColumnsChecked use to find
                // the row text, so it must stay "text_" + value.
                tv.setTag("text_" + option.value);
                tv.setTypeface(null, option.checked?Typeface.BOLD:Typeface.NORMAL);

                tl.addView(row);
            }
        }
        // With no columns at all, the master toggle is disabled.
        if (columnList.getCount() == 0) {
            AppUtils.setViewEnabled(this, R.id.columns_toggle, false);
        }
  }

    /**
     * Clears the selection in every list that the incoming criteria can refill, so that after
     * applyCriteria only the criteria's values are selected.
     */
    private void clearAllSelections() {
        tranDateList.setAllSelected(false);
        dueDateList.setAllSelected(false);
        typeList.setAllSelected(false);
        statusList.setAllSelected(false);
        customerList.setAllSelected(false);
        processedList.setAllSelected(false);
        columnList.setAllSelected(false);
        userList.setAllSelected(false);
    }

    @SuppressWarnings("unchecked")
    private void initViews(Bundle b) {

        maxResultsEdit = (EditText) findViewById(R.id.filter_maxresults);

        typeDisplay = (TextView) findViewById(R.id.filter_type_display);
        statusDisplay = (TextView) findViewById(R.id.filter_status_display);
        tranDateDisplay = (TextView) findViewById(R.id.filter_trandate_display);
        dueDateDisplay = (TextView) findViewById(R.id.filter_duedate_display);
        customerDisplay = (TextView) findViewById(R.id.filter_customer_display);
        userDisplay = (TextView) findViewById(R.id.filter_user_display);

        typeButton = (Button) findViewById(R.id.filter_typebtn);
        statusButton = (Button) findViewById(R.id.filter_statusbtn);
        tranDateButton = (Button) findViewById(R.id.filter_trandatebtn);
        dueDateButton = (Button) findViewById(R.id.filter_duedatebtn);
        customerButton = (Button) findViewById(R.id.filter_customerbtn);
        processedSpinner = (Spinner) findViewById(R.id.filter_processed);
        userButton = (Button) findViewById(R.id.filter_userbtn);
        // Keeps processedList in step with the spinner: a chosen position becomes the single
        // selected option, and "nothing selected" clears the list.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                processedList.setSelected(position, true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                processedList.setAllSelected(false);
            }
        };
        processedSpinner.setOnItemSelectedListener(onItemSelectedListener);

        sortBy1Desc = (ToggleButton) findViewById(R.id.sortby_1_desc);
        sortBy2Desc = (ToggleButton) findViewById(R.id.sortby_2_desc);
        sortBy1Button = (Button) findViewById(R.id.sortby_1_btn);
        sortBy2Button = (Button) findViewById(R.id.sortby_2_btn);
        // The restored lists already hold the user's unsaved selections, so nothing is reloaded or
        // re-applied from the criteria.
        if (b != null) {
            selectedTab = b.getInt("selectedTab");
            customDateTran = b.getString("customDateTran");
            customDateTranDue = b.getString("customDateTranDue");
            statusList = (OptionList) b.getSerializable("statusList");
            typeList = (OptionList) b.getSerializable("typeList");
            customerList = (OptionList) b.getSerializable("customerList");
            itemList = (OptionList) b.getSerializable("itemList");
            dueDateList = (OptionList) b.getSerializable("dueDateList");
            tranDateList = (OptionList) b.getSerializable("tranDateList");
            processedList = (OptionList) b.getSerializable("processedList");
            userList = (OptionList) b.getSerializable("userList");
            columnList = (OptionList) b.getSerializable("columnList");
            sort1List = (OptionList) b.getSerializable("sort1List");
            sort2List = (OptionList) b.getSerializable("sort2List");
            buttonsToHide = (int[]) b.getSerializable("buttonsToHide");
            fieldsToHide = (int[]) b.getSerializable("fieldsToHide");
        } else {

            // init option lists
            loadProcessedList();
            loadDueDateList();
            loadTypeList();
            loadStatusList();
            loadCustomerList();
            loadTranDateList();

            loadUserList();
            loadItemList();

            String criteria = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                criteria = extras.getString("criteria");
                // getInt returns -1 when an extra is missing. The load methods only read a
                // resource id greater than zero.
                sortFieldsRes = extras.getInt("sortfields", -1);
                columnFieldsRes = extras.getInt("columnfields", -1);
                sortCustomFields = (ArrayList<ChoiceItem>) extras.getSerializable("sortcustomfields");
                columnCustomFields = (ArrayList<ChoiceItem>) extras.getSerializable("columncustomfields");
            }
            // These arrays hold view ids that the loops below hide.
            fieldsToHide = extras.getIntArray("hidefields");
            buttonsToHide = extras.getIntArray("hidebuttons");

            loadSort1Options();
            loadSort2Options();

            // The column list is built by AppUtils.parseFieldList from the available fields and
            // the cols part of the incoming criteria.
            loadColumnList(new TransactionFilter(criteria));

            // With criteria present, every list is cleared first and then only the criteria's
            // values are selected.
            if (AppUtils.isNotEmpty(criteria)) {
                // clear all lists
                clearAllSelections();
                TransactionFilter incoming = new TransactionFilter(criteria);
                applyCriteria(incoming);

                // A relative transaction date is kept as a custom range string instead of a preset
                // selection, so applyAndFinish sends it back as it came in.
                if (incoming.isTranDateRelative()) {
                    customDateTran = incoming.getTranDate();
                    String daterange = formatCustomDateLabel(customDateTran);
                    tranDateDisplay.setText(daterange);
                    String buttonLabel = AppUtils.isEmpty(daterange) ? getString(R.string.searchfilter_not_set)
                                                               : getString(R.string.searchfilter_change);
                    tranDateDisplay.setText(buttonLabel);
                }
                if (incoming.isDueDateRelative()) {
                    customDateTranDue = incoming.getDueDate();
                    String daterange = formatCustomDateLabel(customDateTranDue);
                    dueDateDisplay.setText(daterange);
                    String buttonLabel = AppUtils.isEmpty(daterange) ? getString(R.string.searchfilter_not_set)
                                                               : getString(R.string.searchfilter_change);
                    dueDateDisplay.setText(buttonLabel);
                }
            }
        }
        // The null test sits in the loop condition, so a missing array just skips the loop.
        for (int i = 0; fieldsToHide != null && i < fieldsToHide.length; i++) {
            int fieldRes = fieldsToHide[i];
            AppUtils.setViewVisible(SalesFiltersActivity.this, fieldRes, false);
        }
        for (int i = 0; buttonsToHide != null && i < buttonsToHide.length; i++) {
            int btnId = buttonsToHide[i];
            AppUtils.setViewVisible(SalesFiltersActivity.this, btnId, false);
        }
        // Labels are refreshed after both paths, so restored and freshly applied selections show
        // the same way.
        refreshSummaryLabels();
        rebuildColumnRows();
    }

    /**
     * Each getFilterValues key maps to one list. selectValues marks the options whose values
     * appear in the returned array.
     */
    private void applyCriteria(TransactionFilter incoming) {
        String[] tranDate = incoming.getFilterValues("trandate");
        String[] dueDate = incoming.getFilterValues("duedate");
        String[] customerId = incoming.getFilterValues("customer");
        String[] itemid = incoming.getFilterValues("item");
        String[] statusId = incoming.getFilterValues("status");
        String[] processed = incoming.getFilterValues("processed");
        String[] tranType = incoming.getFilterValues("type");
        String[] sortOrder1 = incoming.getFilterValues("sort1");
        String[] sortOrder2 = incoming.getFilterValues("sort2");
        String[] cols = incoming.getFilterValues("cols");
        String[] maxrow = incoming.getFilterValues("maxresult");
        String[] user = incoming.getFilterValues("user");

        tranDateList.selectValues(tranDate);
        dueDateList.selectValues(dueDate);

        typeList.selectValues(tranType);
        statusList.selectValues(statusId);
        customerList.selectValues(customerId);
        itemList.selectValues(itemid);

        columnList.selectValues(cols);
        userList.selectValues(user);

        processedList.selectValues(processed);

        // A sort entry holds the field at index 0 and the direction at index 1. For example,
        // {"name","desc"} gives s1 "name" and checks sortBy1Desc. A missing or empty field becomes
        // "".
        String s1 = sortOrder1 != null && AppUtils.isNotEmpty(sortOrder1[0]) ? sortOrder1[0] : "";
        String s2 = sortOrder2 != null && AppUtils.isNotEmpty(sortOrder2[0]) ? sortOrder2[0] : "";
        // Index 1 is read whenever the array is present, so each sort entry is expected to carry
        // both a field and a direction.
        if (sortOrder1 != null && "desc".equalsIgnoreCase(sortOrder1[1])) {
            sortBy1Desc.setChecked(true);
        }
        if (sortOrder2 != null && "desc".equalsIgnoreCase(sortOrder2[1])) {
            sortBy2Desc.setChecked(true);
        }
        // An unset sort passes {""}, so nothing is selected unless an option has an empty value.
        sort1List.selectValues(new String[] {s1});
        sort2List.selectValues(new String[] {s2});

        // init other fields (a criteria without a row limit leaves the field empty)
        if (maxrow != null) {
            maxResultsEdit.setText(maxrow[0]);
        }
    }

    /**
     * Walks the column table rows. For each row it sets the checkbox with tag j, bolds or un-bolds
     * the text found by the column value at j, and records the selection in columnList at j.
     */
    private void setAllColumnsChecked(boolean checked) {
        TableLayout tl = (TableLayout) findViewById(R.id.columns_block);
        for (int j = 0; j < tl.getChildCount(); j++) {
            View tr = tl.getChildAt(j);
            if (tr == null) {
                continue;
            }
            CheckBox cb = (CheckBox) tr.findViewWithTag(j);
            cb.setChecked(checked);
            TextView tv = (TextView) tr.findViewWithTag("text_" + columnList.getOptionValue(j));
            tv.setTypeface(null, checked?Typeface.BOLD:Typeface.NORMAL);
            columnList.setSelected(j, checked);
        }
    }

    /**
     * Turns a "custom_<from>_<to>" string into two company-formatted dates joined by a newline.
     * For example, bounds on two days give "<from date>\n<to date>". Empty input gives "".
     */
    protected String formatCustomDateLabel(String customDate) {
        if (AppUtils.isEmpty(customDate)) {
            return "";
        }
        // parseDateRange always returns two non-null strings, so the null fallbacks below only
        // apply to direct callers.
        String[] daterange = parseDateRange(customDate);
        String from = daterange[0];
        String to = daterange[1];
        Date fromDt = from != null ? new Date(Long.valueOf(from)) : new Date();
        Date toDt = to != null ? new Date(Long.valueOf(to)) : new Date();
        AppUtils.truncateDateToDay(fromDt);
        AppUtils.truncateDateToDay(toDt);
        return AppUtils.formatDate(company, fromDt) + "\n" + AppUtils.formatDate(company, toDt);
    }

    /**
     * Builds a new TransactionFilter from the current selections and returns it as RESULT_OK with
     * the "criteria" and "save" extras. Custom date strings win over the preset date lists.
     */
    public void applyAndFinish(boolean save) {
        TransactionFilter newFilter = new TransactionFilter();
        newFilter.setType(typeList.getSelectedValues());
        newFilter.setStatus(statusList.getSelectedValues());
        if (AppUtils.isNotEmpty(customDateTran)) {
            newFilter.setTranDate(customDateTran);
        } else {
            newFilter.setTranDate(tranDateList.getSelectedValues());
        }
        if (AppUtils.isNotEmpty(customDateTranDue)) {
            newFilter.setDueDate(customDateTranDue);
        } else {
            newFilter.setDueDate(dueDateList.getSelectedValues());
        }
        newFilter.setCustomer(customerList.getSelectedValues());
        newFilter.setItem(itemList.getSelectedValues());
        newFilter.setProcessed(processedList.getSelectedValues());
        newFilter.setUser(userList.getSelectedValues());
        newFilter.setCols(columnList.getSelectedValues());
        String s1 = sort1List.getSelectedValues();
        String s2 = sort2List.getSelectedValues();

        // The direction toggles are looked up again by id; these are the same views bound to
        // sortBy1Desc and sortBy2Desc in initViews.
        ToggleButton tb1d = (ToggleButton) findViewById(R.id.sortby_1_desc);
        boolean s1sel = tb1d.isChecked();

        ToggleButton tb2d = (ToggleButton) findViewById(R.id.sortby_2_desc);
        boolean s2sel = tb2d.isChecked();

        // A descending sort appends " desc " to the field value: "name" with the toggle on gives
        // "name desc ". An empty selection gives "", whatever the toggle says.
        newFilter.setSort1(AppUtils.isNotEmpty(s1) ? s1 + (s1sel ? " desc " : "") : "");
        newFilter.setSort2(AppUtils.isNotEmpty(s2) ? s2 + (s2sel ? " desc " : "") : "");
        // The max results text is passed as read from the box.
        newFilter.setMaxResult(AppUtils.getEditTextValue(maxResultsEdit));
        Intent i = new Intent();
        i.putExtra("criteria", newFilter);
        // "save" is true for Apply & Save and for picker results that asked to apply; every other
        // apply path passes false.
        i.putExtra("save", save);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void setCustomTranDate(String from, String to, boolean apply) {
        // A custom range and the preset selection are exclusive, so the presets are cleared before
        // either branch runs.
        tranDateList.setAllSelected(false);
        // When the picker returns neither bound, the custom range is dropped and the display is
        // cleared.
        if (AppUtils.isEmpty(from) && AppUtils.isEmpty(to)) {
            customDateTran = "";
            tranDateDisplay.setText("");
            String buttonLabel = AppUtils.isEmpty("") ? getString(R.string.searchfilter_not_set)
                                                : getString(R.string.searchfilter_change);
            tranDateButton.setText(buttonLabel);
        } else {
            // Builds the same "custom_<from>_<to>" form that parseDateRange splits, so from and to
            // must be millisecond strings.
            customDateTran = "custom_" + from + "_" + to;
            String newLabel = formatCustomDateLabel(customDateTran);
            tranDateDisplay.setText(newLabel);
            String buttonLabel = AppUtils.isEmpty(newLabel) ? getString(R.string.searchfilter_not_set)
                                                      : getString(R.string.searchfilter_change);
            tranDateButton.setText(buttonLabel);
        }
        // An "apply" request from the picker finishes right away, passing true as the save flag.
        if (apply) {
            applyAndFinish(true);
        }
    }

    private void loadColumnList(TransactionFilter filter) {
        // The field list holds "label|value" strings from the resource array first, then from the
        // custom fields, in that order.
        ArrayList<String> fields = new ArrayList<String>();
        try {
            if (columnFieldsRes != null && columnFieldsRes > 0) {
                String[] ar = getResources().getStringArray(columnFieldsRes);
                for (int i = 0; i < ar.length; i++) {
                    fields.add(ar[i]);
                }
            }
            if (columnCustomFields != null) {
                for (int i = 0; i < columnCustomFields.size(); i++) {
                    ChoiceItem ci = columnCustomFields.get(i);
                    // Custom fields are encoded in the same "label|value" form as the resource
                    // entries, so AppUtils.parseFieldList sees a single format.
                    fields.add(ci.label + "|" + ci.value);
                }
            }
        } catch (Exception e) {
            // A failure while reading the fields is printed and swallowed, and the list keeps the
            // entries gathered so far.
            e.printStackTrace();
        }

        // parseFieldList receives the fields together with the filter's cols, or null when no
        // filter is given.
        columnList = AppUtils.parseFieldList(filter != null ? filter.getCols() : null, fields.toArray(new String[fields.size()]));
   }

    private void showTabPanel(ActionBar.Tab tab) {
        // The panel is chosen from selectedTab rather than the tab argument. Position 0, and any
        // position other than 1 or 2, shows the filter panel.
        switch (selectedTab) {
            default:
                AppUtils.setViewVisible(this, R.id.filters_filter, true);
                AppUtils.setViewVisible(this, R.id.filters_sort, false);
                AppUtils.setViewVisible(this, R.id.filters_column, false);
                break;
            case 1:
                AppUtils.setViewVisible(this, R.id.filters_filter, false);
                AppUtils.setViewVisible(this, R.id.filters_sort, true);
                AppUtils.setViewVisible(this, R.id.filters_column, false);
                break;
            case 2:
                AppUtils.setViewVisible(this, R.id.filters_filter, false);
                AppUtils.setViewVisible(this, R.id.filters_sort, false);
                AppUtils.setViewVisible(this, R.id.filters_column, true);
                break;
        }
    }

    private void setCustomDueDate(String from, String to, boolean apply) {
        // Due-date twin of setCustomTranDate: it clears the due presets and stores or drops the
        // custom due range.
        dueDateList.setAllSelected(false);
        if (AppUtils.isEmpty(from) && AppUtils.isEmpty(to)) {
            customDateTranDue = "";
            dueDateDisplay.setText("");
            String buttonLabel = AppUtils.isEmpty("") ? getString(R.string.searchfilter_not_set)
                                                : getString(R.string.searchfilter_change);
            dueDateButton.setText(buttonLabel);
        } else {
            // Stored in the same "custom_<from>_<to>" form that parseDateRange and
            // formatCustomDateLabel read.
            customDateTranDue = "custom_" + from + "_" + to;
            String newLabel = formatCustomDateLabel(customDateTranDue);
            dueDateDisplay.setText(newLabel);
            String buttonLabel = AppUtils.isEmpty(newLabel) ? getString(R.string.searchfilter_not_set)
                                                      : getString(R.string.searchfilter_change);
            dueDateButton.setText(buttonLabel);
        }
        // Applies with save set, as for the transaction date.
        if (apply) {
            applyAndFinish(true);
        }
    }
}
