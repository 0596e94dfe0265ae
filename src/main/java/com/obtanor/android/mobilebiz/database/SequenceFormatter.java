/*
 * Formats document numbers from a counter by padding the value to width with padChar, then
 * wrapping it in prefix and suffix. nextValue and advance work out the next number from the stored
 * counter or a database value, treating a step of 0 as 1. formatNext can also return placeholder
 * text instead of a number.
 */
package com.obtanor.android.mobilebiz.database;

public class SequenceFormatter {

	int width, step;
	String prefix, suffix, padChar;

	long counter;

	/**
	 * makeTag(7, "INV") gives "<inv7>".
	 */
	public static String makeTag(long num, String textId) {
		return "<" + textId.toLowerCase() + num + ">";
	}

	public SequenceFormatter() {
		super();
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String formatNext(Long counterInDb, boolean showActualSequence, boolean skipUpdateCompanyTable, boolean showPlaceHolder) {
		
		 long tempnextnum = nextValue(counterInDb, showActualSequence);

		// now create the list print string using the counter
		String nextString = "";
		// With width 5, padChar "0" and value 42, this pads to "00042". A number longer than width
		// gets no padding.
		int padLength = width - new String("" + tempnextnum).length();
		for (int i = 0; i < padLength; i++) {
			nextString += padChar;
		}
		nextString += tempnextnum;

		// Skipping the company table always gives prefix + "XXX" + suffix. A placeholder request,
		// or a value of -1, gives prefix + "____" + suffix.
		if (skipUpdateCompanyTable)
			nextString = AppUtils.trimOrEmpty(prefix) + "XXX" + AppUtils.trimOrEmpty(suffix);
		else if (!showPlaceHolder && tempnextnum != -1)
			nextString = AppUtils.trimOrEmpty(prefix) + nextString + AppUtils.trimOrEmpty(suffix);
		else
			nextString = AppUtils.trimOrEmpty(prefix) + "____" + AppUtils.trimOrEmpty(suffix);
			
		return nextString;

	}

	public String formatPadded(long counterValue) {

		// now create the list print string using the counter
		String nextString = "";
		int padLength = width - new String("" + counterValue).length();
		for (int i = 0; i < padLength; i++) {
			nextString += padChar;
		}
		nextString += counterValue;

		nextString = AppUtils.trimOrEmpty(prefix) + nextString + AppUtils.trimOrEmpty(suffix);
				
		return nextString;

	}

	public void setWidth(int docnumTextWidth) {
		this.width = docnumTextWidth;
	}

	public void setCounter(long doccounter) {
		this.counter = doccounter;
	}

	public long nextValue(Long counterInDb, boolean showActualSequence) {

		// A non-null database counter replaces the stored one. For example, counter 41 with step 0
		// gives 42 when the actual sequence is shown, and 41 when it is not.
		long base = counter;
		if (counterInDb != null) {
			base = counterInDb;
		}

		long doccounterInc;
		if (showActualSequence)
			doccounterInc = step == 0 ? base + 1 : base + step;
		else
			doccounterInc = base;

		return doccounterInc;
	}

	public long advance(boolean showActualSequence, Long counterInDb) {

		// Unlike nextValue, the increment is 1 when the actual sequence is hidden. counter takes
		// counterInDb, but the sum is only returned, not stored.
		long inc = showActualSequence ? (step == 0 ? 1 : step) : 1;

		if (counterInDb != null) {
			counter = counterInDb;
		}

		return counter + inc;
	}

	public void setStep(int docnumStepBy) {
		this.step = docnumStepBy;
	}

	public void setPadChar(String padChar) {
		this.padChar = padChar;
	}

	public void noOp(boolean b) {
	}

}
