/*
 * Runs one of two SynchManager list fetches off the UI thread and reports to a ResultListener on
 * the UI thread. doInBackground turns fetch exceptions into flags, and onPostExecute acts on those
 * flags. As a result, errors never reach the listener as exceptions.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.errors.ParseException2;
import com.obtanor.android.mobilebiz.errors.SyncException;
import com.obtanor.android.mobilebiz.errors.ValidationException;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.util.ArrayList;

public class SyncTask extends AsyncTask<Void, Void, ArrayList<String>> {

	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private ResultListener listener;
	private Activity activity;
	private int mode;
	private boolean sessionError;
	private boolean accountError;
	private boolean syncError;
	private boolean licenseError;

	public SyncTask(int mode, Activity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
		this.mode = mode;
	}

	/**
	 * Returns this for chaining. It must be called before execute, because onPreExecute calls the
	 * listener unconditionally.
	 */
	public SyncTask setListener(ResultListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		
		try {
			// A mode other than 1 or 2 returns null, which onPostExecute passes to onResult.
			if (1 == mode)
				return SynchManager.fetchCsvList(activity, prefs);
			else if (2 == mode) 
				return SynchManager.fetchDbList(activity, prefs);
		}
		catch (ValidationException e) {
			sessionError = true;
		} catch (SyncException e) {
			accountError = true;
		} catch (SyncFailedException e) {
			syncError = true;
		} catch (ParseException2 e) {
			licenseError = true;
		}

		return null;

	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {

		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			// ignore
		}

		// Only one outcome runs, checked in this order. Session, account and license errors go to
		// AppUtils navigation, and the listener then gets neither onResult nor onError.
		if (sessionError)
			AppUtils.markLoggedOutAndRelogin(activity);
		else if (accountError)
			AppUtils.openAppUpdateAndFinish(activity);
		else if (licenseError)
			AppUtils.markLastSynchAndRelogin(activity);
		else if (syncError)
			this.listener.onError();
		else
			this.listener.onResult(result);

	}

}
