package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * QuickBooks export: writes the company's invoices to an IIF file in the app folder (dates in the
 * co_qb_datefmt pattern) and offers to email it.
 */
public class MBQBS extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without storage permission the permission screen comes first, as for the CSV export.
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			Intent i = new Intent(this, PermissionsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		setContentView(R.layout.activity_qb_export);
		setTitle(R.string.qb_export_hdr);
		AppUtils.setViewEnabled(this, R.id.qb_export_emailbtn, false);
	}

	private File exportFile;

	/**
	 * Writes the IIF file off the UI thread and shows where it went.
	 */
	public void onExportClick(View view) {
		AppUtils.setViewEnabled(this, R.id.qb_export_btn, false);
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				if (!AppUtils.isExternalStorageAvailable()) {
					return null;
				}
				File folder = new File(AppUtils.getAttachmentDir(MBQBS.this, company.getUserId()));
				String name = "invoices_" + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date()) + ".iif";
				return session.exportToFile(company, new File(new File(folder, "quickbooks"), name).getPath());
			}

			@Override
			protected void onPostExecute(File file) {
				AppUtils.setViewEnabled(MBQBS.this, R.id.qb_export_btn, true);
				exportFile = (file != null && file.exists()) ? file : null;
				TextView result = (TextView) findViewById(R.id.qb_export_result);
				result.setText(exportFile != null ? getString(R.string.qb_export_done_msg, exportFile.getPath())
						: getString(R.string.qb_export_failed_msg));
				AppUtils.setViewEnabled(MBQBS.this, R.id.qb_export_emailbtn, exportFile != null);
			}
		}.execute();
	}

	/**
	 * Emails the exported file to the account's address.
	 */
	public void onEmailClick(View view) {
		if (exportFile != null) {
			String toEmail = SynchManager.getPref(this, SyncPref.EMAIL);
			AppUtils.sendEmail(this, new String[] { toEmail }, null, null, getString(R.string.qb_export_hdr)
					+ " (" + exportFile.getName() + ")", "", exportFile, false,
					getString(R.string.export_send_mail_hdr), null);
		}
	}
}
