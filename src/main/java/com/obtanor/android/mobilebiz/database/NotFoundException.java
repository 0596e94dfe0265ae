/*
 * Checked exception that can be thrown with or without a message.
 */
package com.obtanor.android.mobilebiz.database;

public class NotFoundException extends Exception {

	public NotFoundException(String message) {
		super(message);
	}
	
	public NotFoundException() {
		super();
	}

}
