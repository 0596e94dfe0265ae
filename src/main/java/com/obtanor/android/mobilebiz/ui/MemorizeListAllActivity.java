/*
 * Shows one tab's list of recurring-transaction data for an optional from/to date range, in one of
 * two modes set by the mode extra. In schedule mode it queries memorized transactions and binds
 * them with createMemorizedAdapter. In this mode a tap opens an options dialog: create a
 * transaction now, edit the schedule, or open its referenced transaction. In created mode ("tnx")
 * it queries the memorize log, binds with createTransactionAdapter, and a tap opens that document
 * directly. selectedId carries the tapped row from the tap through the dialogs into
 * createSelectedTransaction, and it is saved across recreation.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.util.Calendar;
import java.util.Date;

public class MemorizeListAllActivity extends BaseSearchableListActivity {

	/**
	 * Row id of the last tapped item; the options and confirmation dialogs act on it after they
	 * close, so it is saved in onSaveInstanceState.
	 */
	long selectedId;
	/**
	 * Both dates stay null when the intent has no extras, as for the all tab, and are handed to
	 * the session queries as they are.
	 */
	private Date fromDate;
	private Date toDate;
	private boolean createdMode;

	/*-- overriding methods --*/

	/**
	 * Create an adapter for the memorized transaction cursor.
	 */
	private SimpleCursorAdapter createMemorizedAdapter() {
		// Six column names face five view ids; the binder reads every value it shows by column
		// name rather than through columnIndex, so text5 shows lastcreated.
		String[] from = new String[] { "mem_name",
				"tranid", "tranamount",
				"mem_nextdate", "mem_action",
				"lastcreated" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4,
				R.id.text5 };

		SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.row_memorized_item, cursor, from, to);

		simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			// Called once for each view of each row, so the row-wide styling below is reapplied on
			// every call. Returning true marks the view as bound; returning false lets
			// SimpleCursorAdapter set the paired column's text, which is how text1 gets mem_name.
			public boolean setViewValue(View view, Cursor c, int columnIndex) {

				int viewId = view.getId();
				int remindType = AppUtils.getIntColumn(c,
						"mem_action");
				int freq = AppUtils.getIntColumn(c, "mem_freq");
				String transType = AppUtils.getStringColumn(c,
						"trantype");
				Calendar nextDate = AppUtils.getDateCalendarColumn(c,
						"mem_nextdate");
				Calendar lastCreatedDate = AppUtils.getDateCalendarColumn(c,
						"lastcreated");
				Calendar today = Calendar.getInstance();
				// Truncated to the start of the day so the red-date comparison below works against
				// today's midnight.
				AppUtils.truncateCalendarToDay(today);

				// hide the dates row when freq is 1
				View rootView = findRowView(view);
				// The row root is found by walking up from whichever view is being bound, so the
				// dates row and text4 can be styled from any call.
				if (rootView != null) {
					View datesRow = rootView.findViewById(R.id.mem_dates_row);
					if (datesRow != null) {
						datesRow.setVisibility(freq == 1 ? View.GONE : View.VISIBLE);
					}
					// set the next date in red if <= today
					TextView nextDateView = (TextView) rootView
							.findViewById(R.id.text4);
					if (nextDateView != null) {
						// The first call stores the view's original colors in its tag, so a
						// recycled row that was shown red can be set back to them.
						if (nextDateView.getTag() == null) {
							nextDateView.setTag(nextDateView.getTextColors());
						}
						// Red only when freq is not 1 and the next date is at or before today's
						// midnight: with today at the 10th, next dates on the 9th or at the 10th
						// 00:00 are red, the 11th is not.
						if (freq != 1
								&& nextDate != null && !today.before(nextDate)) {
							nextDateView.setTextColor(Color.RED);
						} else {
							nextDateView.setTextColor((ColorStateList) nextDateView.getTag());
						}
					}
				}

				if (viewId == R.id.text3) {
					double tranAmt = c.getDouble(c
							.getColumnIndex("tranamount"));
					((TextView) view).setText(decimalFormat.format(tranAmt));
					return true;
				}

				// text2 shows the reminder label and the frequency label joined by " : ".
				if (viewId == R.id.text2) {
					// set transaction type and frequency
					AppUtils.getTransactionLabel(
							MemorizeListAllActivity.this, transType);
					String reminderLbl = AppUtils.getReminderLabel(MemorizeListAllActivity.this, remindType);
					String freqLbl = AppUtils.getFrequencyLabel(
							MemorizeListAllActivity.this, freq);
					((TextView) view).setText(reminderLbl + " : " + freqLbl);
					return true;
				}

				// With a null next date this check fails and the method returns false, leaving the
				// default binding for text4.
				if (viewId == R.id.text4 && nextDate != null) {
					String dateAsString = AppUtils.formatDate(company, nextDate.getTime());
					((TextView) view).setText(dateAsString);
					return true;
				}

				// text5 either shows the formatted last-created date or hides its whole parent
				// layout.
				if (viewId == R.id.text5) {
					if (lastCreatedDate != null) {
						String dateAsString = AppUtils.formatDate(company, lastCreatedDate.getTime());
						((TextView) view).setText(dateAsString);
					} else {
						// last created date is null, hide the header and the date
						((LinearLayout) view.getParent()).setVisibility(View.GONE);
					}
					return true;
				}

				return false;
			}
		});
		return simpleCursorAdapter;
	}

	/**
	 * Climbs parents until the next parent is a ListView or not a View at all, returning the list
	 * item's root; a view without a parent is returned as is.
	 */
	private static View findRowView(View view) {
		View row = view;
		while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private SimpleCursorAdapter createTransactionAdapter() {
		// text1 is left to the default binding, which shows entityid.
		String[] from = new String[] { "entityid",
				"tranid", "tranamount",
				"trandate", "tranduedate",
				"trantype" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4,
				R.id.text5 };

		final Resources res = getResources();
		final Drawable grayRounded = res
				.getDrawable(R.drawable.rounded_gray);
		SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.row_5text, cursor, from, to);

		simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View v, Cursor c, int columnIndex) {
				int id = v.getId();
				String type = c.getString(c
						.getColumnIndex("trantype"));

				// bind transactions only
				if (type.equalsIgnoreCase("estimate")
						|| type.equalsIgnoreCase("salesorder")
						|| type.equalsIgnoreCase("invoice")
						|| type.equalsIgnoreCase("purchaseorder")
						|| type.equalsIgnoreCase("itemreceipt")
						|| type.equalsIgnoreCase("vendorbill")
						|| type.equalsIgnoreCase("cashsale")) {

					if (id == R.id.text3) {
						double tranAmt = c.getDouble(c
								.getColumnIndex("tranamount"));
						TextView amtText = (TextView) v;
						amtText.setText(decimalFormat.format(tranAmt));

						// apply background to processed transactions
						boolean processed = AppUtils.getBooleanColumn(c,
								"tranprocessed");
						// Both branches set background and text color so a recycled row does not
						// keep the processed styling.
						if (processed) {
							v.setBackgroundDrawable(grayRounded);
							amtText.setTextColor(Color.WHITE);
						} else {
							v.setBackgroundDrawable(null);
							amtText.setTextColor(Color.BLACK);
							amtText.setTextSize(16.0f);
						}

						return true;
					} else if (id == R.id.text2) {
						// text2 shows "tranid - statusname", or the tranid alone for item
						// receipts.
						String status = c.getString(c
								.getColumnIndex("statusname"));
						String tranId = c.getString(c
								.getColumnIndex("tranid"));
						((TextView) v).setText(tranId
								+ (AppUtils.isItemReceipt(type) ? ""
										: " - " + status));
						return true;
					} else if (id == R.id.text4) {
						Calendar tranDate = AppUtils.getDateCalendarColumn(c,
								"trandate");
						// A null date skips this return and falls through to return false, so the
						// default binding shows the raw column value.
						if (tranDate != null) {
							String dateAsString = AppUtils.formatDate(company, tranDate
									.getTime());
							((TextView) v).setText(dateAsString);
							return true;
						}
					} else if (id == R.id.text5) {
						Calendar tranDate = AppUtils.getDateCalendarColumn(c,
								"tranduedate");
						if (tranDate != null) {
							String dateAsString = AppUtils.formatDate(company, tranDate
									.getTime());
							((TextView) v).setText(dateAsString);
							return true;
						}
					}
				}
				return false;
			}
		});
		return simpleCursorAdapter;
	}

	protected void createSelectedTransaction() {
		// The cursor is closed in finally, which also covers the early return when the transaction
		// limit is reached.
		Cursor c = null;
		try {
			c = session.queryMemorize(selectedId);
			if (c.moveToFirst()) {
				String refType = AppUtils.getStringColumn(c,
						"mem_reftype");
				// A memorized row without a reference type does nothing, and nothing is shown when
				// the limit is reached.
				if (AppUtils.isNotBlank(refType)) {
					if (SynchManager.isTransactionLimitReached(this)) {
						return;
					} else {
						// The schedule moves to its next date too, so Run today
						// does not create it again.
						long tranId = session.getTotalsForRecord(
								company, selectedId);
						// A positive id is taken as the new transaction and opened right away;
						// zero or less shows the failure toast.
						if (tranId > 0) {
							// the transaction was created successfully
							AppUtils.showToast(
									this,
									getString(R.string.recurr_create_trans_success_msg));
							AppUtils.openCustomerDocument(this, tranId);
						} else {
							// some error occurred
							AppUtils.showToast(this,
									getString(R.string.recurr_create_trans_failed_msg));
						}
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_memorize_list_common);

		// register for context menu
		registerForContextMenu(getListView());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// from and to arrive as serializable Date extras from the tab host; a mode of "tnx"
			// selects created mode.
			fromDate = (Date) extras.getSerializable("from");
			toDate = (Date) extras.getSerializable("to");
			createdMode = "tnx".equals(extras.getString("mode"));
		}

		if (savedInstanceState != null) {
			// Restoring selectedId lets a dialog reopened after recreation still act on the row
			// tapped before.
			selectedId = savedInstanceState.getLong("selectedId");
		}

		// inflate the list header
		inflateHeader(R.layout.row_countbox);

		initSearchBox();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case OPTIONS_DIALOG:
			builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.options_hdr)
					.setItems(R.array.list_recurring_act_options,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// The item position is passed to handleItemAction as is, so 0,
									// 1 and 2 follow the order of
									// R.array.list_recurring_act_options.
									handleItemAction(item);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// nothing to do
								}
							}).create();
		case CREATE_TRAN_DIALOG:
			builder = new AlertDialog.Builder(this);

			return builder
					.setMessage(R.string.recurr_create_trans_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									createSelectedTransaction();
								}
							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											// nothing to do
										}
									}).create();

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		selectedId = id;
		// In created mode the cursor row's _id is used as the document id; selectedId is still
		// recorded above.
		if (createdMode) {
			// if created trans, jump directly to trans detail screen
			Cursor c = (Cursor) l.getAdapter().getItem(position);
			AppUtils.openCustomerDocument(this,
					AppUtils.getLongColumn(c, "_id"));
		} else {
			showDialog(OPTIONS_DIALOG);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// remove the dialog to clear state
		if (id == CREATE_TRAN_DIALOG) {
			removeDialog(id);
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("selectedId", selectedId);
	}

	@Override
	protected Cursor queryAll() {
		// The mode picks the data source here and, through createAdapter, the binder; the two must
		// stay in step because each binder reads columns only its own query returns.
		return createdMode
				? session.getMemorizeLog(company, fromDate, toDate)
				: session.getMemorizedTransactions(company, fromDate, toDate);
	}

	/*-- support methods --*/

	private static final int OPTIONS_DIALOG = 1;
	private static final int CREATE_TRAN_DIALOG = 2;

	/**
	 * 0 asks for confirmation before createSelectedTransaction, 1 opens the schedule editor, 2
	 * opens the referenced transaction; the checks are independent but at most one can match.
	 */
	private void handleItemAction(int select) {
		if (select == 0) {
			showDialog(CREATE_TRAN_DIALOG);
		}

		if (select == 1) {
			AppUtils.openMemorizeEdit(this, selectedId, null);
		}

		if (select == 2) {
			// open the transaction detail
			long tranId = session.getMemorizedRefId(selectedId);
			// A reference id of zero or less opens nothing.
			if (tranId > 0)
				AppUtils.openCustomerDocument(this, tranId);
		}
	}

	@Override
	protected Cursor queryCursor(String filter) {
		// Runs the same mode-dependent query as queryAll.
		return createdMode
				? session.getMemorizeLog(company, fromDate, toDate)
				: session.getMemorizedTransactions(company, fromDate, toDate);
	}

	@Override
	protected SimpleCursorAdapter createAdapter() {
		// Must match queryAll: the transaction binder reads trantype, statusname and
		// tranprocessed, the memorized one mem_action, mem_freq and lastcreated.
		return createdMode ? createTransactionAdapter() : createMemorizedAdapter();
	}
}
