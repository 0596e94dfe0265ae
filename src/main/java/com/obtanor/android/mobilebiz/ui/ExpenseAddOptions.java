/*
 * Collects an expense's item, cost, grouping and submitted flag from a form and returns them to
 * the calling activity as result extras. The item field carries two view tags, the id and the name
 * of the item last chosen from the suggestion list, the picker activity or the remembered
 * preference. Typed text that no longer matches that name is treated as a new item: a "new" label
 * appears and the result carries item id 0. The last picked item and the group checkbox state are
 * stored in shared preferences under keys suffixed with the company's user id, so onCreate can
 * restore them next time.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.adapter.ItemSuggestionAdapter;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.pickers.PickerItemActivity;

public class ExpenseAddOptions extends BaseActivity_ {
	
	/**
	 * Request code that onActivityResult matches to recognise results coming back from the item
	 * picker.
	 */
	private static final int REQUEST_PICK_ITEM = 1;
	
	/**
	 * Holds tag_id (a Long item id, 0 for none) and tag_name (the chosen item's name); both
	 * updateNewLabelVisibility and saveExpense compare the typed text against these tags.
	 */
	private AutoCompleteTextView itemField;
	private TextView newLabelView;
	
	/**
	 * Show the new-item label, if appropriate.
	 * Don't show it if the currently entered item name matches
	 * the item selected from the list, or if the entered name is blank.
	 * Do show it if user selected a name, then added a character.
	 */
	private void updateNewLabelVisibility() {
		boolean namesMatch = false;
		Long selectedItemId = (Long)itemField.getTag(R.id.tag_id);
		String selectedName = (String)itemField.getTag(R.id.tag_name);
		selectedName = AppUtils.trimOrEmpty(selectedName);
		String enteredName = itemField.getText().toString();
		// Example: tag id 12 with tag name "Fuel" and entered text " fuel " match after trimming
		// and case folding, so the label hides; typing "Fuels" shows it. With id 0 any non-blank
		// text counts as new.
		if (selectedItemId != null && selectedItemId != 0 &&
				enteredName.trim().equalsIgnoreCase(selectedName.trim())) {
			namesMatch = true;
		}
		boolean newName = !namesMatch && !AppUtils.isBlank(enteredName);
		newLabelView.setVisibility(newName ? View.VISIBLE : View.GONE);
	}
	
	protected void saveExpense() {
		EditText expItemField = (EditText)findViewById(R.id.expense_item);
		EditText expCostField = (EditText)findViewById(R.id.expense_cost);
		CheckBox expGroupCheck = (CheckBox)findViewById(R.id.expense_group);
		CheckBox expSubmittedCheck = (CheckBox)findViewById(R.id.expense_mark_submitted);		
		
		// onCreate sets this tag before the save button can be clicked, and later updates always
		// store a Long.
		long expItemId = (Long)expItemField.getTag(R.id.tag_id);
		String tagName = (String)expItemField.getTag(R.id.tag_name);
		if (tagName != null) {
			tagName = tagName.trim();
		} else {
			tagName = "";
		}
		String expName = expItemField.getText().toString();
		// A blank name is rejected only when no item id is held; with a held id and blank text,
		// the id is kept and an empty name is returned.
		if (expItemId == 0 && AppUtils.isBlank(expName)) {
			showAlert("Please enter an item name");
			return;
		}
		// Text edited away from the selected name means a new item, so the id is cleared and the
		// caller receives id 0 with the typed name.
		if (AppUtils.isNotBlank(expName) && !expName.trim().equalsIgnoreCase(tagName)) {
			expItemId = 0;
		}
		
		double expCost = 0.0;
		String expCostStr = expCostField.getText().toString();
		// A blank cost stays 0.0; text that Double.valueOf cannot parse, such as "12,50", shows an
		// alert and returns without finishing.
		if (AppUtils.isNotBlank(expCostStr)) {
			try {
				expCost = Double.valueOf(expCostStr);
			} catch (NumberFormatException e) {
				showAlert("Please enter a valid cost");
				return;
			}
		}
		boolean expGroup = expGroupCheck.isChecked();
		boolean expSubmitted = expSubmittedCheck.isChecked();
		
		// The result is set only on a successful save, so Cancel or Back finishes with the
		// platform's default cancelled result.
		Intent data = new Intent();
		data.putExtra("itemid", expItemId);
		data.putExtra("itemname", expName);
		data.putExtra("group", expGroup);
		data.putExtra("cost", expCost);
		data.putExtra("submitted", expSubmitted);
		setResult(RESULT_OK, data);
		finish();
	}
	
	protected void pickItem() {
		Intent i = new Intent(this, PickerItemActivity.class);
		startActivityForResult(i, REQUEST_PICK_ITEM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_ITEM) {
				// A missing extra defaults to 0, which updateNewLabelVisibility treats as no
				// selection.
				Long selectedId = data.getLongExtra("selectedId", 0);
				String selectedName = data.getStringExtra("selectedName");
				itemField.setText(selectedName);
				itemField.setSelection(itemField.getText().length());
				itemField.setTag(R.id.tag_id, selectedId);
				itemField.setTag(R.id.tag_name, selectedName);
				// Remembers the picked id so the next opening of this screen pre-fills it.
				saveOptions(company, preferences, selectedId);
				updateNewLabelVisibility();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the window and views
		// are built with it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		String tranNumber = getIntent().getStringExtra("tranid");
		actionBar.setSubtitle(tranNumber);
		setTitle("Add Expense");
		setContentView(R.layout.activity_expense_add_options);
		
		View btnSave = findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveExpense();
			}
		});
		
		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		newLabelView = (TextView)findViewById(R.id.expense_new_label);

		Context mContext = getActionBar().getThemedContext();
		
		itemField = (AutoCompleteTextView)findViewById(R.id.expense_item);
		itemField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
                // The displayed name comes from the "itemid" column of the clicked suggestion row,
                // while the adapter's row id becomes tag_id; since the tag name equals the
                // inserted text, the new label hides.
                String name = AppUtils.getStringColumn((Cursor)itemField.getAdapter().getItem(position), "itemid");
				itemField.setTag(R.id.tag_id, id);
				itemField.setTag(R.id.tag_name, name);
				itemField.setSelection(itemField.getText().length());
				updateNewLabelVisibility();
			}
		});
		itemField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateNewLabelVisibility();
			}
		});
		itemField.setAdapter(ItemSuggestionAdapter.create(mContext, company, session));
		// Suggestions start after the first typed character.
		itemField.setThreshold(1);
		
		// A stored id above 0 is looked up; only when a details row exists is the field filled
		// from its "itemid" column, otherwise the text stays empty.
		Long itemId = preferences.getLong(settingKey("exitem", company), 0);
		if (itemId != null && itemId > 0) {
			Cursor itemCursor = session.getItemDetails(itemId, company.getUserId());
			if (itemCursor.moveToFirst()) {
				itemId = AppUtils.getLongColumn(itemCursor, "_id");
				itemField.setText(AppUtils.getStringColumn(itemCursor, "itemid"));
			}
		}
		itemField.setTag(R.id.tag_id, itemId);
		// Setting the tag name to the restored text keeps the new label hidden for a remembered
		// item.
		itemField.setTag(R.id.tag_name, itemField.getText().toString());
		updateNewLabelVisibility();
		
		// Remember the current item choice.
		preferences.edit().putLong(settingKey("exitem", company), itemId).commit();
		
		View itemBtn = findViewById(R.id.btn_expense_item);
		itemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickItem();
			}
		});
		
		// Grouping defaults to true when nothing is stored; each click writes the new state at
		// once.
		boolean groupExpenses = preferences.getBoolean(settingKey("exgrp", company), true);
		CheckBox groupCheck = (CheckBox)findViewById(R.id.expense_group);
		groupCheck.setChecked(groupExpenses);
		groupCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox groupCheckBox = (CheckBox)v;
				preferences.edit().putBoolean(settingKey("exgrp", company), groupCheckBox.isChecked()).commit();
			}
		});
		
	}
	
	
    /**
     * Example: setting "exitem" with user id 42 gives "exitem_42", keeping each company's
     * remembered choices separate.
     */
    public static String settingKey(String setting, CompanySettings company) {
        return setting + "_" + company.getUserId();
    }
    
    public static void saveOptions(CompanySettings company, SharedPreferences preferences, Long itemId) {
    	saveOptions(company, preferences, itemId, null);
    }
    
    /**
     * A null argument leaves the matching preference untouched; the three-argument call from the
     * shorter overload updates only the item.
     */
    public static void saveOptions(CompanySettings company, SharedPreferences preferences, Long itemId, Boolean isGroup) {
		// Update any "remembered" options.
		if (itemId != null) {
			preferences.edit().putLong(settingKey("exitem", company), itemId).commit();
		}
		if (isGroup != null) {
			preferences.edit().putBoolean(settingKey("exgrp", company), isGroup).commit();
		}
    }
}
