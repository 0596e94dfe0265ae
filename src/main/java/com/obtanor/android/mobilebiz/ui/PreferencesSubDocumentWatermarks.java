/*
 * Edits per-status watermark texts for a chosen record type, and whether watermarks show on PDF
 * and HTML output, stored as JSON in the company setting "co_doc_wm_" plus the type code. Choosing
 * a type in the spinner runs reloadLines, which rebuilds one inflated row per status record and
 * fills in texts from the stored JSON parsed by ServerResponse. saveWatermarks reads the rows back
 * through their generated ids and tags, so it relies on selectedType and lineCount from the last
 * reload.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.f.response.ServerResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesSubDocumentWatermarks extends BaseActivity_ {

    private CheckBox pdfCheckBox;
    private CheckBox htmlCheckBox;
    private Spinner applyToSpinner;
    private LinearLayout linesLayout;
    /**
     * Rows built by the last reloadLines; saving reads exactly the ids 1000 to 1000+lineCount-1.
     */
    private int lineCount;
    /**
     * Type code of the current spinner item; it forms the setting key for both loading and saving.
     */
    private String selectedType;
    /**
     * Parsed stored settings used to prefill row texts; stays null until a non-blank setting
     * parses.
     */
    private ServerResponse watermarkSettings;

    /**
     * Each type selection rebuilds the rows for that type.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            reloadLines();
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Builds a JSON object with the two show flags and an array of id/text pairs, one per row;
     * e.g. a row with id "3" and text "PAID" becomes one array element. Any exception, from JSON
     * or from a missing row, is only printed, and the screen stays open.
     */
    private void saveWatermarks()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            // Add the "show on pdf" setting
            jsonObject.put(ServerResponse.showPdfKey, pdfCheckBox.isChecked());

            // Add the "show on html" setting
            jsonObject.put(ServerResponse.showHtmlKey, htmlCheckBox.isChecked());

            // Get each EditText content
            JSONArray statusJsonArray = new JSONArray();
            for(int i=0; i<lineCount; ++i)
            {
                // Row ids were set to 1000+i in reloadLines; the status id is carried in the
                // EditText tagged wm_status_id.
                View lineLayout = linesLayout.findViewById(1000+i);
                String statusId = ((EditText) lineLayout.findViewWithTag("wm_status_id")).getText().toString();
                String statusWaterMark = ((EditText) lineLayout.findViewWithTag("wm_text")).getText().toString();

                JSONObject jsonObj_i = new JSONObject();
                jsonObj_i.put(ServerResponse.idKey, statusId);
                jsonObj_i.put(ServerResponse.wmTextKey, statusWaterMark);
                statusJsonArray.put(jsonObj_i);
            }

            // Add the status/text list
            jsonObject.put(ServerResponse.statusKey, statusJsonArray);

            // Update the settings for this company
            boolean updated = session.hasName(company.getUserId(), "co_doc_wm_"+selectedType, jsonObject.toString());
            // The toast reports whether the write succeeded, but the screen closes in both cases.
            int msg = R.string.save_setting_failed_msg;
            if(updated) msg = R.string.save_setting_success_msg;
            AppUtils.showToast(this, getString(msg));

            // Go back to the previous screen
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void reloadLines()
    {
        // Rows are cleared and both flags default to true; these defaults remain when no setting
        // is stored or it fails to parse.
        linesLayout.removeAllViews();
        htmlCheckBox.setChecked(true); // Initialize html-show checkbox to true
        pdfCheckBox.setChecked(true); // Initialize pdf-show checkbox to true

        // Get the selected apply-to type code
        selectedType = AppUtils.getRecordTypeCode(this, (String)applyToSpinner.getSelectedItem());

        // Load the corresponding watermarks for this type of transaction
        String watermarksJsonStr = company.getSetting("co_doc_wm_"+selectedType);
        if(AppUtils.isNotBlank(watermarksJsonStr))
        {
            try{
                // Parse the stored watermark settings
                watermarkSettings = new ServerResponse(watermarksJsonStr);

                // Check out show on pdf setting
                pdfCheckBox.setChecked(watermarkSettings.isShowPdf());
                // Check out show on html setting
                htmlCheckBox.setChecked(watermarkSettings.isShowHtml());

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Get the status list for this company, for the selected type
        Cursor statusCursor = session.queryCompanyRecords(company, selectedType);
        lineCount = statusCursor.getCount();
        for(int i=0; i<lineCount; ++i)
        {
            statusCursor.moveToPosition(i);
            String id = AppUtils.getStringColumn(statusCursor, "_id");
            String statusName = AppUtils.trimOrEmpty(AppUtils.getStringColumn(statusCursor, "name"));

            // Get the saved water mark for this id
            String line_watermark = "";
            // Without parsed settings the text starts empty.
            if(watermarkSettings!=null)
            {
                line_watermark = watermarkSettings.getTextById(id);
            }

            // Create the line for this status item
            LayoutInflater vi = LayoutInflater.from(this);
            LinearLayout lineView = (LinearLayout) vi.inflate(R.layout.activity_watermarks_line, null);
            // This id, 1000 plus the position, is how saveWatermarks finds the row again.
            lineView.setId(i+1000);
            TextView label =  (TextView) lineView.findViewWithTag("wm_label");
            label.setText(statusName);

            EditText statusIdField =  (EditText) lineView.findViewWithTag("wm_status_id");
            statusIdField.setText(id);

            EditText statusWaterMarkField =  (EditText) lineView.findViewWithTag("wm_text");
            statusWaterMarkField.setText(line_watermark);
            // An empty text field shows the status name in capitals as a hint.
            statusWaterMarkField.setHint(statusName.toUpperCase());

            linesLayout.addView(lineView);
        }
        // Closed only after every row is built, since each row reads the cursor.
        statusCursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_watermarks);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(R.string.pref_watermarks_hdr);
        mActionBar.setSubtitle(R.string.pref_docu_settings_sub_hdr);

        // Get the apply-to spinner and give it the change click listener
        applyToSpinner = (Spinner)findViewById(R.id.wm_applyto);
        applyToSpinner.setOnItemSelectedListener(itemSelectedListener);

        // Preselect the record type passed in the intent
        String intentRecordType = getIntent().getStringExtra("type");
        // A "type" extra is converted to its spinner label to preselect the record type.
        if(AppUtils.isNotBlank(intentRecordType))
        {
            String label = AppUtils.getTransactionLabel(this, intentRecordType);
            AppUtils.selectSpinnerItem(applyToSpinner, label);
        }

        // Find the show checkboxes and the lines container
        pdfCheckBox = (CheckBox)findViewById(R.id.wm_show_pdf);
        htmlCheckBox = (CheckBox)findViewById(R.id.wm_show_html);
        linesLayout = (LinearLayout)findViewById(R.id.wm_lines);

        reloadLines();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, 2, 0, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 1, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                saveWatermarks();
                break;

            case 1:
            // Cancel and Up close without saving; edits in the rows are lost.
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onSaveClick(View button)
    {
        saveWatermarks();
    }
}
