/*
 * Writes every regular file under a directory into one zip archive, recursing into subdirectories,
 * and returns the output file it was given. Directory entries are not written. Each entry name is
 * the file's absolute path cut just past the first "styles" folder, so files keep their relative
 * subfolders. IOExceptions are printed and swallowed, and the same File is returned whether or not
 * writing succeeded.
 */
package com.obtanor.android.mobilebiz.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
	public File zipDirectory(File outputFile, File inputDir){
		try {
			ZipOutputStream zipfile = new ZipOutputStream(new FileOutputStream(outputFile));
			addFilesToZip(inputDir, zipfile);		
			zipfile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputFile;
	}

	private void addFilesToZip(File inputDir, ZipOutputStream zipfile) throws IOException {
		File[] files = inputDir.listFiles();
		// One 1 KB buffer is reused for every file copied at this level of the recursion.
		byte[] buf = new byte[1024];
		int len;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addFilesToZip(files[i], zipfile);
			} else{
				File f = files[i];
				String path = f.getAbsolutePath();
				// Entry name is the path after the "styles" folder
				String shortPath = path.substring(path.indexOf("styles"+File.separator)+7);
				FileInputStream in = new FileInputStream(f.getAbsolutePath());
				zipfile.putNextEntry(new ZipEntry(shortPath));
				while((len = in.read(buf)) > 0){
					zipfile.write(buf,0,len);
				}
				zipfile.closeEntry();
				in.close();
			}
		}
		
	}

}
