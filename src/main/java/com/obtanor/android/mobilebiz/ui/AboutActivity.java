/*
 * Shows the app's about pages as action-bar tabs. onCreate adds two tabs, and each tab selection
 * replaces the container with a new AboutFragment whose "tab" argument is the tab position. The
 * fragment reads the bundled asset for that position and shows it in a WebView it creates in code.
 * onCreate also loads the current company settings from the application's data manager and builds
 * a NavigationMenu, and onActivityResult forwards every result to it after the superclass has seen
 * it.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

public class AboutActivity extends FragmentActivity implements ActionBar.TabListener {
	
    private BizDatabase appService;
    private CompanySettings settings;	

    private NavigationMenu resultHandler;
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultHandler is assigned only in onCreate, so this relies on onCreate having run.
        resultHandler.onActivityResult(requestCode, resultCode, data);
	}

	/** On Create Method */
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate and setContentView so that the inflated layout
    	// uses it.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        // Setup ActionBar
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
		setTitle(getString(R.string.app_name));
		actionBar.setSubtitle("VERSION " + AppUtils.getAppVersion(this));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("What's New").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("License").setTabListener(this));
		// Selecting the first tab runs onTabSelected, so the What's New page is shown on open.
		actionBar.selectTab(actionBar.getTabAt(0));
		
        // Setup Data Context
	    appService = ((MyApplication) getApplication()).getDataManager();
	    settings = appService.getCurrentCompany();

	    resultHandler = new NavigationMenu(this, settings, 61, 60);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Home restarts to the home screen. Any other item returns false so the framework can
    	// handle it.
    	case android.R.id.home:
            AppUtils.restartToHome(this);
            return true;
		}
		return false;
	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		// not used...
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// A new fragment is built on every selection. Position 0 maps to What's New and 1 to the
		// licence text.
		Fragment frag = new AboutFragment();
		Bundle args = new Bundle();
		args.putInt("tab", tab.getPosition());
		frag.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		// replace drops whatever fragment was in the container, so only the selected tab's page is
		// shown.
		fm.beginTransaction().replace(R.id.container, frag).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// not used...
	}

	public static class AboutFragment extends Fragment {
		
	    public View showAbout() {
	        String html = AppUtils.readAsset(getActivity(), "about.html");
	    	return loadHtml(html);
	    }

	    public View showEula() {
	        String html = AppUtils.readAsset(getActivity(), "eula.html");
	    	return loadHtml(html);
	    }
	
	    public View showWhatsNew() {
	        String html = AppUtils.readAsset(getActivity(), "whats_new.txt");
	        // The asset is plain text, so newlines become <br/> tags and the result is wrapped in
	        // <pre> before it is rendered as HTML.
	        html = html.replaceAll("\n", "<br/>");
	    	return loadHtml("<pre>" + html + "</pre>");
	    }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Reads the argument set in onTabSelected. A position outside 0 to 2 returns null,
			// which leaves the fragment with no view.
			int tabNum = getArguments().getInt("tab");
			if (tabNum == 0) {
				return showWhatsNew();
			} else if (tabNum == 1) { 
				return showEula();
			} else if (tabNum == 2) { 
				return showAbout();
			} else {
				return null;
			}
		}

	    private WebView loadHtml(final String content) {
	    	Activity base = getActivity();
	        final WebView webView = new WebView(base);
	        webView.setPadding(16, 16, 16, 16);
	        // The string is rendered directly as UTF-8 HTML. The padding is 16 pixels on each
	        // side.
	        webView.loadData(content, "text/html", "utf-8");
	        return webView;
	    }
	    
	}
	
}
