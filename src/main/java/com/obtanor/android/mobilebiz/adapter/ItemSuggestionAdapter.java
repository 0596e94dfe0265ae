package com.obtanor.android.mobilebiz.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

/**
 * Suggests items for the current user. Both the dropdown text and the text put into the field come
 * from the "itemid" column.
 */
public class ItemSuggestionAdapter extends CursorAdapter implements Filterable {

	String displayColumn = "itemid";	//Default column shown in the list
	CompanySettings settings;
	BizDatabase queryHelper;

	/**
	 * Use this factory. The constructor leaves settings and queryHelper unset, and every filter
	 * query reads both.
	 */
	public static ItemSuggestionAdapter create(Context context,
											   CompanySettings settings,
											   BizDatabase queryHelper) {
		// An empty name loads the unfiltered list before the user types anything.
		Cursor initData = queryHelper.queryEntitiesByName(settings.getUserId(), "");
		ItemSuggestionAdapter itemAdapter = new ItemSuggestionAdapter(context, initData);
		itemAdapter.settings = settings;
		itemAdapter.queryHelper = queryHelper;
		return itemAdapter;
	}

	/**
	 * Provide the cursor for the list view.
	 */
	private ItemSuggestionAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		// A null constraint, such as cleared input, runs the same empty-name query as the initial
		// list.
		return queryHelper.queryEntitiesByName(settings.getUserId(), constraint != null ? constraint.toString() : "");
	}

	@Override
	/**
	 * Text put into the input field when a suggestion is chosen.
	 */
	public String convertToString(Cursor cursor) {
		return AppUtils.getStringColumn(cursor, displayColumn);
	}

	@Override
	/**
	 * This methods gets called each time the
	 * adapter gets a display cursor and wants
	 * to put its data into a view.
	 *
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view;
		// The tag keeps _id as a String, while getItemId reads the same column as a long.
		textView.setText(AppUtils.getStringColumn(cursor, displayColumn));
		//Keep the internal id as the tag
		textView.setTag(AppUtils.getStringColumn(cursor, "_id"));
	}

	@Override
	public long getItemId(int position) {
		// This moves the adapter's own cursor to the position as a side effect.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return AppUtils.getLongColumn(cursor, "_id");
	}

	@Override
	/**
	 * Creates the view for each element.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final TextView textView = (TextView) inflater.inflate(R.layout.simple_dropdown_item_1, parent, false);
		textView.setText(AppUtils.getStringColumn(cursor, displayColumn));
		//Keep the internal id as the tag
		textView.setTag(AppUtils.getStringColumn(cursor, "_id"));
		return textView;
	}
}
