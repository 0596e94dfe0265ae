/*
 * Writes rows of strings as text to a BufferedWriter owned by the caller. Each value is cleaned by
 * escapeField, wrapped in double quotes and joined with the separator, and each row ends with the
 * platform line separator. IOExceptions are printed and swallowed, so a failed row is not
 * reported. flush does nothing, so the caller must flush and close the writer.
 */
package com.obtanor.android.mobilebiz.database;

import java.io.BufferedWriter;
import java.io.IOException;

public class CsvWriter {

	String separator;
	private BufferedWriter writer;

	public CsvWriter(BufferedWriter writer, String separator) {
		this.writer = writer;
		this.separator = separator;
	}

	public void flush() {
	}

	public void writeRow(String[] vals) {
		try {

			String str = "";
			for (int i = 0; i < vals.length; i++) {
				// A null value comes back from escapeField as null, and string concatenation turns
				// it into "null" inside the quotes.
				String element = "\"" + escapeField(vals[i]) + "\"";
				// The separator goes before every field except the first: {"a","b"} with "," gives
				// "a","b" followed by the line separator.
				if (i > 0) {
					element = separator + element;
				}
				str += element;
			}
			str += System.getProperty("line.separator");
			writer.write(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String escapeField(String data) {

		// Quotes become apostrophes; commas and line breaks become spaces
		if (
				(data != null)
		) {
			data = data.replaceAll("\"", "'");
			data = data.replaceAll(",", " ");
			data = data.replaceAll(System.getProperty("line.separator"), " ");
		}
		return data;
	}

}
