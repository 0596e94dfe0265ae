/*
 * Holds the metadata of one print template and the input fields the user can fill. The folder
 * containing templateFile anchors everything: the template, output and local output paths are
 * fixed names in it, and readOutputHtml reads back from it. Input fields are indexed by key at
 * construction for getValueOr. Templates sort by name, and printType selects which apply-to
 * choices a template offers.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Print Template data holder
 */
public class PrintTemplate implements Comparable<PrintTemplate> {
	
	public String id;
	public String name;
	public String description;
	public String author;
	public String email;
	public String lastUpdated;
	public String version;
	public String templateFile;
	public String templatePath;
	public String outputPath;
	public String localOutputPath;
	public String printType;
	public ArrayList<InputField> items;
	public Map<String, ArrayList<String>> values;
	
	Map<String, InputField> itemsByKey;
	
	public PrintTemplate(ArrayList<InputField> items, Map<String, ArrayList<String>> values, String id, String name, String description,
						 String author, String email, String lastUpdated, String version,
						 String printType, String templateFile) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.email = email;
		this.lastUpdated = lastUpdated;
		this.version = version;
		this.printType = printType;
		this.templateFile = templateFile;
		// templateFile must be non-null; if it has no parent folder, these paths reduce to the
		// bare file names.
		this.templatePath = new File(new File(this.templateFile).getParentFile(), "template.html").getPath();
		this.outputPath = new File(new File(this.templateFile).getParentFile(), "output.html").getPath();
		this.localOutputPath = new File(new File(this.templateFile).getParentFile(), "output-local.html").getPath();
		this.items = items;
		this.values = values;
		// Built once, so later changes to items are not reflected in lookups.
		this.itemsByKey = indexItems();
	}
	
	/**
	 * A null or empty list gives an empty map; with duplicate keys the last field wins.
	 */
	private Map<String, InputField> indexItems() {
		Map<String, InputField> map = new HashMap<String, InputField>();
		
		if (items != null && items.isEmpty() == false) {
			for (InputField item : items) {
				map.put(item.key, item);
			}
		}
		return map;
	}
	
	/**
	 * Falls back to defaultValue when no field has this key or the field's getValueOrDefault
	 * result is blank.
	 */
	public String getValueOr(String key, String defaultValue) {
		String value = "";
		InputField item = itemsByKey.get(key);
		if (item != null) {
			value = item.getValueOrDefault();
		}
		if (AppUtils.isBlank(value)) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * A blank templateFile gives an empty name instead of reading a parent folder.
	 */
	public String getFolderName() {
		String name = "";
		if (AppUtils.isNotBlank(templateFile)) {
			name = new File(templateFile).getParentFile().getName();
		}
		return name;
	}

	@Override
	public String toString() {
		return "id(" + id + ") name(" + name + ") email(" + email
				+ ") lastupdated(" + lastUpdated + ") author(" + author
				+ ") version(" + version + ") printType(" + printType + ") ";
	}
	
	/**
	 * The same folder that holds the derived paths, or an empty string when templateFile is blank.
	 */
	public String getFolderPath() {
		String path = "";
		if (AppUtils.isNotBlank(templateFile)) {
			path = new File(templateFile).getParentFile().getPath();
		}
		return path;
	}

	@Override
	public int compareTo(PrintTemplate another) {
		// Case-sensitive ordering by name.
		return this.name.compareTo(another.name);
	}
	
	/**
	 * A null or unrecognised printType gets the general apply-to list.
	 */
	public String[] getApplyToTypes(Context context) {
		if ("sales".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_sales);	
		} else if ("invoice".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_invoice);			
		} else if ("cashsale".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_cashsale);	
		} else if ("quote".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_quote);				
		} else if ("salesorder".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_salesorder);
		} else if ("payment".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_payment);
		} else if ("purchaseorder".equals(printType)) {
			return context.getResources().getStringArray(
					R.array.print_applyto_types_purchaseorder);
		} else {
			return context.getResources().getStringArray(
					R.array.print_applyto_types);
		}
	}
	
	public String readOutputHtml(int encodeType) {
		String html = "";
		
		String filename = "output.html";
		// Encode type 2 reads the local output and every other value reads the standard output; a
		// missing file gives an empty string.
		if (encodeType == 2) {
			filename = "output-local.html";
		}
		
		File file = new File(getFolderPath(), filename);
		if (file.exists()) {
			html = AppUtils.readFileText(file);
		}
		return html;
	}

}
