/*
 * Renders the rows of a notes cursor as HTML table rows built from a bundled asset template, or as
 * plain text lines, depending on an integer output mode. The constructor reads the hide-date
 * setting once. formatNotes consumes and closes the cursor, so an instance formats its notes only
 * once.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotesFormatter {

	private Cursor notesCursor;
	private Context context;
	private boolean noDate;
	private SimpleDateFormat dateFormat;

	public NotesFormatter(Context context2, CompanySettings settings,
			Cursor notesCursor, SharedPreferences prefs, SimpleDateFormat dateFormat2) {

		this.context = context2;
		this.notesCursor = notesCursor;
		// Read once here; it blanks the TEXT1 date in modes 1 to 3 only, while modes 4 and 5
		// always print the date.
		noDate = settings.getBooleanSetting("co_notes_nodate", prefs.getBoolean("notes_nodate", false));
		this.dateFormat = dateFormat2;

	}

	public String formatNotes(int mode) {

		String notes = "";

		if (mode == 1 || mode == 2 || mode == 3) {

			String templateNote = AppUtils.readAsset(context, "templates/pdf/notes-template.html");

			notes = "";

			// A blank template or an empty cursor leaves notes empty, so the result is just
			// "<table></table>".
			if (AppUtils.isNotBlank(templateNote) && notesCursor.moveToFirst()) {

				for (int i = 0; i < notesCursor.getCount(); i++) {

					notesCursor.moveToPosition(i);
					
					String note = AppUtils.getStringColumn(notesCursor, "note");
					Calendar date = AppUtils.getDateCalendarColumn(notesCursor, "date");

					// Escaping depends on the mode; each row then appends one copy of the template
					// with the date in TEXT1 and the trimmed note in TEXT2.
					note = AppUtils.escapeHtml(note, mode);

					notes += templateNote
						.replace("TEXT1", noDate ? "" : dateFormat.format(date.getTime()))
						.replace("TEXT2", AppUtils.trimOrEmpty(note));


				}

			}

			notes = "<table>" + notes + "</table>";
		}

		if (mode == 4 || mode == 5) {

			if (notesCursor.moveToFirst()) {

				for (int i = 0; i < notesCursor.getCount(); i++) {

					notesCursor.moveToPosition(i);

					String note = AppUtils.getStringColumn(notesCursor, "note");
					Calendar date = AppUtils.getDateCalendarColumn(notesCursor,"date");

					// Each row becomes one line, e.g. "01/02/23: Call back\n" with a dd/MM/yy
					// format.
					notes += dateFormat.format(date.getTime()) + ": "
							+ AppUtils.trimOrEmpty(note) + "\n";

				}

			}

		}

		// Closed for every mode. Modes other than 1 to 5 fall through both branches and return an
		// empty string.
		notesCursor.close();

		return notes;

	}

}
