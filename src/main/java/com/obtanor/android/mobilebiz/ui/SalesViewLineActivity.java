/*
 * Shows the lines of one sales transaction as a list beneath a header that holds the transaction
 * totals, tax labels and the add-line and scan buttons. onCreate reads the transaction id and scan
 * mode from the launching intent, and onResume calls loadTransaction. loadTransaction fills the
 * header from the transaction row and then loadLines binds the line rows. Lines are added either
 * from the product picker, which runs on the background AddItemsTask, or from barcode results
 * resolved by lineHelper; both paths go through dataManager.repriceLines. Context menu actions
 * edit, move, remove or copy a line, and copy targets come back through onActivityResult.
 * transactionType and transactionStatus are set by loadTransaction and are read later by the
 * context menu and the button-visibility checks.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrefGroup;

import java.util.ArrayList;

/**
 * Relies on dataManager, company, preferences and numberFormat inherited from
 * BaseSimpleListActivity, which it uses for all queries, labels and number formatting.
 */
public class SalesViewLineActivity extends BaseSimpleListActivity {

	// activity request codes
	private static final int ACTIVITY_REQUEST_LINES = 1;
	private static final int ACTIVITY_REQUEST_COPYLINE = 2;
	private static final int ACTIVITY_REQUEST_COPYALLLINES = 3;
	/**
	 * Handled in onActivityResult, where lineHelper turns the returned intent into an item id and
	 * that item is added with lineHelper.quantity.
	 */
	private static final int ACTIVITY_REQUEST_BARCODE = 17328;
	private static final int ACTIVITY_REQUEST_MASTERFILE_BARCODE = 30295;

	// dialog ids
	private static final int DIALOG_BARCODE_NOTFOUND = 27554;
	/**
	 * Both dialog ids are built by lineHelper in onCreateDialog.
	 */
	private static final int DIALOG_LINE_QUANTITY = 27532;

	// context menu ids
	private static final int MENU_ID_EDIT_LINE = 1;
	/**
	 * All menu entries use group 0 and order 0, so they appear in the order onCreateContextMenu
	 * adds them.
	 */
	private static final int MENU_ID_COPY_LINE = 2;
	private static final int MENU_ID_COPY_LINE_TO = 3;
	private static final int MENU_ID_COPY_ALL_LINES_TO = 4;
	private static final int MENU_ID_REMOVE_LINE = 5;
	private static final int MENU_ID_MOVE_UP = 6;
	private static final int MENU_ID_MOVE_DOWN = 7;
	private static final int MENU_ID_ITEM_EDIT = 8;

	// global variables
	private Cursor transactionCursor;
	/**
	 * Stays -1 only when the launching intent has no extras; if there are extras but no
	 * "transaction" key, Bundle.getLong yields 0.
	 */
	private long transactionId = -1;
	private String transactionType;
	/**
	 * Set by the copy-to menu action and read by copyLineTo when the picked target returns. It is
	 * saved in onSaveInstanceState so it survives recreation of the activity while the picker is
	 * open.
	 */
	private long selectedLineId;
	/**
	 * Inflated once in onCreate; loadTransaction writes totals, column captions and button
	 * visibility into it on every resume.
	 */
	private View headerView;
	/**
	 * Compared against the EXCLUDED_STATUSES ids to decide whether editing actions and buttons are
	 * offered.
	 */
	private int transactionStatus;
	private boolean scanMode, taxInclusive;
	/**
	 * Owns the scan dialog, the quantity and not-found dialogs, and the scanned quantity used by
	 * addItem.
	 */
	private BarcodeScanner lineHelper;

	// load transaction lines from table
	private void loadLines() {
		// get transaction lines
		Cursor linesCursor = dataManager.getTransactionLines(transactionId,
				company.getUserId());
		// Every loadLines call (each resume and each move) makes a new cursor, and handing it to
		// the activity ties its lifecycle to the activity's.
		startManagingCursor(linesCursor);

		// set visibility to hide list header (Subtitle Text Row w/ column
		// labels) if there are no rows in table.
		AppUtils.setViewVisible(this, R.id.subtitle_text_row,
				linesCursor.getCount() > 0);

		// which columns from cursor to display
		String[] from = new String[] { "itemid", "grossamt", "quantity",
				"memo" };

		// create an Adapter binding to views we want fill
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.list_item_transactionline, linesCursor, from,
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 });

		// set view binder so we can have customized binding to views:
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Returning true means the view was set here; returning false lets SimpleCursorAdapter
			// bind the column text itself. For example, an item type 4 line shows its formatted
			// gross amount but a blank quantity, while a type 5 line shows neither. text1 and
			// text4 always fall through to default binding.
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// int columnIndex - not used, use cursor to get values
				int itemType = cursor.getInt(cursor
						.getColumnIndex("itemtype"));

				if (view.getId() == R.id.text2) {
					if (itemType != 5) {
						// get gross amount in cursor
						double grossAmount = cursor.getDouble(cursor
								.getColumnIndex("grossamt"));
						((TextView) view).setText(numberFormat
								.format(grossAmount));
					} else // item type 5 shows no amount
					{
						((TextView) view).setText("");
					}
					return true;
				}
				else if (view.getId() == R.id.text3) {
					// item types 4, 3 and 5 show no quantity
					if (itemType == 4
							|| itemType == 3
							|| itemType == 5) {
						((TextView) view).setText("");
						return true;
					} else {
						return false;
					}

				}
				else {
					return false;
				}
			}
		});

		// now set adapter for this list view
		setListAdapter(adapter);

	} // end of loadLines()

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Cases that add items return early. All other paths break out of the switch and reach the
		// super call.
		switch (requestCode) {
		case ACTIVITY_REQUEST_LINES:
			if (resultCode == RESULT_OK && intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// A multi-select result under "items" is checked before a single "item"
					// result, so it wins if both are present.
					if (bundle.containsKey("items")) {
						// result through adding line to product
						ArrayList<String> productIds = bundle
								.getStringArrayList("items");
						if (productIds != null && !productIds.isEmpty()) {
							Double quantity = bundle.getDouble("itemqty");
							if (quantity == null) {
								quantity = 1.0;
							}
							// Adding happens on AddItemsTask, which reopens the customer document
							// when it finishes.
							addItems(productIds, quantity);
							return;
						}
					}
					if (bundle.containsKey("item")) {
						// result through scan item button
						Long itemId = bundle.getLong("item");
						if (itemId != null) {
							// A single item opens the new-line screen for that item instead of
							// adding it directly, so the user can set line details there.
							AppUtils.openNewTransactionLine(this, transactionId,
									itemId);
							return;
						}
					}
				}
			}
			break;
		case ACTIVITY_REQUEST_BARCODE:
			if (resultCode == RESULT_OK) {
				// A positive id means the scanned barcode matched an item; otherwise nothing is
				// added.
				long itemId = lineHelper.getItemIdFromResult(resultCode, intent);
				if (itemId > 0) {
					addItem(itemId, lineHelper.quantity);
				}
			}
			break;
		case ACTIVITY_REQUEST_MASTERFILE_BARCODE:
			if (resultCode == RESULT_OK) {
				long itemId = lineHelper.handleLookupResult(resultCode, intent);
				if (itemId > 0) {
					addItem(itemId, lineHelper.quantity);
				}
			}
			break;
		case ACTIVITY_REQUEST_COPYLINE:
			if (resultCode == RESULT_OK && intent != null) {
				// The picker returns the target id in "transaction"; a missing extra gives 0,
				// which copyLineTo ignores.
				long docId = intent.getLongExtra("transaction", 0);
				copyLineTo(docId);
			}
			break;
		case ACTIVITY_REQUEST_COPYALLLINES:
			if (resultCode == RESULT_OK && intent != null) {
				long docId = intent.getLongExtra("transaction", 0);
				copyAllLinesTo(docId);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Opens the product list for picking with multi-select, and the chosen ids come back under
	 * ACTIVITY_REQUEST_LINES.
	 */
	public void onAddLineClick(View v) {// show list of items to add as line
		Intent i = new Intent(this, ProductsActivity.class);
		// action - display Product Master File in retrieval mode
		i.putExtra("action", 5);
		i.putExtra("allowMultiSelect", true);
		startActivityForResult(i, ACTIVITY_REQUEST_LINES);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the cursor row id of the line and is used for every data operation; only the
		// edit screen also receives the list position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int pos = info.position - 1; // adjust pos to ignore the first entry
										// (column labels) in the list
		switch (item.getItemId()) {
		case MENU_ID_EDIT_LINE:
			// edit line
			AppUtils.openSalesLineEdit(this, transactionId, info.id, pos);
			return true;
		case MENU_ID_COPY_LINE:
			// copy line
			AppUtils.openSalesLineView(this, transactionId, info.id);
			return true;
		case MENU_ID_COPY_LINE_TO:
			// Kept in a field because the copy happens later, in onActivityResult, after the
			// target transaction is picked.
			selectedLineId = info.id;
			// pick the transaction to copy the line to
			Cursor cursor = AppUtils.buildTransactionLinesQuery(dataManager,
					company.getUserId(), transactionId);
			AppUtils.openSalesPick(this, cursor,
					ACTIVITY_REQUEST_COPYLINE);
			return true;
		case MENU_ID_COPY_ALL_LINES_TO:
			selectedLineId = info.id;
			// pick the transaction to copy all lines to
			Cursor cursorAll = AppUtils.buildTransactionLinesQuery(dataManager,
					company.getUserId(), transactionId);
			AppUtils.openSalesPick(this, cursorAll,
					ACTIVITY_REQUEST_COPYALLLINES);
			return true;
		case MENU_ID_REMOVE_LINE:
			// delete (remove) line
			dataManager.deleteTransactionLine(info.id, transactionType, company);
			// After a delete the document is reopened and this screen is finished, instead of
			// reloading the list here.
			AppUtils.openCustomerDocument(this, transactionId);
			finish();
			return true;
		case MENU_ID_MOVE_UP:
			// Moving changes the line order in the table, so loadLines requeries to show the new
			// order.
			dataManager.moveTransactionLine(company.getUserId(), transactionId, info.id,
					true);
			loadLines();
			return true;
		case MENU_ID_MOVE_DOWN:
			dataManager.moveTransactionLine(company.getUserId(), transactionId, info.id,
					false);
			loadLines();
			return true;
		case MENU_ID_ITEM_EDIT:
			// open the item of the selected line
			long lineItemMapId = dataManager.findItemId(info.id, company);
			if (lineItemMapId > 0) {
				AppUtils.openProductView(this, lineItemMapId);
			}

			return true;
		}
		// Unknown ids are also reported as handled.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_transactionlines);

		// Created before the extras are read, because scan mode calls showScanDialog on it below
		// and onCreateDialog depends on it.
		lineHelper = new BarcodeScanner(this, dataManager, company);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			transactionId = extras.getLong("transaction");
			scanMode = extras.getBoolean("scanmode", false);
		}
		if (savedInstanceState != null) {
			selectedLineId = savedInstanceState
					.getLong("selectedLine");
		}

		// create Context Menu
		registerForContextMenu(getListView());

		// The header takes list position 0, so line rows start at position 1; this is why
		// onContextItemSelected subtracts one.
		headerView = addListHeader(R.layout.row_new_action_transactionline);

		// In scan mode the "sales_scanitem_btn" preference is forced on, so updateButtonVisibility
		// will show the scan button if "use_barcodes" is also on. The scan dialog then opens right
		// away.
		if (scanMode) {
			// ensure button is there
			preferences.edit().putBoolean("sales_scanitem_btn", true)
					.commit();

			lineHelper.showScanDialog();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(getString(R.string.tnxline_action_line_no_title,
				info.position));

		// editing options only when the transaction status allows editing
		if (!dataManager.getStatusIdsByType(company.getUserId(),
				PrefGroup.EXCLUDED_STATUSES).contains(transactionStatus)) {
			menu.add(0, MENU_ID_EDIT_LINE, 0, R.string.action_edit_lbl);
			menu.add(0, MENU_ID_MOVE_UP, 0, R.string.tnxline_move_up_lbl);
			menu.add(0, MENU_ID_MOVE_DOWN, 0, R.string.tnxline_move_down_lbl);
			menu.add(0, MENU_ID_REMOVE_LINE, 0,
					R.string.tnxline_remove_line_lbl);
			menu.add(0, MENU_ID_COPY_LINE, 0, R.string.tnxline_copy_line_lbl);
		}
		// The status list is queried each time the menu opens. Copy-to, copy-all and go-to-item
		// are offered whatever the status.
		menu.add(0, MENU_ID_COPY_LINE_TO, 0, R.string.tnxline_copy_line_to_lbl);
		menu.add(0, MENU_ID_COPY_ALL_LINES_TO, 0,
				R.string.tnxline_copy_all_to_lbl);
		menu.add(0, MENU_ID_ITEM_EDIT, 0, R.string.tnxline_goto_item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LINE_QUANTITY:
			dialog = lineHelper.createQuantityDialog();
			break;
		case DIALOG_BARCODE_NOTFOUND:
			dialog = lineHelper.createNotFoundDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// bring up Edit Line screen for the selected line
		AppUtils.openSalesLineEdit(this, transactionId, id,
				position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means edits made on other screens show here on return.
		loadTransaction();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedLine", selectedLineId);
	}

	public void onScanClick(View v) {
		lineHelper.showScanDialog();
	}

	/**
	 * Adds one item synchronously on the UI thread by wrapping its id in a one-element list for
	 * repriceLines. The success message names the item by its "itemid" column, which stays empty
	 * if the item row is not found. Scanning resumes after both success and failure.
	 */
	private void addItem(long itemId, double quantity) {
		ArrayList<String> itemIds = new ArrayList<String>();
		String itemName = "";
		itemIds.add(String.valueOf(itemId));
		if (dataManager
				.repriceLines(company, transactionId, itemIds, quantity)) {
			Cursor cursor = dataManager.getItemDetails(itemId,
					company.getUserId());
			if (cursor.moveToFirst()) {
				itemName = AppUtils.getStringColumn(cursor, "itemid");
			}
			cursor.close();

			AppUtils.showCustomToast(this,
					getString(R.string.tnx_add_item_success_msg, itemName));
		} else {
			AppUtils.showCustomToast(this,
					getString(R.string.tnx_add_item_failed_msg));
		}
		lineHelper.resumeScanning();
	}

	private boolean isPurchaseOrder() {
		return "purchaseorder".equals(transactionType);
	}

	protected void loadTransaction() {
		// If the query gives null or no rows, the header keeps its previous values and no lines
		// are loaded.
		transactionCursor = dataManager.queryTransactionDetails(transactionId);

		if (transactionCursor != null && transactionCursor.getCount() > 0) {
			transactionType = AppUtils.getStringColumn(transactionCursor,
					"trantype");
			transactionStatus = transactionCursor
					.getInt(transactionCursor
							.getColumnIndex("transtatus"));

			// get sales header totals from Cursor
			double shiptotal = transactionCursor
					.getDouble(transactionCursor
							.getColumnIndex("transhipamt"));
			double discountTotal = transactionCursor
					.getDouble(transactionCursor
							.getColumnIndex("trandiscount"));
			double averageTaxTotal = transactionCursor
					.getDouble(transactionCursor
							.getColumnIndex("trantaxamt"));
			double averageTax2Total = transactionCursor
					.getDouble(transactionCursor
							.getColumnIndex("trantax2amt"));
			double salesTotal = transactionCursor.getDouble(transactionCursor
					.getColumnIndex("trangrossamt"));
			double total = transactionCursor.getDouble(transactionCursor
					.getColumnIndex("tranamount"));
			transactionStatus = transactionCursor
					.getInt(transactionCursor
							.getColumnIndex("transtatus"));
			// When true, both tax labels get the inclusive prefix below.
			taxInclusive = AppUtils.getBooleanColumn(transactionCursor,
					"trantaxinc");

			// set totals on UI
			((TextView) headerView.findViewById(R.id.tran_subtotal))
					.setText(numberFormat.format(AppUtils
							.roundToCents(salesTotal)));
			((TextView) headerView.findViewById(R.id.tran_discounttotal))
					.setText(numberFormat.format(AppUtils
							.roundToCents(discountTotal)));
			((TextView) headerView.findViewById(R.id.tran_taxtotal))
					.setText(numberFormat.format(AppUtils
							.roundToCents(averageTaxTotal)));
			((TextView) headerView.findViewById(R.id.tran_shiptotal))
					.setText(numberFormat.format(AppUtils
							.roundToCents(shiptotal)));
			((TextView) headerView.findViewById(R.id.tran_total))
					.setText(numberFormat.format(AppUtils.roundToCents(total)));

			((TextView) headerView.findViewById(R.id.text1))
					.setText(R.string.tnx_description_header);
			((TextView) headerView.findViewById(R.id.text2))
					.setText(R.string.tnx_gross_amt_header);
			((TextView) headerView.findViewById(R.id.text3))
					.setText(R.string.tnx_quantity_header);

			// set tax types
			// if trantaxtype present then use it otherwise check (boolean)
			// trantaxable
			String taxTypeCode = AppUtils.getStringColumn(transactionCursor,
					"trantaxtype");
			boolean transactionTaxable = AppUtils.getBooleanColumn(
					transactionCursor, "trantaxable");
			// When trantaxtype is blank, the boolean flag decides: taxable gives 2, not taxable
			// gives 1. A stored code such as 3 is read as an int and makes the tax2 row visible.
			int taxType;
			if (AppUtils.isNotBlank(taxTypeCode)) {
				taxType = AppUtils.getIntColumn(transactionCursor,
						"trantaxtype");
			} else {
				taxType = transactionTaxable ? 2 : 1;
			}

			// show tax2 only for tax types 3 and 4
			if (taxType == 3 || taxType == 4) {
				// This row is only ever set visible here; it becomes hidden again only in the
				// purchase-order branch below.
				AppUtils.setViewVisible(this, R.id.tran_tax2total_row, true);
				((TextView) headerView.findViewById(R.id.tran_tax2total))
						.setText(numberFormat.format(AppUtils
								.roundToCents(averageTax2Total)));
			}

			TextView tax1Lbl = (TextView) headerView
					.findViewById(R.id.tran_taxtotal_lbl);
			TextView tax2Lbl = (TextView) headerView
					.findViewById(R.id.tran_tax2total_lbl);

			// Company labels depend on transaction type and tax type; blank ones fall back to the
			// generic tax1 and tax2 strings.
			String tax1 = company.getTaxLabel(transactionType, taxType);
			String tax2 = company.getTax2Label(transactionType, taxType);

			if (AppUtils.isBlank(tax1)) {
				tax1 = getString(R.string.tax1);
			}
			if (AppUtils.isBlank(tax2)) {
				tax2 = getString(R.string.tax2);
			}
			// For example, with a label of "GST" an inclusive transaction shows the inclusive
			// prefix, a space, "GST" and a colon.
			if (taxInclusive) {
				tax1 = getString(R.string.tnx_inc_label) + " " + tax1;
				tax2 = getString(R.string.tnx_inc_label) + " " + tax2;
			}
			tax1Lbl.setText(tax1 + ":");
			tax2Lbl.setText(tax2 + ":");

			// set view for Edit and Scan buttons
			updateButtonVisibility();

			// hide Tax rows and Ship row if Purchase Order
			if (isPurchaseOrder()) {
				// This runs after the tax2 row may have been shown, so for purchase orders all
				// tax, discount and ship rows end up hidden and blank spacer rows are shown in
				// their place.
				AppUtils.setViewVisible(this, R.id.tran_taxtotal_row, false);
				AppUtils.setViewVisible(this, R.id.tran_tax2total_row, false);
				AppUtils.setViewVisible(this, R.id.tran_discounttotal_row,
						false);
				AppUtils.setViewVisible(this, R.id.tran_shiptotal_row, false);
				AppUtils.setViewVisible(this, R.id.blank1, true);
				AppUtils.setViewVisible(this, R.id.blank2, true);
				AppUtils.setViewVisible(this, R.id.blank3, true);
			}
			// Lines are bound last, after transactionType and transactionStatus are known.
			loadLines();
		} // end first if cursor<> null etc.

	}

	/**
	 * When the status is excluded, both buttons keep whatever visibility they already had.
	 * Otherwise the edit button is shown unless "sales_showitem_btn" is false. The scan button
	 * needs both "sales_scanitem_btn" (default false) and "use_barcodes" (default true).
	 */
	public void updateButtonVisibility() {
		// buttons are only updated when the transaction status allows editing
		if (!dataManager.getStatusIdsByType(company.getUserId(),
				PrefGroup.EXCLUDED_STATUSES).contains(transactionStatus)) {
			boolean btnShown = preferences
					.getBoolean("sales_showitem_btn", true);
			boolean scanBtnShown = preferences.getBoolean(
					"sales_scanitem_btn", false);

			View editLineBtn = headerView.findViewById(R.id.tran_editlinebtn);
			editLineBtn.setVisibility(btnShown ? View.VISIBLE : View.GONE);
			boolean useBarcodes = preferences.getBoolean("use_barcodes",
					true);
			View scanLineBtn = headerView.findViewById(R.id.tran_scanlinebtn);
			scanLineBtn.setVisibility((scanBtnShown && useBarcodes) ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * AsyncTask to perform adding items in the background
	 */
	public class AddItemsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Product ids as strings, passed directly to repriceLines.
		 */
		private ArrayList<String> items;
		private Double quantity;
		private ProgressDialog progressDialog;

		public AddItemsTask(ArrayList<String> productIds, Double quantity) {
			items = productIds;
			this.quantity = quantity;
		}

		/**
		 * Runs repriceLines off the main thread, and any exception is treated as a failed add.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;

			try {
				success = dataManager.repriceLines(company,
						transactionId, items, quantity);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		/**
		 * The progress dialog is shown only for a non-empty list and is cancelable. Creating it
		 * can throw if the activity is gone, so that is caught.
		 */
		@Override
		protected void onPreExecute() {
			if (!items.isEmpty()) {
				if (progressDialog == null) {
					try {
						progressDialog = ProgressDialog
								.show(SalesViewLineActivity.this, null,
										getString(R.string.tnx_added_selected_items_msg),
										true, true);
					} catch (Exception e) {
						// error if activity is destroyed
					}
				} else {
					progressDialog.show();
				}
			}
		}

		/**
		 * The dismiss is wrapped because the activity may have been destroyed while the task ran.
		 * On success the message includes the item count; for example, three ids give the success
		 * message with 3. The customer document is reopened whether or not the add succeeded.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// error if activity is destroyed
			}

			String msg = result ? getString(
					R.string.tnxline_add_line_items_success_msg, //
					items != null ? items.size() : 0) : //
					getString(R.string.tnxline_add_line_items_failed_msg);
			AppUtils.showToast(SalesViewLineActivity.this, msg);

			// return to transaction
			AppUtils.openCustomerDocument(SalesViewLineActivity.this,
					transactionId);
		}
	}

	/**
	 * An empty list starts no task. Each call builds a new AddItemsTask because an AsyncTask
	 * instance can run only once.
	 */
	private void addItems(ArrayList<String> productIds, Double quantity) {
		if (!productIds.isEmpty()) {
			new AddItemsTask(productIds, quantity).execute();
		}
	}

	/**
	 * A non-positive id does nothing and shows no message. The target must return a transaction
	 * row before addLinesForParent copies the lines of transactionId into it. On success the
	 * target document opens; in every other case the failure toast is shown.
	 */
	private void copyAllLinesTo(long docId) {
		if (docId > 0) {
			boolean success = false;

			// if document can be opened then copy all lines
			if (dataManager.queryTransactionDetails(docId).moveToFirst()) {
				if (dataManager.addLinesForParent(transactionId, docId, company)) {
					AppUtils
							.showToast(
									this,
									getString(R.string.tnx_copy_all_success_msg));

					// show the document that lines were copied to
					AppUtils.openCustomerDocument(this, docId, null, false);
					success = true;
				}
			}

			// inform user in case of error
			if (!success) {
				AppUtils.showToast(this,
						getString(R.string.tnx_copy_all_failed_msg));
			}
		}
	}

	/**
	 * Same flow as copyAllLinesTo, but only selectedLineId is copied, so that field must have been
	 * set by the copy-to menu action or restored from saved state.
	 */
	private void copyLineTo(long docId) {
		if (docId > 0) {
			boolean success = false;

			// if document can be opened then copy line
			if (dataManager.queryTransactionDetails(docId).moveToFirst()) {
				if (dataManager.addLineFromRecord(transactionId, selectedLineId, docId,
						company)) {
					AppUtils
							.showToast(
									this,
									getString(R.string.tnx_line_copy_success_msg));

					// show the document that lines were copied to
					AppUtils.openCustomerDocument(this, docId, null, false);
					success = true;
				}
			}

			// inform user in case of error
			if (!success) {
				AppUtils.showToast(this,
						getString(R.string.tnx_line_copy_failed_msg));
			}
		}
	}
}
