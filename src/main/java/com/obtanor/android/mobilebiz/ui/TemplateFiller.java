/*
 * Fills {tag} placeholders in a template with values from the cursor's current row, formatting,
 * escaping and converting line breaks according to the output type. Callers make a series of
 * fillField or replacePlaceholder calls, each rewriting the stored template, then read the result
 * with getTemplate. The caller positions the cursor before filling.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class TemplateFiller {

	private Cursor cursor;
	private Context context;
	private int type;
	private String template;
	private DecimalFormat amountFormat;
	private SimpleDateFormat dateFormat;

	public TemplateFiller(Context context2, Cursor cursor, String template,
			int type, DecimalFormat amountFormat, SimpleDateFormat dateFormat) {
		
		this.cursor = cursor;
		this.template = template;
		this.context = context2;
		this.type = type;
		this.amountFormat = amountFormat;

		PreferenceManager.getDefaultSharedPreferences(context);
		
		this.dateFormat = dateFormat;
		
	}
	
	/**
	 * Shorthand with no HTML escaping; the type-1 "& " rewrite and the line-break conversion still
	 * apply.
	 */
	public void fillField(String tag, String columnName, int formatType, String defaultValue) {
		
		fillField(tag, columnName, formatType, defaultValue, false, false);
		
	}

	public void fillField(String tag, String columnName, int formatType, String defaultValue, boolean escapeHtml) {
		
		fillField(tag, columnName, formatType, defaultValue, escapeHtml, false);
		
	}
	
	/**
	 * avoidEscapeHtml skips all three transforms below, so the formatted value is only trimmed.
	 */
	public void fillField(String tag, String columnName, int formatType,
			String defaultValue, boolean escapeHtml, boolean avoidEscapeHtml) {
		
		// A tag absent from the template skips formatting entirely, and a null template makes
		// every call do nothing.
		if (template != null && template.contains("{"+tag+"}")) {
			
			String value = AppUtils.formatCursorValue(context, cursor, columnName,
					formatType, defaultValue, dateFormat, false, amountFormat);
			
			if (!avoidEscapeHtml && type == 1) {
				// Only for type 1, a bare "& " becomes "&amp; " before any full escaping.
				value = value.replaceAll("& ", "&amp; ");
			}
			
			if (!avoidEscapeHtml && escapeHtml) {
				value = AppUtils.escapeHtml(value, type);
			}

			// plain-text outputs (4 and 5) keep their line breaks
			if (!avoidEscapeHtml && type != 4 && type != 5) {
				if (AppUtils.isNotBlank(value)) {
					// For example, "a\nb" becomes "a<br/>b" for types other than 4 and 5.
					value = value.replaceAll("\\n", "<br/>");
				} else {
					value = "";
				}
			}
			
			try {
			// The tag is used as a regex and the value is inserted literally. If the replacement
			// throws, the placeholder stays in the template.
			template = template.replaceAll("\\{" + tag + "\\}",
					Matcher.quoteReplacement(AppUtils.isNotBlank(value) ? AppUtils.trimOrEmpty(value) : ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Inserts value literally, with no escaping, trimming or blank check. A null value throws
	 * inside quoteReplacement; that exception is caught, and the template is left unchanged.
	 */
	public void replacePlaceholder(String tag, String value) {
		if (template != null) {
			try {
				template = template.replaceAll("\\{" + tag + "\\}", Matcher.quoteReplacement(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getTemplate() {
		return template;
	}

}
