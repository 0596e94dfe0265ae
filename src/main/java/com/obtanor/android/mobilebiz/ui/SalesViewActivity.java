/*
 * Shows one cash sale, estimate, invoice, sales order or purchase order in tabs and runs the
 * actions in its action-bar menu. onCreate reads the row into transactionCursor, fills the header
 * and adds item, payment, detail and notes tabs as child activities; onResume rereads the row and
 * registers a sync receiver that onPause removes. Menu picks and dialog buttons reach
 * handleMenuAction, which changes the record through dataManager or opens other screens.
 * DocumentTask fetches a rendered PDF from a server for viewing or email, HTML is written and
 * viewed locally, and onActivityResult handles returns from signature, sync, mail, SMS and expense
 * screens.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseTabActivity;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.UploadRequestBuilder;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrefGroup;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.f.response.ServerResponse;
import com.obtanor.android.mobilebiz.synch.ServerUrls;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SalesViewActivity extends BaseTabActivity {
    /**
     * Ids for the managed dialogs built in onCreateDialog. They are distinct among themselves but
     * are kept apart from menu ids and request codes, so equal numbers in those groups do not
     * clash. Ids 7, 8, 9 and 11 are also passed to showDialog in this class, but they are not
     * built here and fall through to the superclass.
     */
    private static final int DIALOG_GEN_DOC = 0x0001;
    private static final int DIALOG_DELETE_CONFIRM = 0x0002;
    private static final int DIALOG_ERROR_NO_TEMPLATE = 0x0003;
    private static final int DIALOG_EMAIL_NOTE_PROMPT = 0x0004;
    private static final int DIALOG_EMAIL_TEMPLATES = 0x0005;
    private static final int DIALOG_PLEASE_WAIT = 0x0006;
    private static final int DIALOG_PRINT_OPTIONS = 0x000C;
    private static final int DIALOG_SMS_NOTE_PROMPT = 0x0010;
    private static final int DIALOG_SHOW_ITEM_BTNS = 0x000F;
    private static final int DIALOG_VOID_CONFIRM = 0x000D;
    private static final int DIALOG_CLOSE_CONFIRM = 0x000E;

    /**
     * Menu item ids that handleMenuAction switches on, so every value in this group must stay
     * distinct. The submenus themselves are added with id 0, which matches no case, so tapping a
     * submenu header only opens it. The value 11 is not used by any constant and is handled in the
     * switch as a literal.
     */
    private static final int REFRESH = 0x002B;
    private static final int EDIT_LIST = 0x0001;
    private static final int APPLY_DISCOUNT = 0x0003;
    private static final int APPLY_TAX = 0x0004;
    private static final int CLOSE = 0x0005;
    private static final int VOID = 0x0006;
    private static final int APPLY_CREDIT = 0x0026;
    private static final int COPY_TRANSACTION = 0x0009;
    private static final int DELETE_TRANSACTION = 0x000a;

    private static final int CONVERT_TO_SALES_ORDER = 0x000D;
    private static final int CONVERT_TO_INVOICE = 0x000E;
    private static final int CONVERT_TO_CASH_SALE = 0x000F;
    private static final int REOPEN = 0x0010;

    private static final int GO_TO_CUSTOMER = 0x0013;
    private static final int GO_TO_PROJECT = 0x0014;
    private static final int GO_TO_VENDOR = 0x0015;
    private static final int GO_TO_CREATED_FROM = 0x0011;
    private static final int GO_TO_CONVERTED_TO = 0x0012;

    private static final int EDIT_MARK_PROCESSED = 0x0007;
    private static final int EDIT_MARK_NOTPROCESSED = 0x000C;
    private static final int CAPTURE_SIGNATURE = 0x0008;
    private static final int MODIFY_EMAIL_TEMPLATE = 0x0016;
    private static final int MODIFY_SMS_TEMPLATE = 0x0017;
    private static final int EDIT_PDF_TEMPLATE = 0x0018;
    private static final int EDIT_AREAS = 0x0019;
    private static final int PRINT_TOTALS = 0x001A;
    private static final int PRINT_LINE_ITEMS = 0x001B;
    private static final int PRINT_ADDITIONAL = 0x001C;
    private static final int PRINT_WATERMARK = 0x001D;
    private static final int EDIT_SETUP_TEMPLATES = 0x001E;

    private static final int MENU_PRINT_PDF = 0x001F;
    private static final int MENU_PRINT_HTML = 0x0020;
    private static final int MENU_EMAIL_PDF = 0x0021;
    private static final int MENU_SEND_SMS = 0x0022;

    private static final int MENU_GOTO_TRANLIST = 0x0023;
    private static final int MENU_CHANGE_STATUS = 0x0024;

    private static final int MENU_EDIT_CUSTOMFIELDS = 0x0002;
    private static final int MENU_MAKE_RECURRING = 0x0028;
    private static final int MENU_GOTO_RECURRING = 0x0029;
    private static final int MENU_SHOW_ITEM_BTNS = 0x0027;
    private static final int MENU_BILL_EXPENSES = 0x002A;

    /**
     * Request codes for startActivityForResult. onActivityResult also reacts to the literals 1
     * (the last argument given to AppUtils.sendEmail), 2, 6 (the SMS chooser started by sendSms)
     * and 9 (the completion screen started by importExpenses), so new codes must avoid those
     * numbers.
     */
    private static final int REQUEST_SIGNATURE = 5;
    private static final int REQUEST_ACTION_EXPENSES = 7;
    private static final int REQUEST_EXPENSE_OPTIONS = 8;
    private static final int REQUEST_SYNC = 10;

    /**
     * Row id of the shown transaction, read from the "transaction" extra and set to -1 when the
     * intent has no extras. Every query, tab intent and action uses this value as its key.
     */
    private long transactionId;
    /**
     * The trantype column of the row, such as "invoice" or "cashsale". The is...() checks compare
     * against it, so it decides which tabs, menu items and status rules apply.
     */
    private String transactionType;
    private TextView dateView;
    private TextView dueDateView;

    private File pdfFile;
    /**
     * Current row of the transaction. reloadTransaction replaces it with a fresh query, so column
     * reads after a resume or an edit see the latest saved values.
     */
    private Cursor transactionCursor;
    /**
     * Whether the linked customer or vendor is active. On a special device, an inactive entity
     * hides the go-to-customer item.
     */
    private boolean entityActive;
    /**
     * Email address of the linked entity, filled by loadCustomerEmail. It stays null when no
     * entity row is found, and it is the only "to" address used by sendEmail.
     */
    public String recipientEmail;
    /**
     * Subject and body for the next email. loadTemplate fills them after rendering placeholders,
     * and they keep their last values when no template gets loaded.
     */
    public String emailSubject = "";
    private String emailBody = "";
    /**
     * Template state set by loadTemplate. The body counts as HTML when the template says so, or
     * when it is built from a .html or .htm file.
     */
    private String templateFile = "";

    private boolean isHtml;
    private boolean createFromFile;
    private boolean isRecurring;
    private boolean signEnabled;
    /**
     * Server-side id from the tran_sid column; a blank value means the record has no remote copy
     * yet. After a sync returns, a blank value closes the screen, and the PDF request sends
     * save=false.
     */
    private String transactionSid;
    /**
     * Choice list of email templates for the template dialog. It is null when a template was
     * loaded directly or none exists, and it survives recreation through onSaveInstanceState.
     */
    private OptionList emailTemplates;
    /**
     * Cc and bcc recipients split from the loaded template. loadEmailTemplates resets both to
     * empty arrays before each lookup.
     */
    private String[] ccAddresses;
    private String[] bccAddresses;
    /**
     * Tag of the tab to open first, from the "tab" extra. It must be one of the tags used by the
     * add...Tab methods.
     */
    private String tab;

    /**
     * Status type codes that getStatusIdsByType resolves to this company's status ids in
     * onCreateOptionsMenu. A status in the pending group hides the editing items and offers
     * reopen; a status in the voided group hides all of them.
     */
    private int[] pendingStatuses = {2, 1, 3};
    private int[] voidedStatuses = {1};

    private ActionBar actionBar;
    /**
     * Document number from the tranid column, set by bindTransactionViews. It is used for the
     * recent-record entry, the expense request and the expense completion intent.
     */
    private String tranId;
    /**
     * DocumentTask.onPreExecute sets this to false, and it becomes true only after the PDF file is
     * written. onPostExecute therefore views or emails only a finished file.
     */
    boolean pdfReady;

    /**
     * Receiver for the SYNC_SUCCESSFUL broadcast. It is created once, registered on each resume
     * and unregistered on each pause.
     */
    private SyncResultReceiver syncReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread. Worker code uses it to show dialogs and toasts.
     */
    Handler uiHandler = new Handler();

    /**
     * Comes from the "scanmode" extra. When it is set, onCreate turns on the scan-item button
     * preference, and the flag is passed on to the items tab.
     */
    private boolean scanMode;

    /**
     * printHtml's worker thread posts these two runnables through uiHandler, because managed
     * dialogs must be shown and dismissed on the main thread.
     */
    Runnable dismissWaitRunnable = new Runnable() {
        public void run() {
            dismissDialog(DIALOG_PLEASE_WAIT);
        }
    };

    Runnable showWaitRunnable = new Runnable() {
        public void run() {
            showDialog(DIALOG_PLEASE_WAIT);
        }
    };

    /**
     * Expense rows returned by the expense picker under request 7. They are held until the options
     * screen returns under request 8, and then importExpenses turns them into transaction lines.
     */
    private ArrayList<ContentValues> expenses;

    public SalesViewActivity() {
        String[] tabs = {"Sale Totals", "Sale Columns",
                "Other Areas", "Extra Grid", "Watermark", "Template File"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so that the window is created with it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        // Without storage permission, the screen hands over to the permission screen and ends.
        // Document output writes to external storage, so it cannot work without that permission.
        if (!PermissionsActivity.hasStoragePermissions(this)) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        this.transactionId = -1;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.transactionId = extras.getLong("transaction");
            this.tab = extras.getString("tab");
            this.scanMode = extras.getBoolean("scanmode", false);
            // Scan mode forces the scan-item button preference on, so the items tab shows the scan
            // button from the start.
            if (scanMode)
                preferences.edit().putBoolean("sales_scanitem_btn", true)
                        .commit();
        }

        this.transactionCursor = dataManager.queryTransactionDetails(this.transactionId);
        // A missing row ends the screen before any view is set up. All later code can therefore
        // read columns from the first row.
        if (transactionCursor.moveToFirst() == false) {
            AppUtils.showToast(this, "Transaction does not exist.");
            finish();
            return;
        }

        if (transactionCursor.moveToFirst()) {
            this.transactionType = AppUtils.getStringColumn(transactionCursor, "trantype");
            this.transactionSid = AppUtils.getStringColumn(transactionCursor, "tran_sid");
            // Any recurring entry for this transaction marks the whole screen as recurring. That
            // drops the payments tab and the recent-record entry, and it removes most
            // state-changing menu items.
            this.isRecurring = dataManager.countRecurring(transactionId) > 0;
        }

        setContentView(R.layout.activity_transaction_view);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        updateTitle();
        // The memorize row is shown only for recurring transactions.
        AppUtils.setViewVisible(this, R.id.tran_memorize_row, isRecurring);

        // Restores the id, type and template list that onSaveInstanceState wrote, over the values
        // taken from the intent.
        if (savedInstanceState != null) {
            this.transactionId = savedInstanceState.getLong("transactionId");
            this.transactionType = savedInstanceState.getString("transactionType");
            this.emailTemplates = (OptionList) savedInstanceState.getSerializable("emailTemplates");
        }

        this.signEnabled = preferences.getBoolean("sign_enabled", true);
        // Tabs are added in this order: items (only the five document types), payments (invoices,
        // cash sales and purchase orders that are not recurring), details, notes.
        // bindTransactionViews runs between them and sets tranId, which the recent-record entry
        // below reads.
        addItemsTab();
        addPaymentsTab();
        bindTransactionViews();
        addDetailsTab();
        addNotesTab();

        loadCustomerEmail();

        // Used by onCreateOptionsMenu to hide the go-to-customer item on special devices.
        long entityId = AppUtils.getLongColumn(transactionCursor, "entity");
        this.entityActive = dataManager.isEntityActive(entityId);

        // Opens the requested tab. The tag must match one added above: saleitems, payments,
        // details or notes.
        if (!AppUtils.isBlank(tab)) {
            getTabHost().setCurrentTabByTag(tab);
        }

        createKeyHandler(this, 11);

        // Recurring transactions are kept out of the recent-records list. Each entry stores the
        // type, the id as text, the document number and the current time for this user.
        if (!isRecurring)
            AppUtils.addRecentRecord(preferences, new RecordRef(transactionType, this.transactionId + "", tranId, new Date()), company.getUserId());
    }

    /**
     * Adds the details tab under the tag "details", which hosts SalesDetailsActivity for this
     * transaction.
     */
    private void addDetailsTab() {
        final TabHost tabs = getTabHost();
        final Intent intent = new Intent(this, SalesDetailsActivity.class);
        intent.putExtra("transaction", transactionId);
        final String title = "details";
        tabs.addTab(tabs.newTabSpec(title)
                .setIndicator(createTabIndicator(R.string.tab_transaction_details)).setContent(intent));
    }

    /**
     * Adds the line-items tab under the tag "saleitems", only for the five document types. The
     * show-item-buttons dialog finds this child activity by that tag to refresh its buttons.
     */
    private void addItemsTab() {
        if (isInvoice() || isEstimate() || isSalesOrder() || isCashSale() || isPurchaseOrder()) {
            final TabHost tabs = getTabHost();
            final Intent intent = new Intent(this, SalesViewLineActivity.class);
            intent.putExtra("transaction", this.transactionId);
            intent.putExtra("scanmode", scanMode);
            final String title = "saleitems";
            tabs.addTab(tabs.newTabSpec(title)
                    .setIndicator(createTabIndicator(R.string.tab_transaction_items)).setContent(intent));
        }
    }

    /**
     * Adds the notes tab under the tag "notes". Saving a note from a dialog, or a successful
     * return under request 2, switches to this tab.
     */
    private void addNotesTab() {
        final TabHost tabs = getTabHost();
        final Intent intent = new Intent(this, NotesListActivity.class);
        intent.putExtra("recordid", this.transactionId);
        intent.putExtra("recordtype", transactionType);
        final String title = "notes";
        tabs.addTab(tabs.newTabSpec(title)
                .setIndicator(createTabIndicator(R.string.notes_lbl)).setContent(intent));
    }

    /**
     * Invoices and cash sales use PaymentsActivity, and purchase orders use POPaymentsActivity,
     * both under the tag "payments" with action 1. The two type tests exclude each other, so at
     * most one payments tab is added, and recurring transactions get none.
     */
    private void addPaymentsTab() {
        if (isRecurring)
            return;

        if (isInvoice() || isCashSale()) {
            final TabHost tabs = getTabHost();
            final Intent intent = new Intent(this, PaymentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("transaction", this.transactionId);
            intent.putExtra("action", 1);
            final String title = "payments";

            tabs.addTab(tabs.newTabSpec(title)
                            .setIndicator(createTabIndicator(R.string.payments_hdr))
                            .setContent(intent)
            );
        }

        if (isPurchaseOrder()) {
            final TabHost tabs = getTabHost();
            final Intent intent = new Intent(this, POPaymentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("transaction", this.transactionId);
            intent.putExtra("action", 1);
            final String title = "payments";
            tabs.addTab(tabs.newTabSpec(title)
                            .setIndicator(createTabIndicator(R.string.payments_hdr))
                            .setContent(intent)
            );
        }
    }

    /**
     * Fills the header from the current row and colors the date pair by due state. It runs from
     * onCreate and on every reloadTransaction. A branch that sets no color leaves the color from
     * the previous call in place.
     */
    private void bindTransactionViews() {
        String entity = transactionCursor.getString(transactionCursor
                .getColumnIndex("entityid"));

        String date = AppUtils.formatDateWithPattern(company, transactionCursor
                .getString(transactionCursor.getColumnIndex("trandate")));

        String dueDate = AppUtils.formatDateWithPattern(company,
                transactionCursor.getString(transactionCursor
                        .getColumnIndex("tranduedate")));

        String status = transactionCursor.getString(transactionCursor
                .getColumnIndex("name"));
        tranId = transactionCursor.getString(transactionCursor.getColumnIndex("tranid"));

        TextView headerView = (TextView) findViewById(R.id.tran_customer);
        headerView.setText(entity);

        headerView = (TextView) findViewById(R.id.tran_date);
        headerView.setText(date);

        headerView = (TextView) findViewById(R.id.tran_duedate);
        headerView.setText(dueDate);

        headerView = (TextView) findViewById(R.id.tran_status);
        headerView.setText(status);

        this.dateView = (TextView) findViewById(R.id.tran_date);
        this.dueDateView = (TextView) findViewById(R.id.tran_duedate);

        this.dateView.setText(date);
        this.dueDateView.setText(dueDate);

        // Estimates relabel the due date as an expiry date. Cash sales hide the whole due-date
        // row, so they are never colored green below.
        if (isEstimate()) {
            TextView dueDateLabel = (TextView) findViewById(R.id.tran_duedatelabel);
            dueDateLabel.setText(R.string.title_estimate_expires);
        }

        if (isCashSale()) {
            View dueDateRow = (View) findViewById(R.id.tran_duedatelayout);
            dueDateRow.setVisibility(View.GONE);
        }

        final int red = Color.RED;
        final int ggreen = Color.parseColor("#228b22");

        final int type = AppUtils.getIntColumn(transactionCursor, "type");
        // Today is truncated to midnight before the comparison. When the parsed due date also
        // falls at midnight, a transaction due today counts as not past, and one due yesterday
        // counts as past.
        final Calendar calendar = Calendar.getInstance();
        AppUtils.truncateCalendarToDay(calendar);
        final long today = calendar.getTimeInMillis();
        final String dueDateStr = AppUtils.getStringColumn(transactionCursor,
                "tranduedate");
        final long dueDateInMillis = AppUtils.parseDateTime(dueDateStr)
                .getTime();
        final boolean dueDatePast = today > dueDateInMillis;
        if (dueDatePast) {
            // The type values 3, 1 and 2 are treated as processed and never turn red. Otherwise
            // red is applied per document type: estimates for any type except 8 and 9, invoices
            // for 4 or 5, sales orders for 14, purchase orders for 21, 22 or 23. For example, an
            // invoice of type 5 due yesterday turns both dates red.
            boolean processed = type == 3 || type == 1 || type == 2;
            if (!processed) {

                if (isEstimate()) {
                    if (!(type == 8) && !(type == 9)) {
                        this.setDueDateColor(red);
                    }
                }

                if (isInvoice()) {
                    if ((type == 5) || (type == 4)) {
                        this.setDueDateColor(red);
                    }
                }

                if (isSalesOrder()) {
                    if (type == 14) {
                        this.setDueDateColor(red);
                    }
                }

                if (isPurchaseOrder()) {
                    if (type == 21 || type == 22 || type == 23)
                        this.setDueDateColor(red);
                }
            }
        } else {
            // When the due date is not past, both dates turn forest green (#228b22), except for
            // cash sales, whose due row is hidden.
            if (!isCashSale()) {
                this.setDueDateColor(ggreen);
            }
        }

        // Purchase orders show the plain due-date label; for estimates this would replace the
        // expiry label, but the two types exclude each other.
        if (isPurchaseOrder()) {
            final TextView label = (TextView) findViewById(R.id.tran_duedatelabel);
            label.setText(R.string.duedate);
        }
    }

    /**
     * Colors the transaction date and the due date together, so both always share one color.
     */
    private void setDueDateColor(int color) {
        this.dateView.setTextColor(color);
        this.dueDateView.setTextColor(color);
    }

    /**
     * Moves the cursor to the first row and shows its tranid as the action-bar title. It does
     * nothing when there is no cursor or no row.
     */
    public void updateTitle() {
        if (transactionCursor != null) {
            if (transactionCursor.moveToFirst()) {
                String tranId = AppUtils.getStringColumn(transactionCursor, "tranid");
                actionBar.setTitle(tranId);
            }
        }
    }

    /**
     * Turns a list position from the template dialog into the template's row id, which is stored
     * as the option value, and loads that template into the subject, body and recipients. For
     * example, position 1 whose option value is "42" loads template 42. A non-numeric value makes
     * Long.valueOf throw NumberFormatException.
     */
    protected void selectTemplate(int which) {
        String pkey = emailTemplates.getOptionValue(which);
        Cursor cursor = this.dataManager.getEmailTemplate(Long
                .valueOf(pkey).longValue());
        if (cursor.moveToFirst()) {
            loadTemplate(cursor);
        }
        cursor.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each dialog once here and reuses the built instance for later calls
        // with the same id, until removeDialog discards it.
        switch (id) {
            // Progress dialog shown while DocumentTask builds the PDF. buildDocumentText removes
            // it when there is no template text.
            case DIALOG_GEN_DOC: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.gen_pdf_attach_msg));
                progress.setCancelable(true);
                return progress;
            }
            case DIALOG_DELETE_CONFIRM: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_hdr)
                        .setMessage(R.string.tnx_delete_trans_confirm)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteTransaction();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }
                        ).create();
            }
            // Yes opens the print template setup; Later just closes the dialog.
            case DIALOG_ERROR_NO_TEMPLATE:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_no_configured_template)
                        .setMessage(R.string.dialog_msg_no_configured_template)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int which) {
                                        AppUtils.openPrintSetupTemplates(SalesViewActivity.this);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }
                        ).create();
            // Indeterminate wait dialog that printHtml shows and hides through uiHandler.
            case DIALOG_PLEASE_WAIT: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.please_wait_lbl));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                return progress;
            }
            // The note text, including today's date, is fixed when the dialog is first built. Yes
            // stores whatever text is in the field at that moment as a note and switches to the
            // notes tab.
            case DIALOG_EMAIL_NOTE_PROMPT: {
                final String date = AppUtils.getDateFormat(company).format(new Date());
                final String note = "Emailed PDF "
                        + AppUtils.getTransactionLabel(this, this.transactionType).toLowerCase() + " on " + date + ". ";

                final View v = LayoutInflater.from(this).inflate(R.layout.dialog_simple_textform, null);
                final TextView textField = ((TextView) v.findViewById(R.id.text1));
                textField.setText(note);
                return new AlertDialog.Builder(this).setTitle(R.string.gen_pdf_email_note_hdr)
                        .setMessage(getString(R.string.add_note_confirm,
                                AppUtils.getTransactionLabel(this, this.transactionType).toLowerCase())).setView(v).
                        setPositiveButton(R.string.yes, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        final String text = textField.getText().toString();
                                        addNoteFromDialog(text);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }
                        )
                        .create();
            }
            // Works like the email note prompt, but for SMS. It is shown when the SMS chooser
            // returns under request 6.
            case DIALOG_SMS_NOTE_PROMPT: {
                final String date = AppUtils.getDateFormat(company).format(new Date());
                final String note = "Sent "
                        + AppUtils.getTransactionLabel(this, this.transactionType).toLowerCase() + " by SMS on " + date + ". ";

                final View v = LayoutInflater.from(this).inflate(R.layout.dialog_simple_textform, null);
                final TextView textField = ((TextView) v.findViewById(R.id.text1));
                textField.setText(note);
                return new AlertDialog.Builder(this).setTitle(R.string.gen_pdf_sms_note_hdr)
                        .setMessage(getString(R.string.add_note_confirm,
                                AppUtils.getTransactionLabel(this, this.transactionType).toLowerCase()))
                        .setView(v).
                        setPositiveButton(R.string.yes, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        final String text = textField.getText().toString();
                                        addNoteFromDialog(text);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }
                        )
                        .create();
            }
            // The void and close confirmations each run their action only on OK; Cancel leaves the
            // record unchanged.
            case DIALOG_VOID_CONFIRM: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_hdr)
                        .setMessage(R.string.tnx_void_trans_confirm)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        voidTransaction();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }
                        ).create();
            }
            case DIALOG_CLOSE_CONFIRM: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_hdr)
                        .setMessage(R.string.tnx_close_trans_confirm)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeTransaction();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }
                        ).create();
            }
            // Picking a row loads that template at once through selectTemplate. OK then sends with
            // whatever is loaded, so pressing OK without a pick sends the subject and body from
            // before. The labels are the ones emailTemplates held when the dialog was first built.
            case DIALOG_EMAIL_TEMPLATES: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.select_email_tpl_hdr)
                        .setSingleChoiceItems(emailTemplates.getLabels(), -1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectTemplate(which);
                                    }
                                }
                        )
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendEmail();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }
                        )
                        .create();
            }
            // Checkbox 0 stores the add-item button preference and checkbox 1 the scan-item button
            // preference. Each change is committed at once, and the items tab updates its buttons
            // if that tab has been loaded. OK only closes, since nothing is left pending.
            case DIALOG_SHOW_ITEM_BTNS:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.tnx_show_item_btns_hdr)
                        .setMultiChoiceItems(
                                new String[]{getString(R.string.tnx_add_item_btns_lbl), getString(R.string.tnx_scan_item_btns_lbl)},
                                new boolean[]{preferences.getBoolean("sales_showitem_btn", true), preferences.getBoolean("sales_scanitem_btn", false)},
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        switch (which) {
                                            case 0:
                                                preferences.edit().putBoolean("sales_showitem_btn", isChecked).commit();
                                                SalesViewLineActivity activity = (SalesViewLineActivity) getLocalActivityManager().getActivity("saleitems");
                                                if (null != activity) activity.updateButtonVisibility();
                                                break;

                                            case 1:
                                                preferences.edit().putBoolean("sales_scanitem_btn", isChecked).commit();
                                                activity = (SalesViewLineActivity) getLocalActivityManager().getActivity("saleitems");
                                                if (null != activity) activity.updateButtonVisibility();
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                        )
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }
                        )
                        .create();

            // Row positions from list_tpl_print_options go to handlePrintMenu. The dialog is
            // dismissed first, so the screen it opens is not covered.
            case DIALOG_PRINT_OPTIONS:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.tnx_edit_print_template_hdr)
                        .setItems(R.array.list_tpl_print_options,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        handlePrintMenu(which);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        ).create();
        }
        // Ids not built above, such as 7, 8, 9 and 11, are left to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 9, the cached dialog is discarded so that the next request for that id builds a
        // fresh one.
        if (id == 9) {
            removeDialog(id);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the key handler first, when one exists. Each request code below is
        // then checked on its own, with no else between them.
        if ((keyHandler != null)) {
            this.keyHandler.onActivityResult(requestCode, resultCode, data);
        }

        // Request code 1 is the value passed to AppUtils.sendEmail. With any result code, the note
        // prompt follows when the company setting co_notes_afteremail is on (default true).
        // Failures while reading the setting are logged and ignored.
        try {
            if (requestCode == 1 && company.getBooleanSetting("co_notes_afteremail", true)) {
                showDialog(DIALOG_EMAIL_NOTE_PROMPT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request code 6 is the SMS chooser started by sendSms. It triggers the SMS note prompt
        // under the same setting and error handling.
        try {
            if (requestCode == 6 && company.getBooleanSetting("co_notes_afteremail", true)) {
                showDialog(DIALOG_SMS_NOTE_PROMPT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a successful sync, the screen closes if transactionSid, read once in onCreate, is
        // blank. Otherwise it reloads the row and rebuilds the menu.
        if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
            if (AppUtils.isBlank(transactionSid)) {
                finish();
                return;
            } else {
                reloadTransaction();
                invalidateOptionsMenu();
            }
        }

        // A successful return under request 2 switches to the notes tab.
        if (requestCode == 2
                && resultCode == Activity.RESULT_OK) {
            final TabHost tabs = getTabHost();
            tabs.setCurrentTabByTag("notes");
        }

        // Stores the signature path and date returned by the signature screen when data is
        // present, and reloads the row on any OK result.
        if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK) {
            if (data != null) {
                dataManager.updateTransactionSignature(transactionId, data.getStringExtra("path"),
                        data.getStringExtra("date"));
            }
            reloadTransaction();
        }

        // First step of billing expenses. The picked rows are kept, and the options screen opens;
        // its result under request 8 carries the item and grouping choices that importExpenses
        // reads.
        if (requestCode == REQUEST_ACTION_EXPENSES && resultCode == RESULT_OK && data != null) {
            expenses = data.getParcelableArrayListExtra("EXPENSES");
            AppUtils.openExpenseAddOptions(this, tranId, REQUEST_EXPENSE_OPTIONS);
        }

        if (requestCode == REQUEST_EXPENSE_OPTIONS && resultCode == RESULT_OK && data != null) {
            importExpenses(data);
        }

        // Request 9 is the completion screen started by importExpenses. Once it succeeds, the
        // transaction document is opened again.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            AppUtils.openCustomerDocument(this, transactionId);
        }
    }

    /**
     * Adds one transaction line per picked expense, or one line per expense category when grouping
     * is on. The work runs on a background task behind a non-cancelable progress dialog. Each
     * amount is raised by the cost percentage: with cost 10, an expense of 50 becomes 50 × 110 /
     * 100 = 55. It relies on the expenses field set under request 7.
     */
    private void importExpenses(final Intent data) {
        final boolean submitted = data.getBooleanExtra("submitted", false);
        final ArrayList<String> ids = new ArrayList<String>();
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                // An itemid of 0 means no existing item was chosen. A new item named itemname is
                // then inserted for this company, and its id is used for every line.
                long itemid = data.getLongExtra("itemid", 0);
                String itemname = data.getStringExtra("itemname");
                boolean group = data.getBooleanExtra("group", false);
                double cost = data.getDoubleExtra("cost", 0);

                if (itemid == 0) {
                    ContentValues values = new ContentValues();
                    values.put("itemcompany", company.getUserId());
                    values.put("itemid", itemname);

                    itemid = dataManager.insertItem(values);
                }

                // Saves the chosen item and grouping so that the options screen can offer them
                // again.
                ExpenseAddOptions.saveOptions(company, preferences,
                        itemid, group);

                HashMap<String, ContentValues> groups = new HashMap<String, ContentValues>();

                for (int i = 0; i < expenses.size(); i++) {
                    ContentValues expense = expenses.get(i);
                    String id = expense.getAsString("id");
                    String accountid = expense.getAsString("category");
                    Double amount = expense.getAsDouble("amount");

                    // The expense ids are collected on the worker thread and read in
                    // onPostExecute, which AsyncTask runs after doInBackground completes.
                    ids.add(id);

                    if (cost != 0)
                        amount = amount * ((cost + 100.0) / 100.0);

                    ContentValues line = new ContentValues();
                    // With grouping, amounts are summed per category into one record: expenses of
                    // 20 and 30 in the same category give one line with quantity 1 and rate 50,
                    // with the category id as the memo. Without grouping, each expense is written
                    // at once as its own line.
                    if (group) {
                        ContentValues record = groups.get(accountid);
                        if (null == record)
                            record = new ContentValues();
                        Double subtotal = record.getAsDouble("rate");
                        if (null != subtotal)
                            subtotal = subtotal + amount;
                        else
                            subtotal = amount;

                        record.put("quantity", 1);
                        record.put("rate", subtotal);
                        record.put("amount", subtotal);
                        record.put("grossamt", subtotal);
                        record.put("item", itemid);
                        record.put("parent", transactionId);
                        record.put("memo", accountid);
                        groups.put(accountid, record);
                    } else {
                        line.put("quantity", 1);
                        line.put("rate", amount);
                        line.put("amount", amount);
                        line.put("grossamt", amount);
                        line.put("item", itemid);
                        line.put("parent", transactionId);
                        line.put("memo", accountid);
                        dataManager.addTransactionLine(company, line);
                    }
                }

                // Grouped lines are written after the loop, in the HashMap's iteration order.
                if (group && !groups.isEmpty()) {
                    for (ContentValues val : groups.values()) {
                        dataManager.addTransactionLine(company, val);
                    }
                }

                groups.clear();

                return true;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(SalesViewActivity.this,
                        null, getString(R.string.please_wait_lbl), false, false);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The dismiss can fail when the activity window is already gone, so the error is
                // ignored.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

                // doInBackground only ever returns true. submitted decides the next step: either
                // the expense completion screen opens under request 9 with the used expense ids
                // and the document number, or the document reopens directly.
                if (result) {
                    if (submitted) {
                        Intent i = new Intent("com.obtanor.atworkseries.EXPENSES_DONE");
                        i.putStringArrayListExtra("expenses", ids);
                        i.putExtra("tranid", tranId);
                        startActivityForResult(i, 9);
                    } else {
                        AppUtils.openCustomerDocument(SalesViewActivity.this, transactionId);
                    }
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu, which follows syncs, status changes
        // and resumes. Items are added per document type into the edit, share and more submenus.
        // Later blocks then show or hide them by conversion links, status groups, the processed
        // flag, locked statuses and device kind. Menu.findItem also searches submenus and returns
        // null for items not added for this type, hence the null checks.
        final String tranLabel = AppUtils.getTransactionLabel(this, transactionType).toLowerCase();
        final int transactionStatus = AppUtils.getIntColumn(transactionCursor, "transtatus");

        // Only non-recurring transactions get the sync action.
        if (!isRecurring) {
            menu.add(0, REFRESH, 3, R.string.action_sync_lbl)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            RefreshMenuHelper.updateRefreshItem(this, menu, REFRESH, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        SubMenu sub1 = menu.addSubMenu(0, 0, 1, R.string.action_edit_lbl);
        MenuItem item = sub1.getItem();
        item.setIcon(R.drawable.actbar_content_edit);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu share = menu.addSubMenu(0, 0, 2, R.string.action_share_lbl);
        item = share.getItem();
        item.setIcon(R.drawable.actbar_social_share);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu more = menu.addSubMenu(0, 0, 3, R.string.action_more_lbl);
        item = more.getItem();
        item.setIcon(R.drawable.actbar_navigation_expand);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        boolean billToExpense = canBillExpenses();

        // showDeleteMenu is true only when SyncDeviceMatcher.isOtherDevice is false and the
        // company setting co_tran_nodelete is on. When it is true, cash sales and invoices leave
        // out the delete item. Estimates, sales orders and purchase orders add delete regardless.
        boolean showDeleteMenu = false;
        if (!SyncDeviceMatcher.isOtherDevice(this)) {
            showDeleteMenu = company.getBooleanSetting("co_tran_nodelete", false);
        }

        // For cash sales, REOPEN is added hidden; the status block below decides whether it shows.
        if (this.isCashSale()) {
            sub1.add(0, EDIT_LIST, 0, R.string.tnx_menu_edit_list_lbl);
            sub1.add(0, APPLY_DISCOUNT, 0, R.string.tnx_menu_applydisc_lbl);
            sub1.add(0, APPLY_TAX, 0, R.string.tnx_menu_applytax_lbl);
            sub1.add(0, CAPTURE_SIGNATURE, 0, R.string.tnx_detail_signature_lbl);
            if (!isRecurring) {
                sub1.add(0, APPLY_CREDIT, 0, R.string.tnx_menu_apply_credit_lbl);
                sub1.add(0, EDIT_MARK_PROCESSED, 0, R.string.menu_tnx_mark_as_processed);
                sub1.add(0, EDIT_MARK_NOTPROCESSED, 0, R.string.menu_tnx_mark_as_notprocessed);
                sub1.add(0, COPY_TRANSACTION, 0, getString(R.string.tnx_menu_copy_trans_lbl, tranLabel));
                sub1.add(0, MENU_MAKE_RECURRING, 0, getString(R.string.tnx_menu_make_recurring_trans_lbl, tranLabel));
                sub1.add(0, VOID, 0, getString(R.string.tnx_menu_void_trans_lbl, tranLabel));
                sub1.add(0, REOPEN, 0, getString(R.string.tnx_menu_unclose_trans_lbl, tranLabel)).setVisible(false);
                if (!showDeleteMenu) {
                    sub1.add(0, DELETE_TRANSACTION, 0, getString(R.string.tnx_menu_delete_trans_lbl, tranLabel));
                }
            }
            sub1.add(0, MENU_EDIT_CUSTOMFIELDS, 0, R.string.menu_edit_customfields);
            if (billToExpense) {
                sub1.add(0, MENU_BILL_EXPENSES, 0, R.string.tnx_menu_bill_expenses_lbl);
            }
        }

        // The conversion items for estimates are added hidden. The converted-to block below shows
        // them only when nothing links to this estimate yet.
        if (isEstimate()) {
            sub1.add(0, EDIT_LIST, 0, R.string.tnx_menu_edit_list_lbl);
            if (!isRecurring) {
                sub1.add(0, MENU_CHANGE_STATUS, 0, R.string.menu_change_status);
                sub1.add(0, CONVERT_TO_SALES_ORDER, 0, R.string.menu_edit_convert_to_salesorder).setVisible(false);
                sub1.add(0, CONVERT_TO_INVOICE, 0, R.string.menu_edit_convert_to_invoice).setVisible(false);
                sub1.add(0, CONVERT_TO_CASH_SALE, 0, R.string.menu_edit_convert_to_cashsale).setVisible(false);
            }
            sub1.add(0, APPLY_DISCOUNT, 0, R.string.tnx_menu_applydisc_lbl);
            sub1.add(0, APPLY_TAX, 0, R.string.tnx_menu_applytax_lbl);
            sub1.add(0, CAPTURE_SIGNATURE, 0, R.string.tnx_detail_signature_lbl);
            if (!isRecurring) {
                sub1.add(0, EDIT_MARK_PROCESSED, 0, R.string.menu_tnx_mark_as_processed);
                sub1.add(0, EDIT_MARK_NOTPROCESSED, 0, R.string.menu_tnx_mark_as_notprocessed);
                sub1.add(0, COPY_TRANSACTION, 0, getString(R.string.tnx_menu_copy_trans_lbl, tranLabel));
                sub1.add(0, MENU_MAKE_RECURRING, 0, getString(R.string.tnx_menu_make_recurring_trans_lbl, tranLabel));
                sub1.add(0, DELETE_TRANSACTION, 0, getString(R.string.tnx_menu_delete_trans_lbl, tranLabel));
            }
            sub1.add(0, MENU_EDIT_CUSTOMFIELDS, 0, R.string.menu_edit_customfields);
        }

        if (isInvoice()) {
            sub1.add(0, EDIT_LIST, 0, R.string.tnx_menu_edit_list_lbl);
            sub1.add(0, APPLY_DISCOUNT, 0, R.string.tnx_menu_applydisc_lbl);
            sub1.add(0, APPLY_TAX, 0, R.string.tnx_menu_applytax_lbl);
            sub1.add(0, CAPTURE_SIGNATURE, 0, R.string.tnx_detail_signature_lbl);
            if (!isRecurring) {
                sub1.add(0, APPLY_CREDIT, 0, R.string.tnx_menu_apply_credit_lbl);
                sub1.add(0, EDIT_MARK_PROCESSED, 0, R.string.menu_tnx_mark_as_processed);
                sub1.add(0, EDIT_MARK_NOTPROCESSED, 0, R.string.menu_tnx_mark_as_notprocessed);
                sub1.add(0, COPY_TRANSACTION, 0, getString(R.string.tnx_menu_copy_trans_lbl, tranLabel));
                sub1.add(0, MENU_MAKE_RECURRING, 0, getString(R.string.tnx_menu_make_recurring_trans_lbl, tranLabel));
                sub1.add(0, CLOSE, 0, getString(R.string.tnx_menu_close_trans_lbl, tranLabel));
                // On a special device, invoices get no reopen item at all.
                if (!SyncDeviceMatcher.isSpecialDevice(this)) {
                    sub1.add(0, REOPEN, 0, getString(R.string.tnx_menu_unclose_trans_lbl, tranLabel)).setVisible(false);
                }
                sub1.add(0, VOID, 0, getString(R.string.tnx_menu_void_trans_lbl, tranLabel));
                if (!showDeleteMenu) {
                    sub1.add(0, DELETE_TRANSACTION, 0, getString(R.string.tnx_menu_delete_trans_lbl, tranLabel));
                }
            }
            sub1.add(0, MENU_EDIT_CUSTOMFIELDS, 0, R.string.menu_edit_customfields);
            if (billToExpense) {
                sub1.add(0, MENU_BILL_EXPENSES, 0, R.string.tnx_menu_bill_expenses_lbl);
            }
        }

        // For sales orders, the invoice and cash-sale conversions are visible from the start. The
        // converted-to block can only show more items, never hide these.
        if (isSalesOrder()) {
            sub1.add(0, EDIT_LIST, 0, R.string.tnx_menu_edit_list_lbl);
            if (!isRecurring) {
                sub1.add(0, MENU_CHANGE_STATUS, 0, R.string.menu_change_status);
                sub1.add(0, CONVERT_TO_INVOICE, 0, R.string.menu_edit_convert_to_invoice);
                sub1.add(0, CONVERT_TO_CASH_SALE, 0, R.string.menu_edit_convert_to_cashsale);
            }
            sub1.add(0, CAPTURE_SIGNATURE, 0, R.string.tnx_detail_signature_lbl);
            sub1.add(0, APPLY_DISCOUNT, 0, R.string.tnx_menu_applydisc_lbl);
            sub1.add(0, APPLY_TAX, 0, R.string.tnx_menu_applytax_lbl);
            if (!isRecurring) {
                sub1.add(0, EDIT_MARK_PROCESSED, 0, R.string.menu_tnx_mark_as_processed);
                sub1.add(0, EDIT_MARK_NOTPROCESSED, 0, R.string.menu_tnx_mark_as_notprocessed);
                sub1.add(0, COPY_TRANSACTION, 0, getString(R.string.tnx_menu_copy_trans_lbl, tranLabel));
                sub1.add(0, MENU_MAKE_RECURRING, 0, getString(R.string.tnx_menu_make_recurring_trans_lbl, tranLabel));
                sub1.add(0, DELETE_TRANSACTION, 0, getString(R.string.tnx_menu_delete_trans_lbl, tranLabel));
            }
            sub1.add(0, MENU_EDIT_CUSTOMFIELDS, 0, R.string.menu_edit_customfields);
        }

        // Purchase orders link to their vendor; every other type links to its customer.
        if (isPurchaseOrder()) {
            sub1.add(0, EDIT_LIST, 0, R.string.tnx_menu_edit_list_lbl);
            sub1.add(0, APPLY_DISCOUNT, 0, R.string.tnx_menu_applydisc_lbl);
            sub1.add(0, APPLY_TAX, 0, R.string.tnx_menu_applytax_lbl);
            sub1.add(0, CAPTURE_SIGNATURE, 0, R.string.tnx_detail_signature_lbl);
            if (!isRecurring) {
                sub1.add(0, EDIT_MARK_PROCESSED, 0, R.string.menu_tnx_mark_as_processed);
                sub1.add(0, EDIT_MARK_NOTPROCESSED, 0, R.string.menu_tnx_mark_as_notprocessed);
                sub1.add(0, COPY_TRANSACTION, 0, getString(R.string.tnx_menu_copy_trans_lbl, tranLabel));
                sub1.add(0, DELETE_TRANSACTION, 0, getString(R.string.tnx_menu_delete_trans_lbl, tranLabel));
            }
            sub1.add(0, MENU_EDIT_CUSTOMFIELDS, 0, R.string.menu_edit_customfields);
            more.add(0, GO_TO_VENDOR, 0, R.string.menu_goto_vendor);
        } else {
            more.add(0, GO_TO_CUSTOMER, 0, R.string.menu_goto_customer);
        }

        // The project link appears only when this feature check passes and the row has a project
        // id above 0.
        final boolean projectsEnabled = AppUtils.isFeatureEnabled(
                1, this.company, this.preferences);
        final long projectId = AppUtils.getLongColumn(transactionCursor,
                "tranproject");
        if (projectsEnabled && projectId > 0) {
            more.add(0, GO_TO_PROJECT, 0, R.string.tnx_goto_project_lbl);
        }

        // The created-from and converted-to items start hidden, and the link blocks below decide
        // whether they show. Recurring transactions get the recurring-setup link instead.
        if (!isRecurring) {
            more.add(0, MENU_SHOW_ITEM_BTNS, 0, R.string.tnx_menu_show_item_btns_lbl);
            more.add(0, GO_TO_CREATED_FROM, 0, R.string.tnx_goto_created_from_lbl).setVisible(false);
            more.add(0, GO_TO_CONVERTED_TO, 0, R.string.tnx_convert_to_lbl).setVisible(false);
            more.add(0, MENU_GOTO_TRANLIST, 0, R.string.menu_goto_tnxlists);
        } else {
            more.add(0, MENU_SHOW_ITEM_BTNS, 0, R.string.tnx_menu_show_item_btns_lbl);
            more.add(0, MENU_GOTO_RECURRING, 0, R.string.tnx_goto_recurring_setup_lbl);
        }

        // SMS and email are offered only for non-recurring transactions; printing is offered for
        // all.
        if (!isRecurring) {
            share.add(0, MENU_SEND_SMS, 0, R.string.tnx_menu_send_sms_lbl);
            share.add(0, MENU_EMAIL_PDF, 0, R.string.tnx_menu_send_email_lbl);
        }

        share.add(0, MENU_PRINT_PDF, 0, R.string.tnx_menu_print_pdf_lbl);
        share.add(0, MENU_PRINT_HTML, 0, R.string.tnx_menu_print_html_lbl);

        SubMenu templates = share.addSubMenu(0, 0, 0, R.string.tnx_menu_modify_templates_lbl);
        templates.setHeaderTitle("Modify templates");

        templates.add(0, MODIFY_EMAIL_TEMPLATE, 0, R.string.templatetype_email);
        templates.add(0, MODIFY_SMS_TEMPLATE, 0, R.string.templatetype_sms);
        templates.add(0, EDIT_PDF_TEMPLATE, 0, R.string.templatetype_printpdf);

        // When another transaction links to this one, the converted-to item shows that
        // transaction's number in parentheses, and the conversion items stay hidden. Otherwise the
        // invoice conversion shows, and estimates also show the sales-order and cash-sale
        // conversions. For recurring transactions this else branch does nothing, since their
        // conversion items were never added.
        if (isEstimate() || isSalesOrder()) {
            MenuItem titleItem = menu.findItem(GO_TO_CONVERTED_TO);
            MenuItem toCashSaleItem = menu.findItem(CONVERT_TO_CASH_SALE);
            MenuItem toInvoiceItem = menu.findItem(CONVERT_TO_INVOICE);
            MenuItem toSalesOrderItem = menu.findItem(CONVERT_TO_SALES_ORDER);

            Cursor convertedToCursor = dataManager.queryTransactionsByLink(transactionId);
            if (convertedToCursor.moveToFirst()) {
                String convertedToTranId = AppUtils.getStringColumn(convertedToCursor, "tranid");
                titleItem.setTitle(getString(R.string.tnx_convert_to_lbl) + " (" + convertedToTranId + ")");
                titleItem.setVisible(true);
            } else {
                if (!isRecurring) {
                    toInvoiceItem.setVisible(true);
                    if (isEstimate()) {
                        toSalesOrderItem.setVisible(true);
                        toCashSaleItem.setVisible(true);
                    }
                    titleItem.setVisible(false);
                }
            }
            convertedToCursor.close();
        }

        // The created-from item shows the number of the row named by linkid, when such a row
        // exists.
        if (isSalesOrder() || isInvoice()) {
            MenuItem titleItem = menu.findItem(GO_TO_CREATED_FROM);
            if (null != titleItem) {
                long linkId = AppUtils.getLongColumn(transactionCursor, "linkid");
                Cursor createdFromCursor = dataManager.queryTransactionDetails(linkId);
                if (createdFromCursor.moveToFirst()) {
                    String createdFromTranId = AppUtils.getStringColumn(createdFromCursor, "tranid");
                    titleItem.setVisible(true);
                    titleItem.setTitle("Created from" + " (" + createdFromTranId + ")");
                }
                createdFromCursor.close();
            }
        }

        // The status rules apply to invoices, cash sales and sales orders. Any status id outside
        // the voided and pending groups counts as open.
        if (isInvoice() || isCashSale() || isSalesOrder()) {
            MenuItem item1 = menu.findItem(VOID);
            MenuItem item2 = menu.findItem(CLOSE);
            MenuItem item3 = menu.findItem(REOPEN);
            MenuItem item4 = menu.findItem(APPLY_DISCOUNT);
            MenuItem item5 = menu.findItem(APPLY_TAX);
            MenuItem item6 = menu.findItem(MENU_BILL_EXPENSES);
            MenuItem item7 = menu.findItem(CAPTURE_SIGNATURE);
            MenuItem item8 = menu.findItem(EDIT_LIST);

            // The status type codes are turned into this company's status ids, which are then
            // compared with the transstatus column.
            ArrayList<Integer> voidedStatusIds = dataManager.getStatusIdsByType(
                    this.company.getUserId(), voidedStatuses);
            ArrayList<Integer> pendingStatusIds = dataManager.getStatusIdsByType(
                    this.company.getUserId(), pendingStatuses);

            // Voided: hides void, close, reopen, discount, tax, bill expenses, signature and edit
            // list.
            if (voidedStatusIds.contains(transactionStatus)) {
                if (item1 != null) {
                    item1.setVisible(false);
                }

                if (item2 != null) {
                    item2.setVisible(false);
                }
                if (item3 != null) {
                    item3.setVisible(false);
                }
                if (item4 != null) {
                    item4.setVisible(false);
                }
                if (item5 != null) {
                    item5.setVisible(false);
                }
                if (item6 != null) {
                    item6.setVisible(false);
                }
                if (item7 != null) {
                    item7.setVisible(false);
                }
                if (item8 != null) {
                    item8.setVisible(false);
                }
            } else if (pendingStatusIds.contains(transactionStatus)) {
                // Pending: hides the same items as voided, but shows reopen. reopen() acts only on
                // invoices.
                if (item1 != null) {
                    item1.setVisible(false);
                }

                if (item2 != null) {
                    item2.setVisible(false);
                }
                if (item3 != null) {
                    item3.setVisible(true);
                }
                if (item4 != null) {
                    item4.setVisible(false);
                }
                if (item5 != null) {
                    item5.setVisible(false);
                }
                if (item6 != null) {
                    item6.setVisible(false);
                }
                if (item7 != null) {
                    item7.setVisible(false);
                }
                if (item8 != null) {
                    item8.setVisible(false);
                }
            } else {
                // Open: void and close show, and reopen hides. The editing items keep the
                // visibility they were added with.
                if (item1 != null) {
                    item1.setVisible(true);
                }
                if (item2 != null) {
                    item2.setVisible(true);
                }

                if (item3 != null) {
                    item3.setVisible(false);
                }
            }
        }

        // Signature capture follows the sign_enabled preference. Each of the five document types
        // adds this item, and this line runs after the status rules, so it can show the item again
        // for voided or pending records.
        menu.findItem(CAPTURE_SIGNATURE).setVisible(this.signEnabled);

        // Exactly one of the processed pair is visible, chosen by the tranprocessed flag.
        MenuItem menuItem1 = menu.findItem(EDIT_MARK_PROCESSED);
        MenuItem menuItem2 = menu.findItem(EDIT_MARK_NOTPROCESSED);
        boolean isProcessed = AppUtils.getBooleanColumn(transactionCursor,
                "tranprocessed");

        if (menuItem1 != null) {
            menuItem1.setVisible(!isProcessed);
        }
        if (menuItem2 != null) {
            menuItem2.setVisible(isProcessed);
        }

        menuItem1 = menu.findItem(COPY_TRANSACTION);
        menuItem2 = menu.findItem(DELETE_TRANSACTION);
        MenuItem menuItem3 = menu.findItem(MENU_MAKE_RECURRING);
        MenuItem menuItem4 = menu.findItem(MENU_CHANGE_STATUS);

        // hide copy, delete, recurring and status options for locked statuses
        ArrayList<Integer> lockedStatusIds = dataManager.getStatusIdsByType(
                this.company.getUserId(), PrefGroup.LOCKED_STATUSES);
        if (lockedStatusIds.contains(transactionStatus)) {
            if (menuItem1 != null) {
                menuItem1.setVisible(false);
            }
            if (menuItem2 != null) {
                menuItem2.setVisible(false);
            }
            if (menuItem3 != null) {
                menuItem3.setVisible(false);
            }
            if (menuItem4 != null) {
                menuItem4.setVisible(false);
            }
        }

        // Template editing and custom fields are shown only on the default device.
        boolean defaultDevice = SyncDeviceMatcher
                .isDefaultDevice(this);
        boolean specialDevice = SyncDeviceMatcher
                .isSpecialDevice(this);

        MenuItem menuItem = templates.getItem();
        menuItem.setVisible(defaultDevice);

        menuItem = menu.findItem(MENU_EDIT_CUSTOMFIELDS);
        MenuItem menuItem5 = menu.findItem(GO_TO_CUSTOMER);
        if (menuItem != null) {
            menuItem.setVisible(defaultDevice);
        }
        // On a special device, go-to-customer is hidden when the entity is inactive.
        if (menuItem5 != null) {
            if (specialDevice && !entityActive) {
                menuItem5.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onCancelClick(final View cancelButton) {
        // Offers a sync first; once that is done, it opens the transaction view with a null type.
        new SyncPrompt(this).syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
            @Override
            public void onDone() {
                AppUtils.openTransactionView(SalesViewActivity.this, (String) null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is routed through SyncPrompt.syncAndFinish instead of the default handling.
        new SyncPrompt(this).syncAndFinish();
    }

    public void onDropClick(final View view) {
        this.showDialog(7);
    }

    @Override
    public void onEditClick(final View editButton) {
        this.showDialog(9);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public void onListClick(final View showList) {
        // Opens the list for this transaction type and closes this screen.
        AppUtils.openTransactionView(this, this.transactionType);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                // Home offers a sync, then restarts to the home screen. Every item is reported as
                // handled, since the method always returns true.
                case android.R.id.home:
                    new SyncPrompt(this).syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
                        @Override
                        public void onDone() {
                            AppUtils.restartToHome(SalesViewActivity.this);
                        }
                    });
                    break;
                default:
                    this.handleMenuAction(item.getItemId());
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not currently registered, so the
        // exception is ignored.
        try {
            unregisterReceiver(syncReceiver);
        } catch (final Exception e) {
        }
    }

    public void onPayClick(final View payButton) {
        AppUtils.openNewPayment(this, this.transactionId, 0L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes saved by screens opened from this one, such as discount,
        // tax or status edits.
        this.reloadTransaction();
        registerSyncReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the values that onCreate restores after a recreation.
        outState.putLong("transactionId", this.transactionId);
        outState.putString("transactionType", this.transactionType);
        outState.putSerializable("emailTemplates", this.emailTemplates);
    }

    public void onShareClick(final View popAction) {
        this.showDialog(8);
    }

    private void printPdf() {
        // Posts the task start to a Handler on the calling thread's looper. AsyncTask.execute runs
        // onPreExecute on the thread that calls it, and menu handling runs on the main thread.
        // sendAfter is false, so the finished PDF is opened for viewing.
        final DocumentTask task = new DocumentTask(false);
        new Handler().post(new Runnable() {
            public void run() {
                task.execute(transactionId);
            }
        });
    }

    private void printHtml() {
        // Rendering runs on a plain worker thread, and the wait dialog is shown and hidden through
        // uiHandler. It is hidden even when showHtml returns early.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showWaitDialog();
                showHtml();
                hideWaitDialog();
            }
        }).start();
    }

    private void showHtml() {
        if (!AppUtils.isExternalStorageAvailable()) {
            // This runs on a worker thread, so the toast is posted to the main thread.
            uiHandler.post(new Runnable() {
                public void run() {
                    AppUtils.showToast(SalesViewActivity.this, "SD card is not available or writable.");
                }
            });
            return;
        }

        // When no template has been chosen, a default one is set, and company is read again so
        // that later setting reads use the refreshed record.
        PrintTemplate pt = PrintTemplateHelper.loadTemplateInfo(this, company,
                transactionType);
        if (pt == null) {
            pt = PrintTemplates.setDefaultTemplate(this, dataManager,
                    company, transactionType);
            company = dataManager.getCompany(company.getUserId());
        }

        // Output mode 2 reads the HTML print version. A null template gives blank text, and
        // buildDocumentText turns that into the no-template dialog.
        String html = pt != null ? pt.readOutputHtml(2) : "";

        // When the co_doc_salename setting is present, it is a title pattern rendered with mode 3
        // and sanitized for file names. Otherwise the document number becomes the file name.
        String pdfTitle = company.getSetting("co_doc_salename");
        if (AppUtils.isNotBlank(pdfTitle)) {
            pdfTitle = AppUtils.sanitizeFileName(buildDocumentText(pt, pdfTitle, 3), "", 2);
        }
        html = buildDocumentText(pt, html, 2);
        if (AppUtils.isBlank(html)) {
            return;
        }

        File extStore = null;

        try {
            if (AppUtils.isExternalStorageAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                extStore = new File(path, AppUtils.getAppFolder(this, company.getUserId()));
            }

            File outFolder = new File(extStore, "htmls");
            outFolder.mkdirs();

            String tranId = AppUtils.getStringColumn(transactionCursor, "tranid");
            String tranType = AppUtils.getStringColumn(transactionCursor, "trantype");

            // For example, tranid "INV#12" becomes "inv_12". With no title setting, the file is
            // htmls/<trantype>/inv_12.html under the app folder, with any spaces turned into
            // underscores.
            tranId = tranId.replace("#", "_").toLowerCase();
            pdfTitle = AppUtils.isNotBlank(pdfTitle) ? pdfTitle : tranId;
            pdfTitle = AppUtils.sanitizeFileName(pdfTitle, "", 2);
            pdfTitle = pdfTitle.replaceAll(" ", "_");
            String fileName = tranType + File.separator + pdfTitle + ".html";

            File file = new File(outFolder, fileName);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                file.getParentFile().mkdirs();
            }

            // writeHtmlFile returns the file it actually wrote, and that file is the one opened.
            PrintTemplates.writeReadme(company, extStore);
            file = PrintTemplates.writeHtmlFile(company, preferences, html, outFolder, tranId, tranType, file);

            // The viewer is granted read access to the file URI from AppUtils.getFileUri. NEW_TASK
            // lets the view start from this worker thread's call.
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String mime = "text/html";
            Uri uri = AppUtils.getFileUri(this, file);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isCashSale() {
        // The is... checks compare the stored type exactly and case-sensitively; a null type
        // matches none of them.
        return "cashsale".equals(this.transactionType);
    }

    private boolean canBillExpenses() {
        // The bill-expenses item is offered only when AppUtils finds the expense app installed.
        return AppUtils.isExpensesAppInstalled(this);
    }

    private boolean isInvoice() {
        return "invoice".equals(this.transactionType);
    }

    private boolean isPurchaseOrder() {
        return "purchaseorder".equals(this.transactionType);
    }

    private boolean isEstimate() {
        return "estimate".equals(this.transactionType);
    }

    private boolean isSalesOrder() {
        return "salesorder".equals(this.transactionType);
    }

    private void registerSyncReceiver() {
        // Rebuilds the menu on each resume, and again on each SYNC_SUCCESSFUL broadcast, so that
        // sync-dependent items stay current. The receiver object is created once and reused across
        // pause and resume.
        invalidateOptionsMenu();

        if (syncReceiver == null) {
            syncReceiver = new SyncResultReceiver() {
                @Override
                public void onSyncSuccess() {
                    invalidateOptionsMenu();
                }
            };
        }

        IntentFilter filter = new IntentFilter("SYNC_SUCCESSFUL");
        registerReceiver(syncReceiver, filter);
    }

    private void reloadTransaction() {
        // Queries the row again and, when a usable cursor comes back, refreshes the title and the
        // header views. transactionType, transactionSid and isRecurring keep the values from
        // onCreate.
        this.transactionCursor = dataManager.queryTransactionDetails(this.transactionId);
        if (transactionCursor != null && !transactionCursor.isClosed()) {
            updateTitle();
            this.bindTransactionViews();
        }
    }

    // maps the position in the print options list to a menu action
    protected void handlePrintMenu(int which) {
        int item = -1;
        // Positions follow the order of list_tpl_print_options: 0 totals, 1 line items, 2 areas, 3
        // additional blocks, 4 watermark, 5 setup. Any other position leaves -1, which
        // handleMenuAction ignores.
        switch (which) {
            case 0:
                item = PRINT_TOTALS;
                break;
            case 1:
                item = PRINT_LINE_ITEMS;
                break;
            case 2:
                item = EDIT_AREAS;
                break;
            case 3:
                item = PRINT_ADDITIONAL;
                break;
            case 4:
                item = PRINT_WATERMARK;
                break;
            case 5:
                item = EDIT_SETUP_TEMPLATES;
                break;
        }
        handleMenuAction(item);
    }

    private void showWaitDialog() {
        uiHandler.post(showWaitRunnable);
    }

    private void syncNow() {
        // Starts the sync screen with REQUEST_SYNC so that onActivityResult can close or reload
        // afterwards.
        AppUtils.startSynchActionForResult(this, "1", REQUEST_SYNC);
    }

    private void hideWaitDialog() {
        uiHandler.post(dismissWaitRunnable);
    }

    private void applyCredit() {
        // When the sync record limit is reached, the limit screen opens and this screen closes
        // without changing anything. The conversions and the copy use the same guard.
        if (SynchManager.isTransactionLimitReached(this)) {
            AppUtils.openSynchRecordLimit(this, 2, null);
            finish();
        } else if (dataManager.applyCreditId(company, transactionId) == 0) {
            // With no credit nothing is recorded, and the user is told so.
            AppUtils.showToast(this, getString(R.string.tnx_menu_apply_credit_none_msg));
        } else {
            AppUtils.openCustomerDocument(this, transactionId);
        }
    }

    private void convertToSalesOrder() {
        if (SynchManager.isTransactionLimitReached(this)) {
            AppUtils.openSynchRecordLimit(this, 2, null);
            finish();
        } else {

            AppUtils.openCustomerDocument(this, dataManager.convertEstimateToSalesOrder(company.getUserId(), transactionId));
        }
    }

    /**
     * Estimates and sales orders use separate conversions, and the id that dataManager returns for
     * the new transaction is opened. Only estimates and sales orders offer this item.
     */
    private void convertToInvoice(long userId) {
        if (SynchManager.isTransactionLimitReached(this)) {
            AppUtils.openSynchRecordLimit(this, 2, null);
            finish();
        } else {
            AppUtils.openCustomerDocument(this, isEstimate()
                    ? dataManager.convertEstimateToInvoice(userId, transactionId)
                    : dataManager.convertSalesOrderToInvoice(userId, transactionId));
        }
    }

    private void copyTransaction() {
        if (SynchManager.isTransactionLimitReached(this)) {
            AppUtils.openSynchRecordLimit(this, 2, null);
            finish();
        } else {
            final long userId = this.company.getUserId();
            // This local transactionId hides the field and holds the copy's id. The toast reports
            // success when that id is above 0; the id is then opened and this screen closes.
            final long transactionId = dataManager.copyTransaction(this.transactionId, userId, false);
            AppUtils.showToast(this, transactionId > 0 ? getString(R.string.tnx_copy_succes_msg)
                    : getString(R.string.tnx_copy_failed_msg));
            AppUtils.openCustomerDocument(this, transactionId);
            finish();
        }
    }

    protected void closeTransaction() {
        // Shows whether the close succeeded, then reloads the row and rebuilds the menu so the
        // status rules hide close and void.
        final boolean closed = dataManager
                .closeTransaction(company.getUserId(), transactionId, transactionType);
        AppUtils.showToast(this, closed ? getString(R.string.tnx_close_success_msg)
                : getString(R.string.tnx_close_failed_msg));
        reloadTransaction();
        invalidateOptionsMenu();
    }

    private void editCustomFields() {
        AppUtils.openCustomValueList(this, this.transactionId, this.transactionType, 1);
    }

    protected void deleteTransaction() {
        // On success, the screen leaves for the list of this type; on failure, it stays on this
        // record.
        final boolean deleted = dataManager.deleteTransaction(this.company, this.transactionId);
        AppUtils.showToast(this, deleted ? getString(R.string.tnx_delete_success_msg)
                : getString(R.string.tnx_delete_failed_msg));
        if (deleted) {
            gotoTransactionList();
        }
    }

    protected void addNoteFromDialog(String text) {
        // Stores the note with the current time for this transaction and company, then switches to
        // the notes tab so the note is visible.
        dataManager.addNoteOn(text, new Date(), transactionId, transactionType, false, company.getUserId());
        getTabHost().setCurrentTabByTag("notes");
    }

    private void loadCustomerEmail() {
        // Looks up the entity by the entity column, read as text, within this company, and takes
        // its email column.
        final Cursor cursor = dataManager.queryEntity(transactionCursor.getString(transactionCursor.getColumnIndex("entity")), company.getUserId());
        if (cursor.moveToFirst()) {
            recipientEmail = AppUtils.getStringColumn(cursor, "email");
        }
        cursor.close();
    }

    private void confirmDelete() {
        this.showDialog(DIALOG_DELETE_CONFIRM);
    }

    private void applyDiscount() {
        AppUtils.openApplyDiscount(this, this.transactionId);
    }

    private void markNotProcessed() {
        this.updateStatus(false, this.transactionId);
        this.reloadTransaction();
    }

    private void markProcessed() {
        this.updateStatus(true, this.transactionId);
        this.reloadTransaction();
    }

    private void captureSignature() {
        AppUtils.openSignatureView(this, this.transactionId, REQUEST_SIGNATURE);
    }

    private void applyTax() {
        AppUtils.openApplyTax(this, this.transactionId);
    }

    private void gotoConvertedTo() {
        // Opens the first transaction that links back to this one and closes this screen; when
        // there is none, nothing happens.
        final Cursor cursor = this.dataManager
                .queryTransactionsByLink(this.transactionId);
        if (cursor.moveToFirst()) {
            final long id = AppUtils.getLongColumn(cursor, "_id");
            AppUtils.openCustomerDocument(this, id);
            this.finish();
        }
        cursor.close();
    }

    private void gotoCreatedFrom() {
        // Opens the transaction named by linkid and closes this screen. A blank linkid does
        // nothing.
        final String idStr = AppUtils.getStringColumn(transactionCursor, "linkid");
        if (!AppUtils.isBlank(idStr)) {
            final long id = Long.valueOf(idStr);
            AppUtils.openCustomerDocument(this, id);
            this.finish();
        }
    }

    private void gotoCustomer() {
        final long id = AppUtils.getLongColumn(transactionCursor, "entity");
        AppUtils.openContactEdit(this, id);
    }

    private void gotoRecurringSetup() {
        // Passes the count of recurring entries for this transaction as the index to the memorize
        // editor, with the path "all".
        final long index = dataManager.countRecurring(transactionId);
        String path = "all";
        AppUtils.openMemorizeEdit(this, index, path);
    }

    private void gotoProject() {
        // Needs both the project id and the customer id to open the project. Without a project, a
        // toast names the transaction type instead.
        final long projectId = AppUtils.getLongColumn(transactionCursor, "tranproject");
        if (projectId > 0) {
            long customerId = AppUtils.getLongColumn(transactionCursor, "entity");
            AppUtils.openProjectDetail(this, projectId, customerId);
        } else {
            AppUtils.showToast(this, "This " + AppUtils.getTransactionLabel(this, transactionType).toLowerCase() + " has no project");
        }
    }

    private void gotoTransactionList() {
        AppUtils.openTransactionView(this, this.transactionType);
        this.finish();
    }

    private void gotoVendor() {
        long vendorId = AppUtils.getLongColumn(transactionCursor, "entity");
        AppUtils.openContactView(this, vendorId, 1, null);
    }

    private void reopen() {
        // Only invoices are reopened. For other types the item does nothing, even when the
        // pending-status rule shows it.
        if (this.isInvoice()) {
            final boolean opened = dataManager.reopenTransaction(this.company,
                    this.transactionId, this.transactionType);
            AppUtils.showToast(this, opened ? getString(R.string.tnx_open_success_msg)
                    : getString(R.string.tnx_open_failed_msg));
            reloadTransaction();
            invalidateOptionsMenu();
        }
    }

    private void confirmVoid() {
        this.showDialog(DIALOG_VOID_CONFIRM);
    }

    private void emailPdf() {
        // Same start as printPdf, but with sendAfter set, so the finished PDF is emailed instead
        // of viewed.
        final DocumentTask task = new DocumentTask(true);
        new Handler().post(new Runnable() {
            public void run() {
                task.execute(transactionId);
            }
        });
    }

    protected void voidTransaction() {
        // Voiding goes through setTransactionStatus. The reload and menu rebuild then apply the
        // voided-status rules.
        final boolean voided = dataManager.setTransactionStatus(this.company,
                this.transactionId, this.transactionType);
        AppUtils.showToast(this, voided ? getString(R.string.tnx_void_success_msg)
                : getString(R.string.tnx_void_falied_msg));
        reloadTransaction();
        invalidateOptionsMenu();
    }

    private void editItems() {
        AppUtils.openSalesBodyTransaction(this, transactionId);
    }

    private void handleMenuAction(int itemId) {
        // Single dispatcher for menu items and for positions mapped by handlePrintMenu. Unknown
        // ids, including -1 and submenu headers with id 0, fall through without effect.
        switch (itemId) {
            case EDIT_LIST:
                editItems();
                break;
            case CAPTURE_SIGNATURE:
                captureSignature();
                break;
            case APPLY_DISCOUNT:
                applyDiscount();
                break;
            case APPLY_TAX:
                applyTax();
                break;
            case CLOSE:
                promptClose(this.company.getUserId());
                break;
            case REOPEN:
                reopen();
                break;
            case VOID:
                confirmVoid();
                break;
            case 11:
                // Id 11 is shown as the dialog of the same number, which onCreateDialog leaves to
                // the superclass.
                this.showDialog(11);
                break;
            case CONVERT_TO_SALES_ORDER:
                convertToSalesOrder();
                break;
            case CONVERT_TO_CASH_SALE:
                convertToCashSale(company.getUserId());
                break;
            case CONVERT_TO_INVOICE:
                convertToInvoice(company.getUserId());
                break;
            case APPLY_CREDIT:
                applyCredit();
                break;
            case COPY_TRANSACTION:
                this.copyTransaction();
                break;
            case DELETE_TRANSACTION:
                this.confirmDelete();
                break;
            case MENU_SEND_SMS:
                this.sendSms();
                break;
            case MENU_EMAIL_PDF:
                this.emailPdf();
                break;
            case MENU_PRINT_PDF:
                this.printPdf();
                break;
            case MENU_PRINT_HTML:
                this.printHtml();
                break;
            case REFRESH:
                syncNow();
                break;
            case GO_TO_CREATED_FROM:
                gotoCreatedFrom();
                break;
            case GO_TO_CONVERTED_TO:
                gotoConvertedTo();
                break;
            case GO_TO_CUSTOMER:
                gotoCustomer();
                break;
            case GO_TO_PROJECT:
                gotoProject();
                break;
            case GO_TO_VENDOR:
                gotoVendor();
                break;
            case MENU_GOTO_TRANLIST:
                gotoTransactionList();
                break;
            case MENU_CHANGE_STATUS:
                AppUtils.openChangeStatus(this, this.transactionId);
                break;
            case MENU_EDIT_CUSTOMFIELDS:
                editCustomFields();
                break;
            case EDIT_MARK_PROCESSED:
                // The menu is rebuilt after a processed change so that the mark processed and mark
                // not processed items swap.
                markProcessed();
                invalidateOptionsMenu();
                break;
            case EDIT_MARK_NOTPROCESSED:
                markNotProcessed();
                invalidateOptionsMenu();
                break;
            case EDIT_AREAS:
                AppUtils.openTemplateAreas(this, this.transactionType);
                break;
            case PRINT_TOTALS:
                AppUtils.openPrintTotals(this, AppUtils.transactionTypeToCode(this.transactionType));
                break;
            case PRINT_LINE_ITEMS:
                AppUtils.openPrintLineItemBlocks(this, AppUtils.transactionTypeToCode(this.transactionType));
                break;
            case PRINT_ADDITIONAL:
                AppUtils.openPrintAdditionalBlocks(this, AppUtils.transactionTypeToCode(this.transactionType));
                break;
            case PRINT_WATERMARK:
                AppUtils.openWatermarkPreferences(this, this.transactionType);
                break;
            case EDIT_SETUP_TEMPLATES:
                AppUtils.openPrintSetupTemplates(this);
                break;
            case MODIFY_EMAIL_TEMPLATE:
                AppUtils.openEmailTemplate(this, this.transactionType, 1);
                break;
            case MODIFY_SMS_TEMPLATE:
                AppUtils.openEmailTemplate(this, this.transactionType, 3);
                break;
            case EDIT_PDF_TEMPLATE:
                this.showDialog(DIALOG_PRINT_OPTIONS);
                break;
            case MENU_SHOW_ITEM_BTNS:
                this.showDialog(DIALOG_SHOW_ITEM_BTNS);
                break;
            case MENU_MAKE_RECURRING:
                AppUtils.openMakeRecurring(this, this.transactionId, this.transactionType);
                break;
            case MENU_GOTO_RECURRING:
                gotoRecurringSetup();
                break;
            case MENU_BILL_EXPENSES:
                requestExpenses();
                break;
        }
    }
    private void requestExpenses() {
        // Starts the expense picker through an implicit intent action and passes the document
        // number. The picked rows come back under request 7 in the "EXPENSES" extra.
        Intent i = new Intent("com.obtanor.atworkseries.EXPENSES");
        i.putExtra("ACTION", "com.obtanor.atworkseries.ACTION_GET_EXPENSES");
        i.putExtra("TRANID", tranId);
        startActivityForResult(i, REQUEST_ACTION_EXPENSES);
    }
    private void convertToCashSale(long userId) {
        // Uses the same limit guard and the same estimate or sales-order choice as
        // convertToInvoice, but converts into a cash sale.
        if (SynchManager.isTransactionLimitReached(this)) {
            AppUtils.openSynchRecordLimit(this, 2, null);
            finish();
        } else {
            AppUtils.openCustomerDocument(this, isEstimate()
                    ? dataManager.convertEstimateToCashSale(userId, transactionId)
                    : dataManager.convertSalesOrderToCashSale(userId, transactionId));
        }
    }

    private void promptClose(final long id) {
        // Only invoices get the close confirmation; for other types, the item does nothing.
        if (this.isInvoice()) {
            this.showDialog(DIALOG_CLOSE_CONFIRM);
        }
    }

    private void updateStatus(final boolean processed, final long id) {
        // Sets the processed flag and reports the outcome as a toast. Callers reload the row
        // afterwards.
        AppUtils.showToast(this, dataManager.setTransactionProcessed(processed, id) ? getString(R.string.tnx_update_success_msg)
                : getString(R.string.tnx_update_failed_msg));
    }

    private String buildDocumentText(final PrintTemplate printTemplate,
                                     final String html, int type) {
        // Blank template text shows the no-template dialog instead of rendering. It runs on the
        // calling worker thread, so the dialog is posted to the UI thread and blank text is
        // returned. The progress dialog is removed at the same time.
        if (AppUtils.isBlank(html)) {
            uiHandler.post(new Runnable() {
                public void run() {
                    showDialog(DIALOG_ERROR_NO_TEMPLATE);
                    removeDialog(DIALOG_GEN_DOC);
                }
            });
            return "";
        }

        // Non-blank text is rendered against the current row. Callers pass mode 1 for the PDF
        // HTML, 2 for the viewed HTML and 3 for the file-title pattern.
        return PrintTemplates.renderDocument(this, dataManager, company, transactionCursor,
                preferences, quantityFormat, html, printTemplate, type);
    }

    /**
     * Builds a PDF for the transaction off the main thread. It renders the PDF template to HTML,
     * sends it with the signature and print options to the server, checks the reply and saves the
     * returned bytes under the app folder. Messages go through publishProgress so that their
     * toasts appear on the main thread.
     */
    private class DocumentTask extends
            AsyncTask<Long, String, Void> {

        /**
         * Chosen by the caller: true emails the finished PDF, false opens it in a viewer.
         */
        boolean sendAfter;
        /**
         * Set from the mb_status response header. onPostExecute checks them first and sends the
         * user to log in again or to update, even when saving failed later.
         */
        private boolean unauthorized;
        private boolean updateRequired;

        public DocumentTask(boolean sendAfter) {
            this.sendAfter = sendAfter;
        }

        @Override
        protected Void doInBackground(Long... params) {
            FileOutputStream fout = null;
            InputStream in = null;
            File extStore = null;

            // Both writable storage and a network connection are required. Otherwise a toast
            // explains why, and no file is made.
            if (!AppUtils.isExternalStorageAvailable()) {
                publishProgress(getString(R.string.msg_sdcard_not_writable));
                return null;
            }

            if (!AppUtils.isNetworkConnected(SalesViewActivity.this)) {
                publishProgress(getString(R.string.msg_internet_connection_is_required));
                return null;
            }

            try {
                PrintTemplate pt = PrintTemplateHelper.loadTemplateInfo(SalesViewActivity.this,
                        company, transactionType);
                if (pt == null) {
                    pt = PrintTemplates.setDefaultTemplate(SalesViewActivity.this,
                            dataManager, company, transactionType);
                    company = dataManager.getCompany(company.getUserId());
                }

                // Output mode 1 reads the PDF version of the template. Blank text ends the task
                // after buildDocumentText has shown the no-template dialog.
                String html = pt != null ? pt.readOutputHtml(1) : "";
                String pdfTitle = company.getSetting("co_doc_salename");
                if (AppUtils.isNotBlank(pdfTitle)) {
                    pdfTitle = AppUtils.sanitizeFileName(buildDocumentText(pt,
                            pdfTitle, 3), "", 1);
                }
                html = buildDocumentText(pt, html, 1);
                if (AppUtils.isBlank(html)) {
                    return null;
                }

                // any failure while requesting or checking the document is reported as the service being unavailable
                try {
                    // The request carries authentication fields from SynchManager, the rendered
                    // HTML in the data field and the signature placeholder text as signkey.
                    String url = ServerUrls.getTransactionPdfUrl();
                    UploadRequestBuilder http = UploadRequestBuilder.create();
                    http.setUrl(url);
                    SynchManager.addAuthParams(http, SalesViewActivity.this);
                    http.addField("signkey", "{TNX.SIGNATURE}");
                    http.addField("data", html);

                    // Failures while adding the optional fields below are logged, and the request
                    // is still sent with the fields added so far.
                    try {
                        // A stored signature path adds the size from computeSignSize and
                        // sign_exists=true. The image file itself is attached only if it still
                        // exists.
                        String signPath = AppUtils.getStringColumn(transactionCursor, "signpath");
                        if (AppUtils.isNotBlank(signPath)) {
                            int[] dim = AppUtils.computeSignSize(SalesViewActivity.this, company, preferences);
                            int width = dim[0];
                            int height = dim[1];

                            File signFile = new File(signPath);
                            if (signFile.exists()) {
                                http.addFile("userfile", signFile);
                            }

                            http.addField("sign_width", width + "");
                            http.addField("sign_height", height + "");
                            http.addField("sign_exists", "true");
                        }

                        http.addField("printtype", "tnxsales");
                        http.addField("rectype", transactionType + "");
                        http.addField("recid", transactionId + "");
                        http.addField("coid", company.getUserId() + "");
                        // save is "true" only when the record has a server id.
                        http.addField("save", AppUtils.isNotBlank(transactionSid) + "");


                        // When co_doc_lock is on, the rights field asks for a print-only document.
                        final boolean lockTemplate = company.getBooleanSetting("co_doc_lock", false);
                        final String rights = lockTemplate ? "print" : null;
                        if (rights != null) {
                            http.addField("rights", rights);
                        }

                        // The page option is read per type, for example co_doc_pageoption_invoice,
                        // and is sent only when it is set.
                        final String option = company.getSetting("co_doc_pageoption_"
                                + transactionType);
                        if (AppUtils.isNotBlank(option)) {
                            http.addField("format", option);
                        }

                        // The co_doc_wm_<type> setting is parsed as a ServerResponse and looked up
                        // by the row's STATUS_ID. The watermark text is sent only when the setting
                        // enables it for PDFs and has text for that status. A parse error skips
                        // the watermark.
                        final String watermark = company.getSetting("co_doc_wm_"
                                + transactionType);
                        if (AppUtils.isNotBlank(watermark)) {
                            try {
                                String number = AppUtils.getStringColumn(transactionCursor, "STATUS_ID");
                                final ServerResponse response = new ServerResponse(watermark);
                                String text = response.getTextById(number);
                                if (response.isShowPdf() && AppUtils.isNotBlank(text)) {
                                    http.addField("wmtext", text);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // If the install id cannot be read, an empty value is sent.
                        String ins;
                        try {
                            ins = InstallIdStore.getInstallId(SalesViewActivity.this);
                        } catch (Exception e) {
                            ins = "";
                        }

                        http.addField("ins", ins);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Response response2 = http.execute2();

                    ResponseBody responseBody = response2.body();
                    Headers headers = response2.headers();
                    // Only the first mb_status header is checked; its value can flag an expired
                    // login or a required app update.
                    for (String key : headers.names()) {
                        String value = headers.get(key);
                        if (key.equals("mb_status")) {
                            if ("[Unauthorized]".equals(value))
                                unauthorized = true;
                            if ("[Update App]".equals(value))
                                updateRequired = true;
                            break;
                        }
                    }

                    MediaType mime = responseBody.contentType();

                    in = responseBody.byteStream();

                    // A reply whose type is not application/pdf, and any exception up to this
                    // point, becomes the single service-unavailable message shown as a toast.
                    if (!"application/pdf".equalsIgnoreCase(mime.toString())) {
                        throw new Exception(
                                "Failed to create the PDF attachment.");
                    }
                } catch (Exception e) {
                    throw new Exception("PDF service cannot be accessed at this time.");
                }

                // The app folder under external storage is created when it is missing. An absent
                // or read-only folder ends the task with a message.
                if (AppUtils.isExternalStorageAvailable()) {
                    File path = Environment.getExternalStorageDirectory();
                    extStore = new File(path, AppUtils.getAppFolder(
                            SalesViewActivity.this, company.getUserId()));
                    if (!extStore.exists())
                        extStore.mkdirs();
                }

                if (extStore == null || !extStore.canWrite()) {
                    throw new Exception(
                            "Ledgerpad sdcard folder is not available or writable.");
                }

                File outFolder = new File(extStore, "pdfs");
                outFolder.mkdirs();

                String tranId = AppUtils.getStringColumn(transactionCursor, "tranid");
                String tranType = AppUtils.getStringColumn(transactionCursor, "trantype");

                // For example, tranid "SO#5" with no title setting gives pdfs/salesorder/so_5.pdf
                // under the app folder.
                tranId = tranId.replace("#", "_").toLowerCase();

                pdfTitle = AppUtils.isNotBlank(pdfTitle) ? pdfTitle : tranId;
                pdfTitle = AppUtils.sanitizeFileName(pdfTitle, "", 1);

                String fileName = tranType + File.separator + pdfTitle + ".pdf";
                pdfFile = new File(outFolder, fileName);
                File parent = pdfFile.getParentFile();
                if (!parent.exists()) {
                    pdfFile.getParentFile().mkdirs();
                }

                // writePdfFile receives the response stream and returns the output stream under
                // "out" and the final file under "pdf". finally closes that stream, and pdfFile
                // takes the returned file.
                Map<String, Object> map = PrintTemplates.writePdfFile(company, preferences, in,
                        outFolder, pdfFile, tranId, tranType);

                fout = (FileOutputStream) map.get("out");
                pdfFile = (File) map.get("pdf");
                // Reached only after the file is written; every earlier failure leaves pdfReady
                // false.
                pdfReady = true;
            } catch (final Exception e) {
                e.printStackTrace();
                publishProgress(e.getMessage());
            } finally {
                // Both streams are closed whether or not saving succeeded. A close failure is
                // reported as a toast.
                try {
                    if (null != in)
                        in.close();
                    if (null != fout)
                        fout.close();
                } catch (final Exception e) {
                    publishProgress(e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the flag left by a previous run, so a failed run never acts on an older file.
            pdfReady = false;
            showDialog(DIALOG_GEN_DOC);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
            Toast.makeText(SalesViewActivity.this, text[0], Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // dismissDialog throws when the dialog has already been removed, which
            // buildDocumentText does when a template is missing, so the error is ignored.
            try {
                dismissDialog(DIALOG_GEN_DOC);
            } catch (Exception e) {

            }

            if (unauthorized) {
                AppUtils.markLoggedOutAndRelogin(SalesViewActivity.this);
                return;
            }

            if (updateRequired) {
                AppUtils.openAppUpdateAndFinish(SalesViewActivity.this);
                return;
            }

            // For email, when the first template query (last argument true) finds a row, that
            // template is loaded and sent at once; when only the second query finds rows, the
            // chooser opens; with no templates, the mail goes out with the earlier subject and
            // body. For viewing, the PDF opens through a chooser with read permission granted.
            if (pdfFile != null && pdfReady) {
                if (sendAfter) {
                    loadEmailTemplates();
                    if (emailTemplates != null) {
                        showDialog(DIALOG_EMAIL_TEMPLATES);
                    } else {
                        sendEmail();
                    }
                } else {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    final Uri uri = AppUtils.getFileUri(SalesViewActivity.this, pdfFile);
                    intent.setDataAndType(uri,
                            "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "View PDF"));
                }
            }
        }
    }

    /**
     * Resets the recipients and the list, then loads the first row of the query with last argument
     * true. If that is empty, it queries with false and lists every row as an (id, name) option
     * for the chooser. Any exception clears the subject, the body, the HTML flag and the
     * recipients.
     */
    private void loadEmailTemplates() {
        Cursor cursor = null;
        ccAddresses = new String[0];
        bccAddresses = new String[0];
        emailTemplates = null;
        try {
            cursor = dataManager.getEmailTemplatesByType(this.company, this.transactionType, 1, true);
            if (cursor.moveToFirst()) {
                loadTemplate(cursor);
            } else {
                cursor = dataManager.getEmailTemplatesByType(this.company, this.transactionType, 1, false);
                if (cursor.moveToFirst()) {
                    emailTemplates = new OptionList();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        final String name = AppUtils.getStringColumn(cursor, "et_name");
                        final String value = AppUtils.getStringColumn(cursor, "_id");
                        emailTemplates.addOption(new ChoiceItem(value, name));
                    }
                }
            }
        } catch (final Exception e) {
            emailSubject = "";
            emailBody = "";
            isHtml = false;
            ccAddresses = new String[0];
            bccAddresses = new String[0];
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Fills the subject, body, HTML flag and recipients from one template row, then renders the
     * placeholders in the subject and body together.
     */
    private void loadTemplate(final Cursor cursor) {
        emailSubject = AppUtils.getStringColumn(cursor, "et_title");
        emailBody = AppUtils.getStringColumn(cursor, "et_body");
        isHtml = AppUtils.getBooleanColumn(cursor, "et_ishtml");
        templateFile = AppUtils.getStringColumn(cursor, "et_file");
        createFromFile = AppUtils.getBooleanColumn(cursor, "et_createfrom");

        // File-based templates read the body from et_file, passing the stored body as well, and a
        // .html or .htm file forces HTML. Stored bodies marked as HTML get <br/> in place of each
        // newline.
        if (createFromFile) {
            if (AppUtils.isNotBlank(templateFile) && (templateFile.endsWith(".html") || templateFile.endsWith(".htm"))) {
                isHtml = true;
            }
            emailBody = AppUtils.loadEmailTemplateFile(this, company, templateFile, emailBody);
        } else if (isHtml) {
            emailBody = emailBody.replaceAll("\n", "<br/>");
        }

        if (AppUtils.isBlank(emailBody)) {
            emailBody = "";
        }

        String cc = AppUtils.getStringColumn(cursor, "et_cc");
        String bcc = AppUtils.getStringColumn(cursor, "et_bcc");

        if (AppUtils.isNotBlank(cc)) {
            ccAddresses = cc.split(",");
            if (ccAddresses == null || ccAddresses.length == 1)
                ccAddresses = cc.split(";");
        }

        if (AppUtils.isNotBlank(bcc)) {
            bccAddresses = bcc.split(",");
            if (bccAddresses == null || bccAddresses.length == 1)
                bccAddresses = bcc.split(";");
        }

        // The subject and body are rendered in one call, joined by "::::", and split back apart.
        // Mode 3 is used for HTML and mode 4 for plain text. For example, subject "Order" and body
        // "Hi" become "Order::::Hi"; a rendered body that itself contains "::::" keeps only the
        // text before it.
        String subjectAndBody = emailSubject + "::::" + emailBody;
        final String[] split = PrintTemplates.renderDocument(this, dataManager, company, transactionCursor,
                preferences, quantityFormat, subjectAndBody, null, isHtml
                ? 3 : 4).split("::::");

        if (split != null && split.length > 0) {
            emailSubject = split[0];
        }

        if (split != null && split.length > 1) {
            emailBody = split[1];
        }
    }

    /**
     * Sends the PDF by mail to the entity's address, with the template's cc, bcc, subject and
     * body. When co_att_use is on and the record has attachments, the PDF and each attachment file
     * that exists are sent together, as separate files or, with co_att_zip, as one zip.
     */
    private void sendEmail() {
        final boolean attachDocument = company.getBooleanSetting("co_att_use", false);
        final boolean combineAll = company.getBooleanSetting("co_att_zip", false);

        final ArrayList<String> files = new ArrayList<String>();

        // The PDF joins the list only when at least one attachment row exists. Otherwise the list
        // stays empty, and the single-PDF send below is used.
        if (attachDocument) {
            Cursor atts = dataManager.getAttachments(company.getUserId(), transactionId, transactionType, true);
            if (atts.moveToFirst()) {
                files.add(pdfFile.getPath());
                for (int i = 0; i < atts.getCount(); i++) {
                    atts.moveToPosition(i);
                    String filePath = AppUtils.getStringColumn(atts, "at_path");
                    try {
                        File file = new File(filePath);
                        if (file.exists()) {
                            files.add(filePath);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                atts.close();
            }
        }

        if (files.isEmpty()) {
            AppUtils.sendEmail(this, new String[]{recipientEmail}, ccAddresses,
                    bccAddresses, emailSubject, emailBody, pdfFile, isHtml, "Send mail...", 1);
        } else {
            if(combineAll) {
                // In the zip, the first file (the PDF) sits at the root and later files go under
                // files/. For example, invoice.pdf and photo.jpg give the entries invoice.pdf and
                // files/photo.jpg. Each file is copied through a 1 KB buffer, and zipping errors
                // are logged before the zip file is sent.
                File zipped = new File(AppUtils.getAttachZipPath(this, company));
                try {
                    if (!zipped.exists()) {
                        zipped.getParentFile().mkdirs();
                        zipped.createNewFile();
                    }

                    FileInputStream in = null;
                    byte[] buffer = new byte[1024];
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipped));
                    int index = 0;
                    for (String fileName : files) {
                        in = new FileInputStream(fileName);
                        File source = new File(fileName);
                        out.putNextEntry(new ZipEntry(index == 0 ? source.getName() : "files" + File.separator + source.getName()));
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.closeEntry();
                        in.close();
                        index++;
                    }
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtils.sendEmail(this, new String[]{recipientEmail}, ccAddresses,
                        bccAddresses, emailSubject, emailBody, zipped, isHtml, "Send mail...", 1);
            }else{
                AppUtils.sendEmail(this, new String[]{recipientEmail}, ccAddresses,
                        bccAddresses, emailSubject, emailBody, files, isHtml, "Send mail...", 1);
            }
        }
    }

    /**
     * Builds the SMS text from the stored message for this type, inserting default template values
     * first when none exists. It then renders the text with mode 5, copies it to the clipboard and
     * opens an SMS chooser addressed to the row's phone number.
     */
    private void sendSms() {
        String text = dataManager.getEmailBody(this.transactionType, company);
        if (AppUtils.isBlank(text)) {
            final ContentValues template = PrintTemplates.buildTemplateValues(this,
                    transactionType, company);
            dataManager.insertEmailTemplate(template);
            text = dataManager.getEmailBody(this.transactionType, company);
        }

        if (AppUtils.isNotBlank(text)) {
            text = PrintTemplates.renderDocument(this, dataManager, company, transactionCursor,
                    preferences, quantityFormat, text, null, 5);
        }

        String number = AppUtils.getStringColumn(transactionCursor, "phone");

        try {
            // Clipboard failures are ignored; the same text is still passed as sms_body.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
            AppUtils.showToast(this, getString(R.string.copied_to_clipboard_message));
        } catch (Exception e) {

        }

        final Uri uri = Uri.parse("sms:" + number);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", text);
        // Request 6 brings control back to onActivityResult, which offers the SMS note prompt.
        startActivityForResult(Intent.createChooser(intent, "Send SMS"), 6);
    }
}
