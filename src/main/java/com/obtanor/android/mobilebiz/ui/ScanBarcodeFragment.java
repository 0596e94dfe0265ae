/*
 * A settings screen for barcode scanning that keeps three per-user defaults: the sale type, the
 * customer and the item category. Each is stored in SharedPreferences under a key ending in the
 * user id and also in the saved instance state, which takes precedence when present. Buttons
 * launch pickers, and their results come back through onActivityResult, which updates the label
 * and persists the choice. The scan buttons pass these defaults to AppUtils.openScannedSale or
 * AppUtils.openProductScanner. When the use_barcodes preference is off, a dialog offers to install
 * a scanner from the market instead. The refresh methods write to the buttons found in
 * onCreateView, so they must not run before it.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class ScanBarcodeFragment extends BaseFormFragment {
    /**
     * Holds a record type code, not its display name; defaults to "cashsale".
     */
    private String defaultType;
    private String[] transactionTypes;
    private Button defaultCustomerButton;
    /**
     * 0 means no default customer is chosen.
     */
    private long defaultCustomerId;
    private String typePrefKey;
    private String customerPrefKey;
    /**
     * 0 makes refreshCategoryLabel look up a category id.
     */
    private long categoryId;
    private Button categoryButton;
    private String categoryPrefKey;

    private Button defaultTypeButton;

    private void promptInstallScanner() {
        AppUtils.newAlertDialogBuilder(getContext())
                .setMessage("No supported barcode scanner found on this device. Install the barcode scanner?")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketForScanner();
                    }
                }).create().show();
    }

    /**
     * The dialog lists display names from the resource array. The chosen name is converted to a
     * type code before it is shown and persisted.
     */
    private void showSaleTypePicker() {
        AppUtils.newAlertDialogBuilder(getContext())
                .setTitle("Select a sale type")
                .setItems(transactionTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedTypeName = transactionTypes[which];
                        defaultType = AppUtils.getRecordTypeCode(getActivity(), selectedTypeName);
                        refreshTypeLabel();
                        preferences.edit()
                                .putString(typePrefKey, defaultType)
                                .commit();
                    }
                })
                .create().show();
    }
    /**
     * Request code 1 is handled in onActivityResult.
     */
    protected void pickCustomer() {
        Intent intent = new Intent(getActivity(), ContactsActivity.class);

        intent.putExtra("action", 5);
        intent.putExtra("type", 2);
        startActivityForResult(intent, 1);
    }
    /**
     * When no category is set, asks findCategoryId(1, user id as text) for one. If the query
     * returns a row, its name becomes the label; otherwise the id resets to 0 and the label reads
     * "Uncategorized".
     */
    protected void refreshCategoryLabel() {
        if (categoryId == 0L) {
            categoryId = dataManager.findCategoryId(1, "" + company.getUserId());
        }

        Cursor category = dataManager.queryCategory(categoryId);
        if (category != null && category.moveToFirst()) {
            String name = AppUtils.getStringColumn(category, "name");

            categoryButton.setText(name);
            category.close();
        } else {
            categoryId = 0L;
            categoryButton.setText("Uncategorized");
        }
    }
    /**
     * Shows the transaction label for the current type code.
     */
    protected void refreshTypeLabel() {
        String typeName =  AppUtils.getTransactionLabel(getActivity(), defaultType);
        defaultTypeButton.setText(typeName);
    }

    /**
     * Request code 1 is the customer pick and code 3 the category pick. Code 2, the return from
     * the market page, is ignored. The category picker is started through the activity, so code 3
     * reaches this method because the activity passes the result on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        defaultCustomerId = extras.getLong("customer");
                        // refreshCustomerLabel also persists the new id.
                        refreshCustomerLabel();
                    }
                }
                break;
            case 2:
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        categoryId = extras.getLong("category");
                        String categoryText = extras.getString("categoryname");
                        // The label comes from the picker's extras rather than a new query.
                        categoryButton.setText(categoryText);

                        preferences.edit()
                                .putLong(categoryPrefKey, categoryId)
                                .commit();
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys are per user: for user id 7 the type key is "sb_type_7".
        typePrefKey = "sb_type_" + company.getUserId();
        customerPrefKey = "sb_cust_" + company.getUserId();
        categoryPrefKey = "sb_cat_" + company.getUserId();

        defaultType = preferences.getString(typePrefKey, "cashsale");
        defaultCustomerId = preferences.getLong(customerPrefKey, 0L);
        categoryId = preferences.getLong(categoryPrefKey, 0L);

        // Values in the saved state override those read from preferences.
        if (savedInstanceState != null) {
            defaultType = savedInstanceState.getString("scanToType");
            defaultCustomerId = savedInstanceState.getLong("customerId");
            categoryId = savedInstanceState.getLong("categoryId");
        }

        transactionTypes = getResources().getStringArray(R.array.list_scanbarcode_trantypes);

        // Lets this fragment add to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_scanbarcode_home, null);

        // check box
        CheckBox checkUseBarcodes = (CheckBox) root.findViewById(R.id.check_use_barcodes);
        // Read under a key that does not depend on the user, so every user shares it; it defaults
        // to on.
        boolean useBarcodes = preferences.getBoolean("use_barcodes", true);
        checkUseBarcodes.setChecked(useBarcodes);
        checkUseBarcodes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the new state and shows or hides both scan layouts.
                preferences.edit().putBoolean("use_barcodes", isChecked).commit();
                updateButtonVisibility(root, isChecked);
            }
        });

		// Applies the stored state when the view is first built, before the user touches the box.
		updateButtonVisibility(root, useBarcodes);
		// Scan To Sale
		Button scanToSale = (Button)root.findViewById(R.id.btn_scan_to_sale);
		scanToSale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {scanToSale(); }
		});

		// Sale type picker
		defaultTypeButton = (Button) root.findViewById(R.id.btn_scan_default_type);
		defaultTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {showSaleTypePicker(); }
		});
        // Must follow the assignment above, because refreshTypeLabel writes to defaultTypeButton.
        refreshTypeLabel();

        // Customer picker
        defaultCustomerButton = (Button) root.findViewById(R.id.btn_scan_default_customer);
        defaultCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCustomer();
            }
        });
        Button defaultCustomerClearButton = (Button) root.findViewById(R.id.btn_scan_default_customer_clear);
        defaultCustomerClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to 0. refreshCustomerLabel then shows the placeholder if no entity row is
                // found, and persists the cleared value.
                defaultCustomerId = 0L;
                refreshCustomerLabel();
            }
        });

		Button scanToInventory = (Button)root.findViewById(R.id.btn_scan_to_inventory);
        scanToInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanToInventory();
            }
        });
        // Category picker
        categoryButton = (Button) root.findViewById(R.id.btn_scan_item_category);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoryItemPickActivity.class);
                intent.putExtra("type", 1);
                // Uses request code 3, which onActivityResult treats as the category pick.
                getActivity().startActivityForResult(intent, 3);
            }
        });
        Button categoryClearButton = (Button) root.findViewById(R.id.btn_scan_item_category_clear);
        categoryClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the id is 0, refreshCategoryLabel looks a category up again, so clearing
                // resets to that category rather than leaving none.
                categoryId = 0L;
                refreshCategoryLabel();
            }
        });
        refreshCategoryLabel();

		// Runs after updateButtonVisibility, so on devices that are not the default one this
		// layout starts out hidden.
		boolean isDefaultDevice = SyncDeviceMatcher.isDefaultDevice(getActivity());
        View scanToScreenshotLayout = root.findViewById(R.id.lyt_button_2);
        scanToScreenshotLayout.setVisibility(isDefaultDevice ? View.VISIBLE : View.GONE);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read back in onCreate.
        outState.putLong("customerId", defaultCustomerId);
        outState.putLong("categoryId", categoryId);
        outState.putString("scanToType", defaultType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the customer label without writing the preference, unlike refreshCustomerLabel.
        Cursor default_customer = dataManager.getEntity(defaultCustomerId);
        if (default_customer.moveToFirst()) {
            defaultCustomerButton.setText(AppUtils.getStringColumn(default_customer, "entityid"));
        }
        default_customer.close();
    }

    protected void scanToSale() {
        // When barcodes are turned off, the install prompt is shown instead of opening the
        // scanner.
        if (!preferences.getBoolean("use_barcodes", true)) {
            promptInstallScanner();
            return;
        }
        AppUtils.openScannedSale(getActivity(), defaultType, defaultCustomerId);
    }

    /**
     * Request code 2 is ignored by onActivityResult.
     */
    protected void openMarketForScanner() {
        startActivityForResult(
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android")),
            2);
    }

    protected void scanToInventory() {
        if (!preferences.getBoolean("use_barcodes", true)) {
            promptInstallScanner();
            return;
        }

        AppUtils.openProductScanner(getActivity(), categoryId);
    }

    private void updateButtonVisibility(View root, boolean isChecked) {
        // INVISIBLE keeps the layouts' space, so the screen does not reflow when the box is
        // toggled.
        root.findViewById(R.id.lyt_button_1).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        root.findViewById(R.id.lyt_button_2).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Shows the entity's "entityid" column, or a placeholder when no row is found. It persists the
     * current customer id on every call.
     */
    protected void refreshCustomerLabel() {
        Cursor customer = dataManager.getEntity(defaultCustomerId);

        if (customer.moveToFirst()) {
            defaultCustomerButton.setText(AppUtils.getStringColumn(customer, "entityid"));
        } else {
            defaultCustomerButton.setText("Default customer ..");
        }

        customer.close();
        preferences.edit()
                .putLong(customerPrefKey, defaultCustomerId)
                .commit();
    }
}
