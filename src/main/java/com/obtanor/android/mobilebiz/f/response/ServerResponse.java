/*
 * Parses a JSON reply once, in the constructor, into two display flags and a list of id and text
 * pairs from the status array; getTextById then searches that list. Parse errors are printed and
 * swallowed.
 */
package com.obtanor.android.mobilebiz.f.response;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerResponse {

	public static String showPdfKey = "showpdf";
	public static String showHtmlKey = "showhtml";
	public static String statusKey = "status";
	public static String idKey = "id";
	public static String wmTextKey = "wmtext";
		
	private boolean showPdf;
	private boolean showHtml;

	ArrayList<ResponseItem> items = new ArrayList<ResponseItem>();;
	
	JSONObject json = new JSONObject();
	
	public ServerResponse(String result) {

		try {
			// The top-level value must be a JSON object. After a JSONException, any field not yet
			// set keeps its default: false for the flags, and only the items added so far.
			json = (JSONObject) new JSONTokener(result).nextValue();
			
			showPdf = json.has(showPdfKey) ? json.getBoolean(showPdfKey) : false;
			showHtml = json.has(showHtmlKey) ? json.getBoolean(showHtmlKey) : false;
			
			JSONArray jsonArray = json.has(statusKey) ? json.getJSONArray(statusKey) : null;
			if (jsonArray != null) {
			     for (int i=0; i <jsonArray .length(); ++i) {
			        JSONObject jsonObj = jsonArray.getJSONObject(i);
			        // A missing id or wmtext key becomes an empty string, so every array element
			        // yields an item.
			        String id = jsonObj.has(idKey) ? jsonObj.getString(idKey) : "";
			        String text = jsonObj.has(wmTextKey) ? jsonObj.getString(wmTextKey) : "";
			        items.add(new ResponseItem(id, text));
			     }
			 }
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Will return the display text (if the item is found) or empty string if not found
	public String getTextById(String id) {
		// The first item with an equal id wins. A blank id, no match, or a match whose text is
		// empty all give an empty string.
		if (AppUtils.isNotBlank(id)) {
			for (ResponseItem item : items) {
				if (id.equals(item.id)) {
					return item.text;
				}
			}
		}
		return "";
	}

	/**
	 * @return the showPdf
	 */
	public boolean isShowPdf() {
		return showPdf;
	}

	/**
	 * @return the showHtml
	 */
	public boolean isShowHtml() {
		return showHtml;
	}

}
