package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class HtmlTemplateFiller {
	
	private Context context;
	private DecimalFormat numberFormat;
	private SimpleDateFormat dateFormat;
	private String template;
	private Cursor cursor;
	private int type;
	
	public HtmlTemplateFiller(Context context, Cursor cursor, DecimalFormat numberFormat, SimpleDateFormat dateFormat,
							  String template, int type) {
		this.context = context;
		this.numberFormat = numberFormat;
		this.dateFormat = dateFormat;
		this.template = template;
		this.type = type;
		this.cursor = cursor;
	}
	
	/**
	 * Each call rewrites the stored template. getHtml returns the result after every fill so far.
	 */
	public void fillPlaceholder(String placeHolder, String field, int fieldType, String literalValue) {
		fillPlaceholder(placeHolder, field, fieldType, literalValue, false);
	}
	
	public void fillPlaceholder(String placeHolder, String field, int fieldType, String literalValue, boolean isSubject) {
		String value = AppUtils.formatCursorValue(context, cursor, field,
				fieldType, literalValue, dateFormat, false, numberFormat);
		
		if (isSubject) {
			value = AppUtils.escapeHtml(value, type);
		}
		
		// types 4 and 5 keep line breaks as they are
		if (type != 4 && type != 5) {
			if (AppUtils.isNotBlank(value)) {
				value = value.replaceAll("\\n", "<br/>");
			} else {
				value = "";
			}
		}
		try {
			// The placeholder is inserted into a regex, and the replacement is quoted so that $
			// and backslash are taken literally. If that throws, the error is printed and this
			// placeholder stays unfilled.
			String regex = "\\{" + placeHolder + "\\}";
			
			String replacement = AppUtils.isNotBlank(value) ? 
					AppUtils.trimOrEmpty(value) : "";
			
			template = template.replaceAll(regex, Matcher.quoteReplacement(replacement));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getHtml() {
		return template;
	}

}
