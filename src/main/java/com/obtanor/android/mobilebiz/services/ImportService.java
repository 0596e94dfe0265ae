/*
 * Runs a background Android service that imports tab-delimited text files of customers or items
 * into the app database. onStartCommand turns each start request's extras into a message for a
 * private HandlerThread, so imports run one at a time, in arrival order, off the main thread.
 * ImportHandler reads the column mapping, import type, data-handling mode, row limit and file
 * path, shows a progress notification and calls importItems or importCustomers. Each import method
 * builds an index-to-column map, loads lookup tables for the logged-in company, reads the header
 * for extra columns, then writes each line inside one transaction. onCreate must run before
 * onStartCommand because it creates the handler.
 */
package com.obtanor.android.mobilebiz.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.ManageDataActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImportService extends Service {
	private BizDatabase database;
	/**
	 * Set in onCreate on the main thread and used from onStartCommand; volatile makes the
	 * assignment visible to whichever thread reads it.
	 */
	private volatile ImportHandler handler;
	private volatile Looper looper;
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started with an intent.
		return null;
	}

	public void onCreate() {
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.database = ((MyApplication) getApplication()).getDataManager();
		// A dedicated thread with its own looper keeps file reading and database writes away from
		// the UI thread.
		HandlerThread localHandlerThread = new HandlerThread("ImportService",
				10);
		localHandlerThread.start();
		this.looper = localHandlerThread.getLooper();
		this.handler = new ImportHandler(this.looper);
	}

	public void onDestroy() {
		// Quitting the looper drops any import messages still queued; the finish toast is shown
		// whatever the outcome was.
		this.looper.quit();
		cancelImportNotification();
		Toast.makeText(this, R.string.import_csv_finish_label,
				Toast.LENGTH_SHORT).show();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// arg1 carries the start id so the handler can later call stopSelf with it; the extras
		// Bundle travels in obj.
		Message localMessage = this.handler.obtainMessage();
		localMessage.arg1 = startId;
		localMessage.arg2 = flags;
		localMessage.obj = intent.getExtras();
		this.handler.sendMessage(localMessage);
		// START_NOT_STICKY means the system does not restart the service after its process is
		// killed, so queued imports are lost.
		return START_NOT_STICKY;
	}

	private HashMap<String, Integer> importCustomers(String csvPath,
			HashMap<String, Integer> csvFields,
			HashMap<String, Integer> csvFieldIds, int dataHandling, long maxRows) {
		HashMap<String, Integer> addFields;
		int totalRows = 0;
		int importedRows = 0;
		int updatedRows = 0;
		if (AppUtils.isNotEmpty(csvPath)) {
			File file = new File(csvPath);
			try {
				// index to field mapping
				Map<Integer, String> lineFields = new HashMap<Integer, String>();
				for (String key : csvFields.keySet()) {
					// Inverts the caller's name-to-index mapping, e.g. {"name":0,"email":2}
					// becomes {0:"name",2:"email"}; if two names share an index, the one iterated
					// last wins.
					lineFields.put(csvFields.get(key), key);
				}

				// the fields we can update
				ArrayList<String> updateFields = new ArrayList<String>();
				// the data we have for updating
				ArrayList<String> updateValues = new ArrayList<String>();

				// open the text file for reading
				BufferedReader bufferedReader = new BufferedReader(
						new FileReader(file));

				// The first non-empty line is always taken as the header and is never imported as
				// data.
				boolean headerLine = false; //false until header line read
				String lineString;
				String[] line;

				ContentValues values = new ContentValues();
				// Restore preferences
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				// If no company id is stored, parseLong throws; the outer catch logs it and the
				// method returns zero counts.
				String companyIdString = settings.getString(
						SyncPref.LOGGED_IN_COMPANY.getValue(), null);

				CompanySettings company = this.database.getCompany(Long
						.parseLong(companyIdString));

				// Let's get the tax code list
				HashMap<String, String> taxCodeMap = new HashMap<String, String>();
				// Maps tax code name to id; later lookups use the exact, case-sensitive name from
				// the file.
				Cursor taxCodeCursor = this.database.findTaxCodes(company, null);
				for (int i = 0; i < taxCodeCursor.getCount(); i++) {
					taxCodeCursor.moveToPosition(i);
					taxCodeMap.put(AppUtils.getStringColumn(taxCodeCursor, "name"),
							AppUtils.getStringColumn(taxCodeCursor, "_id"));
				}
				taxCodeCursor.close();

				Map<Integer, String> fieldCriteriaMap = new HashMap<Integer, String>();
				//lookup names for additional fields.
				Map<String, String> additionalFieldsMap = new HashMap<String, String>();
				ArrayList<OptionItem> optionItemList = this.database
						.listCustomersAndVendors(company.getUserId());
				for (int i=0; i<optionItemList.size(); i++) {
					OptionItem enumerationItem = optionItemList.get(i);
					String cleanValue = enumerationItem.getValue();
					String cleanLabel = enumerationItem.getLabel().toUpperCase();
					if (AppUtils.isNotEmpty(cleanValue)) {
						// Keys are the option labels in upper case; options with an empty value
						// are left out and can never be matched.
						additionalFieldsMap.put(cleanLabel, cleanValue);
					}
				}

				// One transaction covers the whole file; per-line failures are caught inside the
				// loop, so only an error outside it stops the import.
				this.database.beginTransaction();

				while ((lineString = bufferedReader.readLine()) != null) {
					if (AppUtils.isEmpty(lineString)) {
						continue;  //ignore empty lines
					}

					// Only header columns absent from the caller's mapping are checked, using the
					// header text exactly as written. Example: mapping {"name":0}, header
					// "NAME\tREGION" with a "REGION" label gives fieldCriteriaMap {1: that
					// option's value}.
					if (headerLine==false) {
						String[] headerFields = lineString.split("\t");
						for (int i=0; headerFields!=null && i<headerFields.length; i++) {
							String csvField = lineFields.get(i);
							if (!AppUtils.isNotEmpty(csvField)) { //field not mapped.  This could be an additional field??
								String headerField = headerFields[i];
								if (AppUtils.isNotEmpty(headerField)) {
									String addField = additionalFieldsMap.get(headerField); //maps header name to additional field
									if (AppUtils.isNotEmpty(addField)) {
										fieldCriteriaMap.put(i, addField);
									}
								}
							}
						}
						headerLine=true;  //header has been read.  Now start reading actual data
						continue;
					}
					// These holders are reused for every line, so they must be emptied before each
					// line is parsed.
					values.clear();
					updateFields.clear();
					updateValues.clear();

					try {
						// String.split drops trailing empty strings, so a line ending in empty
						// fields yields a shorter array and those columns are simply not written.
						line = lineString.split("\t"); // tab delimited file.
						for (int i = 0; (line != null && i < line.length); i++) { //for every field on the line
							String field = line[i];
							String columnName = lineFields.get(i); // name of field to import this data into.
							String fieldName = null;

							// A mapped column name that matches none of the checks below leaves
							// fieldName null and is skipped; it is not looked up among the
							// additional fields.
							if (columnName != null) { //this is a data field

								if (columnName.equals("internalid")) {
									fieldName = "_id";
								}

								if (columnName.equals("name")) {
									fieldName = "entityid";
								}

								if (columnName.equals("iscustomer")) {
									// With default false, any unrecognised text such as "maybe" is
									// stored as "0".
									field = normalizeBoolean(field, false);
									fieldName = "iscustomer";
								}
								
								if (columnName.equals("isvendor")) {
									field = normalizeBoolean(field, false);
									fieldName = "isvendor";
								}
								
								if (columnName.equals("iscompany")) {
									field = normalizeBoolean(field, true);; //let's just default this to true.
									fieldName = "iscompany";
								}
								
								if (columnName.equals("ispublic")) {
									field = normalizeBoolean(field, true); //let's just default this to true.
									fieldName = "isp";
								}
								
								if (columnName.equals("istaxable")) {
									// With a null default, an unrecognised value is stored as null
									// rather than 0 or 1.
									field = normalizeBoolean(field, null);
									fieldName = "istaxable";
								}

								if (columnName.equals("taxcode")) {
									fieldName = "taxcode";
									if (AppUtils.isNotEmpty(field)) { //Mapping field value as needed
										// A name missing from the tax code map turns into null,
										// which is then stored.
										field = taxCodeMap.get(field);
									}
								}

								if (columnName.equals("termdays")) {
									fieldName = "termdays";
								}
								
								if (columnName.equals("email")) {
									if (AppUtils.isEmpty(field)) {
										// an empty email is stored as a single space
										field = " ";
									}
									fieldName = "email";
								}
								
								if (columnName.equals("phone")) {
									fieldName = "phone";
								}
								if (columnName.equals("address1")) {
									fieldName = "addr1";
								}
								if (columnName.equals("address2")) {
									fieldName = "addr2";
								}
								if (columnName.equals("city")) {
									fieldName = "city";
								}
								if (columnName.equals("state")) {
									fieldName = "state";
								}
								if (columnName.equals("country")) {
									fieldName = "country";
								}
								if (columnName.equals("zip")) {
									fieldName = "zip";
								}

							} else {
								fieldName = fieldCriteriaMap.get(i); //get mapped field.
							}

							if (fieldName != null) { //this is a data field
								// field can be null here after boolean or tax code mapping.
								values.put(fieldName, field);
								// Only columns named in csvFieldIds are passed to updateRows as
								// updateFields/updateValues; every mapped column still goes into
								// values.
								if (csvFieldIds.get(columnName) != null) {
									updateFields.add(fieldName);
									updateValues.add(field);
								}
							}
						}

						// imported entities are always marked as customers
						values.put("iscustomer", 1);

						// Ties every imported row to the logged-in company's user id, overriding
						// any column of that name from the file.
						values.put("entitycompany", company.getUserId());

						// Mode 1 always inserts; any other mode tries updateRows first, and mode 0
						// inserts when it reports no rows. The file's internal id is removed
						// before inserting, so it is never written on insert.
						if (dataHandling == 1) {
							values.remove("_id");
							this.database.insertEntity(values);
							importedRows++;
						} else {
							int rows = this.database.updateRows(
									"entity", values, updateFields,
									updateValues);
							// updateRows can report more than one row for a single line, and all
							// of them add to the updated count.
							if (rows > 0) {
								updatedRows += rows;
							} else {
								if (dataHandling == 0) {
									values.remove("_id");
									this.database.insertEntity(values);
									importedRows++;
								}
							}
						}
					} catch (Exception ex) {
						// A failing line is logged and skipped; counters are unchanged and the
						// transaction continues with the next line.
						ex.printStackTrace();
					}
					// Checked after every line, e.g. maxRows 5 stops once inserts plus updated
					// rows reach exactly 5; zero or negative means no limit, and lines that
					// changed nothing do not count.
					if (maxRows>0 && maxRows == (importedRows+updatedRows)) {
						break; //row limit reached, don't continue parsing
					}
				} // end WHILE
				this.database.setTransactionSuccessful();
				bufferedReader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				this.database.endTransaction2();
			}
		}

		// Counts cover the lines processed before any failure; an empty path skips everything and
		// returns all zeros.
		totalRows = importedRows + updatedRows;
		addFields = new HashMap<String, Integer>();
		addFields.put("total", totalRows);
		addFields.put("added", importedRows);
		addFields.put("updated", updatedRows);
		return addFields;

	}

	// Import the csv data into the database.
	private HashMap<String, Integer> importItems(String csvPath,
			HashMap<String, Integer> csvFields,
			HashMap<String, Integer> csvFieldIds, int dataHandling, long maxRows) {
		// Same flow as importCustomers but for the item table, using item-specific column names, a
		// category lookup that creates missing categories, and different boolean defaults; it
		// returns the same total/added/updated map.
		HashMap<String, Integer> addFields;
		int totalRows = 0;
		int importedRows = 0;
		int updatedRows = 0;
		if (AppUtils.isNotEmpty(csvPath)) {
			File file = new File(csvPath);
			try {
				// index to field mapping
				Map<Integer, String> lineFields = new HashMap<Integer, String>();
				for (String key : csvFields.keySet()) {
					lineFields.put(csvFields.get(key), key);
				}

				// the fields we can update
				ArrayList<String> updateFields = new ArrayList<String>();
				// the data we have for updating
				ArrayList<String> updateValues = new ArrayList<String>();

				// open the text file for reading
				BufferedReader bufferedReader = new BufferedReader(
						new FileReader(file));

				boolean headerLine = false; //false until header line read
				String lineString;
				String[] line;

				ContentValues values = new ContentValues();
				// Restore preferences
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				String companyIdString = settings.getString(
						SyncPref.LOGGED_IN_COMPANY.getValue(), null);

				CompanySettings company = this.database.getCompany(Long
						.parseLong(companyIdString));

				// Let's get the category list
				HashMap<String, String> categoryMap = new HashMap<String, String>();
				// Category name to id for category type 1 of the current company; new categories
				// created during the run are added to this map.
				Cursor categoryCursor = this.database.getCategories(company, 1,
						null);
				for (int i = 0; i < categoryCursor.getCount(); i++) {
					categoryCursor.moveToPosition(i);
					categoryMap.put(AppUtils.getStringColumn(categoryCursor, "name"),
							AppUtils.getStringColumn(categoryCursor, "_id"));
				}
				categoryCursor.close();

				// Let's get the tax code list
				HashMap<String, String> taxCodeMap = new HashMap<String, String>();
				Cursor taxCodeCursor = this.database.findTaxCodes(company, null);
				for (int i = 0; i < taxCodeCursor.getCount(); i++) {
					taxCodeCursor.moveToPosition(i);
					taxCodeMap.put(AppUtils.getStringColumn(taxCodeCursor, "name"),
							AppUtils.getStringColumn(taxCodeCursor, "_id"));
				}
				taxCodeCursor.close();

				//fieldCriteriaMap-- used if field doesn't appear to be one of our standard inventory
				// 					 fields.  Instead, we check to see if we have a mapping for that
				//					 header.  If we do, we get the field name for the additional field and
				//                   map the columnIndex to that field.
				Map<Integer, String> fieldCriteriaMap = new HashMap<Integer, String>();

				//lookup names for additional fields.
				Map<String, String> additionalFieldsMap = new HashMap<String, String>();
				ArrayList<OptionItem> optionItemList = this.database
						.listItems(company.getUserId());
				for (int i=0; i<optionItemList.size(); i++) {
					OptionItem enumerationItem = optionItemList.get(i);
					String cleanValue = enumerationItem.getValue();
					String cleanLabel = enumerationItem.getLabel().toUpperCase();
					if (AppUtils.isNotEmpty(cleanValue)) {
						additionalFieldsMap.put(cleanLabel, cleanValue);
					}
				}

				this.database.beginTransaction();

				while ((lineString = bufferedReader.readLine()) != null) {
					if (AppUtils.isEmpty(lineString)) {
						continue;  //ignore empty lines
					}

					if (headerLine==false) {
						String[] headerFields = lineString.split("\t");
						for (int i=0; headerFields!=null && i<headerFields.length; i++) {
							String csvField = lineFields.get(i);
							if (!AppUtils.isNotEmpty(csvField)) { //field not mapped.  This could be an additional field??
								String headerField = headerFields[i];
								if (AppUtils.isNotEmpty(headerField)) {
									String addField = additionalFieldsMap.get(headerField); //maps header name to additional field
									if (AppUtils.isNotEmpty(addField)) {
										fieldCriteriaMap.put(i, addField);
									}
								}
							}
						}
						headerLine=true;  //header has been read.  Now start reading actual data
						continue;
					}
					
					values.clear();
					updateFields.clear();
					updateValues.clear();

					try {
						line = lineString.split("\t"); // tab delimited file.
						for (int i = 0; (line != null && i < line.length); i++) { //for every field on the line
							String field = line[i];
							String columnName = lineFields.get(i); // name of field to import this data into.
							String fieldName = null;

							if (columnName != null) { //this is a data field

								if (columnName.equals("internalid")) {
									fieldName = "_id";
								}

								if (columnName.equals("name")) {
									fieldName = "itemid";
								}

								if (columnName.equals("description")) {
									// Turns each literal backslash-n in the text into a real
									// newline, so a multi-line description can fit on one
									// tab-delimited line.
									field = field.replace("\\n", "\n");
									fieldName = "description";
								}

								if (columnName.equals("type")) {
									//format the value correctly
									field = AppUtils.formatItemType(field);
									fieldName = "itemtype";
								}

								if (columnName.equals("price")) {
									fieldName = "retailprice";
								}

								if (columnName.equals("priceunit")) {
									fieldName = "pricingunit";
								}

								if (columnName.equals("cost")) {
									fieldName = "purchaseprice";
								}
								if (columnName.equals("isinactive")) {
									// Default true means an unrecognised value marks the item
									// inactive.
									field = normalizeBoolean(field, true);
									fieldName = "isinactive";
								}
								if (columnName.equals("istaxable")) {
									// Unlike customers, an unrecognised taxable value here becomes
									// "1" rather than null.
									field = normalizeBoolean(field, true);
									fieldName = "istaxable";
								}

								if (columnName.equals("taxcode")) {
									fieldName = "itemtaxcode";
									if (AppUtils.isNotEmpty(field)) { //Mapping field value as needed
										field = taxCodeMap.get(field);
									}
								}

								if (columnName.equals("barcode")) {
									fieldName = "barcode";
								}

								if (columnName.equals("onhand")) {
									fieldName = "onhand";
								}

								if (columnName.equals("available")) {
									fieldName = "availableqty";
								}

								// An empty category value is stored as is; a non-empty name is
								// replaced by its id.
								if (columnName.equals("categoryname")) {
									fieldName = "category"; // the category id is looked up in the list
									if (AppUtils.isNotEmpty(field)) {
										String categoryId = categoryMap.get(field);
										if (categoryId != null) { //found category
											fieldName = "category";
											field = categoryId + "";
										} else { //create category row
											fieldName = "category";
											// An unknown name inserts a category inside the same
											// transaction and caches its id, so two lines naming
											// "Tools" create only one category.
											categoryId = this.database.insertCategory(
													company, 1, field)
													+ "";
											categoryMap.put(field, categoryId);
											field = categoryId + "";
										}
									}
								}

								if (columnName.equals("picture")) {
									fieldName = "itempicurl";
								}

							} else {
								fieldName = fieldCriteriaMap.get(i); //get mapped field.
							}


							if (fieldName != null) { //this is a data field
								values.put(fieldName, field);
								// Only columns named in csvFieldIds are passed to updateRows as
								// updateFields/updateValues; every mapped column still goes into
								// values.
								if (csvFieldIds.get(columnName) != null) {
									updateFields.add(fieldName);
									updateValues.add(field);
								}
							}
						}

						// Ties the item to the logged-in company; items get no forced flag the way
						// customers get iscustomer.
						values.put("itemcompany", company.getUserId());

						if (dataHandling == 1) {
							values.remove("_id");
							this.database.insertItem(values);
							importedRows++;
						} else {
							// Same modes as for customers: 1 inserts, 0 updates or falls back to
							// insert, other values only update.
							int rows = this
									.database.updateRows(
											"item", values, updateFields,
											updateValues);
							if (rows > 0) {
								updatedRows += rows;
							} else {
								if (dataHandling == 0) {
									values.remove("_id");
									this.database.insertItem(values);
									importedRows++;
								}
							} 
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (maxRows>0 && maxRows == (importedRows+updatedRows)) {
						break; //row limit reached, don't continue parsing
					}					
				} // end WHILE
				this.database.setTransactionSuccessful();
				bufferedReader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				this.database.endTransaction2();
			}
		}

		totalRows = importedRows + updatedRows;
		addFields = new HashMap<String, Integer>();
		addFields.put("total", totalRows);
		addFields.put("added", importedRows);
		addFields.put("updated", updatedRows);
		return addFields;
	}


	private void cancelImportNotification() {
		// Uses the same id as showImportNotification, so it removes whichever import notification
		// is current.
		this.notificationManager.cancel(R.string.serviceid_csv);
	}

	private void showImportNotification(String message) {
		Intent intent = new Intent(this, ManageDataActivity.class);
		// Tapping the notification opens ManageDataActivity; FLAG_IMMUTABLE keeps the intent from
		// being altered by the receiver.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// Posting with the fixed id replaces the previous import notification instead of stacking
		// new ones.
		AppUtils.buildNotification(this, R.drawable.stat_sys_download_anim,
				"CSV Import", message, pIntent, R.string.serviceid_csv, false);

	}
	
	/**
	 * Maps TRUE/YES/Y/T to "1" and FALSE/NO/N/F to "0", ignoring case; anything else, null
	 * included, falls back to the default, e.g. "Nope" with default true gives "1" and with a null
	 * default gives null.
	 */
	private String normalizeBoolean(String value, Boolean defaultValue) {
		if ("TRUE".equalsIgnoreCase(value)) {
			return "1";
		}	
		if ("YES".equalsIgnoreCase(value)) {
			return "1";
		}	
		if ("Y".equalsIgnoreCase(value)) {
			return "1";
		}	
		if ("T".equalsIgnoreCase(value)) {
			return "1";
		}
		if ("FALSE".equalsIgnoreCase(value)) {
			return "0";
		}	
		if ("NO".equalsIgnoreCase(value)) {
			return "0";
		}	
		if ("N".equalsIgnoreCase(value)) {
			return "0";
		}	
		if ("F".equalsIgnoreCase(value)) {
			return "0";
		}
		if (defaultValue!=null) {
			return defaultValue == true ? "1" : "0";
		}
		return null;
	}

	private final class ImportHandler extends Handler {
		public ImportHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {

			Bundle msgData = (Bundle) msg.obj;
			if (msgData != null) {
				HashMap<String, Integer> importFields = null;
				HashMap<String, Integer> importFieldIds;

				// The mappings are read back as HashMaps; if "mapping" is missing, the import
				// method fails inside its try block and reports zero counts.
				importFields = (HashMap<String, Integer>) msgData.get("mapping");
				importFieldIds = (HashMap<String, Integer>) msgData.get("mappingid");
				String importWhich = msgData.getString("importtype");
				// Bundle.getInt returns 0 for missing keys, so an absent mode means
				// update-then-insert and an absent row count means no limit.
				int dataHandling = msgData.getInt("datahandling"); //how to handle existing data
				int maxRows = msgData.getInt("rows");
				String csvPath = msgData.getString("csvfile");
				
				HashMap<String, Integer> results = null;

				// importtype is compared with localised resource strings, so the sender must pass
				// the same string; if neither matches, nothing is imported and no result
				// notification is shown.
				if (ImportService.this.getString(R.string.import_items).equals(importWhich)) {
					showImportNotification(getString(R.string.import_csv_item_being_imported));
					results = importItems(csvPath, importFields, importFieldIds, dataHandling, maxRows);
				}
				
				if (ImportService.this.getString(R.string.import_customers).equals(importWhich)) {
					showImportNotification(getString(R.string.import_csv_customer_being_imported));
					results = importCustomers(csvPath, importFields, importFieldIds, dataHandling, maxRows);
				}
				
				if (results!=null) {
					int importedRows = results.get("added");
					int updatedRows = results.get("updated");
					// Reports the combined number of added and updated rows in place of the
					// progress message.
					showImportNotification(getString(R.string.import_csv_no_records_imported, (importedRows + updatedRows)));
				}
			}

			// stopSelf with this start id stops the service only if no later start request has
			// arrived, so queued imports still run.
			stopSelf(msg.arg1);
		}
	}

}
