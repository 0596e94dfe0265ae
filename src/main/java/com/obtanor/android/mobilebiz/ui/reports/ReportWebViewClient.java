/*
 * Intercepts WebView links that use the app's own scheme: "standardReport" links are relaunched as
 * a view intent, and "reportLinks" links whose query starts with a known key are split into
 * numbered parameters for the listener. Other URLs return false so the WebView loads them itself.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtanor.android.mobilebiz.R;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ReportWebViewClient extends WebViewClient {

	private ReportLinkListener listener;
	
	String[] linkKeys = new String[] {"SORTCOLUMN","TO_RECORD","TO_MONTHSALES","TO_QUARTERSALES"};
	
	// Link callbacks
	public interface ReportLinkListener {
		public void onReportLink(String linkString, Map<Integer, String> linkParams);
	}	
	
	public void setListener(ReportLinkListener linkListener) {
		listener = linkListener;
	}
	
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	// The listener doubles as the Context, so it must be set, and be a Context, before any
    	// link loads.
    	Context ctx = (Context) listener;
    	
    	String appScheme = ctx.getString(R.string.app_scheme);
    	
    	// Test for custom report links
    	if (url.startsWith(appScheme)) {
    		Uri uri = Uri.parse(url);
    		String host = uri.getHost();
    		
    		if (host.equals("standardReport")) {
    			// Standard report selected
    			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			return true;
    			
    		} else if (host.equals("reportLinks")) {
    			
    			String query = uri.getQuery();
    			
    			for (int i=0; i<linkKeys.length; i++) {
    				String key = linkKeys[i];
    				// Example: query "TO_RECORD|42|abc" gives key "TO_RECORD" and params {0:"42",
    				// 1:"abc"}. StringTokenizer skips empty tokens, so "TO_RECORD||abc" puts "abc"
    				// at index 0.
    				if (query.startsWith(key)) {
    					// This is the link that was clicked
    					Map<Integer, String> params = new HashMap<Integer, String>();
    					StringTokenizer qStringToken = new StringTokenizer(query, "|");
    					
    					qStringToken.nextElement();	// Skip the key
    					int n=0;
    					while (qStringToken.hasMoreElements()) {
    						String val = (String)qStringToken.nextElement();
    						if (val == null) val = "";
    						params.put(n, val);
    						n++;
    					}
    					listener.onReportLink(key, params);
    					return true;
    				}
    			}
    		}    		
    	}
    	return false;
    }    
}
