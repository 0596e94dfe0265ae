/*
 * Displays a help page read from the app's assets as HTML, chosen by the "topic" extra.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class HelpActivity extends BaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
        
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			topic = extras.getString("topic");
			// The topic becomes the asset path "help/<topic>.html", so topic "invoices" loads
			// help/invoices.html.
			String content = AppUtils.readAsset(this, "help/" + topic + ".html");
			
			WebView myWebView = (WebView) findViewById(R.id.help_content);
			// Caching is turned off, and the page is loaded from a string with no base URL.
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			myWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
	}
	
	private String topic;
}
