/*
 * Writes rows from up to two cursors into a UTF-8 CSV file. The comma-separated header list given
 * to the constructor fixes the column order. Each header name is matched case-insensitively to a
 * registered column, and unmatched headers are skipped. cursorColumns supply the header row and
 * the main cursor's rows, while literalColumns supply the alternate cursor's rows. Callers
 * register columns, then call writeHeaderRow, writeCursorRows and writeAltCursorRows in that
 * order; the last one flushes and closes the file.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.CsvWriter;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CsvExporter {
	
	private CompanySettings settings;
	
	private Context context;
	
	private Cursor cursor;
	private Cursor altCursor;
	
	private BufferedWriter writer;
	/**
	 * When set, type-7 values are formatted with it; otherwise AppUtils.formatDecimal is used.
	 */
	public DecimalFormat numberFormat;
	
	private List<Column> cursorColumns = new ArrayList<Column>();
	private List<Column> literalColumns = new ArrayList<Column>();
	
	private ArrayList<String> headerNames = new ArrayList<String>();
	
	private CsvWriter csvWriter;
	
	/**
	 * Opens the output file at once, so a bad path fails here with FileNotFoundException; header
	 * names are kept in the order given.
	 */
	public CsvExporter(Context context, CompanySettings settings, Cursor cursor, Cursor altCursor, String filePath, String headerColumns) throws FileNotFoundException, UnsupportedEncodingException {
		this.context = context;
		this.cursor = cursor;
		this.altCursor = altCursor;
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
		this.settings = settings;
		this.csvWriter = new CsvWriter(writer, ",");
		
		String[] values = headerColumns.split(",");
		for (int i = 0; values != null && i < values.length; i++) {
			headerNames.add(values[i]);
		}
	}
	
	
	private String formatValue(Cursor cursor, String key, Integer type) {
		String value = "";
		// A null type or blank key yields an empty cell without touching the cursor.
		if (type == null || !AppUtils.isNotBlank(key)) {
			return "";
		}
		
		try {
			// Type codes: 1 is trimmed text, 5 an integer, 7 a decimal, 3 the localized yes or no
			// string, and 2 a date formatted per company settings; anything else is trimmed text.
			switch (type) {
			case 1:
				value = AppUtils.trimOrEmpty(
						AppUtils.getStringColumn(cursor, key));
				break;
			case 5:
				value = "" + AppUtils.getIntColumn(cursor, key);
				break;
			case 7:
				value = (numberFormat != null) ? 
							numberFormat.format(AppUtils.getDoubleColumn(cursor, key))
							: AppUtils.formatDecimal(AppUtils.getDoubleColumn(cursor, key));
				break;
			case 3:
				value = AppUtils.getBooleanColumn(cursor, key) ? 
							   context.getString(R.string.yes)
							   : context.getString(R.string.no);
				break;
			case 2:
				value = AppUtils.formatDate(settings, AppUtils.getDateCalendarColumn(cursor, key).getTime());
				break;
			default:
				value = AppUtils.trimOrEmpty(
							AppUtils.getStringColumn(cursor, key));
				break;
			}
			
		} catch (Exception e) {
			// A failed read is only printed, and the value stays empty instead of aborting the
			// row.
			e.printStackTrace();
		}
		
		return value;
	}
	
	public CsvExporter addColumn(String key, String defaultValue, Integer type) {
		cursorColumns.add(new Column(key, defaultValue, type));
		return this;
	}
	
	public CsvExporter addColumn(String key, String defaultValue, Integer type, boolean addColumn) {
		if (addColumn) {
			addColumn(key, defaultValue, type);
		}
		return this;
	}
	
	/**
	 * Quotes become single quotes, and commas and line separators become spaces, because rows are
	 * later split on commas and a comma inside a value would shift every later cell.
	 */
	private String escapeCsv(String value) {
		return value != null
				? value.replaceAll("\"", "'").replaceAll(",", " ").replaceAll(System.getProperty("line.separator"), " ")
				: value;
	}
	
	public CsvExporter writeHeaderRow() {
		StringWriter headerValue = new StringWriter();
		for (String headerName : headerNames) {
			Column headerColumn = null;
			for (Column column : cursorColumns) {
				if (headerName.equalsIgnoreCase(column.key)) {
					headerColumn = column;
					break;
				}
			}

			if (headerColumn != null) {
				headerValue.append(escapeCsv(headerColumn.defaultValue));
				headerValue.append(",");
			}
		}
		// The trailing comma leaves an empty last piece that split drops, so the array holds one
		// entry per matched header.
		csvWriter.writeRow(headerValue.toString().split(","));
		return this;
	}
	
	public CsvExporter writeCursorRows() {
		if (cursor != null && cursor.moveToFirst()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				sb.delete(0, sb.length());
				for (String headerName : headerNames) {
					Column headerColumn = null;
					for (Column column : cursorColumns) {
						if (headerName.equalsIgnoreCase(column.key)) {
							headerColumn = column;
							break;
						}
					}

					if (headerColumn != null) {
						String value = formatValue(cursor, headerColumn.field, headerColumn.format);
						// Blank values become a single space so split keeps the cell; for example
						// Bob with an empty qty builds "Bob, ," and splits to Bob and a space.
						sb.append(escapeCsv((AppUtils.isBlank(value)) ? " " : value));
						sb.append(",");
					}
				}
				csvWriter.writeRow(sb.toString().split(","));
			}
		}
		
		if (cursor != null) {
			// The cursor is closed here, so this method can run only once per exporter.
			cursor.close();
		}
		
		return this;		
	}
	
	public CsvExporter setAltCursor(Cursor cursor) {
		this.altCursor = cursor;
		return this;
	}

	public CsvExporter addLiteralColumn(String key) {
		// With no field and an empty default, this column writes a blank cell (a single space) on
		// every row.
		Column col = new Column(key, null, "", 1);
		literalColumns.add(col);
		return this;
	}
	
	public CsvExporter addLiteralColumn(String key, boolean addColumn) {
		if (addColumn) {
			addLiteralColumn(key);
		}
		return this;
	}
	
	public CsvExporter addLiteralColumn(String key, String literalValue, Integer type) {
		// The second argument is stored as the cursor field, so each row reads that column of the
		// alternate cursor with the given type.
		Column col = new Column(key, literalValue, "", type);
		literalColumns.add(col);
		return this;
	}
	
	public CsvExporter addLiteralColumn(String key, String literalValue, Integer type, boolean addColumn) {
		if (addColumn) {
			addLiteralColumn(key, literalValue, type);
		}
		return this;
	}
	
	public CsvExporter writeAltCursorRows() throws IOException {
		if (altCursor != null && altCursor.moveToFirst()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < altCursor.getCount(); i++) {
				altCursor.moveToPosition(i);
				sb.delete(0, sb.length());
				for (String headerName : headerNames) {
					Column headerColumn = null;
					for (Column column : literalColumns) {
						if (headerName.equalsIgnoreCase(column.key)) {
							headerColumn = column;
							break;
						}
					}

					if (headerColumn != null) {
						String value = null;
						// Literal columns read the alternate cursor only when both a field and a
						// type are set; otherwise the stored default is written.
						if (AppUtils.isNotBlank(headerColumn.field) && headerColumn.format != null) {
							value = formatValue(altCursor, headerColumn.field, headerColumn.format);
							value = escapeCsv(value);
						} else {
							value = escapeCsv(headerColumn.defaultValue);
						}
						sb.append((AppUtils.isBlank(value)) ? " " : value);
						sb.append(",");
					}
				}
				csvWriter.writeRow(sb.toString().split(","));
			}
		}
		
		if (altCursor != null) {
			altCursor.close();
		}
		
		csvWriter.flush();
		// Closing the writer ends the file, so nothing can be written after this call.
		writer.close();
		
		return this;
	}
	
	/**
	 * Flushes and closes for callers that skip writeAltCursorRows; an IOException is only printed.
	 */
	public void closeWriter() {
		try {
			csvWriter.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	
	/**
	 * One output column: key matches a header name, field is the cursor column read, defaultValue
	 * is header or literal text, and format is the type code.
	 */
	class Column {
		String key;
		String field;
		String defaultValue;
		Integer format;
		
		public Column(String key, String defaultValue, Integer format) {
			this.key = key;
			this.field = key;
			this.defaultValue = defaultValue;
			this.format = format;
		}
		public Column(String key, String field, String defaultValue, Integer format) {
			this.key = key;
			this.field = field;
			this.defaultValue = defaultValue;
			this.format = format;
		}
	}
	

}
