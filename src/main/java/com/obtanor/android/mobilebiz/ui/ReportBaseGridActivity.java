/*
 * Shared screen logic for the grid reports. A subclass calls initialize to read the saved report
 * row and choose the filter, then loadReport builds the page through buildHtml and shows it in the
 * WebView. The filter button sends the criteria JSON to a filter screen picked by the filter's
 * class, and handleResult takes the answer back, replacing, resetting or saving the filter before
 * showing the report again. Grid links come back through onReportLink to re-sort or open a record.
 * The export dialog creates a time-stamped file that ExportTask writes through writeCsv or
 * writeExcel on a worker thread. filter, cursor and reportId are the state all these steps share,
 * and filter must be set before loadReport runs.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.reports.ReportWebViewClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Base of the grid reports (a saved report row, opened with its id in the "id" extra) and of the
 * item sales and purchase tabs. It holds the report row and its filter, shows the HTML grid that
 * the subclass builds in a WebView, opens the filter screen, follows the grid's sort and record
 * links, and saves or emails the CSV and Excel files that the subclass writes.
 */
public abstract class ReportBaseGridActivity extends BaseActivity_ implements ReportWebViewClient.ReportLinkListener {

    /** Request code of the filter screen. */
    protected static final int REQ_FILTER = 1;
    /** Managed dialog that picks the export format and destination. */
    protected static final int DIALOG_EXPORT = 2;

    /** Report type of the item inventory report, whose criteria are an ItemReportFilter. */
    private static final int RPT_TYPE_ITEM_INVENTORY = 7;
    /** Report type of the purchase register, whose criteria are a ReportFilter. */
    private static final int RPT_TYPE_PURCHASE_REGISTER = 9;

    /** The saved report row (rpt_title, rpt_criteria, rpt_type), positioned on its first row. */
    protected Cursor cursor;
    /** Id of the saved report, 0 for the item tabs that have none. */
    protected long reportId;
    /** The criteria the report is built with. */
    protected FilterBase filter;

    /**
     * Created on the first loadReport and reused after that, so the link listener and the zoom
     * setting are set up once.
     */
    private WebView reportView;

    /**
     * Builds the grid page of the report for the current filter, showing the given
     * comma-separated columns.
     */
    protected abstract String buildHtml(String columns);

    /**
     * Writes the given comma-separated columns of the report as CSV to filePath; true when the
     * file was written.
     */
    protected abstract boolean writeCsv(String filePath, String columns, boolean useAmountFormat);

    /**
     * Writes the given comma-separated columns of the report as an Excel workbook to filePath;
     * true when the file was written.
     */
    protected abstract boolean writeExcel(String filePath, String columns, boolean useAmountFormat);

    /**
     * Ids of the filter screen's blocks that do not apply to this report (hidden there).
     */
    protected abstract int[] getViewIds();

    /**
     * The array of columns the report can show.
     */
    protected abstract Integer getHeaderArrayId();

    /**
     * The array of fields the report can be sorted and filtered by.
     */
    protected abstract Integer getFilterArrayId();

    /**
     * The criteria JSON used when the saved report has none and when the filter is reset.
     */
    protected abstract String getDefaultCriteria();

    /**
     * The layout with the report WebView (rpt_view) and the filter and export buttons.
     */
    protected int getLayoutId() {
        return R.layout.activity_report_grid;
    }

    /**
     * The saved report's title, or the screen title when there is no saved report.
     */
    protected String getReportTitle() {
        // Without a saved report (cursor null) or with an empty row set, the activity title is
        // used; a blank rpt_title also falls through to it.
        if (cursor != null && cursor.getCount() > 0) {
            String title = AppUtils.getStringColumn(cursor, "rpt_title");
            if (AppUtils.isNotBlank(title)) {
                return title;
            }
        }
        return getTitle() != null ? getTitle().toString() : "";
    }

    /**
     * The comma-separated columns the report shows: the filter's, else every column of the
     * report's header array (its entries are "label|column").
     */
    protected String getReportColumns() {
        String columns = filter != null ? filter.getCols() : null;
        // A filter that names its own columns wins. Without a header array, the filter's value is
        // only trimmed, which gives "" when it is null.
        if (AppUtils.isNotBlank(columns) || getHeaderArrayId() == null) {
            return AppUtils.trimOrEmpty(columns);
        }
        StringBuilder keys = new StringBuilder();
        for (String entry : getResources().getStringArray(getHeaderArrayId())) {
            // Each entry keeps the text after the first "|". Example: entries "Date|tnxdate" and
            // "Sale|tnxtranid" give "tnxdate,tnxtranid". An entry without "|" is kept whole,
            // because indexOf returns -1 and substring(0) is used.
            keys.append(keys.length() > 0 ? "," : "").append(entry.substring(entry.indexOf('|') + 1));
        }
        return keys.toString();
    }

    /**
     * Base of the export file names: the report title with everything but letters and digits
     * replaced by "_".
     */
    protected String getFileBaseName() {
        // Each character that is not a letter or digit becomes one underscore. Example: the title
        // "Sales Q1 / 2" gives "rpt_Sales_Q1___2".
        return "rpt_" + getReportTitle().replaceAll("[^A-Za-z0-9]", "_");
    }

    /** Prefix of the custom customer attributes in the report cursors. */
    protected String getColumnPrefix() {
        return "c.";
    }

    /** Prefix of the custom transaction fields in the report cursors. */
    protected String getTableColumnPrefix() {
        return "t.";
    }

    /** Prefix of the custom item fields in the report cursors. */
    protected String getItemPrefix() {
        return "i.";
    }

    protected String getItemFieldPrefix() {
        return "i.";
    }

    protected String getLineFieldPrefix() {
        return "tl.";
    }

    protected String getTransactionFieldPrefix() {
        return "t.";
    }

    protected String getCustomerFieldPrefix() {
        return "c.";
    }

    protected String getProjectFieldPrefix() {
        return "p.";
    }

    /**
     * Reads the saved report named by the "id" extra, sets the titles and the WebView, and loads
     * the filter: the one saved in savedInstanceState, else the "criteria" extra, else the
     * report's saved criteria, else getDefaultCriteria().
     */
    protected void initialize(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras the id is 0, so no saved report row is read and cursor stays null.
        reportId = extras != null ? extras.getLong("id") : 0;
        // A re-created activity uses the id it stored in saveState instead of the intent's.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            reportId = savedInstanceState.getLong("id");
        }
        if (reportId > 0) {
            // The row is positioned here because getReportTitle and createFilter read its columns
            // without moving the cursor.
            cursor = session.getReport(reportId);
            cursor.moveToFirst();
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(company.getName());
        }
        setTitle(getReportTitle());

        // Criteria saved in saveState come before the intent, so a filter changed on the filter
        // screen survives the activity being re-created.
        String criteria = savedInstanceState != null ? savedInstanceState.getString("criteria") : null;
        if (criteria == null) {
            loadFilterFromIntent();
        } else {
            filter = createFilter(criteria);
        }
    }

    /**
     * Loads the filter from the "criteria" extra (a filter or its JSON); without one, from the
     * saved report's criteria or the default criteria.
     */
    protected void loadFilterFromIntent() {
        Bundle extras = getIntent().getExtras();
        Object extra = extras != null ? extras.get("criteria") : null;
        // A filter object passed in the extra is used as it is. It does not go through
        // createFilter, so its class is whatever the caller passed.
        if (extra instanceof FilterBase) {
            filter = (FilterBase) extra;
            return;
        }
        String criteria = extra instanceof String ? (String) extra : null;
        // A blank criteria extra falls through to the saved report's criteria, and blank saved
        // criteria fall through to the default.
        if (AppUtils.isBlank(criteria) && cursor != null && cursor.getCount() > 0) {
            criteria = AppUtils.getStringColumn(cursor, "rpt_criteria");
        }
        if (AppUtils.isBlank(criteria)) {
            criteria = getDefaultCriteria();
        }
        filter = createFilter(criteria);
    }

    /**
     * The filter class the report's queries take: ItemReportFilter for the item inventory,
     * ReportFilter for the purchase register, TransactionFilter for the others.
     */
    protected FilterBase createFilter(String criteria) {
        // The report type comes from the saved row. Without a row the type is 0 and the default
        // branch gives a TransactionFilter.
        int type = (cursor != null && cursor.getCount() > 0) ? AppUtils.getIntColumn(cursor, "rpt_type") : 0;
        switch (type) {
            case RPT_TYPE_ITEM_INVENTORY:
                return new ItemReportFilter(criteria);
            case RPT_TYPE_PURCHASE_REGISTER:
                return new ReportFilter(criteria);
            default:
                return new TransactionFilter(criteria);
        }
    }

    /**
     * Builds the grid for the current filter and shows it.
     */
    protected void loadReport() {
        if (reportView == null) {
            reportView = (WebView) findViewById(R.id.rpt_view);
            ReportWebViewClient client = new ReportWebViewClient();
            client.setListener(this);
            reportView.setWebViewClient(client);
            reportView.getSettings().setBuiltInZoomControls(true);
        }
        // The columns are worked out again on every load, so a column list changed on the filter
        // screen takes effect.
        String html = buildHtml(getReportColumns());
        // The page links its style sheet as css/style.css, read from the app's assets.
        reportView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    /**
     * Shows the report again; with resetFilter the filter first goes back to the default
     * criteria.
     */
    protected void reloadData(boolean resetFilter) {
        // A null filter is replaced as well, so that loadReport always has a filter to build from
        // on this path.
        if (resetFilter || filter == null) {
            filter = createFilter(getDefaultCriteria());
        }
        loadReport();
    }

    /**
     * Keeps the report id and the current criteria for a re-created activity.
     */
    protected void saveState(Bundle outState) {
        outState.putLong("id", reportId);
        if (filter != null) {
            outState.putString("criteria", filter.toJson());
        }
    }

    /**
     * Takes the filter screen's result: the new criteria (saved on the report when "save" is
     * set), or the default criteria when "reset" is set; then shows the report again.
     */
    protected void handleResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests, a cancelled filter screen or a missing intent leave both the
        // filter and the page unchanged.
        if (requestCode != REQ_FILTER || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (data.getBooleanExtra("reset", false)) {
            filter = createFilter(getDefaultCriteria());
        } else {
            // A result without a criteria extra also leaves the filter and the page as they were.
            FilterBase result = (FilterBase) data.getSerializableExtra("criteria");
            if (result == null) {
                return;
            }
            filter = result;
            // Only a saved report (reportId > 0) can store its criteria. Without one, the new
            // filter applies to this screen only.
            if (data.getBooleanExtra("save", false) && reportId > 0) {
                ContentValues values = new ContentValues();
                values.put("_id", reportId);
                values.put("rpt_criteria", filter.toJson());
                // The update result only chooses which toast appears; the new filter is applied in
                // both cases.
                boolean updated = session.updateReport(values);
                AppUtils.showToast(this, getString(updated ? R.string.rpt_update_success_msg : R.string.rpt_update_failed_msg));
            }
        }
        loadReport();
    }

    /**
     * Opens the filter screen of the report's filter class with the current criteria.
     */
    public void onFilterClick(View view) {
        // The filter's class decides the screen. SalesFiltersActivity is the fallback, and it is
        // also used when filter is null.
        Class<?> screen = SalesFiltersActivity.class;
        if (filter instanceof ItemReportFilter) {
            screen = ItemFiltersActivity.class;
        } else if (filter instanceof ReportFilter) {
            screen = PurchaseFiltersActivity.class;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("criteria", filter != null ? filter.toJson() : "");
        // -1 is sent when the report has no array for that option.
        intent.putExtra("sortfields", getFilterArrayId() != null ? getFilterArrayId().intValue() : -1);
        intent.putExtra("columnfields", getHeaderArrayId() != null ? getHeaderArrayId().intValue() : -1);
        // Subclasses may return null here, and the extra is then put as null.
        intent.putExtra("hidefields", getViewIds());
        startActivityForResult(intent, REQ_FILTER);
    }

    /**
     * Opens the export dialog.
     */
    public void onMoreClick(View view) {
        showDialog(DIALOG_EXPORT);
    }

    /**
     * A sort link sorts the report by the column, the other way round from the current order; a
     * record link opens the record (item, project, contact or transaction).
     */
    @Override
    public void onReportLink(String link, Map<Integer, String> params) {
        if ("SORTCOLUMN".equals(link)) {
            // params.get(1) holds the current direction: "asc" becomes desc, and anything else,
            // null included, becomes asc. Example: {0: "tnxdate", 1: "asc"} sets sort1 to "tnxdate
            // desc".
            String direction = "asc".equals(params.get(1)) ? "desc" : "asc";
            filter.setSort1(params.get(0) + " " + direction);
            loadReport();
        } else if ("TO_RECORD".equals(link)) {
            String recordType = params.get(0);
            long id;
            try {
                // A missing or non-numeric id makes parseLong throw NumberFormatException, and the
                // link is ignored.
                id = Long.parseLong(params.get(1));
            } catch (NumberFormatException e) {
                return;
            }
            String tab = params.get(2);
            if ("item".equals(recordType)) {
                AppUtils.openProductView(this, id);
            } else if ("project".equals(recordType)) {
                AppUtils.openProjectDetail(this, id, 0);
            } else if ("customer".equals(recordType)) {
                // The tab arrives as text, so the string "null" is turned into a real null before
                // the contact view is opened.
                AppUtils.openContactView(this, id, 2, "null".equals(tab) ? null : tab);
            } else if ("vendor".equals(recordType) || "".equals(recordType)) {
                AppUtils.openContactView(this, id, 1, "null".equals(tab) ? null : tab);
            } else {
                // Any other record type is opened as a customer document by its id.
                AppUtils.openCustomerDocument(this, id);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled in initialize, simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_EXPORT) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.rpt_grid_export_hdr)
                    .setItems(R.array.rpt_grid_export_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 0 save CSV, 1 save Excel, 2 email CSV, 3 email Excel
                            boolean excel = (which % 2) == 1;
                            File file = createExportFile(excel);
                            // A null file means the folder could not be made; createExportFile has
                            // already shown the failure toast.
                            if (file != null) {
                                new ExportTask(file, excel, which >= 2).execute();
                            }
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A new file in the CSV or Excel export folder, named after the report and the time.
     */
    private File createExportFile(boolean excel) {
        File dir = excel ? AppUtils.getExcelExportDir(this, company) : AppUtils.getCsvExportDir(this, company);
        // mkdirs is only tried when the folder does not exist yet.
        if (!dir.exists() && !dir.mkdirs()) {
            AppUtils.showToast(this, getString(R.string.rpt_save_to_sdcard_failed_msg));
            return null;
        }
        // Example: the title "Sales Register", user id 12 and a time of 14:05 give
        // "rpt_Sales_Register-co12-" followed by the yyMMdd day, then "-1405.csv". kk counts hours
        // 1 to 24, so the first hour after midnight is written as 24.
        String name = getFileBaseName() + "-co" + company.getUserId() + "-"
                + new SimpleDateFormat("yyMMdd-kkmm").format(new Date()) + (excel ? ".xls" : ".csv");
        return new File(dir, name);
    }

    /**
     * Writes the export file away from the UI thread, then emails it or offers to open it.
     */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {

        private final File file;
        private final boolean excel;
        private final boolean email;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;

        ExportTask(File file, boolean excel, boolean email) {
            this.file = file;
            this.excel = excel;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the screen waits until the
            // file is written.
            progressDialog = ProgressDialog.show(ReportBaseGridActivity.this, null, getString(R.string.please_wait_lbl), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and always passes true for useAmountFormat.
            String columns = getReportColumns();
            return excel ? writeExcel(file.getPath(), columns, true) : writeCsv(file.getPath(), columns, true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Any exception from dismissing is swallowed, so the result toast and the
                // follow-up still run.
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            AppUtils.showToast(ReportBaseGridActivity.this, getString(result ? R.string.rpt_save_to_sdcard_success_msg
                    : R.string.rpt_save_to_sdcard_failed_msg));
            if (!result) {
                return;
            }
            // Emailing comes first. A saved CSV is not opened; only a saved Excel file is offered
            // to a viewer through a chooser.
            if (email) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The addressee is the email stored in the sync preferences.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SynchManager.getPref(ReportBaseGridActivity.this, SyncPref.EMAIL)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rpt_mbiz_report_hdr) + ": " + getReportTitle());
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                emailIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(ReportBaseGridActivity.this, file));
                // The grant lets the receiving app read the file through the URI from getFileUri.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(emailIntent);
            } else if (excel) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(AppUtils.getFileUri(ReportBaseGridActivity.this, file), "application/vnd.ms-excel");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(view, getString(R.string.rpt_view_excel_hdr)));
            }
        }
    }
}
