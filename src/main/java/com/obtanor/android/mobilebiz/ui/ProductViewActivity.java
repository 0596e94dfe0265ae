/*
 * Shows one inventory item in a tabbed screen and handles the actions taken on it. The info tab is
 * filled directly from a database cursor. The pricing, sales, purchases and notes tabs are each
 * hosted as a child activity that receives the record id and the record type "item". User actions
 * arrive from the action bar menus, the Edit and More buttons and a set of numbered managed
 * dialogs, and most of them end in handleMenuAction. Picture changes go from the picture options
 * dialog to the camera or gallery, come back through onActivityResult into a confirmation dialog,
 * and finish in saveImage.
 */
package com.obtanor.android.mobilebiz.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseTabActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.NotFoundException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncPrompt.CompletionCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Relies on preferences, dataManager, company, numberFormat, keyHandler, getTabHost and
 * createTabIndicator, which are inherited because this class does not declare them.
 */
public class ProductViewActivity extends BaseTabActivity {

	/**
	 * Database id of the item, read from the "item" extra. It stays 0 when the intent has no
	 * extras, and it keys every query, every tab intent and the photo file name.
	 */
	private long recordId;
	/**
	 * Tag of the tab to open first, such as "sales" or "notes"; it is null when the extra is
	 * absent.
	 */
	private String tabName;
	/**
	 * Set by populateDetails from the "itemtype" column. A value of 1 adds the stock adjustment
	 * action to both the menu and the Edit list.
	 */
	private int itemType;
	/**
	 * Owned by this activity and closed in onDestroy; reloadItem replaces it with a fresh query.
	 */
	private Cursor itemCursor;
	/**
	 * Filled by populateDetails and used as the visible label of the recent-record entry written
	 * at the end of onCreate.
	 */
	private String itemCode;

	/**
	 * Current picture of the record.
	 */
	private String imageUri;

	/**
	 * Shown in the title of dialog 5 and kept across recreation through the saved instance state.
	 */
	private String dropboxFolderPath;
	/**
	 * Paths offered to the Dropbox image picker. The index returned under request code 47823 is
	 * looked up in this list.
	 */
	private ArrayList<String> dropboxFilePaths;
	/**
	 * Candidate picture waiting for confirmation: the camera output path, the gallery file path or
	 * a Dropbox path. It is saved with the instance state so a result that arrives after the
	 * activity is recreated still finds it.
	 */
	private String tempImageUri;
	
	/**
	 * Read from the "use_itempics" preference with a default of false. When false, the image views
	 * are hidden and loadPicture does nothing.
	 */
	private boolean useItemPictures;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Entries behind the More button (dialog 2) and the Edit button (dialog 3). Their ids are the
	 * same ids the action bar menu uses, so handleMenuAction serves both paths.
	 */
	ArrayList<ItemEntry> moreActions = new ArrayList<ItemEntry>();
	ArrayList<ItemEntry> editActions = new ArrayList<ItemEntry>();
	/**
	 * Replaced in onCreate. The position of each label must match the case numbers in
	 * handlePictureOption.
	 */
	String[] pictureOptions = new String[] { };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the chosen theme is in place before any view is inflated.
		Screens.applyThemeFromPreferences(this);
		
        super.onCreate(savedInstanceState);
        
        // Order matters: index 0 views the picture, 1 takes a photo, 2 picks from the gallery and
        // 3 removes the picture, as dispatched by handlePictureOption.
        pictureOptions = new String[] {
                getString(R.string.item_view_full_picture),
                getString(R.string.item_take_picture),
                getString(R.string.item_get_from_gallery),
                getString(R.string.item_remove_picture)
        };

        // Must come before any findViewById or getTabHost call, because the tab host and the
        // detail views live in this layout.
        setContentView(R.layout.activity_item_view);
        
        
        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false); // i.e back button
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        actionBar.setTitle(R.string.item);

		// Without extras, recordId stays 0 and tabName stays null, so the queries below look up id
		// 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			recordId = extras.getLong("item");
			tabName = extras.getString("tab");
		}

        // The image loader is initialised only when pictures are enabled, which is also the only
        // case in which loadPicture uses it.
        useItemPictures = preferences.getBoolean("use_itempics", false);
        if (useItemPictures) {
            // Setup image loader
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));

            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.showImageOnLoading(R.drawable.image_bg);
            optionsBuilder.cacheInMemory(false);
            optionsBuilder.cacheOnDisk(false);
            optionsBuilder.build();
        }

        // Both picture views follow the preference, so with pictures off no empty image area is
        // shown.
        AppUtils.setViewVisible(this, R.id.img1, useItemPictures);
        AppUtils.setViewVisible(this, R.id.img2, useItemPictures);


        // Loaded before the tabs are built, because addInfoTab calls populateDetails, which reads
        // this cursor.
        itemCursor = dataManager.getItemDetails(
				recordId, company.getUserId());
		
		// Restores the picture and Dropbox state written by onSaveInstanceState, using the same
		// keys.
		if (savedInstanceState != null) {
			dropboxFilePaths = (ArrayList<String>) savedInstanceState.getSerializable("dropboxFilePaths");
			imageUri = savedInstanceState.getString("imageUri");
			tempImageUri = savedInstanceState.getString("tempImageUri");
			dropboxFolderPath = savedInstanceState.getString("dropboxFolderPath");
		}

		// Only standard devices get the Edit and More buttons, matching the menus built in
		// onCreateOptionsMenu.
		boolean isStandardDevice = SyncDeviceMatcher.isStandardDevice(this);
		AppUtils.setViewVisible(this,R.id.btn_edit, isStandardDevice);
		AppUtils.setViewVisible(this,R.id.btn_drop, isStandardDevice);
		
		// The info tab must be added first. Its populateDetails call sets itemType and itemCode,
		// which addActions and addRecentRecord read further down.
		addInfoTab();
		addPricingTab();
		addSalesTab();

		// Special devices get no purchases tab, so a "purchases" tabName has no matching tab on
		// those devices.
		if (!SyncDeviceMatcher.isSpecialDevice(this)) {			
			addPurchasesTab();
		}
		
		addNotesTab();
		addActions();

		if (AppUtils.isNotBlank(tabName)) {
    		getTabHost().setCurrentTabByTag(tabName);
    	}
		
        // Registers the inherited key handler; onActivityResult forwards every result to it.
        createKeyHandler(this, Integer.valueOf(13));
        // Stores the item under its id as text, so recordId 42 is saved as "42", together with its
        // code and the current time.
        AppUtils.addRecentRecord(preferences, new RecordRef(
                "item", "" + recordId, itemCode, new Date()), company.getUserId());

	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Null only if the query in onCreate returned none; closing here releases the cursor that
		// reloadItem last assigned.
		if (itemCursor != null) {
			itemCursor.close();
		}
	}
	
	/**
	 * Fills the info tab from the first cursor row. When the cursor is empty, every view keeps its
	 * layout default and itemType stays 0.
	 */
	private void populateDetails() {
		if (itemCursor.moveToFirst()) {

			// Financial access starts true and stays true only on default devices; on any other
			// device the cost row is hidden.
			boolean accessFinancials = true;
			if (SyncDeviceMatcher.isDefaultDevice(this)) {
				;
			} else {
				SyncDeviceMatcher.isSpecialDevice(this);
				accessFinancials = false;
			}
			
			AppUtils.setViewVisible(this, R.id.itemview_cost_row, accessFinancials);
			
			itemCode = AppUtils.getStringColumn(itemCursor, "itemid");
			itemType = AppUtils.getIntColumn(itemCursor, "itemtype");
			String itemTypeLabel = AppUtils.getItemTypeLabel(this, itemType); 
			
			double availableQty = AppUtils.getDoubleColumn(itemCursor, "availableqty");
			double onHand = AppUtils.getDoubleColumn(itemCursor, "onhand");
			double purchasePrice =  AppUtils.getDoubleColumn(itemCursor, "purchaseprice");
			double retailPrice = AppUtils.getDoubleColumn(itemCursor, "retailprice");
			String barcode = AppUtils.getStringColumn(itemCursor, "barcode");
			String descripiton = AppUtils.getStringColumn(itemCursor, "description");
			String externalId = AppUtils.getStringColumn(itemCursor, "item_externalid");
			boolean isInActive = AppUtils.getBooleanColumn(itemCursor, "isinactive");
			boolean isTaxable = AppUtils.getBooleanColumn(itemCursor, "istaxable");
			String pricingUnit = AppUtils.getStringColumn(itemCursor, "pricingunit");
			String picUrl = AppUtils.getStringColumn(itemCursor, "itempicurl");
			String taxCode = AppUtils.getStringColumn(itemCursor, "TAXCODE_NAME"); 
			String category = AppUtils.getStringColumn(itemCursor, "CATEGORY_NAME");
			
			// A blank category name shows the localised "uncategorized" label instead of an empty
			// field.
			if (AppUtils.isBlank(category)) {
				category = this.getString(R.string.data_uncategorized);
			}
			
			String createdBy = AppUtils.trimOrEmpty(AppUtils.getStringColumn(itemCursor,
					"CREATEDBY"));
			String lastUpdatedBy = AppUtils
					.trimOrEmpty(AppUtils.getStringColumn(itemCursor,
							"LASTUPDATEDBY"));
			Calendar lastUpdatedCal = AppUtils.getDateCalendarColumn(itemCursor,
					"lastupdated");
			Calendar dateCreatedCal = AppUtils.getDateCalendarColumn(itemCursor,
					"datecreated");

			// Missing dates leave empty strings. A creator "admin" with no creation date therefore
			// shows "admin " with a trailing space.
			String lastUpdated = "";
			String dateCrated = "";
			if (lastUpdatedCal != null) {
				lastUpdated = AppUtils.formatDate(company,
						lastUpdatedCal.getTime());
			}

			if (dateCreatedCal != null) {
				dateCrated = AppUtils.formatDate(company, dateCreatedCal.getTime());
			}

			TextView txtCode = (TextView) findViewById(R.id.text1);
			TextView txtType = (TextView) findViewById(R.id.text2);
			TextView txtCategory = (TextView) findViewById(R.id.itemview_category);
			
			txtCode.setText(itemCode);
			txtType.setText(itemTypeLabel);
			txtCategory.setText(category);

			TextView txtDescription = (TextView) findViewById(R.id.itemview_description);
			TextView txtRetailPrice = (TextView) findViewById(R.id.itemview_price);
			TextView txtPricingUnit = (TextView) findViewById(R.id.itemview_unit);
			TextView txtPurchasePrice = (TextView) findViewById(R.id.itemview_cost);
			TextView txtIsTaxable = (TextView) findViewById(R.id.itemview_taxable);
			TextView txtTaxCode = (TextView) findViewById(R.id.itemview_taxcode);
			TextView txtStockQty = (TextView) findViewById(R.id.itemview_stockqty);
			TextView txtAvailableQty = (TextView) findViewById(R.id.itemview_availableqty);
			TextView txtBarcode = (TextView) findViewById(R.id.itemview_barcode);
			TextView txtIsInactive = (TextView) findViewById(R.id.itemview_isinactive);
			TextView txtCreatedBy = (TextView) findViewById(R.id.system_createdby);
			TextView txtLastUpdatedBy = (TextView) findViewById(R.id.system_lastupdatedby);
			TextView txtInternalId = (TextView) findViewById(R.id.system_internalid);
			TextView txtExternalId = (TextView) findViewById(R.id.system_externalid);

			txtDescription.setText(descripiton);
			txtRetailPrice.setText(numberFormat.format(retailPrice));
			txtPurchasePrice.setText(numberFormat.format(purchasePrice));
			txtPricingUnit.setText(pricingUnit);
			// A blank tax code shows the localised "none" text.
			String taxCodeVal = AppUtils.isNotBlank(taxCode) ? taxCode : getString(R.string.none);
			txtIsTaxable.setText(isTaxable ? getString(R.string.yes) : getString(R.string.no));
			txtTaxCode.setText(taxCodeVal);
			// Quantities are shown through plain string concatenation, so an on-hand value of 12
			// appears as "12.0" and is not formatted with numberFormat like the prices.
			txtStockQty.setText("" + onHand);
			txtAvailableQty.setText("" + availableQty);

			txtBarcode.setText(barcode);
			txtIsInactive.setText(isInActive?getString(R.string.yes): getString(R.string.no));

			txtCreatedBy.setText(createdBy + " " + dateCrated);
			txtLastUpdatedBy.setText(lastUpdatedBy + " " + lastUpdated);
			txtInternalId.setText("" + recordId);
			txtExternalId.setText(externalId);

			// Type 1 makes the stock row visible. Type 5 hides both the financial and the stock
			// rows. Any other type leaves both rows as the layout defines them.
			int intType = AppUtils.getIntColumn(itemCursor,
					"itemtype");
			
			if (intType == 1) {
				AppUtils.setViewVisible(this, R.id.itemview_stockrow, true);
			}
			if (intType == 5) {
				AppUtils.setViewVisible(this, R.id.itemview_financialrow, false);
				AppUtils.setViewVisible(this, R.id.itemview_stockrow, false);
			}

			// The first display passes false, so the image caches are not cleared; only saveImage
			// forces a reload.
			loadPicture(picUrl, false);
			// Shows the custom fields of this record, using the same record type string "item" and
			// the number 4 that openCustomValueList receives in handleMenuAction.
			AppUtils.showCustomFields(this, recordId, "item", 4,
                    dataManager, numberFormat, company, true);
		}
	}
	
	/**
	 * Unlike the other tabs, this one hosts a view from this activity's own layout, which is why
	 * its contents are filled here rather than by a child activity.
	 */
	private void addInfoTab() {
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("info")
						.setIndicator(createTabIndicator(R.string.item_tab_info))
						.setContent(R.id.itemview_details));

		populateDetails();
		
		setTitleText(R.string.item);
	}

	/**
	 * Hosts ProductSalesActivity inside the tab. The child reads the item from the "recordid" and
	 * "recordtype" extras, as do the other activity tabs.
	 */
	private void addSalesTab() {
		TabHost tabHost = getTabHost();
		
		Intent intent = new Intent(this, ProductSalesActivity.class);
		intent.putExtra("recordid", recordId);
		intent.putExtra("recordtype", "item");
		
		tabHost.addTab(tabHost.newTabSpec("sales")
						.setIndicator(createTabIndicator(R.string.item_tab_sales))
						.setContent(intent));
	}

	private void addPurchasesTab() {
		TabHost tabHost = getTabHost();

		Intent intent = new Intent(this, ProductPurchaseActivity.class);
		intent.putExtra("recordid", recordId);
		intent.putExtra("recordtype", "item");
		
		tabHost.addTab(tabHost.newTabSpec("purchases")
						.setIndicator(createTabIndicator(R.string.item_tab_purchases))
						.setContent(intent));			
	}
	
	private void addPricingTab() {
		TabHost tabHost = getTabHost();
	
		Intent intent = new Intent(this, ProductPriceLevelsActivity.class);
		intent.putExtra("recordid", recordId);
		intent.putExtra("recordtype", "item");

		tabHost.addTab(tabHost.newTabSpec("pricing")
						.setIndicator(createTabIndicator(R.string.item_tab_pricing))
						.setContent(intent));			
	}

	private void addNotesTab() {
		TabHost tabHost = getTabHost();

		Intent intent = new Intent(this, NotesListActivity.class);
		intent.putExtra("recordid", recordId);
		intent.putExtra("recordtype", "item");

		tabHost.addTab(tabHost.newTabSpec("notes")
				.setIndicator(createTabIndicator(R.string.notes_lbl))
				.setContent(intent));
	}
	
	/**
	 * Opens dialog 1, the list of picture options.
	 */
	public void onPictureClick(View view) {
		showDialog(1);
	}
	
	/**
	 * Managed dialogs are built once per id and then reused by showDialog. Anything read while
	 * building one, such as the action labels or the Dropbox folder in the title, keeps the value
	 * it had the first time that dialog was shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Choosing an entry passes its position to handlePictureOption; Cancel only closes the
            // dialog.
            case 1:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_title_picture_options)
                        .setItems(
                                pictureOptions,
                                new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handlePictureOption(which);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).create();
            // Confirms a camera or Dropbox picture and saves tempImageUri exactly as it stands.
            case 6:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_picture_confirm_title)
                        .setMessage(R.string.item_replace_picture_question)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
									saveImage(tempImageUri);
							}
						})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
            // Confirms a gallery picture. The file is first copied into the item's own photo file,
            // and only a successful copy is saved, as a link to that copy.
            case 7:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_picture_confirm_title)
                        .setMessage(R.string.item_replace_picture_question)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								File itemPicture = createPhotoFile();
								boolean copied = AppUtils.copyFile(new File(tempImageUri), itemPicture);
								if (copied) {
									String savedImageUri = AppUtils.toLinkUrl(itemPicture.getPath());
									saveImage(savedImageUri);
								}
							}
						})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				}).create();
            // Saving null clears the stored picture, and loadPicture then blanks both image views.
            case 8:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_picture_confirm_title)
                        .setMessage(R.string.item_remove_picture_question)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								saveImage(null);
							}
						})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				}).create();
            // Stock adjustment dialog. The spinner listener only makes the quantity field visible
            // for the two known options. On OK, adjustStock reads the spinner and the field from
            // the same inflated view.
            case 10:
				LayoutInflater adb = LayoutInflater.from(this);
				final View view = adb.inflate(R.layout.dialog_stocks_adjust, null);
				final EditText txtQuantity = (EditText) view.findViewById(R.id.stockadj_qty);
				final Spinner spnAction = (Spinner) view.findViewById(R.id.stockadj_options);
				spnAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						String action = (String)spnAction.getSelectedItem();
						if (action.equals(getString(R.string.stockadjoption_addqtytostocks))) {
							txtQuantity.setVisibility(View.VISIBLE);
						}
						if (action.equals(getString(R.string.stockadjoption_resetstockstoqty))) {
							txtQuantity.setVisibility(View.VISIBLE);
						}
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(view)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								adjustStock(view);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();

				return dialog;
            // A position chosen here is mapped back to an action id by onEditActionSelected
            // through the labels.
            case 3:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_edit_action_label)
                        .setItems(
                                editActionLabels(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										onEditActionSelected(which);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				}).create();
            // Same scheme as dialog 3, but for the More list and onMoreActionSelected.
            case 2: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.item_more_action_label)
                        .setItems(
                                moreActionLabels(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										onMoreActionSelected(which);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				}).create();
            }
            // The folder path is appended directly, so a path of "/Photos" gives the title
            // "Dropbox/Photos".
            case 5: {
				String title = "Dropbox" + dropboxFolderPath;
                return new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(R.string.item_no_files_found_msg)
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								;
							}
                        }).create();
            }
            // Asks before deleting. A successful delete opens the product list. A false result
            // shows a failure message, and NotFoundException shows the cannot-delete message
            // instead.
            case 4: {
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.item_delete_question)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
										try {
											boolean deleted = dataManager.deleteItem(recordId);
											if (deleted) {
												AppUtils.showToast(ProductViewActivity.this, getString(R.string.item_deleted_success_msg));
												AppUtils.openProducts(ProductViewActivity.this);
											} else {
												AppUtils.showToast(ProductViewActivity.this, getString(R.string.item_delete_failed_msg));
											}
										} catch (NotFoundException nfe) {
											AppUtils.showToast(ProductViewActivity.this, getString(R.string.item_cannot_delete_msg));
										}
									}
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
										;
                                    }
                                }).create();
            }
            // Offers to open the Dropbox settings when a Dropbox account is needed.
            case 9: {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.dropbox_required)
                .setMessage(R.string.dropbox_setup_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						AppUtils.openDropboxSettings(ProductViewActivity.this, (Integer) null);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						;
                    }
                }).create();
            }
            default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Only standard devices get menu items. The item ids match the ids in addActions, so both
	 * paths reach the same handling; the vendor purchase order, id 6, is offered only in the More
	 * button list.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (SyncDeviceMatcher.isStandardDevice(this)) {
            // The Edit and More entries are submenus that are always shown in the action bar. The
            // third argument orders them, with Edit at 1 and More at 3.
            SubMenu subMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, 1, R.string.action_edit_lbl);
            MenuItem item = subMenu.getItem();
            item.setIcon(R.drawable.actbar_content_edit);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, Menu.NONE, 3, R.string.action_more_lbl);
            MenuItem item1 = subMenu1.getItem();
            item1.setIcon(R.drawable.actbar_navigation_expand);
            item1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (itemType == 1) {
                subMenu.add(Menu.NONE, 5, 0, getString(R.string.item_adjust_inventory));
            }

            subMenu.add(Menu.NONE, 1, 0, getString(R.string.item_action_edit));
            subMenu.add(Menu.NONE, 3, 0, getString(R.string.item_action_copy));
            // Delete is offered only for an item that isItemUnused reports as unused, the same
            // check addActions makes.
            if (dataManager.isItemUnused(recordId)) {
                subMenu.add(Menu.NONE, 2, 0, getString(R.string.item_action_delete));
            }

            subMenu1.add(Menu.NONE, 8, 0, getString(R.string.add_note_lbl));
            subMenu1.add(Menu.NONE, 7, 0, getString(R.string.item_custom_fields));
        }

		return true;
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onEditClick(View view) {
		showDialog(3);
	}

	public void onDropClick(View view) {
		showDialog(2);
	}

	/**
	 * Syncs if needed, then opens the product list.
	 */
	public void onListClick(View view) {
		SyncPrompt syncPrompt = new SyncPrompt(this);
		syncPrompt.syncIfNeeded(true, new CompletionCallback() {
			@Override
			public void onDone() {
				AppUtils.openProducts(ProductViewActivity.this);
			}
		});
	}

	/**
	 * Home asks to sync first and only then returns to the home screen. Any other id goes to
	 * handleMenuAction; a submenu header carries Menu.NONE, which is 0, and matches no case there.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		switch (itemID) {
			case android.R.id.home:
				SyncPrompt syncPrompt = new SyncPrompt(this);
				syncPrompt.syncIfNeeded(true, new CompletionCallback() {
					@Override
					public void onDone() {
						AppUtils.restartToHome(ProductViewActivity.this);
					}
				});
				break;
			default:
				handleMenuAction(itemID);
		}
		return true;
	}

	/**
	 * Keys must match the ones read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("dropboxFilePaths", dropboxFilePaths);
		outState.putSerializable("imageUri", imageUri);
		outState.putSerializable("tempImageUri", tempImageUri);
		outState.putString("dropboxFolderPath", dropboxFolderPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Replaces the default back handling with a sync prompt that finishes the activity itself.
	 */
	@Override
	public void onBackPressed() {
		SyncPrompt syncPrompt = new SyncPrompt(this);
		syncPrompt.syncAndFinish();
	}

    /**
     * The key handler sees every result first; the switch below then handles the request codes
     * this class starts itself.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (keyHandler != null) {
			keyHandler.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
		// picture chosen from the Dropbox image picker
		case 47823:
				// ImagePicker gives the chosen position, and a negative index means nothing was
				// picked. The position indexes dropboxFilePaths, so that list must have been
				// restored or kept alive.
				if (requestCode == 47823 && resultCode == RESULT_OK) {
					int selectedIndex = ImagePicker.selectedIndexOf(data);
					if (selectedIndex >= 0) {
						String selectedImagePath = dropboxFilePaths.get(selectedIndex);
						tempImageUri = selectedImagePath;
						if (AppUtils.isNotBlank(tempImageUri)) {
							showDialog(6);
						}
					}
				}

			break;
		// Gallery result. The content URI is resolved to a file path through the MediaStore DATA
		// column, and dialog 7 then copies that file into the item's photo file.
		case 4:

			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri dataUri = data.getData();
					if (dataUri != null) {

						String[] projection = new String[] { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(dataUri,
								projection, null, null, null);
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(projection[0]);
							tempImageUri = cursor.getString(columnIndex); 
							if (AppUtils.isNotBlank(tempImageUri)) {
								showDialog(7);
							}
						}
						cursor.close();
						
					}
				}
			}

			break;
		// Camera result. The camera has written to the path stored in tempImageUri by takePhoto,
		// which is turned into a link before dialog 6 asks for confirmation. Any exception here is
		// only logged.
		case 3:
			try {
				if (resultCode == RESULT_OK) {
					File f = new File(tempImageUri);
					Uri contentUri = Uri.fromFile(f);
					if (contentUri != null) {
						tempImageUri = AppUtils.toLinkUrl(tempImageUri);
						if (AppUtils.isNotBlank(tempImageUri)) {
							showDialog(6);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(ProductViewActivity.class.getSimpleName(), ex.toString());
			}
			break;
		// Category picker result. An id of 0 or less falls back to the category that
		// findCategoryId returns, and the label shows the returned name without reloading the
		// cursor.
		case 2:
			
			if (resultCode == RESULT_OK) {
				
				long categoryId = data.getLongExtra("category", 0);
				String categoryName = data.getStringExtra("categoryName");
				
				ContentValues values = new ContentValues();

				if (categoryId > 0) {
					values.put("_id", recordId);
					values.put("category", categoryId);
				} else {
					values.put("_id", recordId);
					values.put("category", dataManager.findCategoryId(1, "" + company.getUserId()));
				}

				dataManager.updateItem(values);

				TextView txtCategory = (TextView) findViewById(R.id.itemview_category);
				txtCategory.setText(categoryName);
			}
			
			break;
		// Request code 1 is what handleMenuAction passes to openNoteEdit, so a saved note brings
		// the notes tab to the front.
		case 1:
			if (requestCode == 1 && resultCode == RESULT_OK) {
				getTabHost().setCurrentTabByTag("notes");
			}
			break;
		}
	}
	
	/**
	 * The which index follows the order of pictureOptions built in onCreate.
	 */
	protected void handlePictureOption(int which) {
		switch (which) {
		case 0:
			if (AppUtils.isNotBlank(imageUri)) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				if (imageUri.startsWith("file://")) {
					String filePath = imageUri.replace("file://", "");
					Uri contentUri = AppUtils.getFileUri(this, new File(filePath));
					if (contentUri != null) {
						intent.setDataAndType(contentUri, "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(intent, null));
					} else {
						AppUtils.showToast(this, "File does not exist");
					}
				} else {
					// Any other stored value is handed to a viewer as a plain URI.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(imageUri)));
				}
			}

			break;
		case 1:
				
			takePhoto();

			break;
		case 2:

			// The result comes back under request code 4 and is handled in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, null), 4);

			break;

		case 3:

				showDialog(8);
			
			break;
		}
	}

	/**
	 * Annotated with request code 3, so EasyPermissions calls this method again once the camera
	 * permission is granted. The first call only requests the permission, with a rationale; the
	 * photo is taken on a later call.
	 */
	@AfterPermissionGranted(3)
	private void takePhoto() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			String[] perms = new String[]{Manifest.permission.CAMERA};
			PermissionRequest.Builder builder =  new PermissionRequest.Builder(this,
					3, perms);
			builder.setRationale(R.string.msg_rationale_camera_permission);
			builder.setPositiveButtonText(R.string.permissions_grant_permission);
			builder.setNegativeButtonText(R.string.cancel);
			EasyPermissions.requestPermissions(builder.build());
		} else {
			// The output path is stored in tempImageUri before the camera starts, because the
			// result under code 3 carries no path of its own.
			File imageFile = createPhotoFile();
			tempImageUri = imageFile.getPath();
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Uri contentUri = AppUtils.getFileUri(this, imageFile);
			int sdk = Build.VERSION.SDK_INT;
			// KitKat and older receive a plain file URI instead of the one from getFileUri.
			if (sdk <= Build.VERSION_CODES.KITKAT) {
				contentUri = Uri.fromFile(imageFile);
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,contentUri);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Request code 3 matches case 3 in onActivityResult, which turns tempImageUri into a link
			// and asks for confirmation through dialog 6.
			startActivityForResult(Intent.createChooser(cameraIntent, null), 3);
		}
	}

	/**
	 * Forwarding to EasyPermissions is what lets it run the method annotated with request code 3.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Each item has one fixed photo file, so recordId 42 always maps to "item_42.jpg" in the items
	 * directory and a new picture overwrites the old one. Missing directories and the file itself
	 * are created. An IOException is only printed, and the file object is still returned.
	 */
	private File createPhotoFile() {
		File imageFile = null;
		
		String itemsDir  = AppUtils.getItemsDir(this, company);
		
		String fileName = "item_"+recordId+".jpg";
		
		imageFile = new File(itemsDir, fileName);
		
		if (!imageFile.getParentFile().exists()) {
			imageFile.getParentFile().mkdirs();			
		}
		
		if (!imageFile.exists()){
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return imageFile;
		
	}
	
	/**
	 * Queries the item again and refills the info tab, so changed quantities show without leaving
	 * the screen.
	 */
	private void reloadItem() {
		
		itemCursor = dataManager.getItemDetails(
				recordId, company.getUserId());
		populateDetails();
	}
	
	/**
	 * Does nothing when the quantity is blank. Any other text goes through Double.valueOf, which
	 * throws NumberFormatException when the text is not a number.
	 */
	protected void adjustStock(View view) {
		Spinner spnOptions = (Spinner) view.findViewById(R.id.stockadj_options);
		String qty = AppUtils.getEditTextValue((EditText)view.findViewById(R.id.stockadj_qty));
		String action = (String) spnOptions.getSelectedItem();

		if (action.equals(getString(R.string.stockadjoption_addqtytostocks))) {
			if (AppUtils.isNotBlank(qty)) {
				addQuantity(company.getUserId(), Double.valueOf(qty));
			}
		}
		if (action.equals(getString(R.string.stockadjoption_resetstockstoqty))) {
			if (AppUtils.isNotBlank(qty)) {
				resetQuantity(company.getUserId(), Double.valueOf(qty));
			}
		}
	}
	
	/**
	 * The data manager adjusts the stored quantity by the given amount. The tab is reloaded
	 * whether or not that succeeds, and the success message formats the amount, for example 5.0.
	 */
	private void addQuantity(long companyId, double quantity) {
		boolean success =  dataManager.adjustItemQuantity(companyId,
                recordId, quantity);

		reloadItem();
		String msg = getString(R.string.item_add_quantity_success_msg, quantity);
		
		if (!success) {
			msg = getString(R.string.item_add_quantity_failed_msg);
		}
		
		AppUtils.showToast(this, msg);
	}

	/**
	 * Fills the lists of the Edit (dialog 3) and More (dialog 2) buttons with the actions of the
	 * action bar's Edit and More menus, and the purchase order from the item's supplier.
	 */
	private void addActions() {
		// itemType is already known here, because addInfoTab ran populateDetails earlier in
		// onCreate.
		if (itemType == 1) {
			addAction(editActions, 5, R.string.item_adjust_inventory);
		}
		addAction(editActions, 1, R.string.item_action_edit);
		addAction(editActions, 3, R.string.item_action_copy);
		if (dataManager.isItemUnused(recordId)) {
			addAction(editActions, 2, R.string.item_action_delete);
		}
		addAction(moreActions, 8, R.string.add_note_lbl);
		addAction(moreActions, 7, R.string.item_custom_fields);
		if (!SyncDeviceMatcher.isSpecialDevice(this)) {
			addAction(moreActions, 6, R.string.list_vendorview_add_po);
		}
	}

	/**
	 * Every entry is created selected, so each one appears in the label arrays built for dialogs 2
	 * and 3.
	 */
	private void addAction(ArrayList<ItemEntry> actions, int id, int labelId) {
		ItemEntry entry = new ItemEntry();
		entry.id = id;
		entry.label = getString(labelId);
		entry.selected = true;
		actions.add(entry);
	}

	/**
	 * The chosen position indexes the label array, and the label is matched back to an entry,
	 * ignoring case. The first entry with that label wins.
	 */
	protected void onEditActionSelected(int chosen) {
		String choice = editActionLabels()[chosen];
		
		for (ItemEntry entry : editActions) {
			if (entry.label.equalsIgnoreCase(choice)) {
				handleMenuAction(entry.id);
				break;
			}
		}
	}

	/**
	 * Builds a fresh array on each call from the selected entries only, so its positions line up
	 * with those of the dialog built from it.
	 */
	private String[] editActionLabels() {
		ArrayList<String> labels = new ArrayList<String>();

		for (ItemEntry entry : editActions) {
			if (entry.selected) {
				labels.add(entry.label);
			}
		}

		return labels.toArray(new String[labels.size()]);
	}

	/**
	 * Same label-to-entry mapping as onEditActionSelected, applied to the More list.
	 */
	protected void onMoreActionSelected(int chosen) {
		String choice = moreActionLabels()[chosen];
		
		for (ItemEntry entry : moreActions) {
			if (entry.label.equalsIgnoreCase(choice)) {
				handleMenuAction(entry.id);
				break;
			}
		}
	}

	private String[] moreActionLabels() {
		ArrayList<String> labels = new ArrayList<String>();

		for (ItemEntry entry : moreActions) {
			if (entry.selected) {
				labels.add(entry.label);
			}
		}

		return labels.toArray(new String[labels.size()]);
	}

	/**
	 * Shared dispatcher for the action bar items and both action dialogs. An id with no matching
	 * case does nothing.
	 */
	private void handleMenuAction(int selectedId) {
		
		switch (selectedId) {
			case 1:
				AppUtils.openProductEdit(this, recordId);
				break;
			case 7:
				AppUtils.openCustomValueList(this, recordId, "item", 4);
				break;
			case 5:
				showDialog(10);
				break;
			case 8:
				AppUtils.openNoteEdit(this,
                        recordId, "item", 1);
				break;
			case 2:
				showDialog(4);
				break;
			// A copy with an id greater than 0 is opened in its own view; 0 or less is reported as
			// a failure.
			case 3: {
				long saleId = dataManager.copyItem(
						recordId, company.getUserId());
				
				if (saleId > 0) {
					AppUtils.showToast(this, getString(R.string.item_copy_success_msg));
					
					AppUtils.openProductView(this, saleId);
				} else {
					AppUtils.showToast(this, getString(R.string.item_copy_failed_msg));
				}
				break;
			}
			// The first vendor row returned for the item becomes the supplier. With no vendor
			// rows, supplierId stays 0 and an empty purchase order opens instead.
			case 6: {
				Cursor c = dataManager.queryVendorsForItem(recordId);
				
				long supplierId = 0;
				
				if (c.moveToFirst()) {
					supplierId = AppUtils.getLongColumn(c, "_id");
				}
				c.close();
				
				if (supplierId > 0) {
	    			AppUtils.openPurchaseOrderForVendor(this, supplierId);
				} else {
					AppUtils.openPurchaseOrder(this);
				}
				break;
			}
		}
	}
	
	/**
	 * Sets the stored quantity to the given value rather than adding it, then reloads and reports
	 * the result in the same way as addQuantity.
	 */
	private void resetQuantity(long companyId, double quantity) {
		
		boolean success = dataManager.updateItemQuantity(companyId,
                recordId, quantity);

		reloadItem();
		String msg = getString(R.string.item_quantity_reset_success_msg, quantity);
		
		if (!success) {
			msg = getString(R.string.item_quantity_reset_failed_msg);
		}
		
		AppUtils.showToast(this, msg);
	}
	
	/**
	 * Stores the new path, or null to remove the picture, and then redraws with the caches
	 * cleared.
	 */
	private void saveImage(String savedImageUri) {
		dataManager.updateItemPicture(recordId, savedImageUri);
			
		loadPicture(savedImageUri, true);
	}

    /**
     * Does nothing when pictures are disabled. With reloadImages true, both image caches are
     * emptied first, because the item's photo file keeps the same name when its contents change.
     * The second image view may be missing from the layout, hence its null checks.
     */
    private void loadPicture(String uriString, boolean reloadImages) {
		if (useItemPictures) {
			try {
				ImageView img1Imageview = (ImageView) findViewById(R.id.img1);
				ImageView img2Imageview = (ImageView) findViewById(R.id.img2);
				if (AppUtils.isNotBlank(uriString)) {
					imageUri = uriString;
					if (reloadImages) {
						imageLoader.clearMemoryCache();
						imageLoader.clearDiskCache();
					}
					imageLoader.displayImage(uriString, img1Imageview);
					if (img2Imageview != null) {
						imageLoader.displayImage(uriString, img2Imageview);
					}
				} else {
					img1Imageview.setImageDrawable(null);
					if (img2Imageview != null) {
						img2Imageview.setImageDrawable(null);
					}
				}

				// The picture row shows the path text and is hidden when the path is blank.
				TextView txtPicture = (TextView) findViewById(R.id.itemview_picture);
				txtPicture.setText(AppUtils.trimOrEmpty(uriString));
				AppUtils.setViewVisible(this, R.id.itemview_picturerow, AppUtils.isNotBlank(uriString));
			} catch (Exception ex) {
				Log.e(ProductViewActivity.class.getSimpleName(), ex.getMessage());
			}
		}
	}
}
