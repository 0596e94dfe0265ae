/*
 * Lists one of three kinds of reminders (expiring quotes, orders to bill or unpaid invoices) whose
 * due date falls in a chosen date range, and lets the user act on each row. The kind comes from
 * the "type" intent extra. The date filter code comes from the "datefilter" extra or a per-kind
 * preference, and is resolved into dateRange, which the base class's queryCursor/queryAll calls
 * read. Tapping a row opens a context menu that acts on the row's _id, kept in transactionId. The
 * due-date picker dialog feeds dateSetListener, which calls updateDueDate.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.core.OptionTable;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RemindersActivity extends BaseSearchableListActivity_ {

    // Reminder type: 1 = expiring quotes, 2 = orders to bill, 3 = unpaid invoices
    private int reminderType;

    /**
     * Row _id last chosen from the context menu; saved in onSaveInstanceState so that a date
     * picked after the activity is recreated still targets the same transaction.
     */
    private long transactionId;

    /**
     * Last date chosen in the picker; month is zero-based, as both DatePicker and
     * GregorianCalendar use it.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    /**
     * Two-element array holding the start and end dates of the range, resolved from dateFilter or
     * from a choice in the range dialog.
     */
    private Date[] dateRange;
    /**
     * Date filter code, parsed by DateRange and looked up in dateFilterOptions.
     */
    private String dateFilter;
    private OptionTable dateFilterOptions;
    /**
     * Position of dateFilter in dateFilterOptions, used as the preselected choice in the range
     * dialog.
     */
    private int selectedFilterIndex;
    /**
     * Rows whose day count is below this value are shown in red; at 0, that means rows whose due
     * date is already past.
     */
    int overdueWarnDays = 0;

    /**
     * Writes the picked date as the new due date of transactionId, reports success or failure in a
     * toast, then reloads the list in either case.
     */
    private void updateDueDate() {
        Calendar cal = new GregorianCalendar(year, month, dayOfMonth);
        boolean bret = session.updateTransactionDueDate(transactionId, cal.getTime());
        AppUtils.showToast(this, getString(bret ? R.string.date_update_success_msg : R.string.date_update_failed_msg));
        refreshList();
    }

    /**
     * Called when the user confirms the picker shown through showDialog(1); it stores the picked
     * date before updateDueDate reads it.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            RemindersActivity.this.year = year;
            RemindersActivity.this.month = monthOfYear;
            RemindersActivity.this.dayOfMonth = dayOfMonth;

            updateDueDate();
        }
    };

    private OptionTable createDateFilterOptions() {
        return AppUtils.getStringArrayHolder(this, R.array.date_filters_reminders);
    }

    /**
     * Turns the filter code into concrete start and end dates and finds which choice in the range
     * dialog matches it. It must run before updateSubtitle and before any query, since both read
     * dateRange.
     */
    private void loadDateFilter() {
        DateRange dr = new DateRange(dateFilter);
        dateRange = dr.resolveDates();

        dateFilterOptions = createDateFilterOptions();

        selectedFilterIndex = dateFilterOptions.indexOfCode(dateFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views are built with it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        // Only transactionId survives recreation; the other fields are rebuilt from the intent and
        // preferences below.
        if (savedInstanceState != null) {
            transactionId = savedInstanceState.getLong("transactionId");
        }

        setContentView(R.layout.activity_reminders);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "type" extra yields 0. With 0, no default filter is chosen, no title is
            // set, and both query methods return null.
            reminderType = extras.getInt("type");

            dateFilter = extras.getString("datefilter");
        }

        // Set default if not set
        if (AppUtils.isBlank(dateFilter)) {
            // Each kind has its own preference key and falls back to "w+0". For a kind outside 1
            // to 3, dateFilter stays blank.
            switch (reminderType) {
            case 2:
                dateFilter = preferences.getString("reminder_daterange_2", "w+0");
                break;

            case 1:
                dateFilter = preferences.getString("reminder_daterange_1", "w+0");
                break;

            case 3:
                dateFilter = preferences.getString("reminder_daterange_3", "w+0");
                break;
            }
        }

        loadDateFilter();

        updateSubtitle();

        // Registering the list lets a long press open the menu built in onCreateContextMenu; a
        // plain tap opens the same menu through onListItemClick.
        final ListView lv = getListView();
        registerForContextMenu(lv);

        initSearchBox();

        applyTitle(actionBar);
    }

    /**
     * Shows the resolved range as "start - end", with each date formatted for the company.
     */
    private void updateSubtitle() {
        getActionBar().setSubtitle(
                AppUtils.formatDate(company, dateRange[0]) + " - " + AppUtils.formatDate(company, dateRange[1]));
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        String[] from = new String[] { "entityid", "tranduedate",
                "tranamount", "phone" };
        int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3 };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_expiring_quotes, cursor, from, to);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder fills all three text views of the row from the whole cursor row and
                // returns true so the adapter does no default binding. Repeated calls for the same
                // row just write the same values again.
                View rootRow = (View) view.getParent();
                TextView text1 = (TextView) rootRow.findViewById(R.id.text1);
                TextView text2 = (TextView) rootRow.findViewById(R.id.text2);
                TextView text3 = (TextView) rootRow.findViewById(R.id.text3);

                Calendar targetDate = AppUtils.getDateCalendarColumn(cursor, "tranduedate");
                AppUtils.truncateCalendarToDay(targetDate);

                Calendar today = Calendar.getInstance();
                AppUtils.truncateCalendarToDay(today);

                // Both calendars are cut to midnight first, so the difference counts whole days.
                // For a due date three days ahead, diffInDays is 3.0.
                double diffInDays = (double) (targetDate.getTimeInMillis() - today.getTimeInMillis())
                        / (1000 * 60 * 60 * 24);

                // The ceiling of the absolute value is taken and the sign is restored after. For
                // example, 2.96 becomes 3 and -2.0 becomes -2.
                int daysBetween = (int) Math.ceil(Math.abs(diffInDays));

                if (diffInDays < 0) {
                    daysBetween *= -1;
                }

                // Format the display date
                String secondLine = daysBetween > 0 ? Math.abs(daysBetween) + " days left" : "Today";
                // The later assignments take priority. -2 gives "2 days ago", -1 gives
                // "Yesterday", 1 gives "Tomorrow", 0 gives "Today" and 5 gives "5 days left".
                secondLine = (daysBetween < 0) ? Math.abs(daysBetween) + " days ago" : secondLine;
                secondLine = (daysBetween == -1) ? "Yesterday" : (daysBetween == 1) ? "Tomorrow" : secondLine;
                secondLine = (daysBetween == 0) ? "Today" : secondLine;

                String entityId = AppUtils.getStringColumn(cursor, "entityid");
                String tranId = AppUtils.getStringColumn(cursor, "tranid");
                double amount = AppUtils.getDoubleColumn(cursor, "tranamount");

                text1.setText(entityId);
                text2.setText(tranId + "   " + decimalFormat.format(amount));
                text3.setText(secondLine);

                // The original colors of a fresh row view are kept so that a recycled row can be
                // restored.
                if (text3.getTag() == null) {
                    text3.setTag(text3.getTextColors());
                }

                // The else branch restores the saved colours. Without it, a recycled row that was
                // once red would stay red.
                if (daysBetween < overdueWarnDays) {
                    text3.setTextColor(Color.RED);
                } else {
                    text3.setTextColor((ColorStateList) text3.getTag());
                }

                return true;
            }
        });


        return adapter;
    }

    @Override
    protected Cursor queryCursor(String constraint) {
        // Both bounds are day-truncated before the query. queryAll below repeats the same steps
        // without the search, and both dispatch on reminderType and return null for any other type.
        Date dateFrom = dateRange[0];
        AppUtils.truncateDateToDay(dateFrom);

        Date dateTo = dateRange[1];
        AppUtils.truncateDateToDay(dateTo);

        Cursor cursor = null;
        switch (reminderType) {
        case 2:
            cursor = session.queryOpenSalesOrders(company.getUserId(), dateFrom, dateTo);
            break;

        case 1:
            cursor = session.queryEstimatesDue(company.getUserId(), dateFrom, dateTo);
            break;

        case 3:
            cursor = session.queryInvoicesDue(company.getUserId(), dateFrom, dateTo);
            break;
        }
        // Only the rows whose customer or number holds the searched text are kept.
        if (cursor != null && AppUtils.isNotBlank(constraint)) {
            MatrixCursor found = new MatrixCursor(cursor.getColumnNames());
            // Moving to -1 first makes the loop start at the first row wherever the cursor was
            // left.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                String text = AppUtils.getStringColumn(cursor, "entityid") + " " + AppUtils.getStringColumn(cursor, "tranid");
                // The match ignores case and is made on the customer and number joined by a space.
                // For example, searching "inv" keeps a row whose number contains "INV".
                if (text.toLowerCase().contains(constraint.toLowerCase())) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        // Every column is copied as a string into the in-memory cursor.
                        row[i] = cursor.getString(i);
                    }
                    found.addRow(row);
                }
            }
            // The database cursor is closed once its matching rows are copied, because only the
            // copy is returned.
            cursor.close();
            cursor = found;
        }
        return cursor;
    }

    @Override
    protected Cursor queryAll() {
        Date dateFrom = dateRange[0];
        AppUtils.truncateDateToDay(dateFrom);

        Date dateTo = dateRange[1];
        AppUtils.truncateDateToDay(dateTo);

        Cursor cursor = null;
        switch (reminderType) {
        case 2:
            cursor = session.queryOpenSalesOrders(company.getUserId(), dateFrom, dateTo);
            break;

        case 1:
            cursor = session.queryEstimatesDue(company.getUserId(), dateFrom, dateTo);
            break;

        case 3:
            cursor = session.queryInvoicesDue(company.getUserId(), dateFrom, dateTo);
            break;
        }
        return cursor;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The activity's cursor is moved to the tapped row so that every column read below, and
        // the later date-picker setup in onPrepareDialog, refer to that row.
        cursor.moveToPosition(acmi.position);

        // Save transaction for easy recovery during processing
        transactionId = AppUtils.getLongColumn(cursor, "_id");

        switch (item.getItemId()) {
        case R.id.menu_accept_payment:
            AppUtils.openPaymentEdit(this, transactionId);
            refreshList();
            return true;

        case R.id.menu_goto_customer:
            long customerId = AppUtils.getLongColumn(cursor, "CUSTOMER_ID");
            AppUtils.openContactEdit(this, customerId);
            return true;

        case R.id.menu_goto_transaction:
            // acmi.id is the adapter's row id, which a SimpleCursorAdapter takes from the _id
            // column.
            AppUtils.openCustomerDocument(this, acmi.id);
            return true;

        case R.id.menu_order_to_invoice:
            // When the transaction limit is reached, the limit screen is opened and this activity
            // finishes without converting. The same check guards each of the conversion actions
            // below.
            if (SynchManager.isTransactionLimitReached(this)) {
                AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
                finish();
                return true;
            }

            session.convertSalesOrderToInvoice(company.getUserId(), transactionId);
            AppUtils.showToast(this, getString(R.string.so_converted_to_invoice_msg));
            refreshList();
            return true;

        case R.id.menu_order_to_cashsale:
            if (SynchManager.isTransactionLimitReached(this)) {
                AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
                finish();
                return true;
            }

            session.convertSalesOrderToCashSale(company.getUserId(), transactionId);
            AppUtils.showToast(this, getString(R.string.so_converted_to_cashsale_msg));
            refreshList();
            return true;

        case R.id.menu_quote_to_order:
            if (SynchManager.isTransactionLimitReached(this)) {
                AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
                finish();
                return true;
            }
            session.convertEstimateToSalesOrder(company.getUserId(), transactionId);
            AppUtils.showToast(this, getString(R.string.quote_converted_to_so_msg));
            refreshList();
            return true;

        case R.id.menu_quote_to_invoice:
            if (SynchManager.isTransactionLimitReached(this)) {
                AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
                finish();
                return true;
            }

            session.convertEstimateToInvoice(company.getUserId(), transactionId);
            AppUtils.showToast(this, getString(R.string.quote_convered_to_invoice_msg));
            refreshList();
            return true;

        case R.id.menu_quote_to_cashsale:
            if (SynchManager.isTransactionLimitReached(this)) {
                AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
                finish();
                return true;
            }

            session.convertEstimateToCashSale(company.getUserId(), transactionId);
            AppUtils.showToast(this, getString(R.string.quote_converted_to_cashsale_msg));
            refreshList();
            return true;

        case R.id.menu_quote_lost:
            ContentValues updateValues = new ContentValues();
            updateValues.put("_id", transactionId);
            // Looks up this user's status id for status code 9 and writes it together with the
            // row's _id as an estimate status change.
            int newStatus = session.getStatusId(company.getUserId(), 9);
            updateValues.put("transtatus", newStatus);
            boolean bret = session.changeStatus(company, updateValues, "estimate", company.getUserId());
            AppUtils.showToast(this, getString(bret ? R.string.quote_status_change_success_msg : R.string.quote_status_change_failed_msg));
            refreshList();
            return true;

            // Context menu call
        case R.id.menu_call:
            String phoneNumber = AppUtils.getStringColumn(cursor, "phone");
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivity(dialIntent);
            return true;

        // Menu SMS
        case R.id.menu_sms:
            Uri uri = Uri.parse("sms:" + AppUtils.getStringColumn(cursor, "phone"));
            Intent sintent = new Intent(Intent.ACTION_SENDTO, uri);
            // Passes an empty message body, and the chooser lets the user pick the messaging app.
            sintent.putExtra("sms_body", "");
            startActivity(Intent.createChooser(sintent, null));
            return true;

        case R.id.menu_email:
            AppUtils.sendEmail(this, new String[] { AppUtils.getStringColumn(cursor, "email") },
                    null, null, "", "", null, false, "Send mail", 0);
            return true;

        case R.id.menu_adjustdate:
            // Date picker dialog
            showDialog(1);
            return true;

        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row comes from the adapter at the long-pressed position; its number becomes the menu
        // header.
        Cursor cursor = (Cursor) getListAdapter().getItem(acmi.position);

        // Set context menu header
        String tranid = cursor.getString(cursor.getColumnIndex("tranid"));
        menu.setHeaderTitle(tranid);

        MenuInflater inflater = getMenuInflater();
        // Each kind has its own menu resource. populateContextMenu then retitles and shows items
        // using the row's values.
        switch (reminderType) {
        case 2:
            inflater.inflate(R.menu.ctx_reminders_orders_tobill, menu);
            break;

        case 1:
            inflater.inflate(R.menu.ctx_reminders_expiring_quote, menu);
            break;

        case 3:
            inflater.inflate(R.menu.ctx_reminders_overdue_invoices, menu);
            break;
        }

        populateContextMenu(menu, cursor);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        openContextMenu(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 added here are handled in onOptionsItemSelected.
        menu.add(0, 1, 0, "Dates").setIcon(R.drawable.actbar_collections_sort_by_size)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 2, 0, "More").setIcon(R.drawable.actbar_collections_view_as_grid)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ids that match no case.
        switch (item.getItemId()) {
        case 1: // Dates
            onDateRangeClick(null);
            break;

        case 2: // More
            onMoreClick(null);
            break;

        case android.R.id.home:
            AppUtils.restartToHome(this);
            break;

        case 3:
            onCancelClick(null);
            break;

        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The picker starts at today; onPrepareDialog moves it to the row's due date when one is
        // present.
        final Calendar c = Calendar.getInstance();
        switch (id) {
        case 1: // date picker
            DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            return dpd;

        case 2: // date range choice
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.searchfilter_title_trandates)
                    .setSingleChoiceItems(dateFilterOptions.getNames(), selectedFilterIndex,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only dateRange changes here; dateFilter and
                                    // selectedFilterIndex keep their earlier values. The list is
                                    // reloaded with the new range before the subtitle shows it.
                                    dateRange = dateFilterOptions.itemAt(whichButton).resolveDates();
                                    refreshList();
                                    updateSubtitle();
                                    dialog.dismiss();
                                }
                            }).create();

            return dialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 1:
            // Reads the row that onContextItemSelected positioned the cursor on. If that row has
            // no due date, the picker keeps its previous date.
            Calendar dueDate = AppUtils.getDateCalendarColumn(cursor, "tranduedate");
            if (dueDate != null) {
                DatePickerDialog dlg = (DatePickerDialog) dialog;
                dlg.updateDate(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH),
                        dueDate.get(Calendar.DAY_OF_MONTH));
            }
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("transactionId", transactionId);
    }

    /**
     * Sets the screen title for the kind; for any other kind the title is left unchanged.
     */
    private void applyTitle(ActionBar actionBar) {
        switch (reminderType) {
        case 2:
            setTitle("Orders To Bill");
            break;

        case 1:
            setTitle("Expiring Quotes");
            break;

        case 3:
            setTitle("Unpaid Invoices");
            break;
        }
    }

    /**
     * Opens the range dialog; it is also called from the "Dates" action.
     */
    public void onDateRangeClick(View v) {
        showDialog(2);
    }

    /**
     * Opens the full list of the same kind of documents: sales orders, estimates or invoices.
     */
    public void onMoreClick(View v) {
        switch (reminderType) {
        case 2:
            AppUtils.openSalesList(this, false);
            break;

        case 1:
            AppUtils.openEstimates(this, false);
            break;

        case 3:
            AppUtils.openInvoiceSales(this, false);
            break;
        }
    }

    private void populateContextMenu(ContextMenu menu, Cursor cursor) {
        switch (reminderType) {
        case 2:
            break;

        case 1:
            break;

        case 3:
            break;
        }

        // Set go to transaction menu text
        String tranID = cursor.getString(cursor.getColumnIndex("tranid"));
        // The transaction item is always retitled; the customer, call, SMS and email items change
        // only when the row holds a non-blank value.
        MenuItem gototran = menu.findItem(R.id.menu_goto_transaction);
        gototran.setTitle(getString(R.string.reminder_goto_action, tranID));

        // Set go to customer menu text
        String customerid = AppUtils.getStringColumn(cursor, "entityid");
        MenuItem gotocust = menu.findItem(R.id.menu_goto_customer);
        if (AppUtils.isNotBlank(customerid)) {
            gotocust.setTitle(getString(R.string.reminder_goto_action, customerid));
        }

        // Set call menu text
        String phone = AppUtils.getStringColumn(cursor, "phone");
        MenuItem call = menu.findItem(R.id.menu_call);
        // Call and SMS are made visible only when the row has a phone number; otherwise their
        // visibility stays as the menu resource sets it.
        if (AppUtils.isNotBlank(phone)) {
            call.setTitle(getString(R.string.reminder_call_action, phone));
            call.setVisible(true);
        }

        // Set send SMS menu text
        MenuItem sms = menu.findItem(R.id.menu_sms);
        if (AppUtils.isNotBlank(phone)) {
            sms.setTitle(getString(R.string.reminder_send_sms_action, phone));
            sms.setVisible(true);
        }

        // Set send email menu text
        String email = AppUtils.getStringColumn(cursor, "email");
        MenuItem emailitem = menu.findItem(R.id.menu_email);
        // The email item gets a fixed title rather than the address, which is read again from the
        // row when the item is chosen.
        if (AppUtils.isNotBlank(email)) {
            emailitem.setTitle(R.string.invoice_send_email_action);
            emailitem.setVisible(true);
        }
    }
}
