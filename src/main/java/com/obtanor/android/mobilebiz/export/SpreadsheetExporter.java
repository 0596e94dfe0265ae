/*
 * Writes a one-sheet Excel workbook with the jxl library. The constructor creates the workbook and
 * its sheet, and callers fill that sheet through getReadableWorkbook and addLabelCell, or with the
 * shared formats from getSheet and getCachedSheet. autoSizeColumns then widens columns to fit
 * their content. closeWorkbook must come last, because nothing reaches the file until it writes.
 */
package com.obtanor.android.mobilebiz.export;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import java.io.File;
import java.io.IOException;

public class SpreadsheetExporter {

	WritableWorkbook writableWorkbook;
		
	WritableFont.FontName encodingMode = WritableFont.ARIAL;
	/**
	 * Font face and size shared by both lazily built formats; rowCacheSize is passed as the font's
	 * point size.
	 */
	int rowCacheSize = 10;

	WritableSheet readableWorkbook;
	WritableCellFormat cachedSheet = null;
	WritableCellFormat sheet = null;
	
	
	/**
	 * Creates the workbook for the given file and adds one sheet named templateName at index 0.
	 */
	public SpreadsheetExporter (File file, String templateName) throws IOException {
		
		// Create workbook for output
		writableWorkbook = Workbook.createWorkbook(file);
		readableWorkbook = writableWorkbook.createSheet(templateName, 0);
		
	}

	public void addLabelCell(WritableSheet workbook, int col, int row, String label, Alignment format, boolean isBold) throws WriteException {
		// Each call builds a new format, so labels never share borders or shading. isBold only
		// adds a 25 percent grey background; the font keeps its default weight.
		WritableCellFormat cfTimes = new WritableCellFormat();
        cfTimes.setBorder(Border.ALL, BorderLineStyle.THIN);
        cfTimes.setAlignment(format);
        cfTimes.setWrap(true);
        if (isBold) {
        	cfTimes.setBackground(Colour.GREY_25_PERCENT);
        }
       
        workbook.addCell(new Label(col, row, label, cfTimes));
	}

	public WritableSheet getReadableWorkbook() {
		return readableWorkbook;
	}

	public WritableCellFormat getSheet() throws WriteException {
		if (sheet == null) {
			WritableFont cacher = new WritableFont(encodingMode, rowCacheSize);
			sheet = new WritableCellFormat(cacher);
			sheet.setAlignment(Alignment.LEFT);
		}
		return sheet;
	}

	public void autoSizeColumns() {
		int maxLen = 0;
		for (int col = 0; col < readableWorkbook.getColumns(); col++) {
			Cell[] row = readableWorkbook.getColumn(col);
			
			if (row.length == 0) { continue; }

			// A value of -1 marks a column whose cells are all blank after trimming, and such a
			// column keeps its current width.
			maxLen = -1;
			for (int i = 0; i < row.length; i++) {
				if (row[i].getContents().length() > maxLen) {
					String cellContents = row[i].getContents();
					if (cellContents == null || cellContents.trim().equals("")) continue;
					maxLen = cellContents.trim().length();
				}
			}
			if (maxLen != -1) {
				// Max width is 255 characters
				if (maxLen > 255) {
					maxLen = 255;
				}
				CellView colView = readableWorkbook.getColumnView(col);
				// Width is counted in 1/256ths of a character. A longest trimmed entry of 10
				// characters gives 10 * 256 + 100 = 2660, and the 255 cap keeps the width at or
				// below 65380.
				colView.setSize(maxLen * 256 + 100); // add padding
				readableWorkbook.setColumnView(col, colView);
			}
		}
	}

	public void closeWorkbook() throws WriteException, IOException {
		// write must come before close, because the file only receives the sheet on write, and the
		// workbook is unusable after close.
		writableWorkbook.write();
		writableWorkbook.close();
	}

	/**
	 * Like getSheet, but a separate instance built once with the extra WritableFont.BOLD argument.
	 */
	public WritableCellFormat getCachedSheet() throws WriteException {
		if (cachedSheet == null) {
			WritableFont cacher = new WritableFont(encodingMode,
					rowCacheSize, WritableFont.BOLD);
			cachedSheet = new WritableCellFormat(cacher);
			cachedSheet.setAlignment(Alignment.LEFT);
		}
		return cachedSheet;
	}
}
