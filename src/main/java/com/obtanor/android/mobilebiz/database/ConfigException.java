/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.obtanor.android.mobilebiz.database;

public class ConfigException extends Exception {

	public ConfigException(String msg) {
		super(msg);
	}

}
