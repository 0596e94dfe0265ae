/*
 * Fetches a list of file names off the main thread through PrintTemplates.listDropboxFiles,
 * passing a filter and two flags taken from the type and status codes. The listener is told
 * onStart before the work and receives the list afterwards.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obtanor.android.mobilebiz.database.PrintTemplates;

import java.util.ArrayList;

/**
 * Task to load folder files to list in background thread
 */
public class ListLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
	
	private Activity activity;
	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private int typeCode;
	private int statusCode;
	private String filter;
	private TaskListener listener;

	public ListLoadTask(Activity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}
	
	public ListLoadTask setListener(TaskListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
    protected void onPreExecute() {
		// A listener must be set before execute, since it is called unguarded here and in
		// onPostExecute.
		listener.onStart();
    }
	
	public ListLoadTask setTypeAndStatus(int typeCode, int statusCode) {
		this.typeCode = typeCode;
		this.statusCode = statusCode;
		return this;
	}

	public ListLoadTask setFilter(String filter) {
		this.filter = filter;
		return this;
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		// Only type 1 and status 2 set the flags; any other value, including the default 0, clears
		// them.
		boolean isType = (typeCode == 1) ? true : false;
		boolean isValid = (statusCode == 2) ? true : false;
		return PrintTemplates.listDropboxFiles(activity, preferences, filter, isType, isValid);
	}
	
	@Override
    protected void onPostExecute(ArrayList<String> result) {
        try {
			// Failures dismissing the dialog are ignored so the result still reaches the listener.
			progressDialog.dismiss();   	
        } catch (Exception e) {}
        listener.onResult(result);
    }
}
