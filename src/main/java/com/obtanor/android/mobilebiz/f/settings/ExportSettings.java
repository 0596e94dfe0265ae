package com.obtanor.android.mobilebiz.f.settings;

import android.content.Context;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.File;

public class ExportSettings {


	// Export Options
	File outputFile;
	boolean enabled;
	
	/**
	 * The storage check's result is not kept; outputFile stays null and enabled false until their
	 * setters run.
	 */
	public ExportSettings(Context context) {
		AppUtils.isExternalStorageAvailable();
	}

	/**
	 * @return the outputFile
	 */
	public File getOutputFile() {
		return outputFile;
	}

	/**
	 * @param defaultFile the defaultFile to set
	 */
	public void setOutputFile(File defaultFile) {
		this.outputFile = defaultFile;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Accepts the flag and ignores it.
	 */
	public void setQuiet(boolean b) {
		// no-op
	}


	
}
