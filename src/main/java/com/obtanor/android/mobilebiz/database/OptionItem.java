/*
 * Serializable holder for one option. The constructor sets code, label, position and value, which
 * are then read through getters. Description alone is set afterwards, and stays null until
 * setDescription is called. Position is a boxed Integer, so it may be null.
 */
package com.obtanor.android.mobilebiz.database;

import java.io.Serializable;

public class OptionItem implements Serializable
{
	String code;
	String label;
	String value;
	String description;
	Integer position;

	public OptionItem(String code, String label, Integer position, String value) {
		this.code = code;
		this.label = label;
		this.position = position;
		this.value = value;
	}

	public Integer getPosition() {
		return position;
	}

	public String getLabel() {
		return label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public String getCode() {
		return code;
	}
}
