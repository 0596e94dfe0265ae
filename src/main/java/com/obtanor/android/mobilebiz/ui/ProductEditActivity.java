/*
 * Drives a form that adds a new product record or edits an existing one. onCreate checks storage
 * permission and the device, reads the intent extras (action 1 adds, action 2 loads an existing
 * row), then restores any saved state and builds the custom field rows through
 * CustomFieldsManager. Type, tax code, delete and duplicate-barcode prompts are managed dialogs;
 * barcode scans and category picks return through onActivityResult, which updates fields such as
 * categoryId and existingItemId. saveItem reads every widget into ContentValues, inserts or
 * updates through session, and then either hands the item id back to the caller or opens the
 * product view.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.OptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class ProductEditActivity extends BaseActivity_ {

    /**
     * Rebuilt in onCreate on every creation, from the saved lists after a recreation or from the
     * stored item otherwise; it owns the custom field rows, their dialogs and their saved values.
     */
    CustomFieldsManager customFieldManager;
    private String[] itemTypeNames;
    private String[] itemTypeValues;

    /**
     * 1 means add and 2 means edit; with no intent extras it stays 1, so the screen adds.
     */
    private int action = 1;
    long itemId;
    /**
     * Index into itemTypeNames and itemTypeValues, not a stored type value; -1 means nothing
     * chosen yet and is replaced by defaultItemType in updateItemTypeLabel.
     */
    protected int selectedItemType = -1;
    /**
     * Row id of another item that already has the scanned barcode, set in onActivityResult and
     * opened by the OK button of dialog 2.
     */
    private long existingItemId;

    private Button typeButton;
    private int categoryId;
    /**
     * When either pickMode or scanMode is set, saveItem returns the item id as the activity result
     * instead of opening the product view.
     */
    private boolean pickMode;
    private boolean scanMode;
    private EditText barcodeText;
    private String initialBarcode;

    private int defaultItemType;
    private EditText taxCodeField;
    private Button taxCodeButton;

    /**
     * These six fields only carry the custom field state from the saved Bundle into the
     * CustomFieldsManager constructor.
     */
    private Map<String, Calendar> customDateFields;
    private Map<String, Calendar> customTimeFields;
    private ArrayList<OptionItem> customFields;
    private String selectedCustomDateField;
    private String selectedCustomTimeField;
    private OptionItem barcodeField;

    /**
     * Runs the permission and device gates first; either gate that fails finishes the activity and
     * returns before any view is looked up, so nothing below runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply theme before super.onCreate
        Screens.applyThemeFromPreferences(this);

        // The theme has to be applied before super.onCreate so that the views inflated below pick
        // it up.
        super.onCreate(savedInstanceState);
        if (!PermissionsActivity.hasStoragePermissions(this)) {
            Intent i = new Intent(this, PermissionsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        // A device that does not pass the isStandardDevice check gets a toast and the screen
        // closes without showing the form.
        if (!com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher.isStandardDevice(this)) {
            AppUtils.showToast(this, getString(R.string.not_authorized_message));
            finish();
            return;
        }

        setContentView(R.layout.activity_product_edit);
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Keeps the soft keyboard hidden when the form opens, even though the first widget is a
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The two arrays are parallel: position i holds the label shown and the stored type value
        // for the same type.
        itemTypeNames = getResources().getStringArray(R.array.entries_list_itemtypes);
        itemTypeValues = getResources().getStringArray(R.array.entryvalues_list_itemtypes);
        defaultItemType = readDefaultItemType();
        typeButton = (Button) findViewById(R.id.item_typebtn);
        taxCodeField = (EditText) findViewById(R.id.item_taxcode);
        taxCodeButton = (Button) findViewById(R.id.item_taxcode_btn);
        barcodeText = (EditText) findViewById(R.id.item_barcode);


        // The picture URL row shows only when the use_itempics preference is on, which defaults to
        // off.
        AppUtils.setViewVisible(this, R.id.item_pictureurl_layout, preferences.getBoolean("use_itempics", false));

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            action = extras.getInt("action");
            pickMode = extras.getBoolean("pick");
            scanMode = extras.getBoolean("scan");
            initialBarcode = extras.getString("barcode");
        }

        // On a fresh start the barcode from the caller is filled in; after a recreation the field
        // keeps the text it had.
        if (savedInstanceState == null) {
            barcodeText.setText(initialBarcode);
        }

        if (extras != null) {
            // In edit mode loadItem fills every widget and sets categoryId and selectedItemType
            // from the stored row.
            if (action == 2) {
                itemId = extras.getLong("item");
                loadItem(company.getUserId());
            } else {
                // A new item starts in the caller's category; none (0) gives the default one.
                categoryId = (int) extras.getLong("category");
                String categoryName = null;
                // The category name is read from the first row only; if no row comes back it stays
                // null, and updateCategoryButton still handles id 0.
                Cursor category = session.queryCategory(categoryId);
                if (category.moveToFirst()) {
                    categoryName = AppUtils.getStringColumn(category, "name");
                }
                category.close();
                updateCategoryButton(categoryId, categoryName, company.getUserId());
                // The type extra is a string holding an index into the type arrays, for example
                // "2" selects itemTypeNames[2].
                String type = extras.getString("type");
                if (AppUtils.isNotBlank(type)) {
                    selectedItemType = Integer.valueOf(type);
                }
            }
        }

        // The restore runs after the extras, so the saved itemId, type and category win over
        // whatever loadItem or the extras set above.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong("itemId");
            existingItemId = savedInstanceState.getLong("existingItemId");
            selectedItemType = savedInstanceState.getInt("selectedItemType");
            categoryId = savedInstanceState.getInt("selectedCategoryId");
            // restore custom field values
            customDateFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customDateFlds");
            customTimeFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customTimeFlds");
            customFields = (ArrayList<OptionItem>) savedInstanceState.getSerializable("customFields");
            selectedCustomDateField = savedInstanceState.getString("selectedCustomDateField");
            selectedCustomTimeField = savedInstanceState.getString("selectedCustomTimeField");
            barcodeField = (OptionItem) savedInstanceState.getSerializable("selectedBarcodeField");

            // 4 and "item" are passed exactly as in the fresh-start constructor below, so both
            // paths build the manager for the same kind of record.
            customFieldManager = new CustomFieldsManager(this, session, "item", 4,
                    customFields, customDateFields, selectedCustomDateField,
                    customTimeFields, selectedCustomTimeField,
                    barcodeField);
        }

        // These calls need selectedItemType and action to be final, which is why they come after
        // both the extras and the restore.
        updateItemTypeLabel();
        applyBarcodeVisibility();
        updateTitle();

        if (savedInstanceState == null) {
            // For a new item itemId is still 0 here, so the manager is built for a record that has
            // no row yet.
            customFieldManager = new CustomFieldsManager(this, session, company, 4, itemId, "item");
        }
        // buildRows runs on both paths, so both constructors must have run before it.
        customFieldManager.buildRows();
    }

    /**
     * When the use_barcodes preference is off, only the scan button is disabled; the barcode text
     * field stays editable.
     */
    private void applyBarcodeVisibility() {
        if (!preferences.getBoolean("use_barcodes", true)) {
            AppUtils.setViewEnabled(this, R.id.item_barcodebtn, false);
        }
    }

    private void updateItemTypeLabel() {
        // Falls back to the default type the first time the form opens. For example, with
        // def_itemtype "2" and no type extra, selectedItemType becomes 2.
        selectedItemType = (selectedItemType == -1) ? defaultItemType : selectedItemType;
        String selectedItemTypeName = itemTypeNames[0];
        // An index outside the names array keeps the first label, so the button always shows some
        // text.
        if (selectedItemType >= 0 && selectedItemType < itemTypeNames.length) {
            selectedItemTypeName = itemTypeNames[selectedItemType];
        }
        typeButton.setText(selectedItemTypeName);
        showBlocksForType(selectedItemType);
    }

    private void deleteItem() {
        // itemId 0 means the form was never saved, so there is no row to delete.
        if (itemId == 0) {
            Toast.makeText(ProductEditActivity.this, R.string.item_nothing_to_delete_msg, Toast.LENGTH_SHORT).show();
        } else {
            boolean success = false;
            try {
                // A thrown exception leaves success false, so only its message is shown and the
                // screen stays open.
                success = session.deleteItem(itemId);
            } catch (Exception e) {
                AppUtils.showToast(this, e.getMessage());
            }
            // Only a successful delete leaves for the product list and closes this screen.
            if (success) {
                Toast.makeText(this, R.string.item_delete_success_msg, Toast.LENGTH_SHORT).show();
                AppUtils.openProducts(this);
                finish();
            }
        }
    }

    /**
     * Reads the default type as a string preference, defaulting to "0", and parses it with
     * Integer.valueOf.
     */
    private int readDefaultItemType() {
        String defItemTypeAsString = preferences.getString("def_itemtype", "0");
        return Integer.valueOf(defItemTypeAsString);
    }

    /**
     * Saves the ids and selections that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("itemId", itemId);
        outState.putLong("existingItemId", existingItemId);
        outState.putInt("selectedItemType", selectedItemType);
        outState.putInt("selectedCategoryId", categoryId);
        // custom fields
        customFieldManager.collectValues();
        // collectValues runs first so that values typed into the custom field rows are included in
        // the getters read here.
        outState.putSerializable("customDateFlds", (Serializable) customFieldManager.getDateValues());
        outState.putSerializable("customTimeFlds", (Serializable) customFieldManager.getTimeValues());
        outState.putSerializable("customFields", customFieldManager.getFields());
        outState.putString("selectedCustomDateField", customFieldManager.getCurrentDateKey());
        outState.putString("selectedCustomTimeField", customFieldManager.getCurrentTimeKey());
        outState.putSerializable("selectedBarcodeField", customFieldManager.getCurrentField());
    }

    /**
     * Add mode (action 1) gets the add header; every other action value gets the edit header.
     */
    private void updateTitle() {
        if (action == 1) {
            setTitle(R.string.item_add_hdr);
        } else {
            setTitle(R.string.item_edit_hdr);
        }
    }

    /**
     * Edit mode inflates the edit menu and every other mode the add menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (action == 2) {
            inflater.inflate(R.menu.option_edit_item, menu);
        } else {
            inflater.inflate(R.menu.option_add_item, menu);
        }

        return true;
    }

    /**
     * Up (home) closes without saving; save, cancel and delete go to the same handlers as the
     * on-screen buttons. Any other id is also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_save:
                onSaveClick(null);
                return true;
            case R.id.menu_cancel:
                onCancelClick(null);
                return true;
            case R.id.menu_delete:
                onDeleteClick(null);
                return true;
        }
        return true;
    }

    /**
     * Dialog 1 is the item type chooser built in onCreateDialog.
     */
    public void onSelectItemTypeClick(View v) {
        showDialog(1);
    }

    /**
     * Dialog 3 is the tax code chooser; onPrepareDialog removes it every time so that it is built
     * again on the next show.
     */
    public void onTaxcodeClick(View v) {
        showDialog(3);
    }

    /**
     * Request code 1 routes the scan result to the barcode branch of onActivityResult; orientation
     * is left unlocked so the scanner can rotate.
     */
    public void onBarcodeClick(View v) {
        IntentIntegrator scanner = new IntentIntegrator(this);
        scanner.setRequestCode(1);
        scanner.setOrientationLocked(false);
        scanner.initiateScan();
    }

    /**
     * The picked category comes back in onActivityResult under request code 2, with the extras
     * "category" and "categoryname".
     */
    public void onCategoryClick(View v) {
        AppUtils.openCategoryPick(this, 1, Integer.valueOf(2));
    }

    /**
     * Each id builds its dialog once through the managed-dialog mechanism; ids 1897 and 2873 hand
     * off to the custom field manager's date and time pickers.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, itemTypeNames);
                // The preselected row is the current type index, or defaultItemType when nothing
                // has been chosen yet.
                int checked = (selectedItemType == -1) ? Integer.valueOf(defaultItemType) : selectedItemType;
                return new AlertDialog.Builder(this).setTitle(R.string.item_choose_type_hdr)
                        .setSingleChoiceItems(listAdapter, checked, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The tapped position is stored as the type index, and the label
                                // and the visible blocks are refreshed at once; the value is
                                // mapped to a stored type only in saveItem.
                                selectedItemType = whichButton;
                                String selectedItemTypeName = itemTypeNames[selectedItemType];
                                typeButton.setText(selectedItemTypeName);
                                showBlocksForType(selectedItemType);
                                dialog.dismiss();
                            }
                        }).create();
            }
            case 1897: {
                return customFieldManager.createDatePickerDialog();
            }
            case 2873: {
                return customFieldManager.createTimePickerDialog();
            }
            // Confirmation before a delete: Yes runs deleteItem and No only closes the dialog.
            case 4: {
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.item_delete_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItem();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
            }
            case 3: {
                // The cursor stays open for the life of the dialog because the list adapter and
                // the click listener both read from it.
                final Cursor taxCodes = session.findTaxCodes(company, null);
                // The row whose value matches the tax code id in the hidden field is preselected,
                // so the current tax code shows as checked.
                int checkedTaxItem = AppUtils.findRowIndex(taxCodes, taxCodeField.getText().toString());
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_select_tax_code_hdr)
                        .setSingleChoiceItems(taxCodes, checkedTaxItem, "name", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The cursor is moved to the tapped row before applyTaxCode reads
                                // its columns.
                                taxCodes.moveToPosition(item);
                                applyTaxCode(taxCodes);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.notset,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Not set clears both the visible label and the hidden id,
                                        // so saveItem writes an empty tax code.
                                        taxCodeButton.setText(getString(R.string.notset));
                                        taxCodeField.setText("");
                                    }
                                })
                        .setNeutralButton(R.string.btn_new,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the tax code editor with no id. The chooser is
                                        // removed in onPrepareDialog, so the next time it opens it
                                        // queries the tax codes again.
                                        AppUtils.openTaxCodeEditor(ProductEditActivity.this, (Integer) null);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
            }
            // Offers to open the item that already has the scanned barcode; OK opens that item and
            // closes this form, and the new barcode is dropped.
            case 2: {
                return new AlertDialog.Builder(this)
                        .setTitle("Existing barcode")
                        .setMessage("The barcode already exists. Would you like to edit that item instead?")
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.openProductEdit(ProductEditActivity.this, existingItemId);
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
            }
        }
        // Ids not handled here fall through to the default behaviour.
        return super.onCreateDialog(id);
    }


    /**
     * Date and time pickers are refreshed with the current custom field value before each show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 2873: {
                customFieldManager.updateTimePicker(dialog);
                break;
            }
            case 1897: {
                customFieldManager.updateDatePicker(dialog);
                break;
            }
            case 3: {
                // Removing the dialog here means the next showDialog(3) calls onCreateDialog
                // again, which runs a new tax code query and picks the checked row again.
                removeDialog(id);
                break;
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * The request codes match those used when the activities were launched: 1 for the scanner and
     * 2 for the category picker; 4209 and 9353 reload the custom fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SCAN_RESULT is the extra that carries the scanned text back from the scanner activity.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String barcodeValue = data.getStringExtra("SCAN_RESULT");
            // check if item already exist with barcode
            Cursor cursor = session.queryItemsByBarcode(company.getUserId(), barcodeValue, itemId);
            // The query is given the current itemId along with the barcode; if it returns any row,
            // the barcode is not put into the field and the user is asked whether to open that
            // item instead.
            if (cursor.moveToFirst()) {
                // show dialog
                existingItemId = AppUtils.getLongColumn(cursor, "_id");
                // The id is stored before showDialog because the dialog's OK button reads
                // existingItemId.
                showDialog(2);
            } else {
                (((EditText) findViewById(R.id.item_barcode))).setText(barcodeValue);
            }
            cursor.close();
        }
        // Category id 0 coming back from the picker goes through the same handling in
        // updateCategoryButton as a new item with no category.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                categoryId = (int) extras.getLong("category");
                String categoryName = extras.getString("categoryname");
                updateCategoryButton(categoryId, categoryName, company.getUserId());
            }
        }
        if (requestCode == 4209) {
            customFieldManager.reload();
        }
        // For 9353 the fields are reloaded before the result is passed on, so the manager handles
        // the result against current rows.
        if (requestCode == 9353) {
            customFieldManager.reload();
            customFieldManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveClick(View v) {
        saveItem();
    }

    /**
     * Builds one ContentValues from every widget plus the custom fields, then inserts in add mode
     * or updates in edit mode.
     */
    private void saveItem() {
        EditText txtItemId = (EditText) (findViewById(R.id.item_code));
        String itemid = AppUtils.getEditableText(txtItemId.getText());
        // The item name is the only required field; a blank name shows a toast and nothing is
        // saved.
        if (AppUtils.isBlank(itemid)) {
            AppUtils.showToast(this, "Item Name is required");
            return;
        }

        EditText txtDesc = (EditText) (findViewById(R.id.item_description));
        String description = txtDesc.getText().toString();

        EditText txtBasePrice = (EditText) (findViewById(R.id.item_baseprice));
        // The amounts go through AppUtils.parseAmount; what it returns for empty or unparsable
        // text depends on that method.
        double baseprice = AppUtils.parseAmount(txtBasePrice.getText());

        EditText txtPurchasePrice = (EditText) (findViewById(R.id.item_purchase_price));
        double purchasePrice = AppUtils.parseAmount(txtPurchasePrice.getText());

        EditText txtCost = (EditText) (findViewById(R.id.item_cost));
        double cost = AppUtils.parseAmount(txtCost.getText());

        EditText txtPricingUnit = (EditText) (findViewById(R.id.item_pricingunit));
        String pricingUnit = AppUtils.getEditableText(txtPricingUnit.getText());

        EditText txtTaxCode = (EditText) (findViewById(R.id.item_taxcode));
        // The hidden tax code field holds the tax code row id, set by applyTaxCode or loadItem, or
        // empty when not set.
        String taxCodeId = AppUtils.getEditableText(txtTaxCode.getText());

        ToggleButton tbtnTaxable = (ToggleButton) findViewById(R.id.item_taxable);
        int taxable = tbtnTaxable.isChecked() ? 1 : 0;

        // stock field
        EditText txtFormStockQuantity = (EditText) (findViewById(R.id.item_stockqty));
        double onhand = AppUtils.parseAmount(txtFormStockQuantity.getText());

        EditText txtFormAvailableQty = (EditText) (findViewById(R.id.item_availableqty));
        double availableQty = AppUtils.parseAmount(txtFormAvailableQty.getText());

        // barcode
        EditText txtFormBarcode = (EditText) (findViewById(R.id.item_barcode));
        String barcode = AppUtils.getEditableText(txtFormBarcode.getText());

        EditText txtFormPictureUrl = (EditText) (findViewById(R.id.item_pictureurl));
        String pictureurl = AppUtils.getEditableText(txtFormPictureUrl.getText());

        CheckBox itemInactive = (CheckBox) findViewById(R.id.item_active);
        // The checkbox shows the item as active, so checked gives 1 here and is flipped before it
        // is stored.
        int isinactive = itemInactive.isChecked() ? 1 : 0;

        EditText txtFormPurchaseDesc = (EditText) (findViewById(R.id.item_purchase_name));
        String purchaseDesc = AppUtils.getEditableText(txtFormPurchaseDesc.getText());

        ContentValues values = new ContentValues();

        values.put("itemcompany", company.getUserId());
        values.put("category", categoryId);
        values.put("retailprice", baseprice);
        // XOR with 1 flips the flag: a checked active box (1) stores isinactive 0, and an
        // unchecked one stores 1.
        values.put("isinactive", isinactive ^ 1);
        // The cost field is stored in purchaseprice and the purchase price field in poprice, the
        // same mapping loadItem uses when it fills the form.
        values.put("purchaseprice", cost);
        values.put("itemid", itemid);
        values.put("description", description);
        values.put("pricingunit", pricingUnit);
        values.put("istaxable", taxable);
        values.put("itemtaxcode", taxCodeId);
        values.put("poprice", purchasePrice);
        values.put("purchasedesc", purchaseDesc);
        // stock items
        values.put("onhand", onhand);
        values.put("availableqty", availableQty);
        values.put("barcode", barcode);
        values.put("itempicurl", pictureurl);

        // Turns the chosen index into its stored value. For example, if selectedItemType is 1 and
        // itemTypeValues[1] is "3", itemtype 3 is saved; -1 or an index past the array saves
        // defaultItemType.
        int finalItemType = ((selectedItemType != -1) && (selectedItemType < itemTypeValues.length)) ? Integer.valueOf(itemTypeValues[selectedItemType]) : defaultItemType;
        values.put("itemtype", finalItemType);

        // custom fields
        customFieldManager.writeValues(values);

        // insertItem returns the new row id, and it replaces itemId so the result intent and the
        // product view get the new item.
        if (action == 1) {
            // save header
            itemId = session.insertItem(values);
            // A result of 0 or less counts as failure; the method returns and the form stays open
            // with its input.
            if (itemId > 0) {
                AppUtils.showToast(this, getString(R.string.item_added_success_msg));
            } else {
                Toast.makeText(this, R.string.item_added_failed_msg, Toast.LENGTH_SHORT).show();
                return;
            }

        }
        if (action == 2) {
            // The row id is put into the values for updateItem; the update result is not checked,
            // and the success toast is shown every time.
            values.put("_id", itemId);
            session.updateItem(values);
            Toast.makeText(this, R.string.item_update_success_msg, Toast.LENGTH_SHORT).show();
        }

        // A caller in pick or scan mode gets the saved item id back as the result; otherwise the
        // new or updated item opens in the product view.
        if (pickMode || scanMode) {
            Intent intent = new Intent();
            intent.putExtra("item", itemId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AppUtils.openProductView(this, itemId);
            finish();
        }
    }

    @Override
    public void onDeleteClick(View v) {
        showDialog(4);
    }

    /**
     * Reads one item row, copies its columns into the form widgets and sets categoryId and
     * selectedItemType; it moves to the first row and reads it without checking that one exists.
     */
    private void loadItem(long companyId) {
        Cursor item = session.getItemDetails(itemId, companyId);
        item.moveToFirst();
        String id = item.getString(item.getColumnIndex("itemid"));
        String desc = item.getString(item.getColumnIndex("description"));
        String pricingUnit = item.getString(item.getColumnIndex("pricingunit"));
        String price = item.getString(item.getColumnIndex("retailprice"));
        String purchasePrice = item.getString(item.getColumnIndex("purchaseprice"));
        String poPrice = item.getString(item.getColumnIndex("poprice"));
        String purchaseDesc = item.getString(item.getColumnIndex("purchasedesc"));
        // stock items
        String onhand = item.getString(item.getColumnIndex("onhand"));
        String availableQty = item.getString(item.getColumnIndex("availableqty"));
        int itemtype = AppUtils.getIntColumn(item, "itemtype");
        String barcode = item.getString(item.getColumnIndex("barcode"));
        String pictureurl = item.getString(item.getColumnIndex("itempicurl"));
        boolean taxable = AppUtils.getBooleanColumn(item, "istaxable");
        boolean inActive = AppUtils.getBooleanColumn(item, "isinactive");
        // The tax code id, name and rate are read as columns of the same item row.
        long taxcodeid = AppUtils.getLongColumn(item, "itemtaxcode");

        String taxcode = AppUtils.getStringColumn(item, "TAXCODE_NAME");
        String taxcoderate = AppUtils.getStringColumn(item, "TAXRATE");
        //category
        categoryId = AppUtils.getIntColumn(item, "category");
        // CATEGORY_NAME is read from the same row, next to the category id.
        String categoryName = item.getString(item.getColumnIndex("CATEGORY_NAME"));

        item.close();

        EditText txtFormItemId = (EditText) findViewById(R.id.item_code);
        EditText txtFormDesc = (EditText) findViewById(R.id.item_description);
        EditText txtFormPricingUnit = (EditText) findViewById(R.id.item_pricingunit);
        EditText txtFormBasePrice = (EditText) findViewById(R.id.item_baseprice);
        EditText txtFormCost = (EditText) findViewById(R.id.item_cost);
        EditText txtFormPurchasePrice = (EditText) findViewById(R.id.item_purchase_price);
        // stock fields
        EditText txtFormStockQuantity = (EditText) findViewById(R.id.item_stockqty);
        EditText txtFormAvailableQty = (EditText) findViewById(R.id.item_availableqty);
        EditText txtFormBarcode = (EditText) findViewById(R.id.item_barcode);
        EditText txtFormPictureUrl = (EditText) findViewById(R.id.item_pictureurl);

        EditText txtTaxCodeField = (EditText) findViewById(R.id.item_taxcode);
        EditText txtFormPurchaseDesc = (EditText) findViewById(R.id.item_purchase_name);

        ToggleButton tbtnTaxable = (ToggleButton) findViewById(R.id.item_taxable);

        CheckBox itemInactive = (CheckBox) findViewById(R.id.item_active);

        // The tax code label and the hidden id are filled only when the row has a tax code name,
        // so an item without one keeps the label from the layout.
        if (AppUtils.isNotBlank(taxcode)) {
            taxCodeButton.setText(taxcode + " " + taxcoderate + "%");
            // The long id is turned into text because the hidden field stores it as a string, and
            // saveItem reads it back from there.
            txtTaxCodeField.setText(taxcodeid + "");
        }

        txtFormItemId.setText(id);
        txtFormDesc.setText(desc);
        txtFormPricingUnit.setText(pricingUnit);
        txtFormBasePrice.setText(price);
        txtFormCost.setText(purchasePrice);
        txtFormPurchasePrice.setText(poPrice);
        txtFormPurchaseDesc.setText(purchaseDesc);
        tbtnTaxable.setChecked(taxable);
        // Inverted because the box shows the active state and the column stores the inactive
        // state, matching the flip in saveItem.
        itemInactive.setChecked(!inActive);
        // item type
        selectedItemType = findItemTypeIndex(itemtype);
        // Stored amounts are put into the fields as the text the cursor returns, without
        // formatting.
        txtFormStockQuantity.setText(onhand);
        txtFormAvailableQty.setText(availableQty);
        txtFormBarcode.setText(barcode);
        txtFormPictureUrl.setText(pictureurl);
        updateCategoryButton(categoryId, categoryName, company.getUserId());

        // The delete button is shown only when session reports the item as unused.
        AppUtils.setViewVisible(this, R.id.btn_delete, session.isItemUnused(itemId));

    }

    /**
     * Returns the index whose value in itemTypeValues equals type. With no match it returns -1,
     * unless type also equals defaultItemType, in which case it returns the last index.
     */
    private int findItemTypeIndex(int type) {
        int foundItemType = -1;
        int defaultType = -1;
        for (int i = 0; i < itemTypeValues.length; i++) {
            String itemTypeStr = itemTypeValues[i];
            int tt = Integer.valueOf(itemTypeStr);
            if (type == tt) {
                foundItemType = i;
            }
            if (type == defaultItemType) {
                defaultType = i;
            }
        }
        // A -1 result is later replaced by defaultItemType in updateItemTypeLabel.
        return foundItemType < 0 ? defaultType : foundItemType;
    }

    /**
     * Takes a type index, maps it to its stored value, and shows or hides the optional and stock
     * blocks for that value.
     */
    private void showBlocksForType(int type) {
        LinearLayout layoutOptional = (LinearLayout) findViewById(R.id.item_block_optional);
        LinearLayout layoutStocked = (LinearLayout) findViewById(R.id.item_block_stocks);
        // The parameter arrives as an index and leaves this line as a stored type value; -1 or an
        // index past the array uses defaultItemType directly.
        type = (type != -1) && (type < itemTypeValues.length) ? Integer.valueOf(itemTypeValues[type]) : defaultItemType;

        switch (type) {
            // Value 1 only shows the stock block; the optional block keeps whatever visibility it
            // already had.
            case 1: {
                layoutStocked.setVisibility(View.VISIBLE);
                break;
            }
            // Values 3 and 5 only hide the optional block; the stock block keeps whatever
            // visibility it already had.
            case 3: {
                layoutOptional.setVisibility(View.GONE);
                break;
            }
            case 5: {
                layoutOptional.setVisibility(View.GONE);
                break;
            }
            default: {
                layoutOptional.setVisibility(View.VISIBLE);
                layoutStocked.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it to the chosen position
     * first.
     */
    private void applyTaxCode(Cursor cursor) {
        String id = AppUtils.getStringColumn(cursor, "_id");
        String name = AppUtils.getStringColumn(cursor, "name");
        String rate = AppUtils.getStringColumn(cursor, "rate");
        // The label is the name, two spaces, the rate and a percent sign, while the hidden field
        // gets the row id that saveItem stores.
        taxCodeButton.setText(name + "  " + rate + "%");
        taxCodeField.setText(id);
    }

    /**
     * The categoryId parameter hides the field of the same name, so only the explicit
     * this.categoryId assignment below changes what saveItem stores.
     */
    private void updateCategoryButton(int categoryId, String categoryName, long companyId) {
        // Id 0 means no category. The label becomes the uncategorized text, and the id is replaced
        // when session finds a category for the company.
        if (categoryId == 0) {
            categoryName = AppUtils.getUncategorizedLabel(this);
            // The company id is passed as a string built from the long value.
            Long categoryIdLong = session.findCategoryId(1, "" + companyId);
            if (categoryIdLong != null) {
                // The field gets the real row id, so saveItem writes that category instead of 0.
                this.categoryId = categoryIdLong.intValue();
                categoryName = getString(R.string.data_uncategorized);
            }
        }

        // The button is looked up here instead of being kept in a field; it shows the name the
        // caller passed unless the id 0 branch replaced it.
        Button categoryButton = (Button) findViewById(R.id.item_categorybtn);
        categoryButton.setText(categoryName);
    }

}
