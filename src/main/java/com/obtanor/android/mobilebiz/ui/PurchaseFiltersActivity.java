/*
 * An Android screen that lets the user edit a purchase report's filters, sort order and visible
 * columns, then hands the result back to the calling activity. On first creation it fills
 * OptionList fields from string resources, session cursors and intent extras, then selects the
 * entries named by an incoming "criteria" string. On re-creation it takes the same lists back from
 * the saved instance state instead. Dialogs, the spinner, the sort buttons and the column table
 * change those lists in place, and refreshDisplays and rebuildColumnsBlock copy list state back
 * into the labels and rows. applyFilters packs the selections into a ReportFilter and finishes
 * with RESULT_OK. Custom date ranges are kept apart from the date lists and win over their
 * selections.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.Date;

/**
 * Three action bar tabs switch which of three layout panels is visible, and every filter control
 * edits one of the OptionList fields below.
 */
public class PurchaseFiltersActivity extends BaseActivity_ implements TabListener {
	/*
	 * Filters
	 */
	private EditText maxResultsInput;
	/**
	 * Each list holds the choices and checked state for one criterion. onSaveInstanceState stores
	 * them whole, so selections survive re-creation without reloading from resources or the
	 * database.
	 */
	private OptionList statusList;
	private OptionList typeList;
	private OptionList vendorList;
	private OptionList itemList;
	private OptionList dueDateList;
	private OptionList tranDateList;
	private OptionList sort1List;
	private OptionList sort2List;
	private OptionList columnList;
	private OptionList processedList;
	private OptionList userList;

	/**
	 * Holds "custom_<fromMillis>_<toMillis>" as built by applyCustomTranDate, or a restored
	 * filter's relative tran date, or blank. When it is not blank, applyFilters sends it in place
	 * of the tranDateList selection; the due-date field below works the same way.
	 */
	private String customDateTran;
	private String customDateTranDue;

	/*
	 * Display fields and their buttons
	 */
	private TextView typeDisplay;
	private TextView statusDisplay;
	private TextView tranDateDisplay;
	private TextView dueDateDisplay;
	private TextView vendorDisplay;
	private TextView userDisplay;
	private Button vendorButton;
	private Button statusButton;
	private Button typeButton;
	private Button tranDateButton;
	private Button dueDateButton;
	private Button userButton;
	private Spinner processedSpinner;
	
	private ToggleButton sortBy1Descending;
	private ToggleButton sortBy2Descending;
	private Button sortBy1Button;
	private Button sortBy2Button;

	/**
	 * Tab position of the visible panel: 0 filters, 1 sort/results, 2 columns. It is written to
	 * the saved state and read back in initViews so onCreate can reselect that tab.
	 */
	private int selectedTab = 0;

	/**
	 * Array resource ids taken from the "sortfields" and "columnfields" extras, or -1 when an
	 * extra is absent. The loaders read them only when they are positive. Each entry has the form
	 * "label|value".
	 */
	private Integer sortFieldsRes;
	private Integer columnFieldsRes;
	/**
	 * Extra choices from the caller, appended after the resource entries when the sort and column
	 * lists are built.
	 */
	private ArrayList<ChoiceItem> sortCustomFields;
	private ArrayList<ChoiceItem> columnCustomFields;

	// dialog Id's
	private final static int DIALOG_PURCHASE_TYPES=1;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The two sort
	 * dialogs use 100 and 101.
	 */
	private final static int DIALOG_DUEDATES=2;
	private final static int DIALOG_TRANDATES=3;
	private final static int DIALOG_PURCHASE_STATUSES=4;
	private final static int DIALOG_VENDORS=5;
	private final static int DIALOG_USERS=6;
	private final static int DIALOG_SORT1 = 100;
	private final static int DIALOG_SORT2 = 101;

	/**
	 * View ids hidden in initViews. They come from the "hidefields" and "hidebuttons" extras and
	 * are kept in the saved state, so the same views stay hidden after re-creation.
	 */
	private int[] fieldsToHide;
	private int[] buttonsToHide;
	
	/*
	 * Activity results
	 */
	private final static int ACTIVITY_RESULT_DATEPICKER_TRAN=1;
	/**
	 * Request codes for AppUtils.openDateRangePicker. onActivityResult uses them to route the
	 * returned range to the tran date or the due date. They are a separate namespace from the
	 * dialog ids even though the numbers coincide.
	 */
	private final static int ACTIVITY_RESULT_DATEPICKER_DUE=2;


	/**
	 * Layout click handler, also called from the options menu with a null view, so the view
	 * argument is not used.
	 */
	public void onApplyAndSaveClick( View view) {
		applyFilters(true);

	}

	public void onApplyClick( View view) {
		applyFilters(false);

	}

	public void onClearAllClick( View view) {
		resetFilters();
	}

	/**
	 * The checkbox tag is the option index that rebuildColumnsBlock assigned. The handler writes
	 * the checked state straight into that ChoiceItem and then bolds or unbolds the label in the
	 * same row.
	 */
	public void onColumnCheckboxClick(View view){
		CheckBox cb = (CheckBox) view;
		
		Integer row = (Integer) cb.getTag();
		ChoiceItem ci = columnList.getOption(row);
		ci.checked = cb.isChecked();
		
		View rowView = (View) cb.getParent();
		// Finds the label by the "text_"+value tag that rebuildColumnsBlock sets. The null check
		// leaves the style alone if no such label exists in the row.
		TextView tv = (TextView) rowView.findViewWithTag("text_"+ci.value);
		if (tv != null){
			tv.setTypeface(null, ci.checked ? Typeface.BOLD : Typeface.NORMAL);  
		}
		
	}
	
	/**
	 * The tag is the option index. After the move, the whole table is rebuilt so every row's
	 * button and checkbox tags match the new option positions; otherwise later clicks would hit
	 * the wrong option.
	 */
	public void onColumnMoveDownClick(View view){
		Integer row = (Integer) view.getTag();
		columnList.moveOption(row, false);
		
		rebuildColumnsBlock();
		
	}

	public void onColumnMoveUpClick(View view){
		Integer row = (Integer) view.getTag();
		columnList.moveOption(row, true);
		
		rebuildColumnsBlock();
	}

	public void onColumnToggleClick( View view){
		
		// State of the master toggle, which is applied to every column row at once.
		boolean checked = ((CheckBox)view).isChecked();
		
		setAllColumnsChecked(checked);

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
	
		// Runs before super.onCreate and setContentView so the theme from preferences is in place
		// when the layout is inflated.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
	    this.setContentView(R.layout.activity_filters_purchase);
	    
	    ActionBar ab = getActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	    ab.setHomeButtonEnabled(true);
	    ab.setDisplayUseLogoEnabled(Screens.isLogoShown(this));
	    
	    this.setTitle(R.string.searchfilter_sort_hdr);
	    
	    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    // Must follow setContentView, because it looks up views and may hide some of them. It
	    // loads or restores the option lists and selectedTab before any tab callback reaches
	    // showTabContent.
	    initViews(savedInstanceState);
	    
	    // The order in which tabs are added fixes their positions at 0, 1 and 2, which
	    // showTabContent relies on.
	    Tab tab = ab.newTab().setText(R.string.filters_tab_filter).setTabListener(this);
	    ab.addTab(tab);
	    
	    tab = ab.newTab().setText(R.string.filters_tab_results).setTabListener(this);
	    ab.addTab(tab);
	    
	    tab = ab.newTab().setText(R.string.filters_tab_column).setTabListener(this);
	    ab.addTab(tab);
	    
	    
	    ab.selectTab(ab.getTabAt(selectedTab));
	    
	}
	
	// Menu callbacks
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		// Item ids Menu.FIRST through Menu.FIRST+3 are matched one-to-one in
		// onOptionsItemSelected.
		menu.add(0, Menu.FIRST, Menu.NONE,"Apply").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, Menu.FIRST+1, Menu.NONE,"Apply & Save").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(0, Menu.FIRST+2, Menu.NONE,"Clear All").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		
		menu.add(0, Menu.FIRST+3, Menu.NONE,"Cancel").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	/**
	 * With a custom due range set, the preset dialog is skipped and the picker opens on that
	 * range's day-truncated bounds. Otherwise the list of preset ranges is shown.
	 */
	public void onDueDateClick(View view){
		// custom dates? -> show date picker
		if ( AppUtils.isNotBlank(customDateTranDue)){
			
			String dates[] = parseDateRange(customDateTranDue);
			AppUtils.openDateRangePicker(this, dates[0], dates[1], ACTIVITY_RESULT_DATEPICKER_DUE);
		} else {
			this.showDialog(DIALOG_DUEDATES);	
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Returns true for every item, including ids not handled here.
		switch (itemId) {
		case Menu.FIRST:
			onApplyClick(null);
			break;
		case Menu.FIRST+1:
			onApplyAndSaveClick(null);
			break;
		case Menu.FIRST+2:
			onClearAllClick(null);
			break;
		case Menu.FIRST+3:
			onCancelClick(null);
			break;	
		// The Up button finishes without setting a result.
		case android.R.id.home:
			finish();
			break;
		}
		
		
		return true;
	}
	
	
    /**
     * Both date dialogs are discarded from the managed cache after being prepared. The next
     * showDialog then builds them again from the lists' current flags, which applyCustomTranDate
     * and applyCustomDueDate change outside the dialog by clearing the selection. Other dialogs
     * are reused as created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
	    case DIALOG_DUEDATES:
	    case DIALOG_TRANDATES:
	    	removeDialog(id);
	    	break;
	    }
    
    
    }
	
    /**
     * In each multi-choice dialog, every tap writes straight into its OptionList, so cancelling
     * does not undo taps. "Done and apply" calls applyFilters, which finishes the screen. OK only
     * refreshes that field's display and button text. Unknown ids fall through to the superclass.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog d;
		switch (id) {
		case DIALOG_VENDORS:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_vendors)

				 .setMultiChoiceItems(this.vendorList.getLabels(), vendorList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   vendorList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   applyFilters(false);
		                   }
		               })
		                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   // A blank selection shows an empty display and a "not set"
			                	   // button; any selection shows the labels and a "change" button.
			                	   String selected = vendorList.getSelectedLabels();
			                	   
			                	   vendorDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
			                	   vendorButton.setText(AppUtils.isBlank(selected) ?
			                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
			                	   
			                   }
			               })
		               
		               .create();

			return d;
		case DIALOG_PURCHASE_STATUSES:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_purchasestatuses)

				 .setMultiChoiceItems(this.statusList.getLabels(), statusList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   statusList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   applyFilters(false);
		                   }
		               })
		                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   String selected = statusList.getSelectedLabels();
			                	   
			                	   statusDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
			                	   statusButton.setText(AppUtils.isBlank(selected) ?
			                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
			                	   
			                   }
			               })
		               
		               .create();
			
			return d;
		case DIALOG_DUEDATES:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_trandates)

				 .setMultiChoiceItems(this.dueDateList.getLabels(), dueDateList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   dueDateList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_custom_date, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   String dates[] = parseDateRange(customDateTranDue);
		                	   if ( dueDateList.getSelectedCount() > 0){
			                	   // Selected values come back comma-separated, so only the first
			                	   // one is turned into a range. For example, "a,b" gives key "a".
			                	   String key = dueDateList.getSelectedValues().split(",")[0]; //first is enough
		                		  DateRange dr = new DateRange(key);
		                		  long range[] = dr.getDateMillis();
		                		  dates[0] = ""+range[0];
		                		  dates[1] = ""+range[1];
		                		  
		                	   }
		                	   
		                	   AppUtils.openDateRangePicker(PurchaseFiltersActivity.this, dates[0], dates[1], ACTIVITY_RESULT_DATEPICKER_DUE);
		                	   
		                   }
		               })
		               
		               
		                .setNeutralButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   // Clearing the custom range makes applyFilters use the ticked
			                	   // presets.
			                	   customDateTranDue = "";
			                	   applyFilters(false);
			                   }
			               })	 
		               
				 .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   String selected = "";
		                	   // Ticking any preset discards an earlier custom range, so the
		                	   // display then shows preset labels. With nothing ticked, the custom
		                	   // range, if any, is described instead.
		                	   if (dueDateList.getSelectedCount() > 0){
		                		   customDateTranDue = "";
		                	   } 
		                	   
		                	   if (AppUtils.isNotBlank(customDateTranDue)){
		                		   selected = describeDateRange(customDateTranDue);
		                	   } else {
		                		   selected = dueDateList.getSelectedLabels();
		                	   }
		                	   
		                	   dueDateDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
		                	   dueDateButton.setText(AppUtils.isBlank(selected) ?
		                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
		                	   
		                   }
		               })
		               
		               
		               .create();
			
			return d;
		case DIALOG_TRANDATES:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_trandates)

				 .setMultiChoiceItems(this.tranDateList.getLabels(), tranDateList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   tranDateList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_custom_date, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   // Same seeding as the due-date dialog, but from the tran-date
		                	   // custom range and list, and routed back with the tran request
		                	   // code.
		                	   String dates[] = parseDateRange(customDateTran);
		                	   if ( tranDateList.getSelectedCount() > 0){
			                	   String key = tranDateList.getSelectedValues().split(",")[0]; //first is enough
		                		  DateRange dr = new DateRange(key);
		                		  long range[] = dr.getDateMillis();
		                		  dates[0] = ""+range[0];
		                		  dates[1] = ""+range[1];
		                		  
		                	   }
		                	   
		                	   AppUtils.openDateRangePicker(PurchaseFiltersActivity.this, dates[0], dates[1], ACTIVITY_RESULT_DATEPICKER_TRAN);
		                	   
		                   }
		               })
		               
		               
		                .setNeutralButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   customDateTran = "";
			                	   applyFilters(false);
			                   }
			               })	 
		               
				 .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   String selected = "";
		                	   if (tranDateList.getSelectedCount() > 0){
		                		   // As with due dates, a ticked preset replaces any custom tran
		                		   // range.
		                		   customDateTran = "";
		                	   } 
		                	   
		                	   if (AppUtils.isNotBlank(customDateTran)){
		                		   selected = describeDateRange(customDateTran);
		                	   } else {
		                		   selected = tranDateList.getSelectedLabels();
		                	   }
		                	   
		                	   tranDateDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
		                	   tranDateButton.setText(AppUtils.isBlank(selected) ?
		                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
		                	   
		                   }
		               })
		               
		               
		               .create();
			
			return d;
		case DIALOG_PURCHASE_TYPES:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_purchasetypes)

				 .setMultiChoiceItems(this.typeList.getLabels(), typeList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   typeList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   
		                	   applyFilters(false);
		                	   
		                   }
		               })
		               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   String selected = typeList.getSelectedLabels();
			                	   
			                	   typeDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
			                	   typeButton.setText(AppUtils.isBlank(selected) ?
			                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
			                	   
			                   }
			               })
		               
		               .create();
			
			return d;
			
		case DIALOG_USERS:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.searchfilter_title_users)

				 .setMultiChoiceItems(this.userList.getLabels(), userList.getSelectedFlags(), 
		                   new DialogInterface.OnMultiChoiceClickListener() {
					 
		                       public void onClick(DialogInterface dialog, int position, boolean isChecked) {
		                    	   userList.setSelected(position, isChecked); 
		                       }
		
		               })
		               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                	   
		                	   applyFilters(false);
		                   }
		               })
		                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   
			                	   String selected = userList.getSelectedLabels();
			                	   
			                	   userDisplay.setText(AppUtils.isBlank(selected) ? "" : selected);
			                	   userButton.setText(AppUtils.isBlank(selected) ?
			                			   getString(R.string.searchfilter_not_set): getString(R.string.searchfilter_change) );
			                	   
			                   }
			               })
		               
		               .create();

			return d;
			
		case DIALOG_SORT1:
			d = new AlertDialog.Builder(this)
			.setTitle("Select 1st sort order")

			.setSingleChoiceItems(this.sort1List.getLabels(), sort1List.getSelectedIndex(), 
                   new DialogInterface.OnClickListener() {
			 
                       public void onClick(DialogInterface dialog, int position) {
                    	   sort1List.setSelected(position, true); 
                       }

               })
               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   	   
                	   applyFilters(false);

                	   
                   }
               })
               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   
                	   String selected = sort1List.getSelectedLabels();
                	   
                	   // Unlike the filter buttons, the sort button shows the chosen field's label
                	   // itself, falling back to "not set".
                	   sortBy1Button.setText(AppUtils.isBlank(selected) ? getString(R.string.searchfilter_not_set):selected);
                	   
                   }
               })
               
               .create();

			return d;
		case DIALOG_SORT2:
			d = new AlertDialog.Builder(this)
			.setTitle("Select 2nd sort order")

			.setSingleChoiceItems(this.sort2List.getLabels(), sort2List.getSelectedIndex(), 
                   new DialogInterface.OnClickListener() {
			 
                       public void onClick(DialogInterface dialog, int position) {
                    	   sort2List.setSelected(position, true); 
                       }

               })
               .setPositiveButton(R.string.searchfilter_done_and_apply, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   applyFilters(false);
                   }
               })
               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   
                	   String selected = sort2List.getSelectedLabels();
                	   
                	   sortBy2Button.setText(AppUtils.isBlank(selected) ? getString(R.string.searchfilter_not_set):selected);
                	   
                   }
               })
               
               .create();

		return d;
		}
				
		return super.onCreateDialog(id);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The picker answers through extras. "more" reopens the preset dialog for the same date;
	    // "custom" hands over "from", "to" and an "apply" flag. Cancelled results and other
	    // actions change nothing.
	    switch (requestCode) {
		    
	    case ACTIVITY_RESULT_DATEPICKER_TRAN:
	    	
	    	if (resultCode == Activity.RESULT_OK ){
	    		
	    		Bundle b = data.getExtras();
	    		if ( b != null){
	    		
		    		String action = b.getString("action");
		    		
		    		if ("more".equals(action)){
		    			
		    			showDialog(DIALOG_TRANDATES);
		    		} else if ("custom".equals(action)){
		    			
		    			applyCustomTranDate(b.getString("from"), b.getString("to"), b.getBoolean("apply"));
		    		}
	    		}
	    	}
	    	break;
	    case ACTIVITY_RESULT_DATEPICKER_DUE:
	    	if (resultCode == Activity.RESULT_OK ){
	    		
	    		Bundle b = data.getExtras();
	    		if ( b != null){
	    		
		    		String action = b.getString("action");
		    		
		    		if ("more".equals(action)){
		    			
		    			showDialog(DIALOG_DUEDATES);
		    		} else if ("custom".equals(action)){
		    			
		    			applyCustomDueDate(b.getString("from"), b.getString("to"), b.getBoolean("apply"));
		    		}
	    		}
	    	}
	    	break;
	    }

    }
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
		// Keys here must match the ones initViews reads back. Only the built lists are kept, so a
		// restore does not reload from resources, extras or the database.
		outState.putInt("selectedTab", selectedTab);

		outState.putSerializable("statusList", this.statusList);
		outState.putSerializable("typeList", this.typeList);
		outState.putSerializable("vendorList", this.vendorList);
		outState.putSerializable("itemList", this.itemList);
		outState.putSerializable("processedList", this.processedList);
		
		outState.putSerializable("columnList", this.columnList);
		outState.putSerializable("dueDateList", this.dueDateList);
		outState.putSerializable("tranDateList", this.tranDateList);
		outState.putSerializable("sort1List", this.sort1List);
		outState.putSerializable("sort2List", this.sort2List);
		
		outState.putSerializable("sort2List", this.sort2List);
		outState.putSerializable("buttonsToHide", this.buttonsToHide);
		outState.putSerializable("fieldsToHide", this.fieldsToHide);
		outState.putSerializable("userList", this.userList);
		
		outState.putString("customDateTran", this.customDateTran);
		outState.putString("customDateTranDue", this.customDateTranDue);
		
		// Syncs the field labels and buttons with the list state.
		refreshDisplays();
		
    	
    }	
	public void onSort1Click(View view){
		this.showDialog(DIALOG_SORT1);
    	
    }
	public void onSort2Click(View view){
		this.showDialog(DIALOG_SORT2);
    	
    }


	public void onStatusClick(View view){
		this.showDialog(DIALOG_PURCHASE_STATUSES);
    	
    }

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction arg1) {
		
		// noop		
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction arg1) {
		
		// Stored before showTabContent runs, since that method switches panels on this field
		// rather than on the tab argument.
		selectedTab = tab.getPosition();
		
		showTabContent(tab);
		
	}

	/**
	 * Mirrors onDueDateClick: an existing custom tran range goes straight to the picker, otherwise
	 * the preset list dialog opens.
	 */
	public void onTranDateClick(View view){
		
		// custom dates? -> show date picker
		if ( AppUtils.isNotBlank(customDateTran)){
			
			String dates[] = parseDateRange(customDateTran);
			AppUtils.openDateRangePicker(this, dates[0], dates[1], ACTIVITY_RESULT_DATEPICKER_TRAN);
		} else {
			this.showDialog(DIALOG_TRANDATES);
    	}
		
	}
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction arg1) {
		
		// noop
	}
	public void onTranTypeClick(View view){
		this.showDialog(DIALOG_PURCHASE_TYPES);
    	
    }

	public void onUserClick(View view){
		this.showDialog(DIALOG_USERS);
    	
    }
    
	public void onVendorClick(View view){
		this.showDialog(DIALOG_VENDORS);
    	
    }

    /**
     * Splits a "prefix_from_to" range into from/to millis truncated to the day;
     * a blank range gives the current time twice.
     */
    private String[] parseDateRange(String dateRange){
    	
    	// Example: "custom_1000_2000" splits into ["custom","1000","2000"]. The bounds 1000 and
    	// 2000 become Dates, are cut to the start of their day and are returned as millis strings.
    	// A missing part falls back to now, also truncated; the blank-input branch is not
    	// truncated. A non-numeric part makes Long.valueOf throw NumberFormatException.
    	String from=null,to=null;
    	String result[];
    	
    	if (AppUtils.isBlank(dateRange)){
    		String now = ""+(new Date().getTime());
    		result = new String[] {now, now};
    	} else {
    		String parts[] = dateRange.split("_");
    		
    		if (parts.length > 1){
    			from = parts[1];
    		}
    		
    		if (parts.length > 2){
    			to = parts[2];
    		}
    		
    		Date fd = from != null ? new Date(Long.valueOf(from)) : new Date();
        	Date td = to != null ? new Date(Long.valueOf(to)) : new Date();
		
        	// The return values are ignored, so these calls act on the Date objects passed in.
        	AppUtils.truncateDateToDay(fd);
        	AppUtils.truncateDateToDay(td);
    		
    		result = new String[] {""+fd.getTime(), ""+td.getTime()};
    	}
    	
    	return result;
    	
    }
    
    /**
     * Returns only a "reset" flag with no criteria and leaves clearing the filter to the caller.
     * The lists here are not touched.
     */
    private void resetFilters(){
    	
    	Intent i = new Intent(); 
    	i.putExtra("reset", true);
    	
    	setResult(Activity.RESULT_OK,i);
    	finish();

    }
	
	
	/**
	 * Each cursor row becomes a choice whose value is the row's _id and whose label is the
	 * transaction label for its category, then ": ", then its name. An empty cursor leaves the
	 * list empty.
	 */
	private void loadStatuses(){
		
		this.statusList = new OptionList();	

		
        Cursor c  = session.getStatuses2(company);
		
		
		if (c.moveToFirst()){

		    int count = c.getCount();
		    String varName, catgId, ilbl, transCat;
		    
    		for(int i=0;i<count;i++) {

    			c.moveToPosition(i);
    			
    			
    			varName    = AppUtils.getStringColumn(c, "name");
    			
				transCat = AppUtils.getStringColumn(c, "category");

    		    ilbl = AppUtils.getTransactionLabel(this,transCat);

    			catgId    = AppUtils.getStringColumn(c, "_id");
    			
    			
    			this.statusList.addOption(new ChoiceItem(catgId, ilbl +": " + varName));
    		
    		}
		}
		
		
	}
	/**
	 * The shown label comes from the resource array, and the stored value is the record type code
	 * that AppUtils.getRecordTypeCode derives from that label.
	 */
	private void loadPurchaseTypes(){
		
		this.typeList= new OptionList();	
		String ary[] = getResources().getStringArray(R.array.filter_purchase_types);

		
	   
		String key, label;
		    
		for(int i=0;i<ary.length;i++) {

			label = ary[i];
			key = AppUtils.getRecordTypeCode(this,label);
			this.typeList.addOption(new ChoiceItem(key, label));
		
		}



		
	}
	
	/**
	 * Entries have the form "label|value"; the pipe is escaped because split takes a regex. An
	 * entry without a pipe throws ArrayIndexOutOfBoundsException. Tran dates read the same array
	 * into a separate list, so the two selections stay independent.
	 */
	private void loadDueDates() {

		dueDateList = new OptionList();
		
		String ary[] = getResources().getStringArray(R.array.filter_sale_dates);

		    
		for(int i=0;i<ary.length;i++) {

			String str = ary[i];
			String parts[] = str.split("\\|");

			dueDateList.addOption(new ChoiceItem(parts[1], parts[0]));
		
		}
		
	}
	
	
	/**
	 * This screen shows no picker for items. The list only carries an incoming "item" selection
	 * through to applyFilters.
	 */
	private void loadItems(){
		
		this.itemList = new OptionList();	
		
        Cursor c  = session.queryItems(company, true);
		
		
		if (c.moveToFirst()){

		    int count = c.getCount();
		    String itemId, catgId;
		    
		    
    		for(int i=0;i<count;i++) {

    			c.moveToPosition(i);
    			
    			
    			itemId    = AppUtils.getStringColumn(c, "itemid");
    			catgId    = AppUtils.getStringColumn(c, "_id");
    			
    			
    			this.itemList.addOption(new ChoiceItem(catgId,itemId));
    		
    		}
		}
		
		c.close();
		
	}
	
	/**
	 * Labels and values are paired by index, so values_yesno needs at least as many entries as
	 * list_yesno. The spinner listener and refreshDisplays treat list index and spinner position
	 * as the same, so the spinner entries must follow this order.
	 */
	private void loadProcessedOptions(){
		
		this.processedList = new OptionList(1);	
		
		String labels[] = getResources().getStringArray(R.array.list_yesno);
		String values[] = getResources().getStringArray(R.array.values_yesno);
		
		String label, value;
		
		for(int i=0;i<labels.length;i++) {

			label = labels[i];
			value = values[i];
			
			this.processedList.addOption(new ChoiceItem(value, label));
		}
		
	}

	/**
	 * Resource entries come first and custom fields follow. Any exception is printed, and the list
	 * keeps the options added before it.
	 */
	private void loadSort1Options(){
		
		this.sort1List = new OptionList(1);	
		
		try {
			
		if (sortFieldsRes != null && sortFieldsRes > 0){
			
			String ary[] = getResources().getStringArray(sortFieldsRes);
			for (int i=0;i<ary.length;i++){
				String sortField = ary[i];
				String parts[] = sortField.split("\\|");
				sort1List.addOption(new ChoiceItem(parts[1], parts[0]));
			}
		}
		
		if (sortCustomFields != null){
			
			for (int i=0;i<sortCustomFields.size();i++){
				
				ChoiceItem ci = sortCustomFields.get(i);
				
				// A new ChoiceItem is created so selecting in this list does not change the
				// caller's item or the matching entry in sort2List.
				sort1List.addOption(new ChoiceItem(ci.value, ci.label));
			}
		}
		
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the same choices as loadSort1Options, but without an exception handler, so a bad
	 * resource id or an entry without a pipe propagates to initViews.
	 */
	private void loadSort2Options(){
		
		this.sort2List = new OptionList(1);	
		
			
		if (sortFieldsRes != null && sortFieldsRes > 0){
			
			String ary[] = getResources().getStringArray(sortFieldsRes);
			for (int i=0;i<ary.length;i++){
				String sortField = ary[i];
				String parts[] = sortField.split("\\|");
				sort2List.addOption(new ChoiceItem(parts[1], parts[0]));
			}
		}
		
		if (sortCustomFields != null){
			
			for (int i=0;i<sortCustomFields.size();i++){
				
				ChoiceItem ci = sortCustomFields.get(i);
				
				sort2List.addOption(new ChoiceItem(ci.value, ci.label));
			}
		}
		
	}	
	
	
	private void loadTranDates() {

		tranDateList = new OptionList();
		
		String ary[] = getResources().getStringArray(R.array.filter_sale_dates);

		    
		for(int i=0;i<ary.length;i++) {

			String str = ary[i];
			String parts[] = str.split("\\|");

			tranDateList.addOption(new ChoiceItem(parts[1], parts[0]));
		
		}
	}
	
	
	/**
	 * Each employee row becomes a choice valued by _id and labelled with emp_empid.
	 */
	private void loadUsers(){
		
		this.userList = new OptionList();	
		
        Cursor c  = session.getEmployees();
		
		
		if (c.moveToFirst()){

		    int count = c.getCount();
		    String itemId, catgId;
		    
		    
    		for(int i=0;i<count;i++) {

    			c.moveToPosition(i);
    			
    			
    			itemId    = AppUtils.getStringColumn(c, "emp_empid");
    			catgId    = AppUtils.getStringColumn(c, "_id");
    			
    			
    			this.userList.addOption(new ChoiceItem(catgId,itemId));
    		
    		}
		}
		
	}
	/**
	 * Vendors are looked up by the company's user id; each becomes a choice valued by _id and
	 * labelled with entityid.
	 */
	private void loadVendors(){
		
		this.vendorList = new OptionList();	
		
    	String companyId = String.valueOf(company.getUserId());
     
		
        Cursor c  = session.findVendorsForPurchaseOrders(company.getUserId());
		
		
		if (c.moveToFirst()){

		    int count = c.getCount();
		    String itemId, catgId;
		    
		    
    		for(int i=0;i<count;i++) {

    			c.moveToPosition(i);
    			
    			
    			itemId    = AppUtils.getStringColumn(c, "entityid");
    			catgId    = AppUtils.getStringColumn(c, "_id");
    			
    			
    			this.vendorList.addOption(new ChoiceItem(catgId, itemId));
    		
    		}
		}
		
	}
	


	/**
	 * Makes the filter button labels and displays match the selection
	 */
	private void refreshDisplays(){
		
		String dateText = "";
		String notSet = getString(R.string.searchfilter_not_set);
		String change = getString(R.string.searchfilter_change);
		
		
		// A custom range wins over ticked presets here, as it does in applyFilters.
		if (AppUtils.isNotBlank(customDateTran)){
			dateText = describeDateRange(customDateTran);
		} else {
			dateText = tranDateList.getSelectedLabels();
		}
		
		tranDateDisplay.setText(dateText);
		
		if (AppUtils.isNotBlank(dateText)){
			tranDateButton.setText(change);
		}
		
		
		if (AppUtils.isNotBlank(customDateTranDue)){
			dateText = describeDateRange(customDateTranDue);
		} else {
			dateText = dueDateList.getSelectedLabels();
		}

		
		dueDateDisplay.setText(dateText);
		if (AppUtils.isNotBlank(dateText)){
			dueDateButton.setText(change);
		}
		
		
		String fieldText = typeList.getSelectedLabels();
		typeDisplay.setText(fieldText);
		if (AppUtils.isNotBlank(fieldText)){
			typeButton.setText(change);
		}
		
		
		fieldText = statusList.getSelectedLabels();
		statusDisplay.setText(fieldText);
		if (AppUtils.isNotBlank(fieldText)){
			statusButton.setText(change);
		}

		
		fieldText = vendorList.getSelectedLabels();
		vendorDisplay.setText(fieldText);
		if (AppUtils.isNotBlank(fieldText)){
			vendorButton.setText(change);
		}
		
		fieldText = userList.getSelectedLabels();
		userDisplay.setText(fieldText);
		if (AppUtils.isNotBlank(fieldText)){
			userButton.setText(change);
		}
		
		// The list index is used as the spinner position, as the spinner listener does in reverse.
		int selected = processedList.getSelectedIndex();

		this.processedSpinner.setSelection(selected);

		String sort1 = sort1List.getSelectedLabels();
		String sort2 = sort2List.getSelectedLabels();
		
		sortBy1Button.setText(AppUtils.isNotBlank(sort1) ? sort1 : notSet);
		sortBy2Button.setText(AppUtils.isNotBlank(sort2) ? sort2 : notSet);
	}
	
	
	/**
	 * Drops every row and inflates one per option that has both a label and a value. Button and
	 * checkbox tags hold the option index in columnList, which the click handlers use to find the
	 * option.
	 */
	private void rebuildColumnsBlock(){

		
		TableLayout tl = (TableLayout) this.findViewById(R.id.columns_block);

		
		if (tl.getChildCount() > 0){
		tl.removeAllViews();		
		}

		TableRow row;

		int mx = columnList.getCount();
		for (int i=0;i<mx;i++){
			
			ChoiceItem ci = columnList.getOption(i);
			
			// Skip options without a label or value
			if (AppUtils.isNotBlank(ci.label) && AppUtils.isNotBlank(ci.value)) {
		
				row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_filters_sales, null);
						
				row.setVisibility(View.VISIBLE);
				((Button)row.findViewById(R.id.columns_row_upbtn)).setTag(i);
				((Button)row.findViewById(R.id.columns_row_downbtn)).setTag(i);
				
				CheckBox cb = (CheckBox)row.findViewById(R.id.columns_row_cbox);
				// Gives each row's checkbox a distinct id instead of the id shared by every
				// inflated row.
				cb.setId(1000+i);
				cb.setTag(i);
				cb.setChecked(ci.checked);
				
				TextView tv = (TextView)row.findViewById(R.id.columns_row_text);
				tv.setText(ci.label);
				tv.setTag("text_"  + ci.value);
				tv.setTypeface(null, ci.checked ? Typeface.BOLD : Typeface.NORMAL);  
				
				tl.addView(row);
			}
		}
		
		
		// With no column options, the master toggle is disabled because it would have no rows to
		// act on.
		if (columnList.getCount() == 0){
			// disable the toggle
			AppUtils.setViewEnabled(this, R.id.columns_toggle, false);
		}
	}
	

	/**
	 * Called before restoring criteria so that only the restored values end up selected. The item
	 * and sort lists are not cleared here.
	 */
	private void clearAllSelections(){

		this.dueDateList.setAllSelected(false);
		this.tranDateList.setAllSelected(false);
		this.typeList.setAllSelected(false);
		this.statusList.setAllSelected(false);
		this.vendorList.setAllSelected(false);
		this.processedList.setAllSelected(false);
		this.columnList.setAllSelected(false);
		this.userList.setAllSelected(false);
		
		
	}
	
	private void initViews(Bundle savedInstanceState){
	    
	    
		maxResultsInput = (EditText) findViewById(R.id.filter_maxresults);
	    
	    this.typeDisplay = (TextView) findViewById(R.id.filter_type_display);
	    this.statusDisplay = (TextView) findViewById(R.id.filter_status_display);
	    this.tranDateDisplay = (TextView) findViewById(R.id.filter_trandate_display);
	    this.dueDateDisplay = (TextView) findViewById(R.id.filter_duedate_display);
	    this.vendorDisplay = (TextView) findViewById(R.id.filter_vendor_display);
	    this.userDisplay = (TextView) findViewById(R.id.filter_user_display);
	    
		typeButton = (Button) findViewById(R.id.filter_typebtn);
		statusButton = (Button) findViewById(R.id.filter_statusbtn);
		tranDateButton = (Button) findViewById(R.id.filter_trandatebtn);	
		dueDateButton = (Button) findViewById(R.id.filter_duedatebtn);	
		vendorButton = (Button) findViewById(R.id.filter_vendorbtn);
		processedSpinner = (Spinner) findViewById(R.id.filter_processed);
		userButton  = (Button) findViewById(R.id.filter_userbtn);
		
		// Keeps processedList in step with the spinner: a picked position selects the same index,
		// and no selection clears the list.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	processedList.setSelected(pos, true);  
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        	processedList.setAllSelected(false);
	        }
	    };
	    processedSpinner.setOnItemSelectedListener(listener);

		sortBy1Descending = (ToggleButton) findViewById(R.id.sortby_1_desc);
		sortBy2Descending = (ToggleButton) findViewById(R.id.sortby_2_desc);
		
		sortBy1Button = (Button) findViewById(R.id.sortby_1_btn);
		sortBy2Button = (Button) findViewById(R.id.sortby_2_btn);
		

		// Restore path: every list and hide array comes from the bundle, and nothing is reloaded.
		if (savedInstanceState != null){
			
			// restore from saved instance
			selectedTab = savedInstanceState.getInt("selectedTab");
    			// The custom date strings are restored alongside the lists, so a custom range
    			// chosen before re-creation still takes precedence over the presets.
    			customDateTran = savedInstanceState.getString("customDateTran");
    			customDateTranDue = savedInstanceState.getString("customDateTranDue");
			statusList = (OptionList) savedInstanceState.getSerializable("statusList");
			typeList = (OptionList) savedInstanceState.getSerializable("typeList");
			vendorList = (OptionList) savedInstanceState.getSerializable("vendorList");
			itemList = (OptionList) savedInstanceState.getSerializable("itemList");
			dueDateList = (OptionList) savedInstanceState.getSerializable("dueDateList");
			tranDateList = (OptionList) savedInstanceState.getSerializable("tranDateList");
			processedList = (OptionList) savedInstanceState.getSerializable("processedList");
			userList = (OptionList) savedInstanceState.getSerializable("userList");
			columnList = (OptionList) savedInstanceState.getSerializable("columnList");
			sort1List = (OptionList) savedInstanceState.getSerializable("sort1List");
			sort2List = (OptionList) savedInstanceState.getSerializable("sort2List");
			buttonsToHide = (int[]) savedInstanceState.getSerializable("buttonsToHide");			
			fieldsToHide = (int[]) savedInstanceState.getSerializable("fieldsToHide");			
			
			
	    } else {
	    
		    /*
			 * Load the data for the dialogs, column list and such
			 */
			loadDueDates();
			loadPurchaseTypes();
			loadItems();
			loadStatuses();
			loadVendors();
			loadUsers();
			loadTranDates();
			loadProcessedOptions();
			
			
			
	
			
			Bundle extras = getIntent().getExtras();
			
			String restoredFilter = null;
			if (extras != null){
				

				restoredFilter = extras.getString("criteria");
				// getInt returns -1 when the key is absent, which the loaders' positive-id checks
				// skip.
				sortFieldsRes = extras.getInt("sortfields", -1);
				columnFieldsRes = extras.getInt("columnfields", -1);
				sortCustomFields = (ArrayList<ChoiceItem>) extras.getSerializable("sortcustomfields");
				columnCustomFields = (ArrayList<ChoiceItem>) extras.getSerializable("columncustomfields");
				
				this.fieldsToHide = extras.getIntArray("hidefields");
				this.buttonsToHide = extras.getIntArray("hidebuttons");
			
			}
			
			
				
			loadSort1Options();
			loadSort2Options();
			
			// Columns are built with the incoming filter so AppUtils.parseFieldList can mark the
			// columns it names.
			loadColumns( new ReportFilter(restoredFilter));
			
		    // Selections are restored only when the caller passed a non-blank criteria string;
		    // otherwise the freshly loaded lists keep their initial state.
		    if (AppUtils.isNotBlank(restoredFilter)){
		    	
		    	
		    	this.clearAllSelections();
			    ReportFilter restored = new ReportFilter(restoredFilter);
	    	
			    this.restoreCriteria(restored);
	    		
		    	// special cases for custom date ranges
		    	
		    	if (restored.isTranDateRelative()){
		    		
		    		customDateTran = restored.getTranDate();
		    				    		
		    		String range = describeDateRange(customDateTran);
		    		tranDateDisplay.setText(range);
		    		tranDateDisplay.setText(AppUtils.isBlank(range) ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );
		    		
		    	}
		    	if (restored.isDueDateRelative()){
		    		
		    		customDateTranDue = restored.getDueDate();
		    				    		
		    		String range = describeDateRange(customDateTranDue);
		    		dueDateDisplay.setText(range);
		    		dueDateDisplay.setText(AppUtils.isBlank(range) ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );
		    		
		    		
		    	}
		    }
	    }
		
	    // Hide fields not used for this report	
		if (fieldsToHide != null){
		// Hides each listed view id, such as fields that do not apply to this report.
		for (int i=0;i<fieldsToHide.length;i++){
			
			AppUtils.setViewVisible(this, fieldsToHide[i], false);
			
		}
		}
		
		if (buttonsToHide != null){
		for (int i=0;i<buttonsToHide.length;i++){
			
			AppUtils.setViewVisible(this, buttonsToHide[i], false);
			
		}
		}
		
		// Do a refresh after loading button names and data
		
		refreshDisplays();
		rebuildColumnsBlock();
		
	}

	private void restoreCriteria(ReportFilter f){
	   
    	// Each key yields the value array for one criterion. The sort and maxresult arrays are
    	// null-checked before use below.
    	String tranDate[] = f.getFilterValues("trandate");
    	String dueDate[] = f.getFilterValues("duedate");
    	String vendor[] = f.getFilterValues("vendor");
    	String item[] = f.getFilterValues("item");
    	String status[] = f.getFilterValues("status");
    	String processed[] = f.getFilterValues("processed");
    	String type[] = f.getFilterValues("type");
    	String sort1[] = f.getFilterValues("sort1");
    	String sort2[] = f.getFilterValues("sort2");
    	String cols[] = f.getFilterValues("cols");
    	String range[] = f.getFilterValues("maxresult");
    	String user[] = f.getFilterValues("user");

    	tranDateList.selectValues(tranDate);
    	dueDateList.selectValues(dueDate);
    	typeList.selectValues(type);
    	statusList.selectValues(status);
    	vendorList.selectValues(vendor);
    	itemList.selectValues(item);

    	columnList.selectValues(cols);
    	userList.selectValues(user);
    	
    	processedList.selectValues(processed);
    	
    	String theSort1 = "";
    	String theSort2 = "";
    	
    	// Sort arrays are read as field then direction, so a non-null sort array needs at least
    	// two entries. For example, {"name","desc"} selects "name" and checks the descending
    	// toggle.
    	if (sort1 != null && AppUtils.isNotBlank(sort1[0])){
    		theSort1 = sort1[0];
    	}
    	if (sort2 != null && AppUtils.isNotBlank(sort2[0])){
    		theSort2 = sort2[0];
    	}
    	// The toggles are only switched on here; an ascending sort leaves them at their layout
    	// default.
    	if (sort1 != null && "desc".equalsIgnoreCase(sort1[1])){
			this.sortBy1Descending.setChecked(true);    		
    	}
    	if (sort2 != null && "desc".equalsIgnoreCase(sort2[1])){
			this.sortBy2Descending.setChecked(true);    		
    	}
    	
    	// With no restored sort, selectValues gets a single empty string.
    	sort1List.selectValues(new String[] {theSort1});
    	sort2List.selectValues(new String[] {theSort2});
    	// A filter without a maxresult value leaves the field empty.
    	if (range != null) {
    		this.maxResultsInput.setText(range[0]);
    	}
		
	}

	/**
	 * Looks rows up by table position. This relies on child i being the row whose checkbox tag is
	 * i, which holds when every column option has a label and a value. Each row's checkbox, label
	 * style and list selection are set together.
	 */
	private void setAllColumnsChecked( boolean checked){
		
		TableLayout tl = (TableLayout) this.findViewById(R.id.columns_block);

		Log.v("xxxxx", "child Count ===>" + tl.getChildCount());
		
		for (int i=0;i<tl.getChildCount();i++){
			
			Log.v("xxxxx", "row ===>" + i);
		
			View v = tl.getChildAt(i);
			
			if (v != null){
				CheckBox cb = (CheckBox)  v.findViewWithTag(i);

				cb.setChecked(checked);
				
				TextView tv = (TextView)v.findViewWithTag("text_"+columnList.getOptionValue(i));
				tv.setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);  
				columnList.setSelected(i, checked);
			}
		}
				
	}
	

	/**
	 * Example: "custom_1000_2000" goes through parseDateRange to two day-start dates. Each is
	 * formatted with the company's date format, and they are joined by a newline so the display
	 * shows from and to on two lines. Blank input gives an empty string.
	 */
	protected String describeDateRange(String rr){
		
		String res = "";
		
		if (AppUtils.isBlank(rr)){
			res = "";
		} else {
			
			String range[] = parseDateRange(rr);
			
			String v1 = range[0];
			String v2 = range[1];
			Date d1 = v1 != null ? new Date(Long.valueOf(v1)) : new Date();
			Date d2 = v2 != null ? new Date(Long.valueOf(v2)) : new Date();
			
			AppUtils.truncateDateToDay(d1);
			AppUtils.truncateDateToDay(d2);
			
			res = AppUtils.formatDate(company, d1) + '\n' + AppUtils.formatDate(company, d2)  ;
		}
		return res;
		
	}
	
	
	/**
	 * Builds a fresh ReportFilter from the current selections; multi-select lists give
	 * comma-separated values. It always finishes the screen with RESULT_OK, so every "done and
	 * apply" button closes it. The "save" flag separates Apply from Apply & Save.
	 */
	public void applyFilters(boolean save){
    	
    	ReportFilter f = new ReportFilter();
    	f.setType(typeList.getSelectedValues());

    	f.setStatus(statusList.getSelectedValues());
    	
    	// A custom range from the picker replaces any preset selection.
    	if(AppUtils.isNotBlank(customDateTran)) {
    	    f.setTranDate(customDateTran); // custom range from the date picker
    	}
    	else {
    		f.setTranDate(tranDateList.getSelectedValues());
    	}
    	
    	if(AppUtils.isNotBlank(customDateTranDue)) {
    		f.setDueDate(customDateTranDue); // custom range from the date picker
    	}
    	else {
    		f.setDueDate(dueDateList.getSelectedValues());
    	}    	
    	f.setVendor(vendorList.getSelectedValues());
    	f.setItem(this.itemList.getSelectedValues());
    	f.setProcessed(this.processedList.getSelectedValues());
    	f.setUser(this.userList.getSelectedValues());
    	f.setCols(this.columnList.getSelectedValues());
    	
    	String sort1Field = this.sort1List.getSelectedValues();
    	String sort2Field = this.sort2List.getSelectedValues();
    	boolean sort1Desc = ((ToggleButton)findViewById(R.id.sortby_1_desc)).isChecked();
    	boolean sort2Desc = ((ToggleButton)findViewById(R.id.sortby_2_desc)).isChecked();
    	
    	// Example: field "name" with the toggle on gives "name desc ", and with the toggle off
    	// gives "name". A blank field gives "" whatever the toggle says.
    	f.setSort1( AppUtils.isNotBlank(sort1Field) ? sort1Field + (sort1Desc ? " desc " :"")  : "");
    	f.setSort2( AppUtils.isNotBlank(sort2Field) ? sort2Field + (sort2Desc ? " desc " :"")  : "");
    	f.setMaxResult(AppUtils.getEditTextValue(this.maxResultsInput));
    	
    	Intent i = new Intent(); 
    	
    	i.putExtra("criteria", f);
    	i.putExtra("save", save);
    	
    	setResult(Activity.RESULT_OK,i);
    	finish();
    }

	private void applyCustomTranDate(String dateFrom, String dateTo, boolean applyAndSave){
		
		// Presets are cleared so the custom range is the only tran date. When both bounds are
		// blank, the custom range is dropped too. Otherwise, for example, from "1000" and to
		// "2000" give "custom_1000_2000". With the apply flag set, the filter is applied and saved
		// at once, which finishes the screen.
		tranDateList.setAllSelected(false);
		
		if (AppUtils.isBlank(dateFrom) && AppUtils.isBlank(dateTo)){
			customDateTran = "";
			tranDateDisplay.setText("");
			tranDateButton.setText(AppUtils.isBlank("") ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );
		} else {
		
			customDateTran = "custom_"+dateFrom+"_"+dateTo;
			String range = describeDateRange(customDateTran);
			tranDateDisplay.setText(range);
			tranDateButton.setText(AppUtils.isBlank(range) ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );

		}
		
		if (applyAndSave){
			applyFilters(true);
		}
		
		
	}
	
	private void applyCustomDueDate(String dateFrom, String dateTo, boolean applyAndSave){
		
		// Due-date counterpart of applyCustomTranDate, writing customDateTranDue and the due-date
		// display and button.
		dueDateList.setAllSelected(false);
		
		if (AppUtils.isBlank(dateFrom) && AppUtils.isBlank(dateTo)){
			customDateTranDue = "";
			dueDateDisplay.setText("");
			dueDateButton.setText(AppUtils.isBlank("") ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );
		} else {
		
			customDateTranDue = "custom_"+dateFrom+"_"+dateTo;
			String range = describeDateRange(customDateTranDue);
			dueDateDisplay.setText(range);
			dueDateButton.setText(AppUtils.isBlank(range) ?  getString(R.string.searchfilter_not_set) : getString(R.string.searchfilter_change) );

		}
		
		if (applyAndSave){
			applyFilters(true);
		}
		
		
	}
	
	
	
	private void loadColumns(final ReportFilter savedFilter){
		
		// Gathers "label|value" strings: resource entries first, then custom fields written in the
		// same format. Any exception is printed, and the entries gathered before it are kept.
		// parseFieldList then builds the column list, marking the columns named by the filter's
		// cols value.
		ArrayList<String> cl = new ArrayList<String>();
		
		try {
		
		if (this.columnFieldsRes != null && columnFieldsRes > 0){
		

	    	String pairs[] = getResources().getStringArray(columnFieldsRes);
	    	
	    	for (int i=0;i<pairs.length;i++){

	    		cl.add(pairs[i]);
	    		
	    	}
	    	
		}
		
		if (this.columnCustomFields != null){
			for (int i=0;i<columnCustomFields.size();i++){
				
				ChoiceItem ci = columnCustomFields.get(i);
				
				cl.add(ci.label + "|"+ci.value);
			}
		}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		
		String selected = (savedFilter != null) ? savedFilter.getCols() : null;
		
		Log.v("xxxxx", "columns --->" + selected);
		
		this.columnList = AppUtils.parseFieldList(selected, cl.toArray(new String[cl.size()]));
		
	}

	
	private void showTabContent(Tab tab){
		
		// Switches on the stored selectedTab rather than the tab argument. Positions 1 and 2 show
		// the sort and column panels, and any other value shows the filter panel.
		switch (selectedTab){
		case 1:
			AppUtils.setViewVisible(this, R.id.filters_filter, false);
			AppUtils.setViewVisible(this, R.id.filters_sort, true);
			AppUtils.setViewVisible(this, R.id.filters_column, false);
			break;
		case 2:
			AppUtils.setViewVisible(this, R.id.filters_filter, false);
			AppUtils.setViewVisible(this, R.id.filters_sort, false);
			AppUtils.setViewVisible(this, R.id.filters_column, true);
			break;
		default:
			AppUtils.setViewVisible(this, R.id.filters_filter, true);
			AppUtils.setViewVisible(this, R.id.filters_sort, false);
			AppUtils.setViewVisible(this, R.id.filters_column, false);
			break;
		}
		
		
		
	}
}
