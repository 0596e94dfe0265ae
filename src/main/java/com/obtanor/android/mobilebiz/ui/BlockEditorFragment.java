/*
 * Edits an ordered list of columns, each holding a title, a value and alignment codes. The list is
 * kept as two comma-separated strings and stored as company settings under the titles or values
 * key joined to the block type with an underscore. reloadBlocks rebuilds the adapter and row views
 * from those strings. Each change (add, replace, move, remove, reset) updates the adapter or
 * strings, re-serialises where needed and reloads; save, remove and reset also hand the strings to
 * dataManager and fetch company again. An editor panel, shown while isEditing, works on
 * editingBlock. Its width holds its list position, and its visible flag marks a block not yet in
 * the list.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fragment for editing a list of text block columns (titles and values).
 */

public class BlockEditorFragment extends BaseFragment {
	private EditText titleEdit, valueEdit;
	private TextView positionText;
	/**
	 * When true, the editor panel is shown for editingBlock; the flag is kept on the host across
	 * recreation.
	 */
	private boolean isEditing; //state variable
	private boolean showAlignment;
	private String valuesKey, titlesKey, blockType;
	
	/**
	 * The block in the editor: width is its index in the list, and visible is true only for a
	 * block not yet added.
	 */
	private FormField editingBlock;
	private BlockListAdapter blockAdapter;
	private LinearLayout blocksList;
	private View rootView;
	private String titles;
	private String values;

	private Spinner titleAlignSpinner, valueAlignSpinner;
	/**
	 * Spinner positions for left, center and right; the stored alignment codes are these positions
	 * plus one.
	 */
	static int leftAlignValue = 0, centerAlignValue = 1, rightAlignValue = 2;
	
	public BlockEditorFragment() {}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // retain data on rotation
	    setRetainInstance(true);
	}		
 	
	public void onAddClick(View view) {
		// The new block gets the index one past the last column: with three columns its width is 3
		// and the editor shows Column 4.
		int count = blockAdapter.getCount()+1;
		editingBlock = new FormField("", "", count-1, true, showAlignment);
		editingBlock.visible = true; //add new item indicator
		isEditing = true;
		refreshEditor();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements BlockEditorHost. With no stored
		// flag the editor starts closed, and editingBlock may be null.
		BlockEditorHost host = (BlockEditorHost) activity;
		isEditing = host.getExtra("isEditing") != null ? ((Boolean)host.getExtra("isEditing")) : false;
		editingBlock = (FormField)host.getExtra("block");
		showAlignment = host.shouldShowAlignment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	
		
		AppUtils.getTemplateFields(dataManager, company.getUserId(), 6); 
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, 100, 1, "Add column").setIcon(R.drawable.actbar_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 101, 2, "Use defaults").setIcon(R.drawable.actbar_device_access_flash_on).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled here without further action; the layout buttons
		// carry the add and defaults actions.
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		String title = ((BlockEditorHost)getActivity()).getEditorTitle();
		getActivity().setTitle(title);
		
		Bundle args = getArguments();
		if (args != null) {
			titlesKey = args.getString("block_titles_key");
			valuesKey = args.getString("block_values_key");
			blockType = args.getString("block_type");
		
			String vals = args.getString("block_values");
			String titls = args.getString("block_titles");
			// Titles or values passed in the arguments take precedence. Only when both are blank
			// are stored settings read, e.g. titles key hdr with block type invoice reads setting
			// hdr_invoice.
			if (AppUtils.isNotBlank(titls) || AppUtils.isNotBlank(vals)) {
				titles = titls;
				values = vals;
			} else {
				titles = company.getSetting(titlesKey + "_" + blockType);
				values = company.getSetting(valuesKey + "_" + blockType);
			}
		}
		
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_additional_blocks, null);
		
		blocksList = (LinearLayout) rootView.findViewById(R.id.blocks_list);
		// Needs blocksList assigned first, since it clears and refills that layout.
		reloadBlocks();

		((Button)rootView.findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		onAddClick(v);
        	}});
		((Button)rootView.findViewById(R.id.btn_defaults)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Type 3 is the reset confirmation; only onResetDefaults does anything in this
		    	// callback.
		    	BlockActionDialog dialog = BlockActionDialog.newInstance(3);
		    	dialog.setCallback(new BlockActionDialog.ActionCallback() {
					@Override
					public void onResetDefaults() {
						resetToDefaults();
					}
					@Override
					public void onRemoveColumn() {}
					@Override
					public String[] getTagNames() { return null; }
				});
		    	dialog.show(getFragmentManager(), "dialog");	
        	}});
		
		((Button)rootView.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		onDoneClick(v);
        	}});
		
		((Button)rootView.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveBlock reads the editor fields and spinners that refreshEditor binds while
				// isEditing.
				saveBlock(editingBlock);
        	}});		
		
		((Button)rootView.findViewById(R.id.btn_remove)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionDialog(2);
        	}});				
		
		Button tagsBtn = (Button)rootView.findViewById(R.id.btn_tags);
		tagsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTagsClick(v);
			}});			
		
		((Button)rootView.findViewById(R.id.btn_moveup)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveUp();
        	}});
		
		((Button)rootView.findViewById(R.id.btn_movedown)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		moveDown();
        	}});
		
		// refreshEditor replaces these with the editor's own spinners whenever isEditing is true,
		// and saveBlock reads whichever are current.
		titleAlignSpinner = (Spinner)rootView.findViewById(R.id.block_title_align);
		valueAlignSpinner = (Spinner)rootView.findViewById(R.id.block_value_align);
		
		// Reopens the editor after recreation when onAttach restored isEditing as true.
		refreshEditor();
		
		return rootView;
	}
	
	public void onDoneClick(View view) {
		getActivity().finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Editing state goes to the host rather than the Bundle; onAttach reads it back with the
		// same keys.
		super.onSaveInstanceState(outState);
		((BlockEditorHost)getActivity()).putExtra("isEditing", isEditing);
		((BlockEditorHost)getActivity()).putExtra("block", editingBlock);
	}	
	
	public void onTagsClick(View view) {
		showActionDialog(1);
	}	
	
	private void resetToDefaults() {
		// The host must return at least two strings: index 0 holds titles and index 1 holds
		// values.
		String[] defaults = ((BlockEditorHost)getActivity()).getColumnDefaults();
		
		titles = defaults[0];
		values = defaults[1];
		reloadBlocks();
		cancelEdit();
		
		// The stored settings are overwritten with empty strings while the screen shows the host
		// defaults; company is then fetched again.
		dataManager.hasName(company.getUserId(), titlesKey + "_" + blockType, "");
		dataManager.hasName(company.getUserId(), valuesKey + "_" + blockType, "");
		company = dataManager.getCompany(company.getUserId());
		
		String msg = getString(R.string.pref_column_used_default_msg);
		AppUtils.showToast(getActivity(), msg);
	}	
	
	private void refreshEditor() {
		// Does nothing until onCreateView has built the layout.
		if (rootView == null) return;
		
		View blockEditor = rootView.findViewById(R.id.block_editor);
		blockEditor.setVisibility(isEditing ? View.VISIBLE : View.GONE);
		
		AppUtils.setViewVisible(getActivity(), R.id.block_editor, isEditing);
		if (isEditing) {
			positionText = (TextView)rootView.findViewById(R.id.block_edit_position);
			titleEdit = (EditText)rootView.findViewById(R.id.block_edit_title);
			valueEdit = (EditText)rootView.findViewById(R.id.block_edit_value);

			// width is zero-based, so width 0 shows Column 1.
			positionText.setText("Column " + (editingBlock.width+1));
			titleEdit.setText(editingBlock.title);
			valueEdit.setText(editingBlock.value);
			
			titleAlignSpinner = (Spinner)rootView.findViewById(R.id.block_edit_title_align);
			valueAlignSpinner = (Spinner)rootView.findViewById(R.id.block_edit_value_align);			
			
			setAlignSelection(titleAlignSpinner, editingBlock.titleAlign);
			setAlignSelection(valueAlignSpinner, editingBlock.valueAlign);
			
			//hide title align spinner
			titleAlignSpinner.setVisibility(showAlignment ? View.VISIBLE : View.GONE);
		
			// A new block (visible true) has no slot in the list yet, so the remove and move
			// buttons are hidden for it.
			rootView.findViewById(R.id.btn_remove).setVisibility(editingBlock.visible ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.btn_moveup).setVisibility(editingBlock.visible ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.btn_movedown).setVisibility(editingBlock.visible ? View.GONE : View.VISIBLE);
		}
	}

	private void reloadBlocks() {
		// A fresh adapter is parsed from titles and values each time, so the strings must be
		// updated before every reload or the change is lost.
		blockAdapter = null;
		blockAdapter = new BlockListAdapter(getActivity(), titles, values);
		blocksList.removeAllViews();
		
		for (int j=0; j<blockAdapter.getCount(); j++) {
			View vw = blockAdapter.getView(j, null, null);
			// Each row keeps its index, which becomes editingBlock.width when the row is clicked.
			vw.setOnClickListener(new ColumnClickListener(j));
			blocksList.addView(vw);
		}
	}
	
	protected void moveUp() {
		// moveBlock swaps by editingBlock.width and updates titles and values itself. Reloading
		// and refreshing then re-render the list and the editor's Column number.
		blockAdapter.moveBlock(false, editingBlock);
		reloadBlocks();
		refreshEditor();
	}
	
	public static BlockEditorFragment newInstance(String block_type, String titleskey, String valuekey, String titles, String values) {
		BlockEditorFragment frag = new BlockEditorFragment();
	    Bundle args = new Bundle();
	    args.putString("block_type", block_type);
	    args.putString("block_titles_key", titleskey);
	    args.putString("block_values_key", valuekey);
	    args.putString("block_titles", titles);
	    args.putString("block_values", values);
	    frag.setArguments(args);
	    return frag;
	}
	
	/**
	 * Copies the editor fields into the block. A new block (visible true) is appended; an existing
	 * one is written over its slot at width. Both paths re-serialise, reload, close the editor and
	 * persist.
	 */
	public void saveBlock(FormField block) {
		block.title = AppUtils.getEditTextValue(titleEdit);
		block.value = AppUtils.getEditTextValue(valueEdit);	
		
		// Spinner positions become alignment codes 1 to 3 through getAlignValue.
		block.titleAlign = getAlignValue(titleAlignSpinner);
		block.valueAlign = getAlignValue(valueAlignSpinner);
		
		if (block.visible) {
			blockAdapter.addBlock(block);
			titles = blockAdapter.serializeTitles();
			values = blockAdapter.serializeValues();
			reloadBlocks();
			cancelEdit();
		}
		else {
			blockAdapter.replaceBlock(block);
			titles = blockAdapter.serializeTitles();
			values = blockAdapter.serializeValues();
			reloadBlocks();
			cancelEdit();			
		}
		// Persists after the strings are rebuilt, so the saved settings match the list just shown.
		saveBlocks();
		
		String msg = getString(R.string.pref_column_saved_msg);
		AppUtils.showToast(getActivity(), msg);
	}
	
	protected void moveDown() {
		blockAdapter.moveBlock(true, editingBlock);
		reloadBlocks();
		refreshEditor();
	}
	
	class ColumnClickListener implements View.OnClickListener {
		int position;
		ColumnClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// getItem also writes the index into width; the line below sets the same value.
			editingBlock = (FormField) blockAdapter.getItem(position);
			editingBlock.width = position;	//set column position pointer			
			// Marks the block as already in the list, so saveBlock replaces it in place instead of
			// appending it.
			editingBlock.visible = false; //edit item indicator
			isEditing = true;
			refreshEditor();
		}
	}
	
	/**
	 * Implemented by the host activity. getExtra and putExtra carry editing state across
	 * recreation, and getColumnDefaults returns the titles and values strings used by reset.
	 */
	public interface BlockEditorHost {
		String getEditorTitle();
		Object getExtra(String key);
		String[] getTagNames();
		String[] getColumnDefaults();
		void putExtra(String string, Object isEditing);
		boolean shouldShowAlignment();		
	}
	
	/**
	 * Maps stored codes 1, 2 and 3 to positions 0, 1 and 2; any other code leaves the spinner's
	 * selection unchanged.
	 */
	private void setAlignSelection(Spinner s, int i) {
		if (1 == i) s.setSelection(leftAlignValue);
		if (2 == i) s.setSelection(centerAlignValue);
		if (3 == i) s.setSelection(rightAlignValue);
	}
	
	/**
	 * Reverses setAlignSelection: position 2 gives code 3, and no selection (position -1) gives 0.
	 */
	private int getAlignValue(Spinner s) {
		int p = s.getSelectedItemPosition();
		if (p == leftAlignValue) return 1;
		if (p == centerAlignValue) return 2;
		if (p == rightAlignValue) return 3;
		else return 0;
	}	
	
	public void removeBlock(FormField block) {
		// Removes by width, which getItem set when the row was clicked; later blocks shift down
		// one index.
		blockAdapter.removeAt(block.width);
		titles = blockAdapter.serializeTitles();
		values = blockAdapter.serializeValues();
		reloadBlocks();
		cancelEdit();
		
		saveBlocks();
		
		String msg = getString(R.string.pref_column_removed_msg);
		AppUtils.showToast(getActivity(), msg);
	}
	
	private void saveBlocks() {
		dataManager.hasName(company.getUserId(), titlesKey + "_" + blockType, titles);
		dataManager.hasName(company.getUserId(), valuesKey + "_" + blockType, values);
		company = dataManager.getCompany(company.getUserId());
	}
	
	private void cancelEdit() {
		this.isEditing = false;
		refreshEditor();
	}	
	
    private void showActionDialog(int type) {
    	// The callback reads editingBlock when the user confirms, not when the dialog opens.
    	BlockActionDialog dialog = BlockActionDialog.newInstance(type);
    	dialog.setCallback(new BlockActionDialog.ActionCallback() {
			@Override
			public void onRemoveColumn() {
				removeBlock(editingBlock);
			}
			@Override
			public void onResetDefaults() {}
			@Override
			public String[] getTagNames() {
				return ((BlockEditorHost)getActivity()).getTagNames();
			}
		});
    	dialog.show(getFragmentManager(), "dialog");	
    }	
	
	public class BlockListAdapter extends BaseAdapter implements Serializable {
		private ArrayList<FormField> blocks = new ArrayList<FormField>();
		private Context context;

		/**
		 * Splits both strings on commas and pads the shorter one with empty entries, so titles
		 * A,B,C with values 1 give (A,1), (B,empty), (C,empty). String.split drops trailing empty
		 * entries, so A,, yields one column.
		 */
		BlockListAdapter(Context context, String titles, String values) {
			this.context = context;
			String[] ttl = null;
			String[] val = null;
			
			if (AppUtils.isNotBlank(titles)) ttl = titles.split(",");
			if (AppUtils.isNotBlank(values)) val = values.split(",");
			int max = ttl == null ? 0 : ttl.length; 
			max = max > (val == null ? 0 : val.length) ? max : (val == null ? 0 : val.length);
			
			for (int j=0; j<max; j++) {
				String tt = "";
				// A null array or a short array throws here, and the entry stays empty.
				try { tt = ttl[j]; } catch (Exception e) {}
				String vv = "";
				try { vv = val[j]; } catch (Exception e) {}
				blocks.add(new FormField(tt, vv, j, showAlignment));
			}
		}
		
		public void moveBlock(boolean next, FormField block) {
			// Works by block.width, so after a reload editingBlock can be an object from an
			// earlier adapter and still move the right slot.
			int i = block.width;
			if (!next) {
				// Swaps with the previous slot: width 2 moves to 1 and its neighbour moves to 2.
				// At index 0 nothing changes.
				if (i-1 >= 0) { //swap with previous
					FormField swapTemp = blocks.get(i-1);
					blocks.set(i, swapTemp);
					blocks.set(i-1, block);
					swapTemp.width = i;
					block.width = i-1;
				}
			} else {
				if (i+1 < blocks.size()) { //swap with next
					FormField swapTemp = blocks.get(i+1);
					blocks.set(i+1, block);
					blocks.set(i, swapTemp);
					swapTemp.width = i;
					block.width = i+1;
				}
			}
			// Updates the fragment's strings through the fragment's blockAdapter field, which is
			// this adapter when called from moveUp or moveDown.
			titles = blockAdapter.serializeTitles();
			values = blockAdapter.serializeValues();
		}
		
		public void removeAt(int position) {
			blocks.remove(position);
		}

		@Override
		public int getCount() {
			return blocks.size();
		}

		@Override
		public Object getItem(int position) {
			// Each lookup writes the current index into width, keeping positions in step after
			// moves or removals.
			FormField block = blocks.get(position);
			block.width = position;
			return block;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// reloadBlocks always passes null here, so each row is inflated fresh.
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_block_oneblock, null);
			}
			TextView position_txt = (TextView) convertView.findViewById(R.id.block_column_name);
			TextView title_txt = (TextView) convertView.findViewById(R.id.block_title);
			TextView value_txt = (TextView) convertView.findViewById(R.id.block_value);
			
			FormField block = (FormField) getItem(position);
			position_txt.setText("Column " + (position+1));
			title_txt.setText(block.title);
			value_txt.setText(block.value);
			
			// Codes outside 1 to 3 keep the gravity set by the layout.
			switch (block.titleAlign) {
				case 1:
					title_txt.setGravity(Gravity.LEFT);
					break;
				case 2:
					title_txt.setGravity(Gravity.CENTER);
					break;
				case 3:
					title_txt.setGravity(Gravity.RIGHT);
					break;
			}
			switch (block.valueAlign) {
				case 1:
					value_txt.setGravity(Gravity.LEFT);
					break;
				case 2:
					value_txt.setGravity(Gravity.CENTER);
					break;
				case 3:
					value_txt.setGravity(Gravity.RIGHT);
					break;
			}
					
			return convertView;	
		}
		
		/**
		 * Joins each title and its titleAlignSuffix with commas; an empty list gives an empty
		 * string.
		 */
		public String serializeTitles() {
			String str = "";
			for (int j=0; j<blocks.size(); j++) {
				FormField block = blocks.get(j);
				if (j > 0) str += ",";
				str += block.title + block.titleAlignSuffix();
			}
			return str;
		}
		
		public String serializeValues() {
			String str = "";
			for (int j=0; j<blocks.size(); j++) {
				FormField block = blocks.get(j);
				if (j > 0) str += ",";
				str += block.value + block.valueAlignSuffix();
			}
			return str;			
		}

		public void replaceBlock(FormField block) {
			// width must be a current index, as ColumnClickListener sets it.
			blocks.set(block.width, block);
		}

		public void addBlock(FormField block) {
			// Lands at index size, matching the width onAddClick gave the new block.
			blocks.add(block);
		}
	}
}
