package com.obtanor.android.mobilebiz.export;

import d.o;
import d.s.a_2;
import d.s.b_2;
import d.s.c_2;
import d.s.e_2;
import d.u.d_2;
import d.u.i;
import d.u.j;
import d.u.l;
import d.u.m;
import d.u.o.t0;

import java.io.File;
import java.io.IOException;

public class SpreadsheetExporter {

	m writableWorkbook;
		
	j.b_2 encodingMode = j.p;
	int rowCacheSize = 10;

	l readableWorkbook;
	i cachedSheet = null;
	i sheet = null;
	
	
	/**
	 * Both workbooks are set here, and every other method expects them to exist.
	 */
	public SpreadsheetExporter (File file, String templateName) throws IOException {
		
		// Create workbook for output
		writableWorkbook = o.a(file);
		readableWorkbook = writableWorkbook.a(templateName, 0);
		
	}

	public void addLabelCell(l workbook, int col, int row, String label, a_2 format, boolean isBold) throws t0 {
		i cfTimes = new i();
        cfTimes.a(b_2.b, c_2.e);
        cfTimes.b(format);
        cfTimes.d(true);
        if (isBold) {
        	cfTimes.a(e_2.i);
        }
       
        workbook.a(new d_2(col, row, label, cfTimes));
	}

	public l getReadableWorkbook() {
		return readableWorkbook;
	}

	/**
	 * Built on the first call only. Later calls return the same instance, so changes to it are
	 * shared.
	 */
	public i getSheet() throws t0 {
		if (sheet == null) {
			j cacher = new j(encodingMode, rowCacheSize);
			sheet = new i(cacher);
			sheet.b(a_2.d);
		}
		return sheet;
	}

	/**
	 * Sets each non-empty column's width from its longest trimmed, non-blank cell text, capped at
	 * 255 characters.
	 */
	public void autoSizeColumns() {
		int maxLen = 0;
		for (int col = 0; col < readableWorkbook.a(); col++) {
			d.a_2[] row = readableWorkbook.a(col);
			
			if (row.length == 0) { continue; }

			// -1 marks a column whose cells are all blank; such columns keep their width.
			maxLen = -1;
			for (int i = 0; i < row.length; i++) {
				if (row[i].f().length() > maxLen) {
					String cellContents = row[i].f();
					if (cellContents == null || cellContents.trim().equals("")) continue;
					maxLen = cellContents.trim().length();
				}
			}
			if (maxLen != -1) {
				// Max width is 255 characters
				if (maxLen > 255) {
					maxLen = 255;
				}
				d.e_2 colView = readableWorkbook.b(col);
				// Example: 10 characters gives 10 * 256 + 100 = 2660.
				colView.b(maxLen * 256 + 100); // add padding
				readableWorkbook.a(col, colView);
			}
		}
	}

	public void closeWorkbook() throws d.u.o.o, IOException {
		writableWorkbook.c();
		writableWorkbook.b();
	}

	/**
	 * Like getSheet, but a separate instance built once with the extra j.r argument.
	 */
	public i getCachedSheet() throws t0 {
		if (cachedSheet == null) {
			j cacher = new j(encodingMode,
					rowCacheSize, j.r);
			cachedSheet = new i(cacher);
			cachedSheet.b(a_2.d);
		}
		return cachedSheet;
	}
}
