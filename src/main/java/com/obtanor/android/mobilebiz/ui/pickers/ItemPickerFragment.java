/*
 * Shows a searchable list of items grouped under sticky headers and hands the tapped item back to
 * the calling activity. Each edit to the search text, and each resume, runs reloadItems. It
 * queries the inherited dataManager off the main thread and swaps a fresh ItemPickerAdapter into
 * the list. The adapter shows the cursor's itemid column on each row and groups rows by their name
 * column. A tap reads the row's itemid and _ID, sets them as the activity result and finishes the
 * host activity.
 */
package com.obtanor.android.mobilebiz.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ItemPickerFragment extends BaseFormFragment implements
		AdapterView.OnItemClickListener {

	private StickyListHeadersListView listView;
	private EditText searchField;

	/**
	 * Binds rows and headers from the cursor the adapter currently holds; the header methods move
	 * that cursor to the requested position and read it only when the move succeeds.
	 */
	public class ItemPickerAdapter extends CursorAdapter implements StickyListHeadersAdapter {
		public ItemPickerAdapter(Context context, Cursor c) {
			super(context, c);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String itemname = AppUtils.getStringColumn(cursor, "itemid");
			TextView textView = (TextView) view.findViewById(R.id.text1);
			textView.setText(itemname);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View v = inflater.inflate(R.layout.list_picker_item, null);
			return v;
		}

		/**
		 * A new header view is inflated on every call. Its label is the row's name column, left
		 * empty when the position lies outside the cursor.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(ItemPickerFragment.this.getContext());
			View v2 = inflater.inflate(R.layout.list_picker_item_header, null);
			TextView textView = (TextView) v2.findViewById(R.id.text1);
			Cursor cursor = getCursor();
			if(cursor.moveToPosition(position)){
				textView.setText(AppUtils.getStringColumn(cursor, "name"));
			}
			return v2;
		}
		@Override
		public long getHeaderId(int position) {
			Cursor cursor = getCursor();
			long headerId = 0;
			if(cursor.moveToPosition(position)){
				String itemnameLabel = AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "name"));
				if(!AppUtils.isNotBlank(itemnameLabel))
					itemnameLabel = "";
				headerId = itemnameLabel.hashCode();
			}
			return headerId;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_item_list, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText("Items");
		// Setup search field function
		searchField = (EditText) v.findViewById(R.id.search);
		// Every edit to the search field starts a new query. afterTextChanged suffices because
		// reloadItems reads the whole current text from the field itself.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				reloadItems();
			}
		});
		// Setup component references
		listView = (StickyListHeadersListView) v.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAreHeadersSticky(true);
		listView.setDrawingListUnderStickyHeader(false);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item at a position is its cursor moved to that row, so the columns read next
		// belong to the tapped item.
		Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
		String itemname = AppUtils.getStringColumn(cursor, "itemid");
		long itemid = AppUtils.getLongColumn(cursor, BaseColumns._ID);
		Intent returnIntent = new Intent();
		// selectedName carries the itemid column, the same text shown on the row, while selectedId
		// carries the row's _ID.
		returnIntent.putExtra("selectedName", itemname);
		returnIntent.putExtra("selectedId", itemid);
		this.getActivity().setResult(Activity.RESULT_OK, returnIntent);
		this.getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume performs the first load, since onCreateView only wires the
		// views, and refreshes the list when the screen comes back.
		this.reloadItems();
	}

	protected void reloadItems() {
		// The query runs in doInBackground. The cursor is kept in a field of the task so
		// onPostExecute, on the main thread, can give it to a new adapter.
		new AsyncTask<Void, Void, Boolean>() {
			private Cursor cursor;

			@Override
			protected Boolean doInBackground(Void... params) {
				String filterText = searchField.getText().toString();
				cursor = dataManager.getItemsByName(company.getUserId(),
						filterText, true);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				ItemPickerAdapter adapter = new ItemPickerAdapter(getActivity(),
						cursor);
				StickyListHeadersAdapter previous = listView.getAdapter();
				// The new adapter is installed before the old one's cursor is released, so the
				// list never points at a cursor that changeCursor(null) has closed.
				listView.setAdapter(adapter);
				if (previous instanceof CursorAdapter) {
					((CursorAdapter) previous).changeCursor(null);
				}
			}
		}.execute();
	}
}
