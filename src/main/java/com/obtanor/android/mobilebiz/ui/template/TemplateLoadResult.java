/*
 * Outcome of a theme-store load: a success flag and, on success, the response text.
 */
package com.obtanor.android.mobilebiz.ui.template;

public class TemplateLoadResult {
	public String body;
	public boolean success;
	
	public String getBody(){
		return body;
	}
	
	public boolean getSuccess(){
		return success;
	}
}
