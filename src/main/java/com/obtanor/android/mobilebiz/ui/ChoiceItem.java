/*
 * Serializable holder for one selectable entry, pairing a stored value with its display label and
 * a checked flag.
 */
package com.obtanor.android.mobilebiz.ui;

import java.io.Serializable;

/**
 * One entry of a choice list (OptionList, filter and report pickers): the value stored in a
 * filter, the label shown in the dialog and whether the entry is checked.
 */
public class ChoiceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String value;
	public String label;
	/**
	 * The constructor leaves this false, so callers mark an entry after building it.
	 */
	public boolean checked;

	/**
	 * Creates an unchecked entry showing label and standing for value.
	 */
	public ChoiceItem(String value, String label) {
		this.value = value;
		this.label = label;
	}
}
