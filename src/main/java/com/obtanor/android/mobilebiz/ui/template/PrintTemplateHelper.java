package com.obtanor.android.mobilebiz.ui.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;

import java.io.File;

/**
 * Default templates are stored per transaction type in the default shared preferences. "estimate"
 * maps to print_tpl_quote and "customerpayment" to print_tpl_custpayment. The other types use
 * their own names.
 */
public class PrintTemplateHelper {
	
	/**
	 * Lists the labels of the types whose default template lies in this template's folder. The
	 * output order is fixed: quote, sales order, cash sale, invoice, payment, purchase order. This
	 * is not the order of the checks. Returns "" when none match.
	 */
	public static String getTypeNames(Context context, PrintTemplate printTemplate){
		StringBuilder sb = new StringBuilder();
		boolean firstSet = false;
		
		boolean isEstimete = PrintTemplateHelper.isTemplateInUse(context, "estimate", printTemplate.templatePath);
		boolean isSalesOrder = PrintTemplateHelper.isTemplateInUse(context, "salesorder", printTemplate.templatePath);
		boolean isInvoice = PrintTemplateHelper.isTemplateInUse(context, "invoice", printTemplate.templatePath);
		boolean isCashSale = PrintTemplateHelper.isTemplateInUse(context, "cashsale", printTemplate.templatePath);
		boolean isCustPayment = PrintTemplateHelper.isTemplateInUse(context, "customerpayment", printTemplate.templatePath);
		boolean isPurchaseOrder = PrintTemplateHelper.isTemplateInUse(context, "purchaseorder", printTemplate.templatePath);
		
		if(isEstimete){
			sb.append(context.getString(R.string.quote));
			firstSet = true;
		}
		if(isSalesOrder){
			if(firstSet){
				sb.append(", ");
			}
			sb.append(context.getString(R.string.salesorder));
			firstSet = true;
		}
		if(isCashSale){
			if(firstSet){
				sb.append(", ");
			}
			sb.append(context.getString(R.string.cashsale));
			firstSet = true;
		}
		if(isInvoice){
			if(firstSet){
				sb.append(", ");
			}
			sb.append(context.getString(R.string.invoice));
			firstSet = true;
		}
		if(isCustPayment){
			if(firstSet){
				sb.append(", ");
			}
			sb.append(context.getString(R.string.payment));
			firstSet = true;
		}
		if(isPurchaseOrder){
			if(firstSet){
				sb.append(", ");
			}
			sb.append(context.getString(R.string.purchaseorder));
			firstSet = true;
		}
		
		return sb.toString().trim();
	}
	
	public static void clearDefaultTemplates(Context context, PrintTemplate template){
		//Remove the template from every type it is the default for
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "";
		
		key = getDefaultTemplateKey(prefs, "estimate");
		// Preferences hold a template's outputPath, so the match is against outputPath, not
		// templatePath.
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_quote").commit();
		}
		
		key = getDefaultTemplateKey(prefs, "salesorder");
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_salesorder").commit();
		}
		
		key = getDefaultTemplateKey(prefs, "invoice");
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_invoice").commit();
		}
		
		key = getDefaultTemplateKey(prefs, "cashsale");
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_cashsale").commit();
		}
		
		key = getDefaultTemplateKey(prefs, "customerpayment");
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_custpayment").commit();
		}
		
		key = getDefaultTemplateKey(prefs, "purchaseorder");
		if(template.outputPath.equals(key)){
			prefs.edit().remove("print_tpl_purchaseorder").commit();
		}
	}
	
	/**
	 * @param key - entry name inside the styles folder
	 * @return true if the entry exists
	 */
	public static boolean styleExists(Context context, String key){
		// The entry is resolved as <external app dir>/shared/print/styles/<key>.
		File file = new File(AppUtils.getExternalAppDir(context) + File.separator + "shared/print/styles" + File.separator + key);
		return file.exists();
	}
	
	/**
	 * @param key - transaction type
	 * @param templatePath - template file to compare with
	 * @return true if the default template of the type lies in the same dir as templatePath
	 */
	public static boolean isTemplateInUse(Context context, String key, String templatePath){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The stored value is an outputPath, while templatePath is a different file. Comparing
		// parent directories makes any two files in the same template folder count as a match.
		String value = getDefaultTemplateKey(preferences, key);
		if(AppUtils.isNotBlank(value)){
			String path = new File(value).getParent();
			if(templatePath != null && path.equals(new File(templatePath).getParent())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursively deletes the whole folder containing the template file and returns whether that
	 * deletion succeeded.
	 */
	public static boolean canWriteTemplateDir(BizDatabase dataManager, PrintTemplate printTemplate){		
		File templPath = new File(printTemplate.templatePath);		
		
		boolean deleted = AppUtils.deleteRecursively(templPath.getParentFile());
		return deleted;
	}
	
	public static boolean hasHeaderText(PrintTemplate printTemplate){
		// Returns true when printType is blank, including when the template is null.
		String printType = printTemplate != null ? printTemplate.printType : "";
		return AppUtils.isBlank(printType);
	}
	
	/**
	 * Get template file
	 * 
	 * @param key - transaction type
	 * @return the template file, or null
	 */
	public static File findTemplateFile(Context context, CompanySettings company, String key){
		File targetTemplate = null;
		//Check for anything magic associated with the company (for now not used)
		String magic = null;
		if(AppUtils.isNotBlank(magic)){
			//Parse all valid dirs in style dir, return template if has header, first matched
			targetTemplate = findTemplateInStyles(context, magic, key);
		}
		
		if(targetTemplate == null){
			//Look for default setting
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String value = getDefaultTemplateKey(preferences, key);
			
			if(AppUtils.isNotBlank(value)){//Set to target file
				// Existence of the file is not checked here.
				targetTemplate = new File(value);
			}
		}
		return targetTemplate;
	}
	
	/**
	 * Load template info
	 * @param key - transaction type
	 * @return the parsed default template, or null
	 */
	public static PrintTemplate loadTemplateInfo(Context context, CompanySettings company, String key){
		//Look for default setting
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = getDefaultTemplateKey(preferences, key);
		
		if(AppUtils.isNotBlank(value)){			
			File targetTemplate = new File(value);
			return AppUtils.parseTemplate(targetTemplate);
		}
		
		return null;
	}
	
	/**
	 * Read output html
	 * 
	 * @param key - transaction type
	 * @param printType - 1 reads output.html, anything else output-local.html
	 * @return found output html file from default template, otherwise empty (not null)
	 */
	public static String readOutputHtml(Context context, CompanySettings company, String key, int printType){
		File templateFile = PrintTemplateHelper.findTemplateFile(context, company, key);
		if(templateFile != null){
			File parentFile = templateFile.getParentFile();
			// Type 1 reads output.html. Any other value reads output-local.html. Both are looked
			// up in the default template's folder.
			if(printType == 1){
				File targetTemplate = new File(parentFile, "output.html");
				if(targetTemplate.exists()){
					return AppUtils.readFileText(targetTemplate);
				}
			}else{
				File targetTemplate = new File(parentFile, "output-local.html");
				if(targetTemplate.exists()){
					return AppUtils.readFileText(targetTemplate);
				}
			}
		}
		return "";
	}
	
	/**
	 * Parse all valid dirs in style dir, return template if has header, first matched
	 * 
	 * @param templateId - id of the wanted template
	 * @param key - transaction type
	 * @return the matched template file, or null
	 */
	private static File findTemplateInStyles(Context context, String templateId, String key){
		File targetTemplate = null;
		//Parse all valid dirs in style dir, return template if has header, first matched
		File dir = new File(AppUtils.getExternalAppDir(context) + File.separator + "shared/print/styles");
		
		if(dir.exists()){
			File[] files = dir.listFiles();
			// Takes the first directory whose template.xml id matches. listFiles gives no
			// guaranteed order, so with duplicate ids the pick is unspecified.
			for (int i = 0; i < files.length; i++) {
			    if (files[i].isDirectory()) {			    
			    	File fileItem = new File(files[i], "template.xml");
			    	if (fileItem.exists() && fileItem.canRead()) {
						PrintTemplate printTemplate = AppUtils.parseTemplate(fileItem);
						if(templateId.equals(printTemplate.id)){
							if(hasHeaderText(printTemplate)){
								//if no header wont set default, go to the next
								saveDefaultTemplate(context, key, printTemplate);
							}
							//Always return even if no header
							targetTemplate = fileItem;
							return targetTemplate;			
						}
			    	}  
			    }
			}
		}
		return targetTemplate;
	}
	
	private static void saveDefaultTemplate(Context context, String key, PrintTemplate info){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// Save select to default preferences so that other screens will pick it up
		if("estimate".equals(key)){
			prefs.edit().putString("print_tpl_quote", info.outputPath).commit();
		}
		if("salesorder".equals(key)){
			prefs.edit().putString("print_tpl_salesorder", info.outputPath).commit();
		}
		if("cashsale".equals(key)){
			prefs.edit().putString("print_tpl_cashsale", info.outputPath).commit();
		}
		if("invoice".equals(key)){
			prefs.edit().putString("print_tpl_invoice", info.outputPath).commit();			
		}		
		if("customerpayment".equals(key)){
			prefs.edit().putString("print_tpl_custpayment", info.outputPath).commit();
		}
		if("purchaseorder".equals(key)){
			prefs.edit().putString("print_tpl_purchaseorder", info.outputPath).commit();			
		}	
	}
	
	/**
	 * Returns the stored path, not a key. It returns null for an unknown type or when nothing has
	 * been set.
	 */
	public static String getDefaultTemplateKey(SharedPreferences prefs, String key){
		String value = null;
		
		if("estimate".equals(key)){
			value = prefs.getString("print_tpl_quote", null);
		}
		if("salesorder".equals(key)){
			value = prefs.getString("print_tpl_salesorder", null);
		}
		if("cashsale".equals(key)){
			value = prefs.getString("print_tpl_cashsale", null);
		}
		if("invoice".equals(key)){
			value = prefs.getString("print_tpl_invoice", null);
		}
		if("customerpayment".equals(key)){
			value = prefs.getString("print_tpl_custpayment", null);
		}
		
		if("purchaseorder".equals(key)){
			value = prefs.getString("print_tpl_purchaseorder", null);
		}
		
		return value;
	}
 }
