/*
 * Links and unlinks the app's Dropbox account and shows the current link state. The access token
 * lives in the shared preferences under dbox_name. onCreate sets the button from whether a token
 * is stored, and onResume runs checkLinkState, which either rechecks a stored token in the
 * background or saves the token handed back by the Dropbox Auth flow. toggleLink either starts
 * that flow or clears the token and calls the client, in both cases off the UI thread.
 * setConnected is the only place that changes the connected flag, the button label and the
 * connected block.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AesCipher;
import com.obtanor.android.mobilebiz.database.ConfigException;
import b.a.a.g_2;
import b.a.a.y.a_2;
import b.a.a.y.b_2;

public class DropboxSettings extends BaseActivity_ {

	private Button loginButton;
	private LinearLayout connectedBlock;
	/**
	 * Mirrors the button state; toggleLink reads it to choose between unlinking and starting
	 * authentication.
	 */
	private boolean connected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_dropboxsettings);
		setTitle(R.string.dropbox_setup_hdr);
		
		loginButton = (Button) findViewById(R.id.dropbox_login_submit_btn);
		connectedBlock = (LinearLayout) findViewById(R.id.dropbox_connected_block);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleLink();
			} 
		});
		
		// The initial state depends only on whether a token is stored; onResume follows with
		// checkLinkState.
		if(getStoredToken(preferences) != null ) {
			setConnected(true);
		} else {
			setConnected(false);
		}
        
		// dialog is inherited; onActivityResult forwards results to it, so it has to be built here
		// before any result arrives.
		dialog = createDialog(this, Integer.valueOf(44));
		
	}
	
	/**
	 * Returns null for a null token without touching ApiClientHolder. Otherwise it initialises the
	 * holder with the token and the user string (the app name at both call sites) and returns the
	 * holder's client.
	 */
	public static a_2 createSession(String token, String user) {
		if(token == null) return null;
		ApiClientHolder.init(token, user);
		return ApiClientHolder.getClient();
	}
	
	private void verifyStoredToken(){
		// checks the stored token in the background, then updates the link state
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// valid depends only on a token being present; an exception from the client call
				// below is logged and does not change it.
				boolean valid = false;
				String storedToken = getStoredToken(preferences);
				if(storedToken != null) valid = true;

				if (valid) {
					try {
						b_2 dbClient = createSession(storedToken, getString(R.string.app_name));
						if(dbClient!=null ){
							dbClient.c();
						}
					} catch (Exception e) {
						Log.e(DropboxSettings.class.getName(), e.getMessage());
					}
				}
				return valid;
			}
			
			// Runs on the UI thread, where setConnected can safely update the views.
			protected void onPostExecute(Boolean result) {
				setConnected(result);
			}
			
		}.execute();
	}
	
	/**
	 * Decrypts the app key passed to startOAuth2Authentication, returning null if AesCipher throws
	 * ConfigException.
	 */
	public static String getAppKey(){
		try{
			AesCipher aesCipher = new AesCipher("gPn5t/WCiDH0smNWLHAOUo/O+esWx/gxs8KFIJ1f7uUMSzXTm074gg==".getBytes(), "IeiFQ4yJd0vQl/gqR5MuT5ggqLtZOVc5pa3cUhdu3z1YhbO8EoY4Xl", null);
			return aesCipher.decrypt("cHta7BE1fNELmq+hm6K0KGHmLBcd0Mj7pN6FVwAOmf62XoxTHQz+0ikRiuS0qAkcedZRpGFGkIkZmCG4Jjs3XQ==");
		}catch(ConfigException e){
				e.printStackTrace();
				return null;
		}
	}
	
	private void checkLinkState() {
		//a stored token is verified; otherwise we take the one returned by the authentication flow
		String storedAccessToken = getStoredToken(preferences);
		if(storedAccessToken != null) {
			Log.v("xxxxxxxxx storedAccessToken", "token found");
			verifyStoredToken();
		} else  {
			// Auth.getOAuth2Token yields a token only after a sign-in started by toggleLink
			// completes. If it returns null, nothing is stored and the connected state is left
			// unchanged.
			String accessToken = Auth.getOAuth2Token();
			if(accessToken != null ) {
				Log.v("xxxxxxxxx accessToken", "token received");
				//store the token that was returned. 
				saveAccessToken(accessToken);
				setConnected(true);
			}
		}
		
	}
	
	/**
	 * Removes dbox_name, the same key that holds the access token, so this also drops the stored
	 * token. The read after it only logs the value, or the default if the key is gone.
	 */
	public void clearStoredName() {	
		preferences.edit().remove("dbox_name").commit();
		String x = preferences.getString("dbox_name",  "Nothing there");
		Log.v(" after clear key ==", x);
	}
	
	public void showDisplayName() {
		String displayName = preferences.getString("dbox_displayname", "");
		TextView tv = (TextView) findViewById(R.id.dropbox_name);
		tv.setText(displayName);
	}
	
	/**
	 * The remote calls run off the UI thread. An unlink shows as soon as the request is sent.
	 * When linking, the token only arrives later through checkLinkState.
	 */
	protected void toggleLink() {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(connected) {
					// The token is read before clearStoredName removes the same key, so the
					// session can still be built from it.
					final String storedToken = getStoredToken(preferences);
					clearStoredName();
					try {
						final b_2 dbClient = createSession(storedToken, getString(R.string.app_name));
						if(dbClient != null){
							dbClient.a().a();
						}
					} catch (g_2 e) {
						Log.e(DropboxSettings.class.getName(), e.getMessage());
					}
				} else {
                    // With no link yet, this starts the Dropbox sign-in; the returned token is
                    // picked up later by checkLinkState in onResume.
                    String dropboxAppKey = getAppKey();
                    Auth.startOAuth2Authentication(getApplicationContext(),dropboxAppKey);
				}
				
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// An unlink shows as disconnected; a link shows connected only once a token is
				// stored, which checkLinkState does when the browser authentication returns one.
				if(connected) {
					setConnected(false);
				} else {
					setConnected(getStoredToken(preferences) != null);
				}
			}
			
		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		dialog.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reports whether the application already holds a Dropbox client, regardless of any stored
	 * token.
	 */
	public static boolean hasSession(Context context, SharedPreferences preferences) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		if (app.getDropboxClient()==null) return false;
		else return true;
	}


	/**
	 * Returns the stored token, or null when the key is absent. saveAccessToken writes the same
	 * key, and clearStoredName and removeStoredToken remove it.
	 */
	public static String getStoredToken(SharedPreferences preferences) {
		String storedToken = preferences.getString("dbox_name", null);
		if(storedToken != null) return storedToken;
		return null;
	}
	
	/**
	 * commit writes synchronously, so a following getStoredToken sees the new token.
	 */
	public void saveAccessToken(String accessToken){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("dbox_name", accessToken);
		editor.commit();
	}
	
	public static void removeStoredToken(SharedPreferences preferences) {
		preferences.edit().remove("dbox_name").commit();
	}

	/**
	 * When connecting, it creates the application's client only if none exists, removes the cached
	 * display name and refreshes the name view. Disconnecting only resets the button label and
	 * hides the connected block.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		if(connected) {
			MyApplication app = (MyApplication) getApplication();
			if (app.getDropboxClient()==null) app.initDropbox();
			loginButton.setText(R.string.dropbox_disconnect_lbl);
			connectedBlock.setVisibility(View.VISIBLE);
			preferences.edit().remove("dbox_displayname").commit();
			showDisplayName();
		} else {
			loginButton.setText(R.string.dropbox_link_with_lbl);
			connectedBlock.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		menu.add(Menu.NONE, 1, Menu.NONE, "Done") 
			.setIcon(R.drawable.actbar_content_remove) 
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS); 
		return true; 
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
	    switch (item.getItemId()) { 
	        case 1:
	    		finish();
	            break; 
	        case android.R.id.home:
	    		finish();
	    		break;
	    } 
	    return true; 
	} 
	
	public void onGetAcctClick(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/register")));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Runs on first start and on every return to the screen, including the return from the
        // sign-in flow.
        checkLinkState();
	}
	
	
}
