/*
 * Turns the rows of a payments cursor into HTML table rows, built from a bundled asset template
 * with four TEXT slots, or into plain text lines, depending on an integer mode. The constructor
 * only stores its collaborators. formatPayments consumes and closes the cursor, so an instance
 * formats once. Amounts go through the shared DecimalFormat and dates through the shared
 * SimpleDateFormat.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PaymentsFormatter {

	private Cursor cursor;
	private Context context;
	private CompanySettings settings;
	private SimpleDateFormat dateFormat;
	private DecimalFormat amountFormat;
	
	public PaymentsFormatter(CompanySettings settings, Context context2, 
		Cursor tranPayments, SharedPreferences prefs, DecimalFormat amountFormat, SimpleDateFormat dateFormat) {
		this.settings = settings;
		this.context = context2;
		this.cursor = tranPayments;
		this.dateFormat = dateFormat;
		this.amountFormat = amountFormat;
	}

	
	public String formatPayments(int mode) {

		String payments = "";
		
		if (mode == 1 || mode == 2 || mode == 3) {

			String templatePayment = AppUtils.readAsset(context, "templates/pdf/payments-template.html");

			payments = "";
			
			// A blank template or an empty cursor yields "<table></table>".
			if (AppUtils.isNotBlank(templatePayment) && cursor.moveToFirst()) {

				for (int i = 0; i < cursor.getCount(); i++) {

					cursor.moveToPosition(i);
					String amount = amountFormat.format(AppUtils
							.getDoubleColumn(cursor, "tranamount"));
					String name = AppUtils.getStringColumn(cursor,
							"name");
					String tranmemo = AppUtils.getStringColumn(cursor,
							"tranmemo");
					
					// Name and memo are escaped for the mode before insertion; the formatted
					// amount is not escaped.
					name = AppUtils.escapeHtml(name, mode);
					tranmemo = AppUtils.escapeHtml(tranmemo, mode);
					
					Calendar trandate = AppUtils.getDateCalendarColumn(cursor,
							"trandate");

					// TEXT1 is the paid label, date and a dash, e.g. "Paid 01/02/23 - " when the
					// co_tpl_pay_paid lookup uses its "Paid" fallback; TEXT2 to TEXT4 take amount,
					// name and memo.
					payments += templatePayment
						.replace("TEXT1", settings.getSettingWithFallback("co_tpl_pay_paid", "Paid", true) + " "
								+ dateFormat.format(trandate.getTime()) + " - ")
						.replace("TEXT2", AppUtils.trimOrEmpty(amount))
						.replace("TEXT3", AppUtils.trimOrEmpty(name))
						.replace("TEXT4", AppUtils.trimOrEmpty(tranmemo));

				}

			}
			
			payments = "<table>" + payments + "</table>";
		}
		
		if (mode == 4 || mode == 5) {

			if (cursor.moveToFirst()) {

				for (int i = 0; i < cursor.getCount(); i++) {

					cursor.moveToPosition(i);
					String amount = amountFormat.format(AppUtils.getDoubleColumn(cursor, "tranamount"));
					String name = AppUtils.getStringColumn(cursor, "name");

					Calendar trandate = AppUtils.getDateCalendarColumn(cursor, "trandate");

					// One line per payment, e.g. "01/02/23 - 1,250.00 (Cash)\n". The bracketed
					// name is left out when blank, and the memo is never printed in these modes.
					payments += dateFormat.format(trandate.getTime()) + " - "
							+ amount
							+ (AppUtils.isNotBlank(name) ? (" (" + name + ")") : "")
							+ "\n";
				}
			}
		}
			
		// Closed for every mode; modes other than 1 to 5 return "".
		cursor.close();

		return payments;
	}

}
