package com.obtanor.android.mobilebiz.ui;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Keeps an ordered list of choice items with checked flags and reports or changes which are
 * selected. In the default multi-select mode flags change independently; the int constructor
 * switches to single-select, where setSelected also sets every other item. The selection can be
 * saved as JSON keyed by item value and put back with restoreFromJson onto a list holding the same
 * values.
 */
public class OptionList implements Serializable {
	
	private ArrayList<ChoiceItem> options = new ArrayList<ChoiceItem>();
	
	// 2: several options may be selected, 1: only one
	private int selectMode = 2;
	
	//when choices has only one allowed value
	public OptionList(int selectMode) {
		this.selectMode = 1;
	}
	
	public OptionList() {
	}

	public int getSelectedCount() {
		int ans = 0;
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem o = options.get(i);
			if (o.checked)
				ans++;
		}
		return ans;
	}
	
	public int getCount() {
		return options.size();
	}
	
	/**
	 * Returns the first checked position, or -1 when nothing is checked.
	 */
	public int getSelectedIndex() {
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem o = options.get(i);
			if (o.checked) {
				return i;
			}	
		}
		return -1;
	}
	
	public String[] getLabels() {
		String[] labels = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			labels[i] = r.label;
		}
		return labels;
	}
	
	public ChoiceItem getOption(int i) {
		ChoiceItem x = options.get(i);
		return x;
	}
	/**
	 * get throws for a position out of range; only a null item stored at that position yields "".
	 */
	public String getOptionValue(int i) {
		ChoiceItem x = options.get(i);
		return x != null ? x.value : "";
	}
	
	public boolean[] getSelectedFlags() {
		boolean[] flags = new boolean[options.size()];
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			flags[i] = r.checked;
		}
		return flags;
	}
	
	//similar to getSelectedValues(), which is comma delim
	public String getSelectedLabels() {
		// Labels are joined with a comma and a space, e.g. "Red, Blue"; nothing checked gives "".
		String ans = "";
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			if (r.checked) {
				ans += (ans.length() > 0 ? ", " : "") + r.label ;
			}
		}
		return ((ans != null) ? ans : "");
	}
	
	
	public String getSelectedValues() {
		// Values are joined with a bare comma, e.g. "r,b", with no space after the comma.
		String ans = "";
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			if (r.checked) {
				String st = r.value;
				ans += (ans.length() > 0 ? "," : "") + st ;
			}
		}
		return ans;
	}
	
	public void addOption(ChoiceItem item) {
		options.add(item);
	}
	
	// in single-select mode every other option takes the opposite state
	public void setSelected(int which, boolean checked) {
		// E.g. with three options in single-select mode, setSelected(1, true) leaves false, true,
		// false, while setSelected(1, false) leaves true, false, true.
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			if (which == i) {
				r.checked = checked;
			} else {
				if (selectMode == 1)
					r.checked = !checked;
			}
		}
	}
	public void moveOption(int index, boolean up) { //else down
		// Swaps the item with its neighbour above or below; at the first or last position the move
		// does nothing.
		ChoiceItem item = options.get(index);
		if (up) {
			int upIndex = index - 1;
			if (upIndex >= 0) {
				ChoiceItem upOption = options.get(upIndex);
				options.set(index, upOption);
				options.set(upIndex, item);
			}
		} else {
			int downIndex = index + 1;
			if (downIndex < options.size()) {
				ChoiceItem downOption = options.get(downIndex);
				options.set(downIndex, item);
				options.set(index, downOption);
			}
		}
	}
	public void setAllSelected(boolean b) {
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem r = options.get(i);
			r.checked = b;
		}
	}
	public void selectValues(String[] vals) {
		// Only checks matching items, comparing values ignoring case; items already checked stay
		// checked, and a null array changes nothing.
		for (int i = 0; i < options.size(); i++) {
			ChoiceItem item = options.get(i);
			for (int ii = 0; vals != null && ii < vals.length; ii++) {
				if (vals[ii].equalsIgnoreCase(item.value)) {
					item.checked = true;
				}
			}
		}
	}
	
	public String toJson() {
		// Writes each value as a key mapped to its flag, e.g. {"r":true,"b":false}; an empty list
		// gives "", and items sharing a value collapse to the last one's flag.
		String ans = "";
		JSONObject oo;
		try {
			if (!options.isEmpty()) {
				oo = new JSONObject();
				
				for (int ii=0; ii<options.size(); ii++) {
					ChoiceItem ci = options.get(ii);
					oo.put(ci.value, ci.checked);
				}
				ans = oo.toString();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ans; 
	}
	
	public void restoreFromJson(String jsonString) {
		// Items must be added before this runs, since only existing items whose value is a key in
		// the JSON are updated; the rest keep their flags.
		JSONTokener tn;
		try {
			if (AppUtils.isNotBlank(jsonString)) {
				tn = new JSONTokener(jsonString);
				JSONObject oo = (JSONObject)tn.nextValue();
				
				for (int ii=0; ii<options.size(); ii++) {
					// Each item is guarded on its own, so one unreadable flag does not stop the
					// rest from being restored.
					try {
						ChoiceItem ci = options.get(ii);
						String action = ci.value;
						if (oo.has(action)) {
							boolean flag = oo.getBoolean(action);
							ci.checked = flag;
						}	
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
