package com.obtanor.android.mobilebiz.core;

import android.content.Context;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.DeviceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Keeps one install id per installation in a private file and caches it in memory.
 */
public class InstallIdStore {
	
	/** saved in memory right after we read the file **/
	private static String installId; 

	/** Get install ID **/
	public static synchronized String getInstallId(Context context) {

		// Synchronized, so concurrent first callers create and read the file only once.
		if (installId == null) {
			try {
				File file = new File(context.getFilesDir(), "7Yg8Tl1Wz8");
				// The id file is written only once; every later start reads back the same id.
				if (!file.exists()) {
					writeIdFile(context, file, null);
				}
				installId = readIdFile(file);
			} catch (Exception e) {
				e.printStackTrace();

				// A failure leaves installId null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}

		return installId;
	}

	/** Read passed in file for our saved version of INSTALL ID **/
	private static String readIdFile(File file) throws IOException {

		RandomAccessFile raf = new RandomAccessFile(file, "r");
		long size = raf.length();
		byte[] bytes = new byte[(int) size];
		raf.readFully(bytes);
		raf.close();

		// Decodes with the default charset, the same one getBytes uses when writing.
		return new String(bytes);
	}

	private static void writeIdFile(Context context, File file, String id) throws IOException {

		FileOutputStream fos = new FileOutputStream(file);

		// use passed in ID if there is one
		if (AppUtils.isBlank(id)) {
			final String tmpId = UUID.randomUUID().toString();
			// Random UUID followed by the device UUID. For two standard UUID strings, 36 + 36
			// characters become 64 once the 8 dashes are stripped.
			id = tmpId + new DeviceId(context).getDeviceUuid().toString();

			// strip dashes
			id = id.replace("-", "");
		}

		fos.write(id.getBytes());
		fos.flush();
		fos.close();
	}
}
