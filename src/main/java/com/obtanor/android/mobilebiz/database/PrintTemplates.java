/*
 * Renders sales documents, payment receipts and customer statements into HTML or plain text from
 * print templates, and manages the template files and preferences behind them. renderDocument is
 * the main path: it switches resource strings to the template language, reads the transaction, its
 * lines and (for a payment) the paid document, builds the totals section with computeTaxTotals,
 * fills the configurable blocks and labels by regex, and renders the line rows with ReportTemplate
 * or the JMTE Engine. TemplateFiller then fills the remaining fields. renderStatement follows the
 * same locale bracket with HtmlTemplateFiller. Both render paths end in a finally block that sets
 * the locale to Locale.US, so the JVM default locale and the resources configuration are the state
 * shared across calls. The template-management methods substitute {key} placeholders into
 * template.html and template-local.html and remember each output path in SharedPreferences under a
 * key per transaction code.
 */
package com.obtanor.android.mobilebiz.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.f.response.ServerResponse;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.template.DataCell;
import com.obtanor.android.mobilebiz.template.DataLine;
import com.obtanor.android.mobilebiz.ui.DropboxSettings;
import com.obtanor.android.mobilebiz.ui.HtmlTemplateFiller;
import com.obtanor.android.mobilebiz.ui.InputField;
import com.obtanor.android.mobilebiz.ui.NotesFormatter;
import com.obtanor.android.mobilebiz.ui.PaymentsFormatter;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;
import com.obtanor.android.mobilebiz.ui.ReportTemplate;
import com.obtanor.android.mobilebiz.ui.TemplateFiller;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;

import com.floreysoft.jmte.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PrintTemplates {

	/**
	 * Always returns false, so callers that check this flag never see printing as disabled.
	 */
	public static boolean isDisabled() {
		return false;
	}

	/**
	 * Maps an exact, case-sensitive transaction code to a preference key and stores the template's
	 * outputPath there with a synchronous commit. For example, "estimate" is stored under
	 * print_tpl_quote and "customerpayment" under print_tpl_custpayment. Only when one of the six
	 * codes matched is the HTML regenerated through saveTemplate, using the template's own stored
	 * item values. An unknown code writes nothing and returns false.
	 */
	public static boolean storeTemplatePref(Context context, SharedPreferences sp, PrintTemplate t, String transactionCode) {
		boolean isUpdated = false;
		if (transactionCode.equals("estimate")) {
			sp.edit().putString("print_tpl_quote", t.outputPath).commit();
			isUpdated = true;
		}
		if (transactionCode.equals("salesorder")) {
			sp.edit().putString("print_tpl_salesorder", t.outputPath).commit();
			isUpdated = true;
		}
		if (transactionCode.equals("cashsale")) {
			sp.edit().putString("print_tpl_cashsale", t.outputPath).commit();
			isUpdated = true;
		}
		if (transactionCode.equals("invoice")) {
			sp.edit().putString("print_tpl_invoice", t.outputPath).commit();
			isUpdated = true;
		}
		if (transactionCode.equals("customerpayment")) {
			sp.edit().putString("print_tpl_custpayment", t.outputPath).commit();
			isUpdated = true;
		}
		if (transactionCode.equals("purchaseorder")) {
			sp.edit().putString("print_tpl_purchaseorder", t.outputPath).commit();
			isUpdated = true;
		}

		// The six codes are distinct literals, so at most one branch sets the flag and
		// saveTemplate runs at most once per call.
		if (isUpdated) {
			saveTemplate(context, t, null);
		}

		return isUpdated;
	}

	/**
	 * Reads template.html and template-local.html from the folder that holds templateFile,
	 * replaces each InputField's {key} with its HTML-escaped value, exports the XML, and writes
	 * the two results to outputPath and localOutputPath. When fieldValues is given, it must line
	 * up by index with template.items and hold at least as many entries. When it is null, each
	 * item's current value is used. Every failure is reported as a toast rather than thrown.
	 */
	public static void saveTemplate(Context context, PrintTemplate template, ArrayList<String> fieldValues) {

		File templateXml = new File(template.templateFile);
		File templateDir = templateXml.getParentFile();
		File templateHtml = new File(templateDir, "template.html");
		File templateLocalHtml = new File(templateDir, "template-local.html");
		if (!templateHtml.exists() && templateHtml.canRead()) {
			AppUtils.showToast(context, "Cannot save, template not found.");
			return;
		}
		if (!templateLocalHtml.exists() && templateLocalHtml.canRead()) {
			AppUtils.showToast(context, "Cannot save, local template not found.");
			return;
		}

		// Blank content is treated the same as unreadable content, so the method stops before any
		// output file is touched.
		String htmlContent = AppUtils.readFileText(templateHtml);
		if (AppUtils.isBlank(htmlContent)) {
			AppUtils.showToast(context, "Cannot save, template is not accessible.");
			return;
		}
		String localHtmlContent = AppUtils.readFileText(templateLocalHtml);
		if (AppUtils.isBlank(localHtmlContent)) {
			AppUtils.showToast(context, "Cannot save, local template is not accessible.");
			return;
		}

		try {
			ArrayList<InputField> items = template.items;
			// Copying the current item values lets the one substitution loop below serve both
			// callers: those that pass edited values and those that just regenerate.
			if (fieldValues==null) {
				fieldValues = new ArrayList<>();
				for (InputField item : items) {
					fieldValues.add(item.value);
				}
			}
			int i = 0;
			for (InputField item : items) {
				String value = fieldValues.get(i++);
				// Newlines become <br/> before escapeHtml runs in mode 2. quoteRepl then escapes $
				// and backslash, so replaceAll inserts the value literally. For example, a value
				// "$5" would otherwise be read as a group reference.
				String htmlValue = quoteRepl(AppUtils.escapeHtml(value.replaceAll("\n", "<br/>"), 2));
				// item.key is placed into a regex pattern as is, so keys are expected to be plain
				// word characters.
				htmlContent = htmlContent.replaceAll("\\{" + item.key + "\\}", htmlValue);
				localHtmlContent = localHtmlContent.replaceAll("\\{" + item.key + "\\}", htmlValue);

				// The blank-value fallback is applied after the HTML substitution. A blank
				// required field therefore prints blank in this run but is stored as valueIfBlank
				// on the item and in the XML exported below.
				if (item.required && AppUtils.isBlank(value)) {
					value = item.valueIfBlank;
				}
				item.value = value;
			}
			// Clears any {key} text still left after the first pass, for example a placeholder
			// that an earlier item's value brought in after that key had already been replaced.
			for (InputField item : items) {
				htmlContent = htmlContent.replaceAll("\\{" + item.key + "\\}", "");
				localHtmlContent = localHtmlContent.replaceAll("\\{" + item.key + "\\}", "");
			}

			// Runs after the loop, so the exported XML holds the updated item values, including
			// any valueIfBlank fallbacks.
			AppUtils.exportTemplateXml(templateXml, template);

			File outputFile = new File(template.outputPath);
			// mkdir creates only the immediate parent folder. If higher folders are missing,
			// createNewFile throws and the catch below reports the failure.
			if (!outputFile.exists()) {
				outputFile.getParentFile().mkdir();
				outputFile.createNewFile();
			}
			// FileWriter truncates the existing file, so each save fully replaces the previous
			// output.
			FileWriter writer = new FileWriter(outputFile);
			writer.write(htmlContent);
			writer.flush();
			writer.close();

			File localOutputFile = new File(template.localOutputPath);
			if (!localOutputFile.exists()) {
				localOutputFile.getParentFile().mkdir();
				localOutputFile.createNewFile();
			}
			FileWriter localWriter = new FileWriter(localOutputFile);
			localWriter.write(localHtmlContent);
			localWriter.flush();
			localWriter.close();

		} catch (Exception e) {
			AppUtils.showToast(context, "Failed to save template.");
			e.printStackTrace();
		}
	}

	/**
	 * Loads the template from getTemplatePath, installing the default print style first when that
	 * file is missing. It then stores the template's output path for the transaction code and
	 * regenerates its HTML through storeTemplatePref.
	 */
	public static PrintTemplate setupTemplate(Context context, BizDatabase db, CompanySettings settings, String transactionCode) {
		PrintTemplate template = loadTemplate(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		storeTemplatePref(context, sp, template, transactionCode);
		return template;
	}
	/**
	 * Starts from the template at getTemplateXmlPath, and prefers the per-type template from
	 * PrintTemplateHelper when that returns one. loadDefaultTemplate still runs first, and may
	 * install the default style, even when its result is replaced. The chosen template is then
	 * stored and regenerated exactly as in setupTemplate.
	 */
	public static PrintTemplate setDefaultTemplate(Context context, BizDatabase db, CompanySettings settings, String transactionCode) {
		PrintTemplate template = loadDefaultTemplate(context);
		// the install sets each type's own default style (payments get the payment style)
		PrintTemplate installed = PrintTemplateHelper.loadTemplateInfo(context, settings, transactionCode);
		template = installed != null ? installed : template;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		storeTemplatePref(context, sp, template, transactionCode);
		return template;
	}

	public static void clearTables(BizDatabase db, long id) {
		// Clears each table named in PrefGroup.SYNC_TABLES for the given id, one call per table in
		// array order.
		for (int i = 0; i < PrefGroup.SYNC_TABLES.length; i++) {
			db.clearTable(id, PrefGroup.SYNC_TABLES[i]);
		}
	}

	/**
	 * Each line overwrites label only when its own code matches, so the result is that code's
	 * company name setting, or the string resource when the setting is absent. For example,
	 * "invoice" reads co_name_invoice. Any other code, such as "vendorbill", returns null, and
	 * callers then print the upper-cased code instead.
	 */
	public static String getDocTypeLabel(Context context, CompanySettings settings, String transactionCode) {
		String label = "estimate".equals(transactionCode) ? settings.getSettingOrDefault("co_name_estimate", context.getString(R.string.tpl_label_quote)) : null;
		label = "salesorder".equals(transactionCode) ? settings.getSettingOrDefault("co_name_salesorder", context.getString(R.string.tpl_label_salesorder)) : label;
		label = "cashsale".equals(transactionCode) ? settings.getSettingOrDefault("co_name_cashsale", context.getString(R.string.tpl_label_cashsale)) : label;
		label = "invoice".equals(transactionCode) ? settings.getSettingOrDefault("co_name_invoice", context.getString(R.string.tpl_label_invoice)) : label;
		label = "customerpayment".equals(transactionCode) ? settings.getSettingOrDefault("co_name_payment", context.getString(R.string.tpl_label_payment)) : label;
		return "purchaseorder".equals(transactionCode) ? settings.getSettingOrDefault("co_name_purchaseorder", context.getString(R.string.tpl_label_purchaseorder)) : label;
	}

	/**
	 * The setting key is built from transactionTypeToCode rather than the raw code. A blank
	 * setting falls back to the resource default header list.
	 */
	private static String getColumnHeaders(Context context, CompanySettings settings, String transactionCode) {
		String columnHeaders = settings.getSettingOrDefault("tpl_col_headers_" + AppUtils.transactionTypeToCode(transactionCode), null);
		return AppUtils.isBlank(columnHeaders) ? context.getString(R.string.data_printcol_default_headers) : columnHeaders;
	}

	/**
	 * Returns a comma-separated list of column tag templates. Each entry may end in "_R", "_L" or
	 * "_C", which renderSalesLines splits off as the cell alignment.
	 */
	private static String getColumnValues(Context context, CompanySettings settings, String transactionCode) {
		String columnTags = settings.getSettingOrDefault("tpl_col_values_" + AppUtils.transactionTypeToCode(transactionCode), null);
		return AppUtils.isBlank(columnTags) ? context.getString(R.string.data_printcol_default_values) : columnTags;
	}

	/**
	 * Unlike the column lists, the block lists have no resource fallback and default to an empty
	 * string.
	 */
	private static String getBlockHeaders(Context context, CompanySettings settings, String transactionCode) {
		return settings.getSettingOrDefault("tpl_blks_headers_" + AppUtils.transactionTypeToCode(transactionCode), "");
	}

	private static String getBlockValues(Context context, CompanySettings settings, String transactionCode) {
		return settings.getSettingOrDefault("tpl_blks_values_" + AppUtils.transactionTypeToCode(transactionCode), "");
	}

	/**
	 * Builds one row of et_ columns for the company's default template for this code. It uses the
	 * default name and SMS body from AppUtils, type 3, default flag 1, non-HTML, and the
	 * co_tpl_lang language, which falls back to "en".
	 */
	public static ContentValues buildTemplateValues(Context context, String transactionCode, CompanySettings settings) {
		String templateName = AppUtils.getDefaultTemplateName(context, transactionCode);
		String templateBody = AppUtils.getSmsTemplate(context, settings, transactionCode);
		ContentValues values = new ContentValues();
		values.put("et_company", settings.getUserId());
		values.put("et_applyto", transactionCode);
		values.put("et_name", templateName);
		values.put("et_body", templateBody);
		values.put("et_type", 3);
		values.put("et_isdefault", 1);
		values.put("et_createfrom", 0);
		values.put("et_ishtml", 0);
		values.put("et_lang", settings.getSettingOrDefault("co_tpl_lang", "en"));
		return values;
	}

	/**
	 * The incoming file is kept only when co_doc_customname is on and its name needs no URI
	 * escaping. Otherwise the path becomes targetDir/applyTo/transactionNo.html. If opening the
	 * writer fails, the method retries once with the generated name, and a second failure
	 * propagates as IOException to the caller.
	 */
	public static File writeHtmlFile(CompanySettings settings, SharedPreferences sp, String htmlContent, File targetDir, String transactionNo, String applyTo, File file) throws IOException {

		FileWriter writer;
		try {
			boolean useCustomName = settings.getBooleanSetting("co_doc_customname", false);
			if (!useCustomName) {
				file = getOutputFile(targetDir, transactionNo, applyTo, "html");
			}
			// Uri.encode escapes every character outside letters, digits and _-!.~'()*, each to a
			// %XX sequence. For example, "Invoice 12.html" encodes to "Invoice%2012.html",
			// contains %, and is replaced by the generated name.
			if (Uri.encode(file.getName()).contains("%") && useCustomName) {
				file = getOutputFile(targetDir, transactionNo, applyTo, "html");
			}
			writer = new FileWriter(file);
		}
		catch (Exception e) {
			file = getOutputFile(targetDir, transactionNo, applyTo, "html");
			writer = new FileWriter(file);
		}
		writer.write(htmlContent);
		writer.flush();
		writer.close();

		return file;
	}

	/**
	 * Chooses the target file by the same rules as writeHtmlFile, copies pdfInput into it, and
	 * returns the file under "pdf" and the already closed stream under "out". pdfInput is read to
	 * its end but not closed here.
	 */
	public static Map<String, Object> writePdfFile(CompanySettings settings, SharedPreferences sp, InputStream pdfInput, File targetDir, File file, String transactionNo, String applyTo) throws IOException {
		FileOutputStream out;
		try {
			boolean useCustomName = settings.getBooleanSetting("co_doc_customname", false);
			if (!useCustomName) {
				file = getOutputFile(targetDir, transactionNo, applyTo, "pdf");
			}
			if (Uri.encode(file.getName()).contains("%") && useCustomName) {
				file = getOutputFile(targetDir, transactionNo, applyTo, "pdf");
			}
			out = new FileOutputStream(file);
		}
		catch (Exception e) {
			file = getOutputFile(targetDir, transactionNo, applyTo, "pdf");
			out = new FileOutputStream(file);
		}

		// read() returns -1 at end of stream and otherwise a byte value from 0 to 255, which is
		// written unchanged.
		int read = pdfInput.read();
		while (read > -1) {
			out.write(read);
			read = pdfInput.read();
		}
		out.flush();
		out.close();
		Map<String,Object> retMap = new HashMap<String,Object>();
		retMap.put("pdf", file);
		retMap.put("out", out);
		return retMap;
	}

	/**
	 * Builds targetDir/applyTo/<transactionNo>.<ext> and creates the missing folders, but not the
	 * file itself. On SDK levels above 29, colons become underscores. For example, "INV:12" with
	 * applyTo "invoice" and ext "pdf" gives invoice/INV_12.pdf.
	 */
	public static File getOutputFile(File targetDir, String transactionNo, String applyTo, String ext) {
		String transactionNoForFile = transactionNo;
		if (Build.VERSION.SDK_INT > 29) {
			transactionNoForFile = transactionNoForFile.replace(":", "_");
		}
		File file = new File(targetDir, applyTo + File.separator + transactionNoForFile + "." + ext);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * Re-parses the XML at getTemplateXmlPath and regenerates its HTML outputs. A missing file
	 * does nothing, and errors are only printed.
	 */
	public static void reloadTemplates(Context context) {
		try {
			File file = new File(AppUtils.getTemplateXmlPath(context));
			if (file.exists()) {
				PrintTemplate template = AppUtils.parseTemplate(file);
				saveTemplate(context, template, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does the same for the template at getTemplatePath. A missing file is skipped rather than
	 * installed, unlike in loadTemplate.
	 */
	public static void reloadDefaultTemplate(Context context) {
		try {
			File file = new File(AppUtils.getTemplatePath(context));
			if (file.exists()) {
				PrintTemplate template = AppUtils.parseTemplate(file);
				saveTemplate(context, template, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Regenerates the getTemplateXmlPath template first and then the getTemplatePath one. Each
	 * call already catches its own errors, so the second always runs.
	 */
	public static void reloadAllTemplates(Context context) {
		try {
			reloadTemplates(context);
			reloadDefaultTemplate(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once per install, or on every call when forced, overwrites template.html beside each stored
	 * output path with the bundled sales or payment HTML asset. It then regenerates that folder's
	 * output from its template.xml. Entries whose preference is unset or whose output file is
	 * missing are skipped. The done flag is set after both loops, even if single entries failed,
	 * because each entry has its own catch.
	 */
	public static void migrateTemplates(Context context, boolean force) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			boolean migrated = sp.getBoolean("migrated_to_new_pdfengine", false);
			if (!migrated || force) {
				// Both assets are read before any file is touched. If reading throws, the outer
				// catch skips the whole migration and the flag stays unset, so the migration runs
				// again on the next call.
				String tplSales = AppUtils.readAsset(context, "templates" + File.separator + "pdf" + File.separator + "001" + File.separator + "template-sales.html");
				String tplPayment = AppUtils.readAsset(context, "templates" + File.separator + "pdf" + File.separator + "001" + File.separator + "template-payment.html");
				// The keys are resource labels used only to hold the paths. The loop reads just
				// the values, in HashMap iteration order rather than insertion order.
				Map<String, String> salesTxns = new HashMap<String, String>();
				salesTxns.put(context.getString(R.string.quote), sp.getString("print_tpl_quote", null));
				salesTxns.put(context.getString(R.string.salesorder), sp.getString("print_tpl_salesorder", null));
				salesTxns.put(context.getString(R.string.cashsale), sp.getString("print_tpl_cashsale", null));
				salesTxns.put(context.getString(R.string.invoice), sp.getString("print_tpl_invoice", null));
				salesTxns.put(context.getString(R.string.purchaseorder), sp.getString("print_tpl_purchaseorder", null));
				for (String txnType : salesTxns.keySet()) {
					try {
						String tplTxnPath = salesTxns.get(txnType);
						if (AppUtils.isNotBlank(tplTxnPath)) {
							File template = new File(tplTxnPath);
							if (template.exists()) {
								// The output file's folder is taken to hold the template.html and
								// template.xml pair, the same pair saveTemplate reads from.
								File templateHtml = new File(template.getParentFile(), "template.html");
								FileWriter writer = new FileWriter(templateHtml);
								writer.write(tplSales);
								writer.flush();
								writer.close();
								File templateXml = new File(template.getParentFile(), "template.xml");
								PrintTemplate parsedTpl = AppUtils.parseTemplate(templateXml);
								saveTemplate(context, parsedTpl, null);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				Map<String, String> paymentTxns = new HashMap<String, String>();
				// Only the customer payment preference receives the payment asset; all the other
				// stored types get the sales asset.
				paymentTxns.put(context.getString(R.string.payment), sp.getString("print_tpl_custpayment", null));
				for (String txnType : paymentTxns.keySet()) {
					try {
						String tplTxnPath = paymentTxns.get(txnType);
						if (AppUtils.isNotBlank(tplTxnPath)) {
							File template = new File(tplTxnPath);
							if (template.exists()) {
								File templateHtml = new File(template.getParentFile(), "template.html");
								FileWriter writer = new FileWriter(templateHtml);
								writer.write(tplPayment);
								writer.flush();
								writer.close();
								File templateXml = new File(template.getParentFile(), "template.xml");
								PrintTemplate parsedTpl = AppUtils.parseTemplate(templateXml);
								saveTemplate(context, parsedTpl, null);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				// commit writes synchronously, so the flag is on disk before the method returns.
				sp.edit().putBoolean("migrated_to_new_pdfengine", true).commit();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the file is absent, the default print style is installed first. The path is parsed
	 * afterwards whether or not installing created the file.
	 */
	public static PrintTemplate loadTemplate(Context context) {
		File file = new File(AppUtils.getTemplatePath(context));
		if (!file.exists()) {
			AppUtils.installDefaultPrintStyle(context);
		}
		return AppUtils.parseTemplate(file);
	}

	/**
	 * Behaves like loadTemplate but for getTemplateXmlPath. It is the base that setDefaultTemplate
	 * starts from.
	 */
	public static PrintTemplate loadDefaultTemplate(Context context) {
		File file = new File(AppUtils.getTemplateXmlPath(context));
		if (!file.exists()) {
			AppUtils.installDefaultPrintStyle(context);
		}
		return AppUtils.parseTemplate(file);
	}

	/**
	 * Returns the ids of the invoice statuses, optionally limited to one company.
	 * @param db
	 * @param companyId
	 */
	public static long[] queryInvoiceStatusIds(SQLiteDatabase db, Long companyId) {
		// Builds the filter as text. For example, companyId 7 gives "where statcompany=7 and
		// category='invoice' and type=6", and a null companyId drops the company condition so
		// every company's rows match.
		String query = " select _id from status " +
				" where " + (companyId != null ? (" statcompany=" + companyId + " and ") : "") +
				"   category='" + "invoice" + "' and " +
				"   type=" + 6;

		// Stays null when the query returns no rows, so callers get null rather than an empty
		// array and must check for it.
		long[] invoiceStatusIds = null;
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			invoiceStatusIds = new long[c.getCount()];
			// Each row's _id is read into the array at the same index, so the array follows the
			// cursor's row order.
			for (int i=0; i<c.getCount(); i++) {
				c.moveToPosition(i);
				invoiceStatusIds[i] = AppUtils.getLongColumn(c, "_id");
			}
		}
		c.close();
		return invoiceStatusIds;
	}

	/**
	 * Creates readme.txt in the folder only when it does not exist yet, with one line holding the
	 * company name. An existing file is never rewritten, so it keeps whatever name it was created
	 * with. I/O errors are printed and not rethrown.
	 */
	public static void writeReadme(CompanySettings settings, File file) {
		File readmeFile = new File(file, "readme.txt");
		if (!readmeFile.exists()) {
			try {
				if (readmeFile.createNewFile()) {
					FileWriter writer = new FileWriter(readmeFile);
					writer.append("COMPANY NAME: " + settings.getName());
					writer.flush();
					writer.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns an empty list when there is no session, no network, or no client. Otherwise it
	 * returns the entries of result.a() in reversed order, taking each entry's a() when
	 * primaryName is true and b() otherwise. When c(path) returns null, it calls a(path) and
	 * returns the empty list.
	 */
	public static ArrayList<String> listDropboxFiles(Context context, SharedPreferences sp, String path, boolean primaryName, boolean ignored) {
		ArrayList<String> names = new ArrayList<String>();
		if (DropboxSettings.hasSession(context.getApplicationContext(), sp) && AppUtils.isNetworkAvailable(context)) {
			b.a.a.y.b_2 client = ((MyApplication) context.getApplicationContext()).getDropboxClient();
			if (client != null) {
				try {
					b.a.a.y.e.s result = client.b().c(path);
					if (result == null) {
						client.b().a(path);
						return names;
					}
					List<b.a.a.y.e.w> entries = result.a();
					// Collections.reverse reorders the list returned by result.a() in place
					// instead of copying it.
					Collections.reverse(entries);
					for (b.a.a.y.e.w entry : entries) {
						String name = entry.a();
						if (!primaryName) {
							name = entry.b();
						}
						names.add(name);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return names;
	}

	/**
	 * Builds statement HTML through HtmlTemplateFiller. It fills labels from the statement's extra
	 * fields and summary amounts formatted by the statement. It then adds rows from
	 * includeTemplate (an opening-balance row, then one row per sale), followed by customer
	 * columns, notes, custom fields, company fields and the logo. Resources follow co_tpl_lang
	 * during the call, and the finally block sets them to US whether or not rendering succeeded.
	 * If an exception escapes, no HTML is returned.
	 */
	public static String renderStatement(Context context, BizDatabase db, CompanySettings settings, SharedPreferences sp, CustomerStatement statement, String template, String includeTemplate, int callFrom, DecimalFormat decimalFormat) {

		HtmlTemplateFiller templateFiller;
		try {
			Map<String, String> extras = statement.getExtraFields();
			Long customerId = statement.getCustomerId();
			Date openDate = statement.getStartDate();
			Date statementDate = statement.getEndDate();
			Date periodEndDate = statement.getDueDate();

			// customerCursor is handed to HtmlTemplateFiller, which reads the column-backed
			// CUSTOMER.* placeholders below from it. It is closed at the end of the try block.
			Cursor customerCursor = db.findCustomerDetails(customerId, settings.getUserId());
			// Switches resource strings to the template language, so strings looked up during
			// rendering, for example by NotesFormatter, match it.
			setLocaleFromSettings(context, settings);

			double totalPayments = db.sumCustomerPayments(settings.getUserId(), customerId);
			double totalReceivables = db.getReceivablesTotal(settings.getUserId(), customerId);
			// Outstanding is the customer's total receivables minus total payments. For example,
			// 500 receivable and 320 paid give 180 for CUSTOMER.BALANCE.
			double totalOutstanding = totalReceivables - totalPayments;

			String dateFormatPattern = settings.getSetting("co_fmt_date_tran");
			// Uses co_fmt_date_tran when set, otherwise the company date pattern. Month and day
			// names follow the settings locale, or Locale.US when none is set.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					AppUtils.isNotBlank(dateFormatPattern) ? dateFormatPattern : settings.getDatePattern(), settings.getLocale() != null ? settings.getLocale() : Locale.US);

			String coName = "";
			String coSlogan = "";
			String coAddress = "";
			String coPhone = "";
			String coEmail = "";
			String coWebsiteUrl = "";
			String coCurrencyCode = "";
			String coImgWidth = "";
			String coImgHeight = "";
			String coImgHeader = "";
			String coLogoFileWidth = "";
			String coLogoFileHeight = "";
			String coLogoFileHeader = "";
			if (settings != null) {
				coName = settings.getName();
				coPhone = settings.getPhone();
				coAddress = settings.getAddress();
				coSlogan = settings.getSlogan();
				coEmail = settings.getEmail();
				coWebsiteUrl = settings.getWebsite();
				coCurrencyCode = settings.getCurrency();
				coImgWidth = settings.getLogoUrlWidth();
				coImgHeight = settings.getLogoUrlHeight();
				coImgHeader = settings.getLogoUrl();
				coLogoFileWidth = settings.getLocalLogoWidth();
				coLogoFileHeight = settings.getLocalLogoHeight();
				coLogoFileHeader = settings.getLocalLogo();
			}

			// Every fillPlaceholder call below substitutes into the template held by this filler,
			// and getHtml returns the accumulated result.
			templateFiller = new HtmlTemplateFiller(context, customerCursor, decimalFormat, dateFormat, template, callFrom);

			String tplStmtHeader = extras.get("stmt_header");
			String tplStmtSubheader = extras.get("stmt_subheader");
			String tplStmtLogo = extras.get("stmt_logo");
			String tplStmtColor = extras.get("stmt_color");
			String tplStmtTitleStatement = extras.get("stmt_title_statement");
			String tplStmtTitleBillto = extras.get("stmt_title_billto");
			String tplStmtBillto = extras.get("stmt_billto");
			String tplStmtTitleSummary = extras.get("stmt_title_summary");
			String tplStmtTitleSummaryPastBalance = extras.get("stmt_title_summary_pastbalance");
			String tplStmtTitleSummaryCredits = extras.get("stmt_title_summary_credits");
			String tplStmtTitleSummaryCharges = extras.get("stmt_title_summary_charges");
			String tplStmtTitleSummaryBalance = extras.get("stmt_title_summary_balance");
			String tplStmtTitleBillperiod = extras.get("stmt_title_billperiod");
			String tplStmtBillperiod = extras.get("stmt_billperiod");
			String tplStmtTitleLineBalance = extras.get("stmt_title_line_balance");
			String tplStmtTitleLineCharges = extras.get("stmt_title_line_charges");
			String tplStmtTitleLineCredit = extras.get("stmt_title_line_credit");
			String tplStmtTitleLineDate = extras.get("stmt_title_line_date");
			String tplStmtTitleLineDesc = extras.get("stmt_title_line_desc");
			String tplStmtTitleLineTranno = extras.get("stmt_title_line_tranno");
			String tplStmtTitleExtra1 = extras.get("stmt_title_extra1");
			String tplStmtTitleExtra2 = extras.get("stmt_title_extra2");
			String tplStmtExtra1 = extras.get("stmt_extra1");
			String tplStmtExtra2 = extras.get("stmt_extra2");
			String tplStmtNotes = extras.get("stmt_notes");
			String tplStmtFooter = extras.get("stmt_footer");

			// 1. Statement template fields and translations
			templateFiller.fillPlaceholder("HEADER_TITLE", null, 0, tplStmtHeader);
			templateFiller.fillPlaceholder("HEADER_SUBTITLE", null, 0, tplStmtSubheader);
			templateFiller.fillPlaceholder("LOGO", null, 0, tplStmtLogo);
			templateFiller.fillPlaceholder("COLOR", null, 0, tplStmtColor);
			templateFiller.fillPlaceholder("BILLPERIOD_LABEL", null, 0, tplStmtTitleBillperiod);
			templateFiller.fillPlaceholder("BILLPERIOD_LABEL_VALUE", null, 0, tplStmtBillperiod);
			templateFiller.fillPlaceholder("STATEMENT", null, 0, tplStmtTitleStatement);
			templateFiller.fillPlaceholder("BILLTO_LABEL", null, 0, tplStmtTitleBillto);
			templateFiller.fillPlaceholder("BILLTO", null, 0, tplStmtBillto);
			templateFiller.fillPlaceholder("SUMMARY_LABEL", null, 0, tplStmtTitleSummary);
			templateFiller.fillPlaceholder("SUMMARY_PREVIOUS_BALANCE_LABEL", null, 0, tplStmtTitleSummaryPastBalance);
			// Statement amounts are formatted by the statement with the caller's decimalFormat, so
			// grouping and decimals follow that format rather than the resources locale.
			String previousBalance = statement.formatPreviousBalance(decimalFormat);
			String coLogoFileSize = "";
			templateFiller.fillPlaceholder("SUMMARY_PREVIOUS_BALANCE", null, 0, "" + previousBalance);
			templateFiller.fillPlaceholder("SUMMARY_CREDITS_LABEL", null, 0, tplStmtTitleSummaryCredits);
			templateFiller.fillPlaceholder("SUMMARY_CREDITS", null, 0, "" + statement.formatOutstandingBalance(decimalFormat));
			templateFiller.fillPlaceholder("SUMMARY_CHARGES_LABEL", null, 0, tplStmtTitleSummaryCharges);
			templateFiller.fillPlaceholder("SUMMARY_CHARGES", null, 0, "" + statement.formatTotalDue(decimalFormat));
			templateFiller.fillPlaceholder("SUMMARY_BALANCE_LABEL", null, 0, AppUtils.trimOrEmpty(tplStmtTitleSummaryBalance));
			templateFiller.fillPlaceholder("SUMMARY_BALANCE", null, 0, "" + statement.formatCurrentBalance(decimalFormat));
			templateFiller.fillPlaceholder("LINE_DATE_LABEL", null, 0, tplStmtTitleLineDate);
			templateFiller.fillPlaceholder("LINE_TRANNO_LABEL", null, 0, tplStmtTitleLineTranno);
			templateFiller.fillPlaceholder("LINE_DESC_LABEL", null, 0, tplStmtTitleLineDesc);
			templateFiller.fillPlaceholder("LINE_CHARGES_LABEL", null, 0, tplStmtTitleLineCharges);
			templateFiller.fillPlaceholder("LINE_CREDITS_LABEL", null, 0, tplStmtTitleLineCredit);
			templateFiller.fillPlaceholder("LINE_BALANCE_LABEL", null, 0, tplStmtTitleLineBalance);

			// Rows are built only when includeTemplate is given. Without it, LINES is filled with
			// an empty string. Newlines are stripped from the row template so the concatenated
			// rows stay on one line.
			String lines = "";
			if (AppUtils.isNotBlank(includeTemplate)) {
				String linePastBalance = extras.get("stmt_line_pastbalance");
				includeTemplate = includeTemplate.replaceAll("\n","");
				// The first row carries the previous balance: it is dated statementDate, described
				// by the stmt_line_pastbalance text, and has only its balance column set.
				linePastBalance = includeTemplate
						.replaceAll("\\{LINE_DATE\\}", statementDate!=null? dateFormat.format(statementDate): "")
						.replaceAll("\\{LINE_TRANNO\\}", "")
						.replaceAll("\\{LINE_DESC\\}", quoteRepl(AppUtils.trimOrEmpty(linePastBalance)))
						.replaceAll("\\{LINE_CHARGES\\}", "")
						.replaceAll("\\{LINE_CREDITS\\}", "")
						.replaceAll("\\{LINE_BALANCE\\}", statement.formatPreviousBalance(decimalFormat));
				lines += linePastBalance;

				ArrayList<CustomerStatement.SaleEntry> sales = statement.getSales();
				// A null sales list is tolerated and adds no rows. Each sale becomes one copy of
				// the row template with its date, name, comments and three formatted amounts.
				for (int i=0; sales!=null && i<sales.size(); i++) {
					CustomerStatement.SaleEntry sale = sales.get(i);
					String line = includeTemplate
							.replaceAll("\\{LINE_DATE\\}", sale.getSaleDate()!=null? dateFormat.format(sale.getSaleDate().getTime()): "")
							.replaceAll("\\{LINE_TRANNO\\}", quoteRepl(AppUtils.trimOrEmpty(sale.getSaleName())))
							.replaceAll("\\{LINE_DESC\\}", quoteRepl(AppUtils.trimOrEmpty(sale.getComments())))
							.replaceAll("\\{LINE_CHARGES\\}", sale.formatDiscountAmount(decimalFormat))
							.replaceAll("\\{LINE_CREDITS\\}", sale.formatTaxAmount(decimalFormat))
							.replaceAll("\\{LINE_BALANCE\\}", sale.formatNetAmount(decimalFormat));
					lines += line;
				}

			}
			// LINES receives all rows as one string, after the loop has finished.
			templateFiller.fillPlaceholder("LINES", null, 0, lines);

			templateFiller.fillPlaceholder("EXTRA1_TITLE", null, 0, tplStmtTitleExtra1);
			templateFiller.fillPlaceholder("EXTRA2_TITLE", null, 0, tplStmtTitleExtra2);
			templateFiller.fillPlaceholder("EXTRA1", null, 0, tplStmtExtra1);
			templateFiller.fillPlaceholder("EXTRA2", null, 0, tplStmtExtra2);
			templateFiller.fillPlaceholder("NOTES", null, 0, tplStmtNotes);
			templateFiller.fillPlaceholder("FOOTER", null, 0, tplStmtFooter);

			// 2. Statement global variables
			templateFiller.fillPlaceholder("STATEMENT.DATE", null, 0, dateFormat.format(openDate));
			templateFiller.fillPlaceholder("STATEMENT.TODATE", null, 0, dateFormat.format(periodEndDate));
			templateFiller.fillPlaceholder("STATEMENT.FROMDATE", null, 0, dateFormat.format(statementDate));
			// These global names repeat the summary amounts, so a template can use either set of
			// placeholders.
			templateFiller.fillPlaceholder("STATEMENT.BALANCE", null, 0, statement.formatCurrentBalance(decimalFormat));
			templateFiller.fillPlaceholder("STATEMENT.BEGINBALANCE", null, 0, statement.formatPreviousBalance(decimalFormat));
			templateFiller.fillPlaceholder("STATEMENT.CHARGES", null, 0, statement.formatTotalDue(decimalFormat));
			templateFiller.fillPlaceholder("STATEMENT.CREDITS", null, 0, statement.formatOutstandingBalance(decimalFormat));

			// 3. Standard Customer template fields
			templateFiller.fillPlaceholder("STATEMENT.CUSTOMER", "entityid", 1, "", false);
			// These calls pair each placeholder with a customerCursor column name and type 1,
			// whereas the calls above pass a null column, type 0 and a ready-made value.
			templateFiller.fillPlaceholder("CUSTOMER.NAME", "entityid", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.PHONE", "phone", 1, "");
			templateFiller.fillPlaceholder("CUSTOMER.EMAIL", "email", 1, "");
			templateFiller.fillPlaceholder("CUSTOMER.ADDR1", "addr1", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.ADDR2", "addr2", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.CITY", "city", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.STATE", "state", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.COUNTRY", "country", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.ADDRESS", "billto", 1, "", false);
			templateFiller.fillPlaceholder("CUSTOMER.ZIP", "zip", 1, "");
			// These reuse the customer-wide totals computed at the start, formatted with
			// decimalFormat.
			templateFiller.fillPlaceholder("CUSTOMER.DUE", null, 0, decimalFormat.format(totalReceivables));
			templateFiller.fillPlaceholder("CUSTOMER.PAID", null, 0, decimalFormat.format(totalPayments));
			templateFiller.fillPlaceholder("CUSTOMER.BALANCE", null, 0, decimalFormat.format(totalOutstanding));

			// 4. Notes fields for Customer
			Cursor notesCursor = db.getNotes(settings.getUserId(), customerId);
			NotesFormatter formatter = new NotesFormatter(context, settings, notesCursor, sp, dateFormat);
			// formatNotes is always given 1 here, whereas renderDocument passes its own callFrom.
			String customerNotes = formatter.formatNotes(1);
			templateFiller.fillPlaceholder("CUSTOMER.NOTES", null, 0, customerNotes);

			// 5. Custom Fields for Customer
			ArrayList<OptionItem> customFields = db.listCustomersAndVendors(settings.getUserId());
			// Each option item's label serves as both the column name and the upper-cased
			// placeholder suffix, with its position passed as the column type. For example, a
			// label "vat_no" fills CUSTOMER.VAT_NO from column vat_no. Items with a null label are
			// skipped.
			for (int i = 0; i < customFields.size(); i++) {
				OptionItem item = customFields.get(i);
				String columnName = item.getLabel()!=null? item.getLabel(): null;
				int columnType = item.getPosition();
				if (columnName != null)
					templateFiller.fillPlaceholder("CUSTOMER." + columnName.toUpperCase(), columnName, columnType, "", true);
			}

			// 6. Global fields for Company Settings
			templateFiller.fillPlaceholder("COMPANY.NAME", null, 0, coName, true);
			templateFiller.fillPlaceholder("COMPANY.PHONE", null, 0, coPhone, true);
			templateFiller.fillPlaceholder("COMPANY.ADDRESS", null, 0, coAddress, true);
			templateFiller.fillPlaceholder("COMPANY.SLOGAN", null, 0, coSlogan, true);
			templateFiller.fillPlaceholder("COMPANY.EMAIL", null, 0, coEmail);
			templateFiller.fillPlaceholder("COMPANY.WEBSITE", null, 0, coWebsiteUrl);
			templateFiller.fillPlaceholder("COMPANY.CURRENCY", null, 0, coCurrencyCode, true);

			// Builds optional size attributes. For example, width "120" and a blank height give
			// "width='120' ".
			String coImgLogoWidth = "";
			if (AppUtils.isNotBlank(coImgWidth)) {
				coImgLogoWidth = "width='" + coImgWidth + "' ";
			}
			if (AppUtils.isNotBlank(coImgHeight)) {
				coImgLogoWidth += "height='" + coImgHeight + "' ";
			}
			// With a logo URL set, the img src is buildLogoUrl's address rather than the stored
			// URL itself. Otherwise the blank setting value passes through unchanged.
			String logoImage = AppUtils.isNotBlank(coImgHeader)
					? "<img src='" + PrintTemplates.buildLogoUrl(context, settings) + "' style='border:0px' " + coImgLogoWidth + " />"
					: coImgHeader;

			// The logo file tag is built but not used for statements
			if (AppUtils.isNotBlank(coLogoFileWidth)) {
				coLogoFileSize = "width='" + coLogoFileWidth + "' ";
			}
			if (AppUtils.isNotBlank(coLogoFileHeight)) {
				coLogoFileSize += "height='" + coLogoFileHeight + "' ";
			}
			if (AppUtils.isNotBlank(coLogoFileHeader)) {
				String wwwLogoFileHeader = "<img src='../../logo/" + coLogoFileHeader + "' style='border:0px' " + coLogoFileSize + "/>";
			}

			// COMPANY.LOGO receives the server-URL image built above, or the blank setting value.
			templateFiller.fillPlaceholder("COMPANY.LOGO", null, 0, logoImage);

			// 7. Current date
			templateFiller.fillPlaceholder("TODAY.DATE", null, 0, dateFormat.format(new Date()));

			customerCursor.close();
		}
		finally {
			// Always sets Locale.US, not whichever locale was active before the call.
			setUsLocale(context);
		}

		return templateFiller.getHtml();
	}

	/**
	 * Reads the picked contact's _id and display_name from the intent's URI. It then queries
	 * ContactsContract for the contact's first postal address, first email and first phone,
	 * trimming the address parts. An existing entity is looked up by company and contact id, and a
	 * new entity row is inserted when none is found. Returns the entity id, or null when the
	 * picked cursor has no row.
	 */
	public static Long importContact(Activity activity, BizDatabase db, CompanySettings settings, Intent intentSelect, int codeType) {
		Long entityId = null;
		Cursor cur = activity.managedQuery(intentSelect.getData(), null, null, null, null);
		if (cur.moveToFirst()) {
			long id = cur.getLong(cur.getColumnIndex("_id"));
			String entityName = cur.getString(cur.getColumnIndex("display_name"));

			String addr1 = "";
			String city = "";
			String state = "";
			String country = "";
			String zip = "";

			String selection = "contact_id=? AND mimetype=?";
			// In ContactsContract's postal address rows, data4 is the street, data7 the city,
			// data8 the region, data9 the postcode and data10 the country.
			String[] projection = new String[] {
					"data4",
					"data7",
					"data8",
					"data10",
					"data9"
			};

			// The mimetype argument limits the rows to structured postal addresses, and only the
			// first such row is read.
			Cursor addressInfoCursor = activity.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					projection,
					selection,
					new String[]{String.valueOf(id), "vnd.android.cursor.item/postal-address_v2"},
					null);
			if (addressInfoCursor.moveToFirst()) {
				addr1 = AppUtils.trimOrEmpty(addressInfoCursor.getString(addressInfoCursor.getColumnIndex("data4")));
				city = AppUtils.trimOrEmpty(addressInfoCursor.getString(addressInfoCursor.getColumnIndex("data7")));
				state = AppUtils.trimOrEmpty(addressInfoCursor.getString(addressInfoCursor.getColumnIndex("data8")));
				zip = AppUtils.trimOrEmpty(addressInfoCursor.getString(addressInfoCursor.getColumnIndex("data9")));
				country = AppUtils.trimOrEmpty(addressInfoCursor.getString(addressInfoCursor.getColumnIndex("data10")));
			}
			if (addressInfoCursor!=null) {
				addressInfoCursor.close();
			}

			// For email rows, data1 holds the address. Only the first row is used, and the result
			// stays empty when there is none.
			Cursor emailCursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[]{"data1"}, "contact_id=?",
					new String[]{String.valueOf(id)}, null);
			String email = "";
			if (emailCursor.moveToFirst()) {
				email = emailCursor.getString(emailCursor.getColumnIndex("data1"));
			}
			if (emailCursor!=null) {
				emailCursor.close();
			}

			// For phone rows, data1 holds the number. As with email, only the first row is used.
			Cursor pCur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{"data1"}, "contact_id=?",
					new String[]{String.valueOf(id)}, null);
			String contactPhone = "";
			if (pCur.moveToFirst()) {
				contactPhone = pCur.getString(pCur.getColumnIndex("data1"));
			}
			if (pCur!=null) {
				pCur.close();
			}

			// Looks up an entity already linked to this contact id within the company. The branch
			// below compares the result with 0 to decide whether to insert.
			entityId = db.findEntityId(settings.getUserId(), id);

			ContentValues entity = new ContentValues();
			entity.put("entitycompany", settings.getUserId());
			entity.put("email", email);
			entity.put("phone", contactPhone);
			entity.put("entityid", entityName);
			entity.put("contactid", id);
			// codeType 2 sets iscustomer, 1 sets isvendor, and any other value sets neither flag.
			if (codeType==2) {
				entity.put("iscustomer", 1);
			}
			if (codeType==1) {
				entity.put("isvendor", 1);
			}
			entity.put("addr1", addr1);
			entity.put("city", city);
			entity.put("state", state);
			entity.put("country", country);
			entity.put("zip", zip);

			// A positive id only puts _id into the values; insertEntity runs only when no positive
			// id was found.
			if (entityId > 0) {
				entity.put("_id", entityId);
			}
			else {
				entityId = db.insertEntity(entity);
			}
		}

		// Detaches the cursor from the activity before closing it, so the activity does not manage
		// a cursor that has already been closed.
		activity.stopManagingCursor(cur);
		cur.close();

		return entityId;
	}

	/**
	 * Fills one transaction's template with labels, line rows, totals, signature, customer,
	 * project, company, custom-field and payment-link data. callFrom selects the line format:
	 * modes 1 and 2 render HTML rows, modes 4 and 5 plain text, and mode 2 alone embeds the
	 * signature image. A customer payment is printed from the document it paid, with its own
	 * payment fields added. The locale is switched from settings for the call and set to US in
	 * finally, even on failure.
	 */
	public static String renderDocument(Context context, BizDatabase db, CompanySettings settings, Cursor tranCursor, SharedPreferences sp, DecimalFormat decimalFormat, String template, PrintTemplate printTemplate, int callFrom) {

		try {

			setLocaleFromSettings(context, settings);

			// No header text selects renderSalesLines with its JMTE layout. Header text selects
			// renderStatementLines and the direct SALE.* substitution below.
			boolean isStandardOnly = !PrintTemplateHelper.hasHeaderText(printTemplate);
			long transactionId = AppUtils.getLongColumn(tranCursor, "_id");
			String transactionCode = AppUtils.getStringColumn(tranCursor, "trantype");
			String tranDatePattern = settings.getSetting("co_fmt_date_tran");
			String dueDatePattern = settings.getSetting("co_fmt_date_due");
			String todayDatePattern = settings.getSetting("co_fmt_date_other");
			// All three date formats and the quantity format use this locale, which is independent
			// of the resources locale set above.
			Locale tplLocale = settings.getLocale() != null ? settings.getLocale() : Locale.US;

			SimpleDateFormat dfTranDate = new SimpleDateFormat(AppUtils.isNotBlank(tranDatePattern) ? tranDatePattern : settings.getDatePattern(), tplLocale);
			SimpleDateFormat dfDueDate = new SimpleDateFormat(AppUtils.isNotBlank(dueDatePattern) ? dueDatePattern : settings.getDatePattern(), tplLocale);
			SimpleDateFormat dfToday = new SimpleDateFormat(AppUtils.isNotBlank(todayDatePattern) ? todayDatePattern : settings.getDatePattern(), tplLocale);
			// The ###,###.### pattern groups thousands and keeps up to three decimals without
			// trailing zeros. For example, 1234.5 prints "1,234.5" under Locale.US and "1.234,5"
			// under a German locale.
			DecimalFormat dfTotalQuantity = (DecimalFormat) NumberFormat.getNumberInstance(tplLocale);
			dfTotalQuantity.applyPattern( "###,###.###" );

			// For a payment, the document is rendered from the paid transaction
			Cursor paymentCursor = null;
			Cursor invoiceCursor = null;
			// For a customer payment, the payment row's linkid picks the paid transaction, whose
			// details and lines are printed. If the payment row is missing, the payment's own
			// details are used.
			if (AppUtils.isCustomerPayment(transactionCode)) {
				paymentCursor = db.queryTransactionPayment(transactionId);
				if (paymentCursor.moveToFirst()) {
					invoiceCursor = db.getTransactionDetails(AppUtils.getLongColumn(paymentCursor, "linkid"), settings.getUserId());
				}
			}
			Cursor tranDetailsCursor = invoiceCursor != null? invoiceCursor: db.getTransactionDetails(transactionId, settings.getUserId());

			// Lines are looked up by the details cursor's _id, so a payment prints the paid
			// document's lines.
			Cursor lineCursor = db.findTransactionLines(AppUtils.getLongColumn(tranDetailsCursor, "_id"), settings.getUserId());

			// computeTaxTotals fills this map with rate-to-total entries. It is read near the end
			// to fill each TNX.TAXTOTAL_<rate> placeholder.
			Map<Double, AmountTotals> taxRates = new HashMap<Double, AmountTotals>();
			// tax[0] is the comma-joined totals labels and tax[1] the matching comma-joined value
			// tags.
			String[] tax = computeTaxTotals(context, settings, db, tranDetailsCursor, lineCursor, transactionCode, taxRates, decimalFormat);
			String columnHeaders = getColumnHeaders(context, settings, transactionCode);
			String columnTags = getColumnValues(context, settings, transactionCode);
			String extraSalesLabels = getBlockHeaders(context, settings, transactionCode);
			String extraSalesValues = getBlockValues(context, settings, transactionCode);

			// Fill the configurable info blocks
			template = applyBlocks(template, context, settings, transactionCode, callFrom);


			// Only templates with header text get SALE.* replaced here. Standard-only templates
			// keep these tags, and renderSalesLines resolves them from the print template's own
			// values.
			if (!isStandardOnly) {

				template = template.replaceAll("\\{SALE.TOTALS\\}", tax[1]);
				template = template.replaceAll("\\{SALE.TOTALLABELS\\}", tax[0]);
				template = template.replaceAll("\\{SALE.COLUMNLABELS\\}", columnHeaders);
				template = template.replaceAll("\\{SALE.COLUMNS\\}", columnTags);

				template = template.replaceAll("\\{SALE.EXTRAGRIDLABELS\\}", extraSalesLabels);
				template = template.replaceAll("\\{SALE.EXTRAGRID\\}", extraSalesValues);

			}


			// 1. Document template fields and translations
			String txtBillto = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_billto"), context.getString(R.string.data_tpl_txt_billto));
			// Each label prefers the company setting and falls back to a string resource, which
			// now resolves in the template language.
			String txtTranDate = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_date"), context.getString(R.string.data_tpl_txt_trandate));
			String txtDueDate = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_duedate"), context.getString(R.string.data_tpl_txt_duedate));
			String txtSignature = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_signature"), context.getString(R.string.data_tpl_txt_signature));
			String txtSignDate = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_signdate"), context.getString(R.string.data_tpl_txt_signdate));
			String txtSignedBy = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_signedby"), context.getString(R.string.data_tpl_txt_signedby));
			String txtFooter = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_sale_footer"), context.getString(R.string.data_tpl_txt_footer));
			template = template.replaceAll("\\{TXT.SALE_BILLTO\\}", quoteRepl(txtBillto));
			template = template.replaceAll("\\{TXT.SALE_TRANDATE\\}", quoteRepl(txtTranDate));
			template = template.replaceAll("\\{TXT.SALE_DUEDATE\\}", quoteRepl(txtDueDate));
			template = template.replaceAll("\\{TXT.SALE_SIGNATURE\\}", quoteRepl(txtSignature));
			template = template.replaceAll("\\{TXT.SALE_SIGNDATE\\}", quoteRepl(txtSignDate));
			template = template.replaceAll("\\{TXT.SALE_SIGNEDBY\\}", quoteRepl(txtSignedBy));
			template = template.replaceAll("\\{TXT.SALE_FOOTER\\}", quoteRepl(txtFooter));

			// Payment transaction labels
			String txtPayBalance = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_balance"), context.getString(R.string.data_tpl_txt_pay_balance));
			// Payment labels are substituted for every document type, so any template can use
			// them.
			String txtPayDate = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_date"), context.getString(R.string.data_tpl_txt_pay_date));
			String txtPayDescription = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_description"), context.getString(R.string.data_tpl_txt_pay_description));
			String txtPayFooter = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_footer"), context.getString(R.string.data_tpl_txt_pay_footer));
			String txtPayMemo = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_memo"), context.getString(R.string.data_tpl_txt_pay_memo));
			String txtPayOrigAmt = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_origamt"), context.getString(R.string.data_tpl_txt_pay_origamt));
			String txtPayPaidAmt = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_payamt"), context.getString(R.string.data_tpl_txt_pay_paidamt));
			String txtPayPaidBy = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_paidby"), context.getString(R.string.data_tpl_txt_pay_paidby));
			String txtPayPaymentFor = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_paymentfor"), context.getString(R.string.data_tpl_txt_pay_paymentfor));
			String txtPayType = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_type"), context.getString(R.string.data_tpl_txt_pay_type));
			String txtPayStatus = AppUtils.defaultIfBlank(settings.getSetting("co_tpl_pay_status"), context.getString(R.string.data_tpl_txt_pay_status));
			template = template.replaceAll("\\{TXT.PAY_DATE\\}", quoteRepl(txtPayDate));
			template = template.replaceAll("\\{TXT.PAY_PAIDBY\\}", quoteRepl(txtPayPaidBy));
			template = template.replaceAll("\\{TXT.PAY_DESC\\}", quoteRepl(txtPayDescription));
			template = template.replaceAll("\\{TXT.PAY_AMT\\}", quoteRepl(txtPayPaidAmt));
			template = template.replaceAll("\\{TXT.PAY_PAYMENTFOR\\}", quoteRepl(txtPayPaymentFor));
			template = template.replaceAll("\\{TXT.PAY_ORIGAMT\\}", quoteRepl(txtPayOrigAmt));
			template = template.replaceAll("\\{TXT.PAY_BALANCE\\}", quoteRepl(txtPayBalance));
			template = template.replaceAll("\\{TXT.PAY_STATUS\\}", quoteRepl(txtPayStatus));
			template = template.replaceAll("\\{TXT.PAY_TYPE\\}", quoteRepl(txtPayType));
			// This tag uses an underscore, TXT_PAY_MEMO, unlike its neighbours, so templates must
			// use that exact spelling.
			template = template.replaceAll("\\{TXT_PAY_MEMO\\}", quoteRepl(txtPayMemo));
			template = template.replaceAll("\\{TXT.PAY_FOOTER\\}", quoteRepl(txtPayFooter));

			// Sums the quantity of printed lines for TNX.TOTALQTY. In modes 1 and 2 the renderers
			// skip type 4 lines; the plain-text path adds every line.
			double totalQuantity = 0;
			// Each renderer returns the new template and the summed quantity as an Object[] pair,
			// and closes lineCursor itself.
			if (callFrom == 2 || callFrom == 1) {
				if (isStandardOnly) {
					Object[] payloadObj = renderSalesLines(context, db, settings, decimalFormat, template, printTemplate, callFrom, dfToday, lineCursor, tax, columnHeaders, columnTags, extraSalesLabels, extraSalesValues);
					template = (String)payloadObj[0];
					totalQuantity = (Double)payloadObj[1];
				}
				else {
					Object[] payloadObj = renderStatementLines(context, db, settings, decimalFormat, template, callFrom, dfToday, lineCursor);
					template = (String)payloadObj[0];
					totalQuantity = (Double)payloadObj[1];
				}
			}

			String currencySymbol = settings.getCurrency();

			String estLines = "";
			// Modes 4 and 5 build plain text. For example, currency "$", gross 20, quantity "2",
			// units "pcs", item "Pen" and rate 10 give "$20.00\n2 pcs Pen @10.00\n\n" under a
			// two-decimal format, with the memo on its own line when set.
			if (callFrom == 4 || callFrom == 5) {

				String companyCurrency = settings.getCurrency();
				if (lineCursor.moveToFirst()) {
					for (int i = 0; i < lineCursor.getCount(); i++) {
						lineCursor.moveToPosition(i);
						String lineItem = AppUtils.getStringColumn(lineCursor, "itemid");
						String lineQty = AppUtils.getStringColumn(lineCursor, "quantity");
						double lineRate = AppUtils.getDoubleColumn(lineCursor, "rate");
						String lineMemo = AppUtils.getStringColumn(lineCursor, "memo");
						double lineGrossAmt = AppUtils.getDoubleColumn(lineCursor, "grossamt");
						String lineUnits = AppUtils.getStringColumn(lineCursor, "pricingunit");
						estLines += (companyCurrency + decimalFormat.format(lineGrossAmt) + "\n" +
								lineQty + (AppUtils.isNotBlank(lineUnits) ? " " + lineUnits : "")  + " " + lineItem + " @" + decimalFormat.format(lineRate) +
								(AppUtils.isNotBlank(lineMemo) ? "\n" + lineMemo : "") + "\n\n");
						totalQuantity += AppUtils.getDoubleColumn(lineCursor, "quantity");
					}
				}
				lineCursor.close();
			}

			// set transaction fields to template
			TemplateFiller filler = new TemplateFiller(context, tranDetailsCursor, template, callFrom, decimalFormat, dfTranDate);

			// In modes 1 and 2, the signature is marked visible when signing is enabled, a sign
			// path is set, and either the image file exists or tran_sid is set. Only mode 2 embeds
			// the image, sized by computeSignSize, which requires context to be an Activity
			// because of the cast.
			if (callFrom == 2 || callFrom == 1) {
				// Attach the signature image if signing is enabled and the image exists
				String signtpl = "";
				// Keeps the signature hidden unless a condition below switches it to "normal".
				String styleSign = "none";
				String tranSid = AppUtils.getStringColumn(tranCursor, "tran_sid");
				boolean isSignEnabled = sp.getBoolean("sign_enabled", true);
				String signpath = AppUtils.getStringColumn(tranCursor, "signpath");
				if (isSignEnabled && AppUtils.isNotBlank(signpath)) {
					File signImageFile = new File(signpath);
					if (signImageFile.exists()) {
						styleSign = "normal";
						if (callFrom == 2) {
							int[] sizes = AppUtils.computeSignSize((Activity)context, settings, sp);
							String size = "height='" + sizes[1] + "' width='" + sizes[0] + "' ";
							String base64 = AppUtils.encodeImageToBase64(context, Uri.fromFile(signImageFile));
							if (base64 != null) {
								signtpl = "<img src='data:;base64," + base64 + "' style='border:0px' " + size + "/>";
							}
						}
					}
					if (AppUtils.isNotBlank(tranSid)) {
						styleSign = "normal";
					}
				}
				// Only modes 1 and 2 fill SIGNATURE.VISIBILITY, and only mode 2 fills
				// TNX.SIGNATURE.
				filler.fillField("SIGNATURE.VISIBILITY", null, 0, styleSign);
				if (callFrom == 2) {
					filler.fillField("TNX.SIGNATURE", null, 0, signtpl, false, true);
				}
			}

			// signature fields
			String signedBy = AppUtils.getStringColumn(tranCursor, "signedby");
			// The sign date is formatted by AppUtils.formatDate from settings, not by dfTranDate,
			// and is empty when the column is null.
			String signtext = AppUtils.getStringColumn(tranCursor, "signtext");
			Calendar signdate = AppUtils.getDateCalendarColumn(tranCursor, "signdate");
			filler.fillField("TNX.SIGNDATE", null, 0, signdate!=null? AppUtils.formatDate(settings, signdate.getTime()): "");
			filler.fillField("TNX.SIGNEDBY", null, 0, AppUtils.trimOrEmpty(signedBy));
			filler.fillField("TNX.SIGNTEXT", null, 0, AppUtils.trimOrEmpty(signtext));

			// global company fields
			filler.fillField("COMPANY.CURRENCY", null, 0, currencySymbol, true);

			// current date
			filler.fillField("TODAY.DATE", null, 0, dfToday.format(new Date()));

			// Sales Person Info
			String createdBy = AppUtils.getStringColumn(tranCursor, "CREATEDBY");
			// The creator and last editor come from tranCursor. For a payment, they are therefore
			// those of the payment, not of the paid document.
			String updatedBy = AppUtils.getStringColumn(tranCursor, "LASTUPDATEDBY");
			filler.fillField("TNX.CREATEDBY", null, 0, createdBy);
			filler.fillField("TNX.UPDATEDBY", null, 0, updatedBy);

			String userId = "";
			String userFname = "";
			String userLname = "";
			// The employee is found by the role email stored by SynchManager. The USER fields stay
			// empty when no employee row exists.
			Cursor empCursor = db.getEmployee(SynchManager.getRoleEmail(context));
			if (empCursor.moveToFirst()) {
				userId = AppUtils.getStringColumn(empCursor, "emp_empid");
				userFname = AppUtils.getStringColumn(empCursor, "emp_fname");
				userLname = AppUtils.getStringColumn(empCursor, "emp_lname");
			}
			filler.fillField("USER.NAME", null, 0, userId);
			filler.fillField("USER.FNAME", null, 0, userFname);
			filler.fillField("USER.LNAME", null, 0, userLname);

			// TNX.LINES is empty unless callFrom is 4 or 5.
			filler.fillField("TNX.LINES", null, 0, estLines);

			if (AppUtils.isCustomerPayment(transactionCode)) {

				if (paymentCursor.moveToFirst()) {

					Calendar paymentDate = AppUtils.getDateCalendarColumn(paymentCursor, "trandate");
					double paymentAmount = AppUtils.getDoubleColumn(paymentCursor, "tranamount");
					String paymentMemo = AppUtils.getStringColumn(paymentCursor, "tranmemo");
					String paymentMethod = AppUtils.getStringColumn(paymentCursor, "name");
					String paymentReference = AppUtils.getStringColumn(paymentCursor, "tranno");
					String paymentTranId = AppUtils.getStringColumn(paymentCursor, "tranid");
					String payForTransactionCode = AppUtils.getStringColumn(paymentCursor, "trantype");

					// The label belongs to the paid document's type. For example, a code with no
					// configured name, such as "vendorbill", prints as "VENDORBILL".
					String pf = getDocTypeLabel(context, settings, payForTransactionCode);
					if (!AppUtils.isNotBlank(pf)) {
						pf = payForTransactionCode.toUpperCase();
					}

					filler.fillField("PAY.DATE", null, 0, dfTranDate.format(paymentDate.getTime()));
					filler.fillField("PAY.MEMO", null, 0, paymentMemo, true);
					filler.fillField("PAY.METHOD", null, 0, paymentMethod, true);
					filler.fillField("PAY.AMOUNT", null, 0, AppUtils.escapeHtml(decimalFormat.format(paymentAmount), callFrom));
					filler.fillField("PAY.TYPE", null, 0, pf, true);
					filler.fillField("PAY.NO", null, 0, paymentReference);
					filler.fillField("PAY.TRANID", null, 0, paymentTranId);

				}
				paymentCursor.close();

				// continue with the paid transaction
				transactionCode = AppUtils.getStringColumn(tranDetailsCursor, "trantype");
				// From here on, transactionCode and transactionId refer to the paid document, so
				// the balance, notes, payment list, PayPal link and watermark below come from it.
				transactionId = AppUtils.getLongColumn(tranDetailsCursor, "_id");
			}

			String txnLabel = AppUtils.getStringColumn(tranDetailsCursor, "trantype");
			String typeLabel = getDocTypeLabel(context, settings, txnLabel);
			// A type with no label, custom or default, prints its raw code upper-cased, then
			// escaped for callFrom.
			String typeTranslatedLabel = !AppUtils.isNotBlank(typeLabel)? txnLabel.toUpperCase(): typeLabel;
			typeTranslatedLabel = AppUtils.escapeHtml(typeTranslatedLabel, callFrom);

			// A positive linkid names the source document, whose tranid fills TNX.CREATEDFROM.
			// Otherwise the field stays empty.
			long fromTransaction = AppUtils.getLongColumn(tranDetailsCursor, "linkid");
			String createdFromDoc = "";
			if (fromTransaction > 0) {
				Cursor fromTranCursor = db.queryTransactionDetails(fromTransaction);
				if (fromTranCursor.moveToFirst()) {
					createdFromDoc = AppUtils.getStringColumn(fromTranCursor, "tranid");
				}
				fromTranCursor.close();
			}

			// statusId also selects the watermark text at the end of the method.
			long statusId = AppUtils.getLongColumn(tranDetailsCursor, "transtatus");
			Cursor statusCursor = db.getStatusRow(Long.valueOf(statusId));
			String statusName = "";
			if (statusCursor.moveToFirst()) {
				statusName = AppUtils.getStringColumn(statusCursor, "name");
			}
			statusCursor.close();

			Calendar tranDate = AppUtils.getDateCalendarColumn(tranDetailsCursor, "trandate");
			Calendar tranDueDate = AppUtils.getDateCalendarColumn(tranDetailsCursor, "tranduedate");

			// Both the billing and the shipping address fall back to billto when blank; shipping
			// does not fall back to the billing address.
			String transactionBilling = AppUtils.getStringColumn(tranDetailsCursor, "billaddress");
			if (AppUtils.isBlank(transactionBilling)) {
				transactionBilling = AppUtils.getStringColumn(tranDetailsCursor, "billto");
			}
			String transactionShipping = AppUtils.getStringColumn(tranDetailsCursor, "shipaddress");
			if (AppUtils.isBlank(transactionShipping)) {
				transactionShipping = AppUtils.getStringColumn(tranDetailsCursor, "billto");
			}

			filler.fillField("TNX.TYPE", null, 0, typeTranslatedLabel, true);
			filler.fillField("TNX.STATUS", null, 0, statusName, true);

			filler.fillField("TNX.TRANDATE", null, 0, dfTranDate.format(tranDate.getTime()));
			filler.fillField("TNX.DUEDATE", null, 0, tranDueDate != null ? dfDueDate.format(tranDueDate.getTime()) : "");
			filler.fillField("TNX.BILLTO", null, 0, transactionBilling, true);
			filler.fillField("TNX.SHIPTO", null, 0, transactionShipping, true);

			// These fields name a tranDetailsCursor column and a type code that TemplateFiller
			// formats. The null-column calls above pass ready values instead.
			filler.fillField("TNX.TRANID", "tranid", 1, "");
			filler.fillField("TNX.NO", "tranno", 1, "");
			filler.fillField("TNX.MEMO", "tranmemo", 1, "", true);
			filler.fillField("TNX.GROSS", "trangrossamt", 7, "", false, true);
			filler.fillField("TNX.TOTAL", "tranamount", 7, "", false, true);
			filler.fillField("TNX.DISCOUNT", "trandiscount", 7, "", false, true);
			filler.fillField("TNX.SHIPPING", "transhipamt", 7, "", false, true);
			filler.fillField("TNX.COST", "trancost", 7, "", false, true);
			filler.fillField("TNX.TAX", "trantaxamt", 7, "", false, true);
			filler.fillField("TNX.TAXRATE", "trantaxrate", 5, "");
			filler.fillField("TNX.TAXCODE", "name", 1, "", true);
			filler.fillField("TNX.TAXABLE", "trantaxable", 3, "");
			filler.fillField("TNX.DISCOUNTOTAL", "applydisc", 7, "", false, true);
			filler.fillField("TNX.DISCPCT", "applydiscpct", 6, "");
			filler.fillField("TNX.CREATEDFROM", null, 0, createdFromDoc);
			filler.fillField("TNX.SIGNDATE", "signdate", 2, "");
			filler.fillField("TNX.LASTUPDATED", "lastupdated", 2, "");
			filler.fillField("TNX.DATECREATED", "datecreated", 2, "");
			filler.fillField("TNX.CUSTOMER", "entityid", 1, "", true);
			filler.fillField("TNX.TERMDAYS", "trantermdays", 1, "");

			filler.fillField("TNX.TOTALQTY", null, 0, dfTotalQuantity.format(totalQuantity), true);

			// Tax type and taxable flag are read from tranCursor. The labels fall back to the tax1
			// and tax2 resources when the company has none for the resolved taxable code.
			int taxType = AppUtils.getIntColumn(tranCursor, "trantaxtype");
			int taxableCode = AppUtils.resolveDefaultValue(AppUtils.getBooleanColumn(tranCursor, "trantaxable"), taxType);
			String taxLabel = settings.getTaxLabel(transactionCode, taxableCode);
			String taxLabel2 = settings.getTax2Label(transactionCode, taxableCode);
			taxLabel = !AppUtils.isNotBlank(taxLabel) ? context.getString(R.string.tax1) : taxLabel;
			taxLabel2 = !AppUtils.isNotBlank(taxLabel2) ? context.getString(R.string.tax2) : taxLabel2;
			filler.fillField("TNX.TAXLABEL", null, 0, taxLabel, true);
			filler.fillField("TNX.TAX2LABEL", null, 0, taxLabel2, true);
			filler.fillField("TNX.TAX2", "trantax2amt", 7, "", false, true);
			filler.fillField("TNX.TAX2RATE", "trantax2rate", 5, "");

			// Get default invoice amount
			double amountInvoice = AppUtils.getDoubleColumn(tranDetailsCursor, "tranamount");
			// Rounding goes through the decimal string of the double, so binary error does not
			// pull halves down. For example, 10.005 becomes "10.005" and rounds HALF_UP to 10.01,
			// whereas new BigDecimal(10.005) would hold 10.00499… and give 10.00.
			BigDecimal bigDecimal = new BigDecimal(""+amountInvoice);
			bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			amountInvoice = bigDecimal.doubleValue();

			// Outstanding balance of this document; -999999999 marks "not applicable"
			double openBalance = -999999999;
			// Cash sales and invoices use computeOpenBalance, and purchase orders use
			// computeOutstandingBalance. For example, an amount of 100.00 with an open balance of
			// 40 gives 60 paid. Other types keep the marker, so TNX.PAID and TNX.BALANCE print
			// blank.
			double paidAmount = -999999999;
			if ("cashsale".equals(transactionCode) || "invoice".equals(transactionCode)) {
				openBalance = db.computeOpenBalance(transactionId);
				paidAmount = amountInvoice - openBalance;
			}

			if ("purchaseorder".equals(transactionCode)) {
				openBalance = db.computeOutstandingBalance(transactionId);
				paidAmount = amountInvoice - openBalance;
			}

			filler.fillField("TNX.DUE", null, 0, decimalFormat.format(amountInvoice));
			filler.fillField("TNX.PAID", null, 0, paidAmount == -999999999? "": decimalFormat.format(paidAmount));
			filler.fillField("TNX.BALANCE", null, 0, openBalance == -999999999? "": decimalFormat.format(openBalance));

			// 4. Project fields
			String projectName = AppUtils.getStringColumn(tranCursor, "pr_name");
			// Project text fields are read from tranCursor, while the project dates below come
			// from tranDetailsCursor.
			String projectDesc = AppUtils.getStringColumn(tranCursor, "pr_desc");
			String projectContact = AppUtils.getStringColumn(tranCursor, "pr_contact");
			String projectEmail = AppUtils.getStringColumn(tranCursor, "pr_email");
			String projectPhone = AppUtils.getStringColumn(tranCursor, "pr_phone");
			String projectBillTo = AppUtils.getStringColumn(tranCursor, "pr_billto");
			String projectShipTo = AppUtils.getStringColumn(tranCursor, "pr_shipto");

			Calendar projStartDate = AppUtils.getDateCalendarColumn(tranDetailsCursor, "pr_startdate");
			Calendar projEndDate = AppUtils.getDateCalendarColumn(tranDetailsCursor, "pr_enddate");
			String projectStatus = AppUtils.getStringColumn(tranCursor, "PROJ_STATUSNAME");
			filler.fillField("PROJ.NAME", null, 0, projectName, true);
			filler.fillField("PROJ.DESC", null, 0, projectDesc, true);
			filler.fillField("PROJ.STARTDATE", null, 0, projStartDate!=null? dfTranDate.format(projStartDate.getTime()): "");
			filler.fillField("PROJ.ENDDATE", null, 0, projEndDate!=null? dfTranDate.format(projEndDate.getTime()): "");
			filler.fillField("PROJ.BILLADDRESS", null, 0, projectBillTo, true);
			filler.fillField("PROJ.SHIPADDRESS", null, 0, projectShipTo, true);
			filler.fillField("PROJ.CONTACTNAME", null, 0, projectContact, true);
			filler.fillField("PROJ.CONTACTEMAIL", null, 0, projectEmail, true);
			filler.fillField("PROJ.CONTACTPHONE", null, 0, projectPhone, true);
			filler.fillField("PROJ.STATUS", null, 0, projectStatus, true);

			// 5. Notes for Transaction
			Cursor notesCursor = db.getNotes(settings.getUserId(), transactionId);
			// Transaction notes use the transaction date format and pass the caller's callFrom,
			// unlike the statement path.
			NotesFormatter formatter = new NotesFormatter(context, settings, notesCursor, sp, dfTranDate);
			String transactionNotes = formatter.formatNotes(callFrom);
			filler.fillField("TNX.NOTES", null, 0, transactionNotes);


			// 5. Payments for Transaction
			long customerId =  AppUtils.getLongColumn(tranCursor, "entity");
			// The customer totals span all of the customer's transactions, while the payment list
			// is limited to this transaction.
			double totalPayments = db.sumCustomerPayments(settings.getUserId(), customerId);
			double totalReceivables = db.getReceivablesTotal(settings.getUserId(), customerId);
			Cursor paymentListCursor = db.getCustomerPayments(transactionId);
			double totalOutstanding = totalReceivables - totalPayments;

			String transactionPayments = new PaymentsFormatter(
					settings, context, paymentListCursor, sp, decimalFormat, dfTranDate).formatPayments(callFrom);

			filler.fillField("TNX.PAYMENTS", null, 0, transactionPayments);


			// 6. Standard Customer template fields
			filler.fillField("CUSTOMER.NAME", "entityid", 1, "", true);
			// These CUSTOMER fields read columns from tranDetailsCursor, not from a separate
			// customer query as renderStatement does.
			filler.fillField("CUSTOMER.PHONE", "phone", 1, "");
			filler.fillField("CUSTOMER.EMAIL", "email", 1, "");
			filler.fillField("CUSTOMER.ADDR1", "addr1", 1, "", true);
			filler.fillField("CUSTOMER.ADDR2", "addr2", 1, "", true);
			filler.fillField("CUSTOMER.CITY", "city", 1, "", true);
			filler.fillField("CUSTOMER.STATE", "state", 1, "", true);
			filler.fillField("CUSTOMER.COUNTRY", "country", 1, "", true);
			filler.fillField("CUSTOMER.ADDRESS", "billto", 1, "", true);
			filler.fillField("CUSTOMER.ZIP", "zip", 1, "");
			filler.fillField("CUSTOMER.DUE", null, 0, decimalFormat.format(totalReceivables));
			filler.fillField("CUSTOMER.PAID", null, 0, decimalFormat.format(totalPayments));
			filler.fillField("CUSTOMER.BALANCE", null, 0, decimalFormat.format(totalOutstanding));

			String coName = "";
			String coSlogan = "";
			String coAddress = "";
			String coPhone = "";
			String coEmail = "";
			String coWebsiteUrl = "";
			String coImgWidth = "";
			String coImgHeight = "";
			String coImgHeader = "";
			String coLogoFileWidth = "";
			String coLogoFileHeight = "";
			String coLogoFileHeader = "";
			if (settings != null) {
				coName = settings.getName();
				coPhone = settings.getPhone();
				coAddress = settings.getAddress();
				coSlogan = settings.getSlogan();
				coEmail = settings.getEmail();
				coWebsiteUrl = settings.getWebsite();
				coImgWidth = settings.getLogoUrlWidth();
				coImgHeight = settings.getLogoUrlHeight();
				coImgHeader = settings.getLogoUrl();
				coLogoFileWidth = settings.getLocalLogoWidth();
				coLogoFileHeight = settings.getLocalLogoHeight();
				coLogoFileHeader = settings.getLocalLogo();
			}

			// 7. Global fields for Company Settings
			filler.fillField("COMPANY.NAME", null, 0, coName, true);
			filler.fillField("COMPANY.PHONE", null, 0, coPhone, true);
			filler.fillField("COMPANY.ADDRESS", null, 0, coAddress, true);
			filler.fillField("COMPANY.SLOGAN", null, 0, coSlogan, true);
			filler.fillField("COMPANY.EMAIL", null, 0, coEmail);
			filler.fillField("COMPANY.WEBSITE", null, 0, coWebsiteUrl);

			// Logo served from the server
			String coImgLogoWidth = "";
			// Size attributes for the server-URL logo. For example, width "120" and height "40"
			// give "width='120' height='40' ".
			if (AppUtils.isNotBlank(coImgWidth)) {
				coImgLogoWidth = "width='" + coImgWidth + "' ";
			}
			if (AppUtils.isNotBlank(coImgHeight)) {
				coImgLogoWidth += "height='" + coImgHeight + "' ";
			}
			// Without a logo URL, the blank setting value is used as is.
			String logoImage = coImgHeader;
			if (AppUtils.isNotBlank(coImgHeader)) {
				logoImage = "<img src='" + PrintTemplates.buildLogoUrl(context, settings) + "' style='border:0px' " + coImgLogoWidth + " />";
			}

			// Logo file stored on the device, embedded as base64
			coImgLogoWidth = "";
			// The same variable is reset and reused for the device logo's size attributes.
			if (AppUtils.isNotBlank(coLogoFileWidth)) {
				coImgLogoWidth = "width='" + coLogoFileWidth + "' ";
			}
			if (AppUtils.isNotBlank(coLogoFileHeight)) {
				coImgLogoWidth += "height='" + coLogoFileHeight + "' ";
			}
			String wwwLogoFileHeader = coLogoFileHeader;
			if (AppUtils.isNotBlank(coLogoFileHeader)) {
				// The device logo is read from the company attachment folder under
				// files/logo/<name>.
				File logoFile = new File(AppUtils.getAttachmentDir(context, settings.getUserId()) + File.separator + "files", "logo/" + coLogoFileHeader);
				if (logoFile.exists()) {
					Uri uri = Uri.fromFile(logoFile);
					String base64 = AppUtils.encodeImageToBase64(context, uri);
					if (base64 != null) {
						wwwLogoFileHeader = "<img src='data:;base64," + base64 + "' style='border:0px' " + coImgLogoWidth + "/>";
					}
				}
			}

			// Mode 1 uses the server-URL logo. Every other mode uses the base64-embedded device
			// logo, or the bare file name when the file is missing or cannot be encoded.
			logoImage = callFrom == 1? logoImage: wwwLogoFileHeader;
			filler.fillField("COMPANY.LOGO", null, 0, logoImage, false, true);

			// 7. Custom fields for Entity and Transaction

			// 7.1 Transaction Custom Fields
			Cursor cfTnx = db.queryCustomFieldsFiltered(
					1,
					new String[] { "estimate", "salesorder", "cashsale", "invoice", "purchaseorder", "vendorbill"},
					null,
					true,
					settings.getUserId());

			// Each row maps TNX.<COL> to column cf_col of the details cursor, with its type and
			// default value. For example, cf_col "ponum" fills {TNX.PONUM}.
			if (cfTnx.moveToFirst()) {

				for (int i=0; i<cfTnx.getCount(); i++) {
					cfTnx.moveToPosition(i);

					String cfCol = AppUtils.getStringColumn(cfTnx, "cf_col");
					int cfType = AppUtils.getIntColumn(cfTnx, "cf_type");
					String cfDefValue = AppUtils.getStringColumn(cfTnx, "cf_defvalue");

					filler.fillField("TNX." + cfCol.toUpperCase(), cfCol, cfType, cfDefValue);
				}
			}
			cfTnx.close();

			// 7.2 Customer Custom Fields
			Cursor cfEnt = db.getCustomFields(
					"customer",
					3,
					settings.getUserId());

			// Customer custom fields come from the same tranDetailsCursor row, under
			// CUSTOMER.<COL> names.
			if (cfEnt.moveToFirst()) {

				for (int i=0; i<cfEnt.getCount(); i++) {
					cfEnt.moveToPosition(i);

					String cfCol = AppUtils.getStringColumn(cfEnt, "cf_col");
					int cfType = AppUtils.getIntColumn(cfEnt, "cf_type");
					String cfDefValue = AppUtils.getStringColumn(cfEnt, "cf_defvalue");

					filler.fillField("CUSTOMER." + cfCol.toUpperCase(), cfCol, cfType, cfDefValue);
				}
			}
			cfEnt.close();

			// 7.3 Project Custom Fields
			Cursor cfProj = db.getCustomFields(
					"project",
					6,
					settings.getUserId());

			// Project custom fields are filled the same way, under PROJ.<COL> names.
			if (cfProj.moveToFirst()) {

				for (int i=0; i<cfProj.getCount(); i++) {
					cfProj.moveToPosition(i);

					String cfCol = AppUtils.getStringColumn(cfProj, "cf_col");
					int cfType = AppUtils.getIntColumn(cfProj, "cf_type");
					String cfDefValue = AppUtils.getStringColumn(cfProj, "cf_defvalue");

					filler.fillField("PROJ." + cfCol.toUpperCase(), cfCol, cfType, cfDefValue);
				}
			}
			cfProj.close();

			// 7.4 Company Custom Fields
			Cursor cfCom = db.getCustomFields(
					"company",
					7,
					settings.getUserId());

			// Company custom fields are filled the same way, under COMPANY.<COL> names.
			if (cfCom.moveToFirst()) {

				for (int i=0; i<cfCom.getCount(); i++) {
					cfCom.moveToPosition(i);

					String cfCol = AppUtils.getStringColumn(cfCom, "cf_col");
					int cfType = AppUtils.getIntColumn(cfCom, "cf_type");
					String cfDefValue = AppUtils.getStringColumn(cfCom, "cf_defvalue");

					filler.fillField("COMPANY." + cfCol.toUpperCase(), cfCol, cfType, cfDefValue);
				}
			}
			cfCom.close();


			// If Paypal params specified, create <a> tag
			String paypalBusinessUsername = AppUtils.urlEncode(settings.getPaypalBusinessId());
			// Each PayPal parameter is URL-encoded before the blank checks, so a blank business
			// id, country or currency leaves both link placeholders empty.
			String paypalBusinessLocale = AppUtils.urlEncode(settings.getPaypalCountry());
			String paypalBusinessCurrency = AppUtils.urlEncode(settings.getPaypalCurrency());

			String paypalImageLink = null;
			String paypalTextLink = null;
			// The link is built only in modes 1 and 3, for an invoice with a positive open
			// balance. Other types keep the negative marker, so this test fails for them.
			if ((callFrom == 1 || callFrom == 3) && AppUtils.isInvoice(transactionCode) && openBalance > 0 && AppUtils.isNotBlank(paypalBusinessUsername) && AppUtils.isNotBlank(paypalBusinessLocale) && AppUtils.isNotBlank(paypalBusinessCurrency)) {
				String linkImageSource = settings.getPaypalButtonUrl();
				String linkTextSource = settings.getPaypalPayNow();

				// An unset button image or link text falls back to a default image address or the
				// default link text resource.
				linkImageSource = AppUtils.isBlank(linkImageSource) ? "https://www.paypal.com/en_US/i/btn/btn_paynowCC_LG.gif" : linkImageSource;
				linkTextSource = AppUtils.isBlank(linkTextSource) ? context.getString(R.string.paypal_default_linktext) : linkTextSource;

				paypalImageLink = "<a HREF><img src=\"" + linkImageSource + "\" style=\"border:0px\"/></a>";
				paypalTextLink = "<a HREF>" + linkTextSource + "</a>";

				if (AppUtils.isNotBlank(paypalImageLink)) {

					String cmdUpload = "_xclick";
					String shipping = null;
					String taxRate = null;
					String trannoForPaypal = AppUtils.getStringColumn(tranDetailsCursor, "tranid");
					// The href carries placeholders that are filled next. shipping and taxRate are
					// null here, so both parameters are removed from it.
					String paypalHref = "href=\"https://www.paypal.com/cgi-bin/webscr?cmd=" + cmdUpload + "&business=" + paypalBusinessUsername +
							"&lc=" + paypalBusinessLocale +
							"&item_name=Balance for " + AppUtils.urlEncode(trannoForPaypal) +
							"&item_number=" + AppUtils.urlEncode(trannoForPaypal) +
							"&amount=PAYPAL_AMT&currency_code=" + paypalBusinessCurrency +
							"&tax_rate=PAYPAL_TAXRATE&shipping=PAYPAL_SHIPPING\"";

					// The amount is the open balance as Double.toString text, not decimalFormat
					// output. For example, 60.5 is sent as "60.5".
					String txnAmount = AppUtils.urlEncode(openBalance != -999999999? ("" + openBalance): "" );
					paypalHref = paypalHref.replace("PAYPAL_AMT", txnAmount);
					paypalHref = AppUtils.isBlank(shipping) ? paypalHref.replace("&shipping=PAYPAL_SHIPPING", "") : paypalHref.replace("PAYPAL_SHIPPING", shipping);
					paypalHref = AppUtils.isBlank(taxRate) ? paypalHref.replace("&tax_rate=PAYPAL_TAXRATE", "") : paypalHref.replace("PAYPAL_TAXRATE", taxRate);

					// Replaces the HREF token in both anchors with the finished href attribute.
					paypalImageLink = paypalImageLink.replace("HREF", paypalHref);
					paypalTextLink = paypalTextLink.replace("HREF", paypalHref);
				}

			}

			// trimOrEmpty turns the null links into empty text for every document that got no
			// link.
			filler.fillField("PAYPAL.BTN", null, 0, AppUtils.trimOrEmpty(paypalImageLink));
			filler.fillField("PAYPAL.LINK", null, 0, AppUtils.trimOrEmpty(paypalTextLink));

			// Rates are filled in ascending order. getBase is printed with Double.toString, for
			// example "7.5" or "10.0", which matches the tags computeTaxTotals rewrote to that
			// form.
			ArrayList<Double> taxRateList = new ArrayList<Double>(taxRates.keySet());
			Collections.sort(taxRateList);
			Iterator<Double> rateIterator = taxRateList.iterator();
			while (rateIterator.hasNext()) {
				AmountTotals amountTotals = taxRates.get(rateIterator.next());
				Double rateLabel = amountTotals.getBase();
				double totalTaxAmount = amountTotals.getTotal();
				totalTaxAmount = AppUtils.roundToCents(totalTaxAmount);
				String totalStr = decimalFormat.format(totalTaxAmount);
				filler.replacePlaceholder("TNX.TAXTOTAL_" + rateLabel, totalStr);
			}
			// any tax total placeholder left over is shown as zero
			filler.replacePlaceholder("TNX.TAXTOTAL_\\d+(.?)\\d+", decimalFormat.format(0));

			// The watermark setting for the final transaction code is parsed by ServerResponse,
			// and its text is picked by the status id. A parse error is printed and leaves the
			// watermark empty.
			String watermarkExpr = settings.getSetting("co_doc_wm_" + transactionCode);
			String watermarkLabel = "";
			if (AppUtils.isNotBlank(watermarkExpr)) {
				try {
					ServerResponse sr = new ServerResponse(watermarkExpr);
					watermarkLabel = sr.getTextById(statusId + "");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			filler.fillField("TNX.WATERMARK", null, 0, watermarkLabel);

			// The filler's template, with all fields applied, becomes the method's return value.
			template = filler.getTemplate();
			tranDetailsCursor.close();

		}
		finally {
			// Runs even when rendering throws, so the locale is US after every call.
			setUsLocale(context);
		}

		return template;
	}

	/**
	 * Reads four block definitions as JSON settings keyed by the raw transaction code. The bill-to
	 * block defaults to visible, titled "Bill To", with the customer name and bill-to address on
	 * two lines. Its value contains placeholders that the TemplateFiller fills later, so this must
	 * run before the filler is created.
	 */
	private static String applyBlocks(String template, Context context, CompanySettings settings, String forTransactionType, int callFrom) {

		String billtoDataJson = settings.getSettingOrDefault("co_tpl_blk_billto_" + forTransactionType, "{show:true,title:'Bill To',value:'{CUSTOMER.NAME}\\n{TNX.BILLTO}'}");
		String shiptoDataJson = settings.getSettingOrDefault("co_tpl_blk_shipto_" + forTransactionType, "");
		String paydetailDataJson = settings.getSettingOrDefault("co_tpl_blk_pays_" + forTransactionType, "");
		String otherinfoDataJson = settings.getSettingOrDefault("co_tpl_blk_other_" + forTransactionType, "");

		template = applyBlock(template, billtoDataJson, "SALE.BLK_BILLTO_LABEL", "SALE.BLK_BILLTO", callFrom);
		template = applyBlock(template, shiptoDataJson, "SALE.BLK_SHIPTO_LABEL", "SALE.BLK_SHIPTO", callFrom);
		template = applyBlock(template, paydetailDataJson, "SALE.BLK_PAYDETAIL_LABEL", "SALE.BLK_PAYDETAIL", callFrom);
		template = applyBlock(template, otherinfoDataJson, "SALE.BLK_OTHERINFO_LABEL", "SALE.BLK_OTHERINFO", callFrom);

		return template;
	}

	/**
	 * Replaces both placeholders with the block's title and value when "show" is present and true;
	 * otherwise both become empty. JSONTokener accepts the lenient form used by the default, with
	 * unquoted keys and single quotes. Text is escaped for callFrom, and newlines then become
	 * <br/>. Malformed JSON is printed and blanks the block.
	 */
	private static String applyBlock(String template, String dataJson, String labelKey, String valueKey, int callFrom) {
		String title = "";
		String value = "";
		if (AppUtils.isNotBlank(dataJson)) {
			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(dataJson).nextValue();
				if (jsonObject.has("show") && jsonObject.getBoolean("show")) {
					title = jsonObject.getString("title");
					value = jsonObject.getString("value");
					title = AppUtils.escapeHtml(title, callFrom);
					title = AppUtils.isNotBlank(title)? title: "";
					title = title.replaceAll("\n", "<br/>");
					value = AppUtils.escapeHtml(value, callFrom);
					value = AppUtils.isNotBlank(value)? value: "";
					value = value.replaceAll("\n", "<br/>");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Both tags are replaced even for hidden blocks, so no raw block tag remains in the
		// output.
		template = template.replaceAll("\\{" + labelKey + "\\}", quoteRepl(title));
		template = template.replaceAll("\\{" + valueKey + "\\}", quoteRepl(value));
		return template;
	}

	/**
	 * Groups line tax amounts by rate into taxRates. It then builds the comma-joined totals labels
	 * and value tags from tpl_ttl* settings, keyed by a one-letter suffix per transaction code.
	 * The entry order is: subtotal, discount, shipping, either a combined taxes entry or tax1 and
	 * tax2 depending on taxableCode, up to five per-rate entries, total, payment, balance, and
	 * five extras.
	 */
	private static String[] computeTaxTotals(Context context, CompanySettings settings, BizDatabase db, Cursor tranDetailsCursor, Cursor lineCursor, String transactionCode, Map<Double, AmountTotals> taxRates, DecimalFormat decimalFormat) {

		// table of taxes per rate

		for (int i = 0; i < lineCursor.getCount(); i++) {
			lineCursor.moveToPosition(i);
			String lineTaxRateStr = AppUtils.getStringColumn(lineCursor, "taxrate");
			String lineTax2RateStr = AppUtils.getStringColumn(lineCursor, "tax2rate");
			String lineTaxAmtStr = AppUtils.getStringColumn(lineCursor, "taxamt");
			String lineTax2AmtStr = AppUtils.getStringColumn(lineCursor, "tax2amt");

			if (AppUtils.isNotBlank(lineTaxRateStr)) {
				// Both tax columns share one map keyed by rate. For example, line one with tax
				// rate "5" and tax "1.00" plus line two with tax2 rate "5" and tax2 "0.50" give
				// one 5.0 entry holding both amounts. A zero rate is skipped, and a non-numeric
				// rate throws NumberFormatException to the caller.
				Double key = Double.valueOf(lineTaxRateStr);
				if (key.doubleValue() != 0) {
					AmountTotals mapTotals = taxRates.get(key);
					if (mapTotals == null) {
						mapTotals = new AmountTotals(lineTaxRateStr, lineTaxAmtStr);
					} else {
						mapTotals.addAmount(lineTaxAmtStr);
					}
					taxRates.put(key, mapTotals);
				}
			}
			if (AppUtils.isNotBlank(lineTax2RateStr)) {
				Double key2 = Double.valueOf(lineTax2RateStr);
				if (key2.doubleValue() != 0) {
					AmountTotals mapTotals = taxRates.get(key2);
					if (mapTotals == null) {
						mapTotals = new AmountTotals(lineTax2RateStr, lineTax2AmtStr);
					} else {
						mapTotals.addAmount(lineTax2AmtStr);
					}
					taxRates.put(key2, mapTotals);
				}
			}
		}

		ArrayList<String> subtotalLabels = new ArrayList<String>();
		ArrayList<String> subtotalValues = new ArrayList<String>();

		double amounts1 = AppUtils.getDoubleColumn(tranDetailsCursor, "trandiscount");
		double amounts2 = AppUtils.getDoubleColumn(tranDetailsCursor, "transhipamt");
		double amounts3 = AppUtils.getDoubleColumn(tranDetailsCursor, "trantaxamt");
		double amounts4 = AppUtils.getDoubleColumn(tranDetailsCursor, "trantax2amt");

		int taxType = AppUtils.getIntColumn(tranDetailsCursor, "trantaxtype");
		int taxableCode = AppUtils.resolveDefaultValue(AppUtils.getBooleanColumn(tranDetailsCursor, "trantaxable"), taxType);

		// Only five codes get a letter. For any other code, codeType stays null and the keys end
		// in "_null", as in "tpl_ttlval_subtotal_null".
		String codeType = null;
		if ("estimate".equals(transactionCode)) {
			codeType = "q";
		}
		if ("salesorder".equals(transactionCode)) {
			codeType = "o";
		}
		if ("invoice".equals(transactionCode)) {
			codeType = "i";
		}
		if ("cashsale".equals(transactionCode)) {
			codeType = "c";
		}
		if ("purchaseorder".equals(transactionCode)) {
			codeType = "p";
		}

		String txtSubtotalValue = settings.getSetting("tpl_ttlval_subtotal_"+codeType);
		String txtSubtotal = settings.getSetting("tpl_ttllbl_subtotal_"+codeType);
		// A flag counts only when the setting is exactly "1".
		boolean showSubtotal = "1".equals(settings.getSetting("tpl_ttlshow_subtotal_"+codeType));
		if (showSubtotal) {
			subtotalLabels.add(txtSubtotal);
			subtotalValues.add(txtSubtotalValue);
		}

		String txt1 = settings.getSetting("tpl_ttllbl_discount_"+codeType);
		String txt1Value = settings.getSetting("tpl_ttlval_discount_"+codeType);
		boolean show1 = "1".equals(settings.getSetting("tpl_ttlshow_discount_"+codeType));
		boolean show1NotZero = "1".equals(settings.getSetting("tpl_ttlshownot0_discount_"+codeType));
		// The show flag always adds the entry. Without it, the shownot0 flag adds the entry only
		// when the document's discount is above zero; shipping and the taxes below follow the same
		// rule.
		if (show1) {
			subtotalLabels.add(txt1);
			subtotalValues.add(txt1Value);
		} else if (show1NotZero && amounts1 > 0) {
			subtotalLabels.add(txt1);
			subtotalValues.add(txt1Value);
		}

		String txt2 = settings.getSetting("tpl_ttllbl_shipping_"+codeType);
		String txt2Value = settings.getSetting("tpl_ttlval_shipping_"+codeType);
		boolean show2 = "1".equals(settings.getSetting("tpl_ttlshow_shipping_"+codeType));
		boolean show2NotZero = "1".equals(settings.getSetting("tpl_ttlshownot0_shipping_"+codeType));
		if (show2) {
			subtotalLabels.add(txt2);
			subtotalValues.add(txt2Value);
		} else if (show2NotZero && amounts2 > 0) {
			subtotalLabels.add(txt2);
			subtotalValues.add(txt2Value);
		}

		// taxableCode 1 or 2 adds one combined taxes entry. Codes 3 and 4 add the separate tax1
		// and tax2 entries below. Other codes add no tax entries.
		if (taxableCode == 1 || taxableCode == 2) {
			String txtTaxes = settings.getSetting("tpl_ttllbl_taxes_"+codeType);
			String txtTaxesValue = settings.getSetting("tpl_ttlval_taxes_"+codeType);
			boolean showTaxes = "1".equals(settings.getSetting("tpl_ttlshow_taxes_"+codeType));
			boolean showTaxesNotZero = "1".equals(settings.getSetting("tpl_ttlshownot0_taxes_"+codeType));
			if (showTaxes) {
				subtotalLabels.add(txtTaxes);
				subtotalValues.add(txtTaxesValue);
			} else if (showTaxesNotZero && amounts3 > 0) {
				subtotalLabels.add(txtTaxes);
				subtotalValues.add(txtTaxesValue);
			}
		}

		if (taxableCode == 3 || taxableCode == 4) {
			String txt3 = settings.getSetting("tpl_ttllbl_tax1_"+codeType);
			String txt3Value = settings.getSetting("tpl_ttlval_tax1_"+codeType);
			boolean show3 = "1".equals(settings.getSetting("tpl_ttlshow_tax1_"+codeType));
			boolean show3NotZero = "1".equals(settings.getSetting("tpl_ttlshownot0_tax1_"+codeType));
			if (show3) {
				subtotalLabels.add(txt3);
				subtotalValues.add(txt3Value);
			} else if (show3NotZero && amounts3 > 0) {
				subtotalLabels.add(txt3);
				subtotalValues.add(txt3Value);
			}
		}


		if (taxableCode == 3 || taxableCode == 4) {
			String txt4 = settings.getSetting("tpl_ttllbl_tax2_"+codeType);
			String txt4Value = settings.getSetting("tpl_ttlval_tax2_"+codeType);
			boolean show4 = "1".equals(settings.getSetting("tpl_ttlshow_tax2_"+codeType));
			boolean show4NotZero = "1".equals(settings.getSetting("tpl_ttlshownot0_tax2_"+codeType));
			if (show4) {
				subtotalLabels.add(txt4);
				subtotalValues.add(txt4Value);
			} else if (show4NotZero && amounts4 > 0) {
				subtotalLabels.add(txt4);
				subtotalValues.add(txt4Value);
			}
		}

		// Per-rate tax totals: shown when forced or when the rate occurs on a line
		for (int n = 1; n <= 5; n++) {
			// A value such as "{TNX.TAXTOTAL_5}" is stripped to "5", parsed to 5.0 and rewritten
			// as "{TNX.TAXTOTAL_5.0}", matching the placeholder names filled in renderDocument. An
			// unparsable value keeps its text and counts as a rate not present on any line.
			String txtTaxex = settings.getSetting("tpl_ttllbl_taxex_" + n + "_"+codeType);
			String txtTaxexValue = settings.getSetting("tpl_ttlval_taxex_" + n + "_"+codeType);
			if (AppUtils.isNotBlank(txtTaxexValue)) {
				String rateValue = txtTaxexValue.replace("{TNX.TAXTOTAL_", "").replace("}", "");
				boolean exists = false;
				try {
					double rate = Double.valueOf(rateValue);
					exists = taxRates.get(Double.valueOf(rate)) != null;
					txtTaxexValue = "{TNX.TAXTOTAL_" + rate + "}";
				} catch (Exception e) {}
				boolean showTaxex = "1".equals(settings.getSetting("tpl_ttlshow_taxex_" + n + "_"+codeType));
				settings.getSetting("tpl_ttlshownot0_taxex_" + n + "_"+codeType);
				// The entry appears when forced, or when its rate occurs on at least one line.
				if (showTaxex) {
					subtotalLabels.add(txtTaxex);
					subtotalValues.add(txtTaxexValue);
				} else if (exists) {
					subtotalLabels.add(txtTaxex);
					subtotalValues.add(txtTaxexValue);
				}
			}
		}

		// Total, payment, balance and the extras have no not-zero variant and appear only when
		// their show flag is "1".
		String txtTotalValue = settings.getSetting("tpl_ttlval_total_"+codeType);
		String txtTotal = settings.getSetting("tpl_ttllbl_total_"+codeType);
		boolean showTotal = "1".equals(settings.getSetting("tpl_ttlshow_total_"+codeType));
		if (showTotal) {
			subtotalLabels.add(txtTotal);
			subtotalValues.add(txtTotalValue);
		}

		String txtPaymentValue = settings.getSetting("tpl_ttlval_payment_"+codeType);
		String txtPayment = settings.getSetting("tpl_ttllbl_payment_"+codeType);
		boolean showPayment = "1".equals(settings.getSetting("tpl_ttlshow_payment_"+codeType));
		if (showPayment) {
			subtotalLabels.add(txtPayment);
			subtotalValues.add(txtPaymentValue);
		}

		String txtBalanceValue = settings.getSetting("tpl_ttlval_balance_"+codeType);
		String txtBalance = settings.getSetting("tpl_ttllbl_balance_"+codeType);
		boolean showBalance = "1".equals(settings.getSetting("tpl_ttlshow_balance_"+codeType));
		if (showBalance) {
			subtotalLabels.add(txtBalance);
			subtotalValues.add(txtBalanceValue);
		}

		for (int n = 1; n <= 5; n++) {
			String txtExtraValue = settings.getSetting("tpl_ttlval_extra" + n + "_"+codeType);
			String txtExtra = settings.getSetting("tpl_ttllbl_extra" + n + "_"+codeType);
			boolean showExtra = "1".equals(settings.getSetting("tpl_ttlshow_extra" + n + "_"+codeType));
			if (showExtra) {
				subtotalLabels.add(txtExtra);
				subtotalValues.add(txtExtraValue);
			}
		}

		// A comma is added only once text has accumulated, so leading blank entries add no comma;
		// for example, ["", "Tax"] joins to "Tax". renderSalesLines splits labels and values again
		// and pairs them by position.
		String subtotalLabel = "";
		String subtotalValue = "";
		for (String label : subtotalLabels) {
			if (AppUtils.isNotBlank(subtotalLabel))
				subtotalLabel += ",";
			subtotalLabel += label;
		}
		for (String value : subtotalValues) {
			if (AppUtils.isNotBlank(subtotalValue))
				subtotalValue += ",";
			subtotalValue += value;
		}

		return new String[] {subtotalLabel, subtotalValue};
	}


	/**
	 * Used when the template has header text. ReportTemplate supplies the column tags, each with
	 * an optional "_" alignment suffix. Every line other than type 4 becomes one row whose cells
	 * are joined with "---" and added to the report. Closes lineCursor and returns the rendered
	 * text with the summed quantity.
	 */
	private static Object[] renderStatementLines(Context context, BizDatabase db, CompanySettings settings, DecimalFormat format, String template, int printMode, SimpleDateFormat sdf, Cursor lineCursor) {
		ReportTemplate rpt = new ReportTemplate(context, template);
		double totalQuantity = 0;
		for (int i=0; i<lineCursor.getCount(); i++) {
			lineCursor.moveToPosition(i);

			int lineType = AppUtils.getIntColumn(lineCursor, "itemtype");
			if (lineType != 4) {

				totalQuantity += AppUtils.getDoubleColumn(lineCursor, "quantity");

				String[] alignList = rpt.getAlignments();
				String[] outLineList = new String[alignList.length];
				for (int j = 0; j < alignList.length; j++) {
					String col = alignList[j].trim();
					// "{LINE.QTY}_R" splits into the tag "{LINE.QTY}" and the suffix "_R". The
					// suffix is appended to a non-blank value, so quantity 2 becomes "2_R".
					String[] colParts = col.split("_");
					String outAlign = colParts.length > 1 ? "_" + colParts[1] : "";
					col = colParts.length > 1 ? colParts[0] : col;
					// Each following line keeps the previous value unless its tag matches, so one
					// match decides the cell, and an unknown tag yields "".
					String tplLine = col.equals("{LINE.ITEM}") ? AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "itemid"), printMode) : "";

					tplLine = col.equals("{LINE.DESC}") ? AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "memo"), printMode) : tplLine;
					tplLine = col.equals("{LINE.QTY}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "quantity")) : tplLine;
					tplLine = col.equals("{LINE.PRICELEVEL}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "pl_name")) : tplLine;
					tplLine = col.equals("{LINE.PRICELEVELPCT}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "itempricepct")) : tplLine;
					tplLine = col.equals("{LINE.PRICE}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "rate")), printMode)) : tplLine;
					tplLine = col.equals("{LINE.GROSS}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "grossamt")), printMode)) : tplLine;
					tplLine = col.equals("{LINE.NET}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "amount")), printMode)) : tplLine;
					tplLine = col.equals("{LINE.TAX}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "taxamt")), printMode)) : tplLine;
					// Numbering uses the cursor position, so skipped type 4 lines still use up
					// numbers. For example, a visible line after one type 4 line prints "2".
					tplLine = col.equals("{LINE.NO}") ? "" + (i + 1) : tplLine;

					tplLine = col.equals("{LINE.COST}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "itemcost")), printMode)) : tplLine;
					// When the percent flag is set, the discount rate is printed; otherwise the
					// discount amount is printed.
					if (col.equals("{LINE.DISCOUNT}")) {
						double lineDiscValue = AppUtils.getDoubleColumn(lineCursor, "discount");
						if (AppUtils.getBooleanColumn(lineCursor, "discountpct")) {
							lineDiscValue = AppUtils.getDoubleColumn(lineCursor, "discountrate");
						}
						tplLine = emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(lineDiscValue), printMode));
					}

					tplLine = col.equals("{ITEM.DESC}") ? AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "description"), printMode) : tplLine;
					tplLine = col.equals("{ITEM.NAME}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "itemid"), printMode)) : tplLine;
					tplLine = col.equals("{ITEM.AVAILABLEQTY}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "availableqty")) : tplLine;
					tplLine = col.equals("{ITEM.ONHAND}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "onhand")) : tplLine;
					tplLine = col.equals("{ITEM.CATEGORY}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "CATEGORY_NAME")) : tplLine;
					tplLine = col.equals("{ITEM.BARCODE}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.getStringColumn(lineCursor, "barcode")) : tplLine;
					tplLine = col.equals("{ITEM.PRICE}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "retailprice")), printMode)) : tplLine;
					tplLine = col.equals("{ITEM.COST}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "purchaseprice")), printMode)) : tplLine;

					tplLine = col.equals("{ITEM.TAXABLE}") ? emptyFromHiddenItemType(lineType, printMode, context.getString(AppUtils.getBooleanColumn(lineCursor, "istaxable") ? R.string.yes : R.string.no)) : tplLine;
					tplLine = col.equals("{ITEM.UNITS}") || col.equals("{LINE.UNITS}") ? emptyFromHiddenItemType(lineType, printMode, AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "pricingunit"), printMode)) : tplLine;

					// custom fields for Item
					Cursor cfItem = db.getCustomFields(
							"item",
							4,
							settings.getUserId());

					// Item custom fields are queried again for every cell. The first field whose
					// {ITEM.<COL>} tag equals the column replaces the cell value.
					if (cfItem.moveToFirst()) {

						for (int m=0; m<cfItem.getCount(); m++) {
							cfItem.moveToPosition(m);

							int cfType = AppUtils.getIntColumn(cfItem, "cf_type");
							String cfCol = AppUtils.getStringColumn(cfItem, "cf_col");
							String cfDefValue = AppUtils.getStringColumn(cfItem, "cf_defvalue");

							String key = "{ITEM." + cfCol.toUpperCase() + "}";
							if (key.equals(col)) {
								String cfValue = AppUtils.formatCursorValue(context, lineCursor, cfCol, cfType, cfDefValue, sdf, false, format);
								tplLine = AppUtils.escapeHtml(cfValue, printMode);
								break;
							}

						}
					}
					cfItem.close();


					// custom fields for Line
					Cursor cfTnx = db.queryCustomFieldsFiltered(
							2,
							new String[] { "estimate", "salesorder", "cashsale", "invoice" },
							null,
							true,
							settings.getUserId());

					// Line custom fields work the same way for {LINE.<COL>} tags, and they are
					// checked after the item fields, so a matching line field overrides an item
					// field.
					if (cfTnx.moveToFirst()) {

						for (int m=0; m<cfTnx.getCount(); m++) {
							cfTnx.moveToPosition(m);

							int cfType = AppUtils.getIntColumn(cfTnx, "cf_type");
							String cfCol = AppUtils.getStringColumn(cfTnx, "cf_col");
							String cfDefValue = AppUtils.getStringColumn(cfTnx, "cf_defvalue");
							String key = "{LINE." + cfCol.toUpperCase() + "}";
							if (key.equals(col)) {
								String cfValue = AppUtils.formatCursorValue(context, lineCursor, cfCol, cfType, cfDefValue, sdf, false, format);
								tplLine = AppUtils.escapeHtml(cfValue, printMode);
								break;
							}
						}
					}
					cfTnx.close();


					// Blank cells become empty strings, and newlines become <br/> before the
					// alignment suffix is added.
					tplLine = AppUtils.isNotBlank(tplLine) ? tplLine : "";
					String txtrowLine = tplLine.replaceAll("\n","<br/>");
					if (AppUtils.isNotBlank(txtrowLine))
						txtrowLine += outAlign;
					outLineList[j] = txtrowLine;
				}

				// Cells are joined with "---". For example, ["Pen", "2_R", ""] gives
				// "Pen---2_R---". The row is added only when the joined text is not blank.
				String linesText = "";
				for (int k=0; k<outLineList.length; k++) {
					String lineData = outLineList[k];
					if (k>0) {
						linesText += "---";
					}
					linesText += AppUtils.trimOrEmpty(lineData);
				}
				if (AppUtils.isNotBlank(linesText)) {
					rpt.addRow(linesText);
				}

			}
		}
		lineCursor.close();
		String txtFormatted = rpt.render();
		return new Object[] { txtFormatted, totalQuantity};
	}
	/**
	 * Used for standard-only templates. Layout strings come from the print template's values,
	 * defaulting to the SALE.* tags, which are then replaced by the settings-derived lists. The
	 * header and column lists are parsed into DataCells, and each visible line becomes a DataLine
	 * by substituting LINE. and ITEM. tags. The template is rendered by the JMTE Engine over body,
	 * line and tpl maps. Closes lineCursor and returns the HTML with the summed quantity.
	 */
	private static Object[] renderSalesLines(Context context, BizDatabase db, CompanySettings settings, DecimalFormat format, String template, PrintTemplate printTemplate, int callFrom, SimpleDateFormat sdf, Cursor lineCursor, String[] tax, String columnHeaders, String columnTags, String extraDataLabels, String extraDataValues) {

		String subtotalLabel = printTemplate.getValueOr("SALE_TOTALS_LABELS", "{SALE.TOTALLABELS}");
		String subtotalValue = printTemplate.getValueOr("SALE_TOTALS", "{SALE.TOTALS}");
		String headers = printTemplate.getValueOr("LINE_HEADER_LABELS", "{SALE.COLUMNLABELS}");
		String lines = printTemplate.getValueOr("LINE_COLUMN_IDS", "{SALE.COLUMNS}");
		String extraBoxesLabels = printTemplate.getValueOr("EXTRA_BLOCKCOL_HEADERS", "{SALE.EXTRAGRIDLABELS}");
		String extraBoxesValues = printTemplate.getValueOr("EXTRA_BLOCKCOL_VALUES", "{SALE.EXTRAGRID}");

		subtotalLabel = subtotalLabel.replaceAll("\\{SALE.TOTALLABELS\\}", tax[0]);
		subtotalValue = subtotalValue.replaceAll("\\{SALE.TOTALS\\}", tax[1]);
		headers = headers.replaceAll("\\{SALE.COLUMNLABELS\\}", columnHeaders);
		lines = lines.replaceAll("\\{SALE.COLUMNS\\}", columnTags);

		extraBoxesLabels = extraBoxesLabels.replaceAll("\\{SALE.EXTRAGRIDLABELS\\}", extraDataLabels);
		extraBoxesValues = extraBoxesValues.replaceAll("\\{SALE.EXTRAGRID\\}", extraDataValues);

		// Each header entry splits at the first underscore into text and alignment. For example,
		// "Qty_R" gives the cell "Qty", aligned "right", so a header text cannot itself contain
		// "_".
		ArrayList<DataCell> headersList = new ArrayList<DataCell>();
		if (headers != null) {
			String[] columns = headers.split(",");
			for (int i=0; i<columns.length; i++) {
				String colpairs = columns[i].trim();
				if (AppUtils.isNotBlank(colpairs)) {
					String[] parts = colpairs.split("_");
					String cellValue = parts[0];
					String cellAlign = parts.length > 1 ? parts[1] : "";
					headersList.add(new DataCell(cellValue, alignName(cellAlign)));
				}
			}
		}
		// headers2 holds the column tag templates, such as "{LINE.QTY}_R", that each line's cells
		// are built from.
		ArrayList<DataLine> linesList = new ArrayList<DataLine>();
		ArrayList<DataCell> headers2 = new ArrayList<DataCell>();
		if (lines != null) {
			String[] columns = lines.split(",");
			for (int i=0; i<columns.length; i++) {
				String colpairs = columns[i].trim();
				if (AppUtils.isNotBlank(colpairs)) {
					String[] parts = colpairs.split("_");
					String cellValue = parts[0];
					String cellAlign = parts.length > 1 ? parts[1] : "";
					headers2.add(new DataCell(cellValue, alignName(cellAlign)));
				}
			}
		}

		// Both custom field cursors are queried once and rewound with moveToFirst for every cell,
		// then closed after the line loop.
		Cursor itemCursor = db.getCustomFields(
				"item",
				4,
				settings.getUserId());

		Cursor cfTnx = db.queryCustomFieldsFiltered(
				2,
				new String[] { "estimate", "salesorder", "cashsale", "invoice" },
				null,
				true,
				settings.getUserId());

		double totalQuantity = 0;
		for (int i=0; i<lineCursor.getCount(); i++) {
			lineCursor.moveToPosition(i);

			int type = AppUtils.getIntColumn(lineCursor, "itemtype");
			if (type != 4) {

				totalQuantity += AppUtils.getDoubleColumn(lineCursor, "quantity");

				// Every value is computed once per line. Values hidden by item type 5 in modes 1
				// and 2 become &nbsp;.
				String tplLine = AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "itemid"), callFrom);
				String tplItemDesc = AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "memo"), callFrom);
				String tplQty = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "quantity"));
				String tplPriceLevel = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "pl_name"));
				String tplItemPricePercent = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "itempricepct"));
				String tplPrice = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "rate")), callFrom));
				String tplGross = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "grossamt")), callFrom));
				String tplNet = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "amount")), callFrom));
				String tplTaxamt = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "taxamt")), callFrom));
				String tplNo = "" + (i + 1);

				String itemCostStr = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "itemcost")), callFrom));
				double discValueDbl = AppUtils.getDoubleColumn(lineCursor, "discount");
				if (AppUtils.getBooleanColumn(lineCursor, "discountpct")) {
					discValueDbl = AppUtils.getDoubleColumn(lineCursor, "discountrate");
				}

				String discValueStr = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(discValueDbl), callFrom));
				String templateName = AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "description"), callFrom);
				String tagNameValue = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "itemid"), callFrom));
				String tplAvailableqty = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "availableqty"));
				String tplOnhand = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "onhand"));
				String tplItemCategory = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "CATEGORY_NAME"));
				String tagBarCode = emptyFromHiddenItemType(type, callFrom, AppUtils.getStringColumn(lineCursor, "barcode"));
				String tplNewRetail = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "retailprice")), callFrom));

				String tplNewCost = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(format.format(AppUtils.getDoubleColumn(lineCursor, "purchaseprice")), callFrom));
				String tplTaxable = emptyFromHiddenItemType(type, callFrom, context.getString(AppUtils.getBooleanColumn(lineCursor, "istaxable") ? R.string.yes : R.string.no));
				String tagUnitValue = emptyFromHiddenItemType(type, callFrom, AppUtils.escapeHtml(AppUtils.getStringColumn(lineCursor, "pricingunit"), callFrom));

				ArrayList<DataCell> dataCellList = new ArrayList<DataCell>();
				for (DataCell cell : headers2) {
					String cellValueAlign = cell.getAlign();
					String cellValueTag = cell.getValue();

					// A column template may mix several tags and literal text. For example,
					// "{LINE.QTY} {LINE.UNITS}" becomes "2 pcs". Values go through quoteRepl,
					// except the line number, which is only digits.
					String tplLine2 = cellValueTag
							.replaceAll("\\{LINE.ITEM\\}", quoteRepl(tplLine))
							.replaceAll("\\{LINE.DESC\\}", quoteRepl(tplItemDesc))
							.replaceAll("\\{LINE.QTY\\}", quoteRepl(tplQty))
							.replaceAll("\\{LINE.PRICELEVEL\\}", quoteRepl(tplPriceLevel))
							.replaceAll("\\{LINE.PRICELEVELPCT\\}", quoteRepl(tplItemPricePercent))
							.replaceAll("\\{LINE.PRICE\\}", quoteRepl(tplPrice))
							.replaceAll("\\{LINE.GROSS\\}", quoteRepl(tplGross))
							.replaceAll("\\{LINE.NET\\}", quoteRepl(tplNet))
							.replaceAll("\\{LINE.TAX\\}", quoteRepl(tplTaxamt))
							.replaceAll("\\{LINE.NO\\}", tplNo)

							.replaceAll("\\{LINE.COST\\}", quoteRepl(itemCostStr))
							.replaceAll("\\{LINE.DISCOUNT\\}", quoteRepl(discValueStr))
							.replaceAll("\\{LINE.UNITS\\}", quoteRepl(tagUnitValue))

							.replaceAll("\\{ITEM.DESC\\}", quoteRepl(templateName))
							.replaceAll("\\{ITEM.NAME\\}", quoteRepl(tagNameValue))
							.replaceAll("\\{ITEM.AVAILABLEQTY\\}", quoteRepl(tplAvailableqty))
							.replaceAll("\\{ITEM.ONHAND\\}", quoteRepl(tplOnhand))
							.replaceAll("\\{ITEM.CATEGORY\\}", quoteRepl(tplItemCategory))
							.replaceAll("\\{ITEM.BARCODE\\}", quoteRepl(tagBarCode))
							.replaceAll("\\{ITEM.PRICE\\}", quoteRepl(tplNewRetail))
							.replaceAll("\\{ITEM.COST\\}", quoteRepl(tplNewCost))
							.replaceAll("\\{ITEM.TAXABLE\\}", quoteRepl(tplTaxable))
							.replaceAll("\\{ITEM.UNITS\\}", quoteRepl(tagUnitValue));

					// custom fields for Item
					if (itemCursor.moveToFirst()) {

						for (int m=0; m<itemCursor.getCount(); m++) {
							itemCursor.moveToPosition(m);

							int cfType = AppUtils.getIntColumn(itemCursor, "cf_type");
							String cfCol = AppUtils.getStringColumn(itemCursor, "cf_col");
							String cfValue = AppUtils.escapeHtml(AppUtils.formatCursorValue(context, lineCursor, cfCol, cfType, AppUtils.getStringColumn(itemCursor, "cf_defvalue"), sdf, false, format), callFrom);

							// cfCol becomes part of a regex pattern as is, so custom column names
							// are expected to be plain word characters.
							tplLine2 = tplLine2.replaceAll("\\{ITEM." + cfCol.toUpperCase() + "\\}", quoteRepl(cfValue));
						}
					}


					// custom fields for Line
					if (cfTnx.moveToFirst()) {

						for (int m=0; m<cfTnx.getCount(); m++) {
							cfTnx.moveToPosition(m);

							int cfType = AppUtils.getIntColumn(cfTnx, "cf_type");
							String cfCol = AppUtils.getStringColumn(cfTnx, "cf_col");
							String cfValue = AppUtils.escapeHtml(AppUtils.formatCursorValue(context, lineCursor, cfCol, cfType, AppUtils.getStringColumn(cfTnx, "cf_defvalue"), sdf, false, format), callFrom);

							tplLine2 = tplLine2.replaceAll("\\{LINE." + cfCol.toUpperCase() + "\\}", quoteRepl(cfValue));
						}
					}

					tplLine2 = AppUtils.isNotBlank(tplLine2) ? tplLine2 : "";
					tplLine2 = tplLine2.replaceAll("\n","<br/>");
					DataCell dataCell = new DataCell(tplLine2, cellValueAlign);
					dataCellList.add(dataCell);

				}
				DataLine dataLine = new DataLine();
				dataLine.setCols(dataCellList);
				linesList.add(dataLine);

			}

		}
		itemCursor.close();
		cfTnx.close();
		lineCursor.close();

		ArrayList<DataCell> totalsList = new ArrayList<DataCell>();
		if (subtotalLabel != null) {
			// Each total spans all header columns but one, with a minimum of 1; for example, five
			// headers give a span of 4. Label i is paired with value i, and a missing value is
			// left null.
			int span = headersList.size() > 1 ? headersList.size()-1 : 1;
			String[] labels = subtotalLabel.split(",");
			String[] values = subtotalValue.split(",");
			for (int i=0; i<labels.length; i++) {
				String label = labels[i].trim();
				String value = null;
				try {
					value = values[i].trim();
				}
				catch (Exception e) {
				}
				DataCell dataCell = new DataCell(label, value, null);
				dataCell.setSpan(span+"");
				totalsList.add(dataCell);
			}
		}

		ArrayList<DataCell> boxList = new ArrayList<DataCell>();
		// Label i is paired with value i, and the value's "_" suffix sets the alignment. Because
		// "".split(",") yields one element, an empty label list still produces one blank cell.
		if (extraBoxesLabels != null) {
			String[] boxLabels = extraBoxesLabels.split(",");
			String[] boxValues = extraBoxesValues.split(",");
			for (int i=0; i<boxLabels.length; i++) {
				String boxLabel = boxLabels[i].trim();
				String boxValue = "";
				try {
					boxValue = boxValues[i].trim();
				}
				catch (Exception e) {
				}
				String[] pairs = boxValue.split("_");
				String value = pairs[0];
				String align = pairs.length > 1? pairs[1]: "";
				DataCell dataCell = new DataCell(boxLabel, value, alignName(align));
				boxList.add(dataCell);
			}
		}

		// dataline list populated with data cell
		// data cell has CELL text + alignment

		Engine engine = new Engine();
		// The model exposes body.extragrid, line.headers, line.rows and line.totals, each with
		// _size and _notempty companions, and tpl.folder_image for image paths.
		Map<String, Object> currentMap = new HashMap<String,Object>();

		Map<String, Object> extraGridMap = new HashMap<String,Object>();
		extraGridMap.put("extragrid", boxList);
		extraGridMap.put("extragrid_size", boxList.size());
		extraGridMap.put("extragrid_notempty", !boxList.isEmpty());
		currentMap.put("body", extraGridMap);

		Map<String, Object> lineMap = new HashMap<String,Object>();
		lineMap.put("headers", headersList);
		lineMap.put("headers_size", headersList.size());
		lineMap.put("headers_notempty", !headersList.isEmpty());

		lineMap.put("rows", linesList);
		lineMap.put("rows_size", linesList.size());
		lineMap.put("rows_notempty", !linesList.isEmpty());

		lineMap.put("totals", totalsList);
		lineMap.put("totals_size", totalsList.size());
		lineMap.put("totals_notempty", !totalsList.isEmpty());

		currentMap.put("line", lineMap);

		Map<String, Object> folderMap = new HashMap<String,Object>();
		File tplFile = new File(printTemplate.templatePath);
		File tplDir = tplFile.getParentFile();
		// Mode 2 points images at the images folder beside the template file. Other modes use a
		// remote theme image address built from printTemplate.id.
		if (callFrom == 2) {
			folderMap.put("folder_image", "file://" + tplDir.getPath() + File.separator + "images");
		}
		else {
			folderMap.put("folder_image", "https://templates.vendor.example/store/themes/image/" + printTemplate.id);
		}
		currentMap.put("tpl", folderMap);
		String htmlFormatted = engine.transform(template, currentMap);
		return new Object[] { htmlFormatted, totalQuantity };
	}


	/**
	 * Only the resources configuration changes; Locale.getDefault stays as it was. For example,
	 * the tag "de" makes resource strings resolve to German ones where they exist.
	 */
	public static void applyLocaleTag(Context context, String localeTag) {
		//Change locale settings in the app.
		Configuration conf = new Configuration();
		conf.locale = new Locale(localeTag);
		context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
	}


	/**
	 * Also sets the JVM default locale, which formatters created afterwards without an explicit
	 * locale use.
	 */
	public static void applyLocale(Context context, Locale locale) {
		//Change locale settings in the app.
		Locale.setDefault(locale);
		Configuration conf = new Configuration();
		conf.locale = locale;
		context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
	}

	public static void setUsLocale(Context context) {
		applyLocale(context, Locale.US);
	}

	/**
	 * Resolves to Locale.US whatever the settings say.
	 */
	public static void resetLocale(Context context, CompanySettings settings) {
		setUsLocale(context);
	}

	/**
	 * Resources follow co_tpl_lang, defaulting to "en", while the JVM default locale is left
	 * unchanged, which is US after any earlier render.
	 */
	public static void setLocaleFromSettings(Context context, CompanySettings settings) {
		String localeTag = settings.getSettingOrDefault("co_tpl_lang", "en");
		applyLocaleTag(context, localeTag);
	}

	/**
	 * Case-insensitive: "R", "L" and "C" map to right, left and center. Anything else, including
	 * blank, gives "".
	 */
	private static String alignName(String alignChar) {
		if (AppUtils.isNotBlank(alignChar)) {
			if (alignChar.equalsIgnoreCase("R"))
				return "right";
			if (alignChar.equalsIgnoreCase("L"))
				return "left";
			if (alignChar.equalsIgnoreCase("C"))
				return "center";
		}
		return "";
	}

	/*
		Blanks the value of item type 5 lines in print modes 1 and 2
	 */
	private static String emptyFromHiddenItemType(int itemType, int callFrom, String value) {
		return itemType == 5 && (callFrom == 2 || callFrom == 1) ? "&nbsp;" : value;
	}

	/**
	 * Escapes $ and backslash for use as a replaceAll replacement. For example, "$5.00" becomes
	 * "\$5.00". A null value stays null.
	 */
	private static String quoteRepl(String value) {
		return value == null ? null : Matcher.quoteReplacement(value);
	}

	/**
	 * Builds the logo address from the sync host and app path, then the company id, account email,
	 * install id and auth token as path segments. None of the segments are URL-encoded.
	 */
	public static String buildLogoUrl(Context context, CompanySettings settings) {
		String token = InstallIdStore.getInstallId(context);
		String authToken = SynchManager.getPref(context, SyncPref.AUTH_TOKEN);
		String roleEmail = SynchManager.getPref(context, SyncPref.ACCOUNT);
		String urlLogo = "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/doc/logo/" + settings.getUserId() + "/" + roleEmail + "/" + token + "/" + authToken;
		return urlLogo;
	}

}
