/*
 * Android screen where the user builds item report criteria: item type, category, tax code,
 * taxable and inactive flags, on-hand and available quantity comparisons, two sort fields with
 * direction, visible columns and a result limit. onCreate adds three action bar tabs, and each tab
 * shows one section of a single layout; setupViews then either restores every option list from the
 * saved bundle or builds the lists from resources, the database session and the launching Intent's
 * extras, and applies any serialized criteria. The OptionList fields are the shared state.
 * Dialogs, spinners and column checkboxes write selections into them, updateDisplays and
 * rebuildColumnRows draw them, and applyFilters reads them into an ItemReportFilter. The activity
 * finishes with RESULT_OK carrying either "reset" or "criteria" plus "save".
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;

/**
 * Acts as its own TabListener, so tab changes switch which filter section is visible without
 * swapping fragments.
 */
public class ItemFiltersActivity extends BaseActivity_ implements ActionBar.TabListener {

	/**
	 * Text views showing the joined labels of the multi-choice lists; the dialog OK buttons and
	 * updateDisplays write them.
	 */
	private TextView typeDisplay, categoryDisplay, taxcodeDisplay;
	private EditText maxResults, onhandQty, availableQty;
	private Spinner taxableSpinner, isInactiveSpinner, onhandCompareSpinner, availableCompareSpinner;
	/**
	 * Descending toggles for the two sort fields; loadCriteria checks them and applyFilters reads
	 * them back by view id.
	 */
	private ToggleButton sortby1Desc,sortby2Desc;
	/**
	 * statusButton is the category button; onCreateDialog passes it to the category dialog, case
	 * 4.
	 */
	private Button typeButton, statusButton, taxcodeButton, sort1Button, sort2Button;

	//preference values
	private OptionList typeList, categoryList, taxcodeList, sort1List, sort2List, columnList, taxableList,
		isInactiveList, onhandCompareList, availableCompareList;
	
	//String array resource ids for sort and column fields
	private Integer sortFieldsId, columnFieldsId;
	
	//Custom Field Labels and Values
	private ArrayList<ChoiceItem> sortCustomFields;
	/**
	 * Extra label/value pairs from the launching Intent; loadColumns appends them after the
	 * resource column fields as "label|value" strings.
	 */
	private ArrayList<ChoiceItem> columnCustomFields;
	
	//list of fields to hide
	private int[] hiddenFields;

	//list of action buttons to hide
	private int[] hiddenButtons;

	/**
	 * Tab position: 0 shows the filter section, 1 the sort section, 2 the column section; saved
	 * and restored under "selectedTab".
	 */
	private int selectedTab = 0;

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		// Stores the position first because updateTabVisibility switches on the field, not on the
		// tab argument.
		selectedTab = tab.getPosition();
		updateTabVisibility(tab);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the theme from preferences is in place before any view is
		// inflated.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filters_items);
		// Keeps the soft keyboard closed on entry, even though the screen opens with quantity and
		// max result EditTexts.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setTitle(R.string.searchfilter_sort_hdr);			
		
    	
		// Tab navigation mode must be set before tabs are added, or the tabs are not shown.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		ActionBar.Tab tab = 
				actionBar.newTab().setText(R.string.filters_tab_filter)
				.setTabListener(this);
		actionBar.addTab(tab);
		
		tab = actionBar.newTab().setText(R.string.filters_tab_results)
				.setTabListener(this);
		actionBar.addTab(tab);
		
		tab = actionBar.newTab().setText(R.string.filters_tab_column)
				.setTabListener(this);
		actionBar.addTab(tab);
		
		//select default initial tab
		actionBar.selectTab(actionBar.getTabAt(selectedTab));			        
		
		// Runs after the tabs exist, so the restore path in setupViews can reselect the saved tab
		// by position.
		setupViews(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys written here must match the ones setupViews reads back; the lists are saved whole
		// so selections survive rotation without reloading from the database.
		outState.putInt("selectedTab", selectedTab);
		outState.putSerializable("categoryList", categoryList);
		outState.putSerializable("typeList", typeList);
		outState.putSerializable("taxcodeList", taxcodeList);
		outState.putSerializable("taxableList", taxableList);
		outState.putSerializable("isInactiveList", isInactiveList);	
		outState.putSerializable("onhandCompareList", onhandCompareList);	
		outState.putSerializable("availableCompareList", availableCompareList);
		outState.putSerializable("columnList", columnList);	
		outState.putSerializable("sort1List", sort1List);		
		outState.putSerializable("sort2List", sort2List);		
		outState.putSerializable("sort2List", sort2List);		
		outState.putSerializable("buttonsToHide", hiddenButtons);
		outState.putSerializable("fieldsToHide", hiddenFields);
		updateDisplays();
	}
	
	/**
	 * Same as plain apply, but the returned Intent carries save=true for the caller.
	 */
	public void onApplyAndSaveClick(View view){
		applyFilters(true);
	}
	
	public void onApplyClick(View view){
		applyFilters(false);
	}
	
	public void onCategoryClick(View view){
		// Dialog ids map to cases in onCreateDialog: 1 type, 4 category, 5 tax code, 100 and 101
		// the two sort fields.
		showDialog(4);
	}
	
	public void onClearAllClick(View view){
		clearAll();
	}
	
	/**
	 * The checkbox tag is the row index set by rebuildColumnRows, which equals the option's index
	 * in columnList because that method keeps both contiguous. The label is found inside the same
	 * row through its "text_" + value tag and is bolded when checked.
	 */
	public void onColumnCheckboxClick(View view){
		CheckBox cb = (CheckBox)view;
		Integer index = (Integer)cb.getTag();
		ChoiceItem ci = columnList.getOption(index);
		ci.checked = cb.isChecked();
		View parentRowView = (View)cb.getParent();
		TextView text = (TextView)parentRowView.findViewWithTag("text_" + ci.value);				
		if(text != null){
			text.setTypeface(null, ci.checked ? Typeface.BOLD : Typeface.NORMAL);
		}
	}	
	
	/**
	 * After moving the option, the rows are rebuilt so every tag matches the option's new
	 * position.
	 */
	public void onColumnMoveDownClick(View view){
		Integer index = (Integer)view.getTag();
		columnList.moveOption(index, false);
		rebuildColumnRows();
	}
	
	public void onColumnMoveUpClick(View view){
		Integer index = (Integer)view.getTag();
		columnList.moveOption(index, true);
		rebuildColumnRows();
	}

	public void onColumnToggleClick(View view){
		boolean set = ((CheckBox)view).isChecked();
		setColumnsChecked(set);
	}

	/**
	 * Row i holds the checkbox tagged with Integer i, so the lookup by tag matches row order. The
	 * option value for that index locates the row's label. This depends on the table rows and
	 * columnList having the same length, which rebuildColumnRows guarantees.
	 */
	private void setColumnsChecked(boolean set) {
		//update checkboxes on the display
		TableLayout columnsLayoutTbl = (TableLayout)findViewById(R.id.columns_block);
		for(int i = 0; i < columnsLayoutTbl.getChildCount(); i++){
			View rowView = columnsLayoutTbl.getChildAt(i);
			CheckBox cb = (CheckBox)rowView.findViewWithTag(i);
			cb.setChecked(set);
			
			OptionList columns = columnList;
			
			//update the text views too
			TextView tv = (TextView)rowView.findViewWithTag("text_" + columns.getOptionValue(i));
			tv.setTypeface(null, set ? Typeface.BOLD : Typeface.NORMAL);
			
			//update selections in memory
			columns.setSelected(i, set);
		}
	}

	public void onDueDateClick(View view){
		showDialog(2);
	}
	
	public void onSort1Click(View view){
		showDialog(100);
	}

	public void onSort2Click(View view){
		showDialog(101);
	}	

	public void onTaxcodeClick(View view){		
		showDialog(5);
	}
	
	
	public void onTranDateClick(View view){
		showDialog(3);
	}
	
	public void onTypeClick(View view){
		showDialog(1);
	}
	
	/**
	 * Dialogs from showDialog are created once and then reused, so each one keeps the OptionList
	 * instance it was given at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return onCreateDialog_MultiChoice(id, R.string.searchfilter_title_itemtypes, typeList, typeDisplay, typeButton);
		case 4:
			return onCreateDialog_MultiChoice(id, R.string.searchfilter_title_itemcategory, categoryList, categoryDisplay, statusButton);
		case 5:
			return onCreateDialog_MultiChoice(id, R.string.pref_select_tax_code_hdr, taxcodeList, taxcodeDisplay, taxcodeButton);
		case 100:
			return onCreateDialog_SingleChoice(id, "Select 1st sort order", sort1List, sort1Button);
			
		case 101:
			return onCreateDialog_SingleChoice(id, "Select 2nd sort order", sort2List, sort2Button);
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Ticking an item writes straight into optionList, so the change is kept even when the dialog
	 * is dismissed another way. "Done and apply" returns a result at once. OK shows the selected
	 * labels and sets the button to "change", or to "not set" when nothing is selected.
	 */
	private Dialog onCreateDialog_MultiChoice(int id, int titleId, final OptionList optionList, final TextView display, final Button button){
		
		return new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setMultiChoiceItems(
				optionList.getLabels(), 
				optionList.getSelectedFlags(), 
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						optionList.setSelected(which, isChecked);
					}
				})
		.setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {				
				applyFilters(false);
			}
		})
		.setNeutralButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String labels = optionList.getSelectedLabels();
						display.setText(AppUtils.isBlank(labels) ? "" : labels);						
						button.setText(
								getString(
										AppUtils.isBlank(labels) ? R.string.searchfilter_not_set : R.string.searchfilter_change));
					}
				}
		)
		.create();

	}

	/**
	 * The checked row starts at the list's selected index, and each click marks that option
	 * selected. OK puts the chosen label on the button itself, or "not set" when it is blank.
	 */
	private Dialog onCreateDialog_SingleChoice(int id, String title, final OptionList optionList, final Button button){
		
		return new AlertDialog.Builder(this)
		.setTitle(title)
		.setSingleChoiceItems(
				optionList.getLabels(), 
				optionList.getSelectedIndex(), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						optionList.setSelected(which, true);
					}
				})
		.setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {				
				applyFilters(false);
			}
		})
		.setNeutralButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String selectedLabel = optionList.getSelectedLabels();
						String displayText = 
								AppUtils.isNotBlank(selectedLabel) ? 
										selectedLabel : getString(R.string.searchfilter_not_set);						
						button.setText(displayText);
					}
				}
		)
		.create();

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			//app icon in action bar clicked - go back
			finish();
		default:
		}
		return true;		
	}
	
	
	/**
	 * Left empty, so a reused dialog keeps its previous state and is not rebuilt from the lists.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
				
	}

	
	/**
	 * Returns RESULT_OK with only "reset" set and no "criteria" extra, which the caller must tell
	 * apart from an apply.
	 */
	private void clearAll() {
		Intent i = new Intent();
		i.putExtra("reset", true);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	/**
	 * Each cursor row becomes an option with the "_id" column as value and "name" as label. An
	 * empty cursor fails moveToFirst and leaves an empty list.
	 */
	private void loadCategories() {
		categoryList = new OptionList();
		Cursor cursor = session.queryCategories(company);
		
		if (cursor.moveToFirst()) {

			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				
				cursor.moveToPosition(i);
				String name = AppUtils.getStringColumn(cursor, "name");
				String value = AppUtils.getStringColumn(cursor, "_id");
				ChoiceItem ci = new ChoiceItem(value, name);
				categoryList.addOption(ci);
			}
		}
	}

	/**
	 * Labels come from the resource array, and each value is the code that
	 * AppUtils.getItemTypeCode derives from that label.
	 */
	private void loadItemTypes() {
		typeList = new OptionList();
		Resources res = getResources();
		String[] types = res.getStringArray(R.array.filter_item_types);
		for(String itemType : types){
			String code = AppUtils.getItemTypeCode(this, itemType);
			ChoiceItem option = new ChoiceItem(code, itemType);
			typeList.addOption(option);
		}
	}

	/**
	 * Labels and values come from two parallel arrays paired by index, so the values array must be
	 * at least as long as the labels array.
	 */
	private void loadAvailableCompareOptions() {
		availableCompareList = new OptionList(1);
		Resources res = getResources();
		String[] compareLabels = res.getStringArray(R.array.list_compare_numbers);
		String[] compareValues = res.getStringArray(R.array.values_compare_numbers);
		for(int i = 0; i < compareLabels.length; i++){
			String label = compareLabels[i];
			String value = compareValues[i];
			ChoiceItem option = new ChoiceItem(value, label);
			availableCompareList.addOption(option);			
		}		
	}
	
	
	private void loadIsInactiveOptions() {
		isInactiveList = new OptionList(1);
		Resources res = getResources();
		String[] yesNoLabels = res.getStringArray(R.array.list_yesno);
		String[] yesNoValues = res.getStringArray(R.array.values_yesno);
		for(int i = 0; i < yesNoLabels.length; i++){
			String label = yesNoLabels[i];
			String value = yesNoValues[i];
			ChoiceItem option = new ChoiceItem(value, label);
			isInactiveList.addOption(option);
		}
	}

	private void loadOnhandCompareOptions() {
		onhandCompareList = new OptionList(1);
		Resources res = getResources();
		String[] compareLabels = res.getStringArray(R.array.list_compare_numbers);
		String[] compareValues = res.getStringArray(R.array.values_compare_numbers);
		for(int i = 0; i < compareLabels.length; i++){
			String label = compareLabels[i];
			String value = compareValues[i];
			ChoiceItem option = new ChoiceItem(value, label);
			onhandCompareList.addOption(option);			
		}		
	} 

	/**
	 * Each resource entry is split on a literal pipe (escaped because split takes a regex). Part 0
	 * is the label and part 1 the value, so "Name|itemid" gives value itemid and label Name. An
	 * entry without a pipe throws, which the catch below prints, leaving the options added so far.
	 */
	private void loadSort1Options(){
		
		sort1List = new OptionList(1);
		
		try {
			
			if(sortFieldsId != null){
				String[] sortFields = getResources().getStringArray(sortFieldsId);
				for(String field : sortFields){			
					String[] fieldInfo = field.split("\\|");
					ChoiceItem ci = new ChoiceItem(fieldInfo[1], fieldInfo[0]);
					sort1List.addOption(ci);
				}
			}			
			//custom fields
			if(sortCustomFields != null){
				// Each custom item is copied so sort1List and sort2List never share a ChoiceItem
				// whose checked flag would then change in both.
				for(int i = 0; i < sortCustomFields.size(); i++){
					ChoiceItem origCi = sortCustomFields.get(i);
					ChoiceItem newCi = new ChoiceItem(origCi.value, origCi.label);
					sort1List.addOption(newCi);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the same options as loadSort1Options for the second sort field, but with no try
	 * block, so a malformed entry propagates out of setupViews.
	 */
	private void loadSort2Options(){
			
		sort2List = new OptionList(1);

		if(sortFieldsId != null){
			String[] sortFields = getResources().getStringArray(sortFieldsId);
			for(String field : sortFields){			
				String[] fieldInfo = field.split("\\|");
				ChoiceItem ci = new ChoiceItem(fieldInfo[1], fieldInfo[0]);
				sort2List.addOption(ci);	
			}
		}	
		//custom fields
		if(sortCustomFields != null){
			for(int i = 0; i < sortCustomFields.size(); i++){
				ChoiceItem origCi = sortCustomFields.get(i);
				ChoiceItem newCi = new ChoiceItem(origCi.value, origCi.label);
				sort2List.addOption(newCi);	
			}
		}
	}


	private void loadTaxableOptions() {		
		taxableList = new OptionList(1);
		Resources res = getResources();
		String[] yesNoLabels = res.getStringArray(R.array.list_yesno);
		String[] yesNoValues = res.getStringArray(R.array.values_yesno);
		for(int i = 0; i < yesNoLabels.length; i++){
			String label = yesNoLabels[i];
			String value = yesNoValues[i];
			ChoiceItem option = new ChoiceItem(value, label);
			taxableList.addOption(option);
		}
	}

	/**
	 * Same cursor-to-option mapping as loadCategories, using "_id" as value and "name" as label.
	 */
	private void loadTaxcodes() {
		taxcodeList = new OptionList();
		Cursor cursor = session.findTaxCodes(company, null);
		
		if (cursor.moveToFirst()) {

			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				
				cursor.moveToPosition(i);
				String name = AppUtils.getStringColumn(cursor, "name");
				String value = AppUtils.getStringColumn(cursor, "_id");
				ChoiceItem ci = new ChoiceItem(value, name);
				taxcodeList.addOption(ci);
			}
		}
	}
	
	
	/**
	 * Buttons are only switched to "change" when something is selected; they are never reset to
	 * "not set" here. The spinners are positioned from each list's selected index.
	 */
	private void updateDisplays() {

		String notSet = getString(R.string.searchfilter_not_set);
		String changeLabel = getString(R.string.searchfilter_change);

		//Type
		String itemTypes = typeList.getSelectedLabels();		
		typeDisplay.setText(itemTypes);
		if (AppUtils.isNotBlank(itemTypes)) {
			typeButton.setText(changeLabel);
		}
		
		//Category
		String categories = categoryList.getSelectedLabels();		
		categoryDisplay.setText(categories);
		if (AppUtils.isNotBlank(categories)) {
			statusButton.setText(changeLabel);
		}
		
		//Tax Code
		String taxcodes = taxcodeList.getSelectedLabels();
		taxcodeDisplay.setText(taxcodes);
		if (AppUtils.isNotBlank(taxcodes)) {
			taxcodeButton.setText(changeLabel);
		}
		
		//Taxable 
		int selectionIndex = taxableList.getSelectedIndex();
		taxableSpinner.setSelection(selectionIndex);
		
		//Is Inactive 
		selectionIndex = isInactiveList.getSelectedIndex();
		isInactiveSpinner.setSelection(selectionIndex);
		
		//Sort 1 and Sort 2
		String sort1Labels = sort1List.getSelectedLabels();
		String sort2Labels = sort2List.getSelectedLabels();		
		sort1Button.setText(AppUtils.isNotBlank(sort1Labels) ? sort1Labels : notSet);
		sort2Button.setText(AppUtils.isNotBlank(sort2Labels) ? sort2Labels : notSet);		
		
	}	
	
	/**
	 * Only options with a non-blank label and value get a row, and those are collected into a new
	 * list that replaces columnList. For example, options [A, blank, C] produce rows 0=A and 1=C
	 * and a list [A, C], so tag indexes and list indexes match.
	 */
	private void rebuildColumnRows(){
		OptionList newColumnList = new OptionList();
		TableLayout columnsLayoutTbl = (TableLayout)findViewById(R.id.columns_block);
		if(columnsLayoutTbl.getChildCount() > 0){
			columnsLayoutTbl.removeAllViews();
		}
		
		int colCount = columnList.getCount();
		int index = 0;
		for(int i = 0; i < colCount; i++){
			
			ChoiceItem option = columnList.getOption(i);
			
			if(!AppUtils.isNotBlank(option.label) || !AppUtils.isNotBlank(option.value)){
				//skip options without a label or value
				continue;
			}
			
			TableRow row = (TableRow)LayoutInflater.from(this).inflate(R.layout.row_filters_sales, null);
			row.setVisibility(View.VISIBLE);
			
			Button upButton = (Button)row.findViewById(R.id.columns_row_upbtn);
			upButton.setTag(index);
			
			Button downButton = (Button)row.findViewById(R.id.columns_row_downbtn);
			downButton.setTag(index);
			
			CheckBox colCb = (CheckBox)row.findViewById(R.id.columns_row_cbox);
			// Gives each row's checkbox a distinct id, 1000 + index, since every inflated row
			// starts with the same id.
			colCb.setId(1000 + index);
			colCb.setTag(index);
			colCb.setChecked(option.checked);
						
			TextView colText = (TextView)row.findViewById(R.id.columns_row_text);
			colText.setText(option.label);
			colText.setTag("text_" + option.value);
			colText.setTypeface(null, option.checked ? Typeface.BOLD : Typeface.NORMAL);

			columnsLayoutTbl.addView(row);
			
			//make sure we keep this option
			newColumnList.addOption(option);
			
			//increment count so the row indexes stay contiguous
			index++;

		}
		
		// Checked against the list before it is replaced; the select-all toggle is disabled only
		// when there were no column options at all.
		if(columnList.getCount() == 0){
			AppUtils.setViewEnabled(this, R.id.columns_toggle, false);
		}
		
		//reset columns list to new one
		columnList = newColumnList;
		
	}
	
	/**
	 * Views and listeners are bound first. The listeners refer to the list fields by name, and
	 * those fields are assigned later in this method, either from the bundle or by the load
	 * methods.
	 */
	private void setupViews(Bundle savedInstanceState) {
		maxResults = (EditText)findViewById(R.id.filter_maxresults);
		typeDisplay = (TextView)findViewById(R.id.filter_type_display);
		categoryDisplay = (TextView)findViewById(R.id.filter_category_display);
		taxcodeDisplay = (TextView)findViewById(R.id.filter_taxcode_display);
		
		typeButton = (Button)findViewById(R.id.filter_typebtn);
		statusButton = (Button)findViewById(R.id.filter_statusbtn);
		taxcodeButton = (Button)findViewById(R.id.filter_taxcodebtn);
		
		taxableSpinner = (Spinner)findViewById(R.id.filter_taxable);
		// A spinner position is used directly as an index into taxableList. onNothingSelected
		// clears every selection.
		OnItemSelectedListener taxableSelectedListener = new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				taxableList.setSelected(pos, true);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				taxableList.setAllSelected(false); 				
			}
		};
		taxableSpinner.setOnItemSelectedListener(taxableSelectedListener);
		
		isInactiveSpinner = (Spinner)findViewById(R.id.filter_isinactive);
		OnItemSelectedListener isInactiveSelectedListener = new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				isInactiveList.setSelected(pos, true);				
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				isInactiveList.setAllSelected(false); 				
			}
		};
		isInactiveSpinner.setOnItemSelectedListener(isInactiveSelectedListener);
		
		onhandQty = (EditText)findViewById(R.id.filter_onhandqty);
		onhandCompareSpinner = (Spinner)findViewById(R.id.filter_onhandqty_compare);
		onhandCompareSpinner.setOnItemSelectedListener(
				new OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
							onhandCompareList.setSelected(pos, true);
							// Position 0 is the default choice, so the quantity is cleared;
							// applyFilters rejects an operator without a quantity and a quantity
							// without an operator.
							if(pos == 0){
								//setting it to default, so clear onhand qty field
								onhandQty.setText("");
							}
						}

						public void onNothingSelected(AdapterView<?> adapterView) {
							onhandCompareList.setAllSelected(false);
							onhandQty.setText("");	
						}
		});
		
		availableQty = (EditText)findViewById(R.id.filter_availableqty);
		
		availableCompareSpinner = (Spinner)findViewById(R.id.filter_availableqty_compare);
		availableCompareSpinner.setOnItemSelectedListener(
				new OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
							availableCompareList.setSelected(pos, true);
							if(pos == 0){
								//setting it to default, so clear available qty field
								availableQty.setText("");
							}
						}

						public void onNothingSelected(AdapterView<?> adapterView) {
							availableCompareList.setAllSelected(false);
							availableQty.setText("");	
						}
		});

		sortby1Desc = (ToggleButton)findViewById(R.id.sortby_1_desc);
		sortby2Desc = (ToggleButton)findViewById(R.id.sortby_2_desc);
		
		sort1Button = (Button)findViewById(R.id.sortby_1_btn);
		sort2Button = (Button)findViewById(R.id.sortby_2_btn);

		// On restore, the whole lists come from the bundle, so the resource ids and custom fields
		// in the extras are not read again.
		if (savedInstanceState != null) {						
            
			selectedTab  = savedInstanceState.getInt("selectedTab");
			
	        // restore the tab selection and the visible tab
			ActionBar.Tab currentTab = getActionBar().getTabAt(selectedTab);   
            if( currentTab != null ){
            	getActionBar().selectTab(currentTab); 
            }			
			
			categoryList = (OptionList)savedInstanceState.getSerializable("categoryList");		
			typeList = (OptionList)savedInstanceState.getSerializable("typeList");
			taxcodeList = (OptionList)savedInstanceState.getSerializable("taxcodeList");
			taxableList = (OptionList)savedInstanceState.getSerializable("taxableList");
			isInactiveList = (OptionList)savedInstanceState.getSerializable("isInactiveList");
			
			onhandCompareList = (OptionList)savedInstanceState.getSerializable("onhandCompareList");
			availableCompareList = (OptionList)savedInstanceState.getSerializable("availableCompareList");
			
			columnList = (OptionList)savedInstanceState.getSerializable("columnList");
			sort1List = (OptionList)savedInstanceState.getSerializable("sort1List");
			sort2List = (OptionList)savedInstanceState.getSerializable("sort2List");
				
			hiddenButtons = (int[])savedInstanceState.getSerializable("buttonsToHide");
			hiddenFields = (int[])savedInstanceState.getSerializable("fieldsToHide");
						
		}else{
			
			//load preference lists
			loadItemTypes();
			loadCategories();
			loadTaxcodes();
			loadTaxableOptions();
			loadIsInactiveOptions();
			loadOnhandCompareOptions();
			loadAvailableCompareOptions();
			
			// Extras: "criteria" is a serialized filter string, "sortfields" and "columnfields"
			// are string-array resource ids, and the custom-field extras are ChoiceItem lists.
			String criteria_serialized = null;
			Bundle extras = getIntent().getExtras();
			if(extras != null){							
				criteria_serialized = extras.getString("criteria");
				sortFieldsId = extras.getInt("sortfields");
				columnFieldsId = extras.getInt("columnfields");
				sortCustomFields = (ArrayList<ChoiceItem>)extras.getSerializable("sortcustomfields");
				columnCustomFields = (ArrayList<ChoiceItem>)extras.getSerializable("columncustomfields");

			}
			
			//fields to hide if passed
			hiddenFields = extras != null ? extras.getIntArray("hidefields") : null;
			//buttons to hide if passed
			hiddenButtons = extras != null ? extras.getIntArray("hidebuttons") : null;
			
			loadSort1Options();
			loadSort2Options();
			// A filter is built even from a null string, so loadColumns can use its column list
			// when parsing the default check state.
			ItemReportFilter criteria = new ItemReportFilter(criteria_serialized);
			loadColumns(criteria);
			
			// With saved criteria present, default selections are cleared first so only the stored
			// values end up selected.
			if (AppUtils.isNotBlank(criteria_serialized)) {
				//do not check off preferences if restoring from saved filters
				clearSelections();
				loadCriteria(new ItemReportFilter(criteria_serialized));			
			}
			
		}
		
		//hide fields and buttons if needed
		if(hiddenFields != null){
			for(int i = 0; i < hiddenFields.length; i++){
				AppUtils.setViewVisible(this, hiddenFields[i], false);
			}
		}
		if(hiddenButtons != null){
			for(int i = 0; i < hiddenButtons.length; i++){
				AppUtils.setViewVisible(this, hiddenButtons[i], false);
			}
		}
		
		// Labels and spinners are drawn before the column table is built from columnList.
		updateDisplays();
		rebuildColumnRows();
	}
	
	 
	
	/**
	 * Reads each stored field with splitField and pushes the parts into the lists and views. For
	 * the quantity comparisons, element 0 is looked up among the compare option values and element
	 * 1 goes into the quantity field. For the sort fields, element 0 is the sort value and element
	 * 1 is compared with "desc".
	 */
	private void loadCriteria(ItemReportFilter criteria) {

		String[] itemType = criteria.splitField("itemtype");
		String[] taxcode = criteria.splitField("taxcodename");
		String[] categories = criteria.splitField("categoryname");
		String[] taxable = criteria.splitField("istaxable");
		String[] isInactive = criteria.splitField("isinactive");
		String[] onhand = criteria.splitField("onhand_compare");
		String[] available = criteria.splitField("available_compare");
		
		String[] sort1 = criteria.splitField("sort1");
		String[] sort2 = criteria.splitField("sort2");
		
		String[] columns = criteria.splitField("cols");
		String[] maxResult = criteria.splitField("maxresult");
		
		typeList.selectValues(itemType);
		categoryList.selectValues(categories);
		taxcodeList.selectValues(taxcode);
		taxableList.selectValues(taxable);
		isInactiveList.selectValues(isInactive);
		
		columnList.selectValues(columns);
		
		String temp= null;
		
		if(onhand != null && AppUtils.isNotBlank(onhand[1])){
			onhandQty.setText(onhand[1]);
		}
		// Only the spinner position is set here; the spinner's listener records the choice in
		// onhandCompareList.
		if(onhand != null && AppUtils.isNotBlank(onhand[0])){			
			int index = indexOfOption(onhandCompareList, onhand[0]);
			if(index >= 0){
				onhandCompareSpinner.setSelection(index);
			}
		}

		if(available != null && AppUtils.isNotBlank(available[1])){
			availableQty.setText(available[1]);
		}
		if(available != null && AppUtils.isNotBlank(available[0])){			
			int index = indexOfOption(availableCompareList, available[0]);
			if(index >= 0){
				availableCompareSpinner.setSelection(index);
			}
		}
	
		// A missing or blank sort becomes "", so selectValues always gets a one-element array.
		temp = sort1 != null  &&  AppUtils.isNotBlank(sort1[0]) ? sort1[0] : "";
		String temp2 = sort2 != null &&  AppUtils.isNotBlank(sort2[0]) ? sort2[0] : "";
		
		if(sort1 != null  && "desc".equalsIgnoreCase(sort1[1])){
			sortby1Desc.setChecked(true);
		}
		if(sort2 != null  && "desc".equalsIgnoreCase(sort2[1])){
			sortby2Desc.setChecked(true);
		}
		
		sort1List.selectValues(new String[]{temp});
		sort2List.selectValues(new String[]{temp2});

		if(maxResult != null){
			maxResults.setText(maxResult[0]);
		}

		
	}

	/**
	 * The sort lists are left alone here because loadCriteria selects them right after.
	 */
	private void clearSelections(){
		
		//Item
		typeList.setAllSelected(false);
		categoryList.setAllSelected(false);
		
		//Details
		taxcodeList.setAllSelected(false);
		taxableList.setAllSelected(false);
		isInactiveList.setAllSelected(false);

		onhandCompareList.setAllSelected(false);
		availableCompareList.setAllSelected(false);
		columnList.setAllSelected(false);

	}
	
	/**
	 * Public so the dialogs' "done and apply" buttons can call it. Any validation failure shows a
	 * toast and returns, leaving the screen open and no result set.
	 */
	public void applyFilters(boolean saveFilter){
		
		ItemReportFilter filter = new ItemReportFilter();

		//Item
		filter.setItemType(typeList.getSelectedValues());
		filter.setCategoryName(categoryList.getSelectedValues());
		
		//Details
		filter.setTaxCodeName(taxcodeList.getSelectedValues());
		filter.setTaxable(taxableList.getSelectedValues());
		filter.setInactive(isInactiveList.getSelectedValues());
		String temp = onhandCompareList.getSelectedValues();
		String temp2 = AppUtils.getEditTextValue(onhandQty);
		// Rejects the case where exactly one of operator and quantity is blank. With both set,
		// operator value X and quantity 5 are stored as "X 5".
		if((AppUtils.isNotBlank(temp2) && AppUtils.isBlank(temp) || (AppUtils.isBlank(temp2)) && AppUtils.isNotBlank(temp)) ){
			AppUtils.showToast(this, "Invalid Stock Qty");
			return;
		}
		if(AppUtils.isNotBlank(temp2) && AppUtils.isNotBlank(temp)){
			filter.setOnhandCompare(temp + " " + temp2);
		}
		
		//AVAILABLE QTY		
		temp = availableCompareList.getSelectedValues();
		temp2 = AppUtils.getEditTextValue(availableQty);
		if(AppUtils.isNotBlank(temp2) && AppUtils.isBlank(temp) || (AppUtils.isBlank(temp2)) && AppUtils.isNotBlank(temp)){
			AppUtils.showToast(this, "Invalid Available Qty");
			return;
		}
		if(AppUtils.isNotBlank(temp2) && AppUtils.isNotBlank(temp)){
			filter.setAvailableCompare(temp + " " + temp2);
		}
		
		filter.setColumns(columnList.getSelectedValues());
		
		
		String sort1val = sort1List.getSelectedValues();
		String sort2val = sort2List.getSelectedValues();
		// Reads the same toggles as the sortby fields, found again by id.
		boolean sortby1desc = ((ToggleButton)findViewById(R.id.sortby_1_desc)).isChecked();
		boolean sortby2desc = ((ToggleButton)findViewById(R.id.sortby_2_desc)).isChecked();
		
		// A direction is added only when a sort field is set, so "price" with descending checked
		// becomes "price desc " with a trailing space, and a blank sort stays "".
		sort1val = AppUtils.isNotBlank(sort1val) ?  
				sort1val + (sortby1desc ? " desc " : "") : "";
		
		sort2val = AppUtils.isNotBlank(sort2val) ?  
				sort2val + (sortby2desc ?  " desc " : "") : "";
				
		filter.setSort1(sort1val);
		filter.setSort2(sort2val);
				
		filter.setMaxResult(AppUtils.getEditTextValue(maxResults));
		
		//update activity result to accept changes
		Intent i = new Intent();
		// The caller receives the filter object itself together with the save flag.
		i.putExtra("criteria", filter);
		i.putExtra("save", saveFilter);
		setResult(Activity.RESULT_OK, i);

		finish();
		
	}

	/**
	 * Linear search by option value, returning -1 when nothing matches; callers only pass
	 * non-blank values and skip a -1.
	 */
	private int indexOfOption(OptionList list, String value) {
		for(int i = 0; i < list.getCount(); i++){
			if(value.equals(list.getOption(i).value)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Resource column entries come first, then custom fields converted to the same "label|value"
	 * form. AppUtils.parseFieldList turns them into columnList, using the filter's stored columns.
	 * If reading the strings throws, the error is printed and parsing goes ahead with the strings
	 * collected so far.
	 */
	private void loadColumns(ItemReportFilter filter) {
		
		ArrayList<String> columnStrings = new ArrayList<String>();
		
		try {
			
			if(columnFieldsId != null){
				String[] columnFields = getResources().getStringArray(columnFieldsId);
				for(String column : columnFields){
					columnStrings.add(column);
				}
			}
			
			//custom fields
			if(columnCustomFields != null){
				for(int i = 0; i < columnCustomFields.size(); i++){
					ChoiceItem ci = columnCustomFields.get(i);
					columnStrings.add(ci.label + "|" + ci.value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		columnList = AppUtils.parseFieldList(
				filter != null ? filter.getColumns() : null,
				columnStrings.toArray(new String[columnStrings.size()]));
	}

	/**
	 * All three sections live in one layout. Exactly one is made visible, and any position other
	 * than 1 or 2 falls back to the filter section.
	 */
	private void updateTabVisibility(Tab tab){
		//leverage existing models by hiding all
		//sections except for the ones that 
		//belong to this tab
		switch(selectedTab){
		case 1:
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_filter, false);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_sort, true);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_column, false);
			break;
		case 2:
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_filter, false);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_sort, false);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_column, true);
			break;
		case 0:
		default:			
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_filter, true);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_sort, false);
			AppUtils.setViewVisible(ItemFiltersActivity.this, R.id.filters_column, false);
			break;
		}		
	}
	
}
