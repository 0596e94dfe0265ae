/*
 * Holds one id and display text pair, read directly by ServerResponse.
 */
package com.obtanor.android.mobilebiz.f.response;

public class ResponseItem {
	String text;
	String id;
	
	ResponseItem(String id, String text) {
		this.text = text;
		this.id = id;
	}

}
