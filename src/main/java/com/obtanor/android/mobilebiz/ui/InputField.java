/*
 * Holds one form field's value, its blank-value default and its list of choice items, and checks
 * the value against those choices. Each lookup first calls getValueOrDefault, which writes the
 * default into value on first use, so later reads of the public value field see it.
 */
package com.obtanor.android.mobilebiz.ui;

import java.util.ArrayList;

public class InputField {
	public InputField(String key, String category, String desc, String value, String example,
			boolean required, String valueIfBlank, String inputType, ArrayList<ChoiceItem> options) {
		this.key = key;
		this.description = desc;
		this.value = value;
		this.label = example;
		this.category = category;
		this.required = required;
		this.inputType = inputType;
		this.valueIfBlank = valueIfBlank;
		this.options = options;
	}
	
	/**
	 * Starts from getValueOrDefault(); when an option's value equals it, that option's value
	 * string is what gets returned.
	 */
	public String resolveValue() {
		String ans = getValueOrDefault();
		
		if (options != null && !options.isEmpty()) {
			for (ChoiceItem each : options) {
				if (ans.equals(each.value))
					ans = each.value;
			}
		}
		return ans;
	}
	
	/**
	 * Returns the position of the first option whose value matches, e.g. options a, b, c with
	 * value "b" give 1; no match or no options give 0, the same as the first option.
	 */
	public int getSelectedIndex() {
		String ans = getValueOrDefault();
		
		int go = 0;
		if (options != null && !options.isEmpty()) {
			for (ChoiceItem each : options) {
				if (ans.equals(each.value))
					return go;
				go++;
			}
			return 0;
		} else
			return go;
	}
	
	/**
	 * Only a non-blank valueIfBlank replaces a null or whitespace-only value; otherwise the value
	 * comes back as it is, possibly null.
	 */
	public String getValueOrDefault() {
		if (value == null || value.trim().equals(""))
			if (valueIfBlank != null && !valueIfBlank.trim().equals(""))
				value = valueIfBlank;
		return value;
	}
	
	public boolean isValueInOptions() {
		String ans = getValueOrDefault();
		
		// options must be non-null here, unlike in getSelectedIndex.
		for (ChoiceItem each : options) {
			if (ans.equals(each.value))
				return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		String optionsString = "";
		for (ChoiceItem each : options) {
			optionsString += "\n"+each.toString();
		}
		
		// Only the description's length is printed, not its text.
		return "key("+key+") category("+category+") desc("+ description.length()+") value("+value+") required("+required+") valueIfBlank("+valueIfBlank
		+") inputType("+inputType+")\nselectoptions: " + optionsString;
	}
	
	public boolean hasOption(String opt) {
		boolean gotIt = false;
		for (ChoiceItem each : options) {
			if (opt.equals(each.value)) {
				gotIt = true;
				break;
			}
		}
		return gotIt;
	}
	
	/**
	 * A missing option also yields 0, so callers cannot tell it from a match at the first
	 * position.
	 */
	public int indexOfOption(String opt) {
		int index=0;
		if (options != null && !options.isEmpty()) {
			for (ChoiceItem each : options) {
				if (opt.equals(each.value)) {
					return index;
				}
				index++;
			}
		}
		return 0;
	}
	
	public String key;
	public String description;
	public String value;
	public String label; 
	public String valueIfBlank;
	public String category;
	public boolean required;
	public String inputType;
	public ArrayList<ChoiceItem> options;
}
