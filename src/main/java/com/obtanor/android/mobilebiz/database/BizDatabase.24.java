package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizDatabase implements Serializable {

	private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;
	private DatabaseHelper helper;

  private long createFromRecurring (CompanySettings compSettings, Cursor mems, boolean updateNextDate) {

    long newTranId = -1;
    long memId = -1;

    try {
      getDatabase().beginTransaction();

      memId = DbUtils.getLongColumn (mems, "_id");
      int memFreq = DbUtils.getIntColumn(mems, "mem_freq");
      Date nextdate = null;
      if (DbUtils.getDateCalendarColumn(mems, "mem_nextdate") != null) {
        nextdate = DbUtils.getDateCalendarColumn(mems, "mem_nextdate").getTime();
        DbUtils.truncateDateToDay(nextdate);
      }
      long tranId = DbUtils.getLongColumn(mems, "mem_refid");
      String tranType = DbUtils.getStringColumn(mems, "mem_reftype");

      // create "real" one from recurring
      newTranId = copyTransaction(tranId, compSettings.getUserId(), false);

      // Adjust the details about the memorized transaction
      Cursor c = queryTransactionDetails(tranId);
      ContentValues list = new ContentValues();
      list.put("_id", newTranId);
      list.put("trantermdays", DbUtils.getIntColumn(c, "trantermdays"));
      list.put("trantype", tranType);


      if (nextdate != null) {
        list.put("trandate", DbUtils.formatDateTime(nextdate));
      }
      computeDueDate(list);
      stampUser("transactions", list);
      getDatabase().update("transactions", list, "_id=" + newTranId, null);

      // notes
      ContentValues note = loadValues("notes");
      getDatabase().update("notes", note, "refid=? and notetype=?", new String[] { "" + newTranId, "1" });
      getDatabase().delete("notes", "note_sid is null and refid=? and notetype=?", new String[] { "" + newTranId, "1" });

      addNote("Created from recurring transaction", newTranId, tranType, compSettings.getUserId());

      // log it
      insertMemorizeLog(compSettings.getUserId(), memId, newTranId, tranType);

      // update the next date
      if (nextdate != null) {
        Date newnext = DbUtils.addPeriod(memFreq, nextdate);
        if (newnext != null) {
          if (updateNextDate) {
            DbUtils.truncateDateToDay(newnext);
            list.clear();
            list.put("_id", memId);
            list.put("mem_nextdate", DbUtils.formatDateTime(newnext));
            stampUser("memorize", list);
            getDatabase().update("memorize", list, "_id=" + memId, null);
          }
        }
      }

      getDatabase().setTransactionSuccessful();
    }
    finally {
      getDatabase().endTransaction();
    }
    return newTranId;
  }
	
	private long insertMemorizeLog (long coId, long memId, long tranId, String tranType) {
    ContentValues memorizelog = new ContentValues();
    memorizelog.put("meml_co", coId);
    memorizelog.put("meml_mem", memId);
    memorizelog.put("meml_refid", tranId);
    memorizelog.put("meml_reftype", tranType);
    stampUser ("memorizelog", memorizelog);

    return getDatabase().insert("memorizelog", null, memorizelog);
  }
	
	public long countTransactions(long companyID, Date from, Date to, int[] refTypes) {
    Cursor mems = getMemorizeSchedules (companyID, from, to, refTypes);
    long recordsAfter = mems.getCount();
    mems.close();
    return recordsAfter;
  }
	
	@SuppressWarnings({ "unchecked" })
	public boolean importFile(File inputFile, Long companyID, Long userID, SynchManager.SynchTask task, int startPercent, int endPercent) {

	  double recCount = 0;
	  boolean success = false;

		try {

			// set the parser's global mode
			e.a.a.i.a = e.a.a.g_2.h;

			int idxCompId = -1, idxId = -1, idxDel = -1, idxSid = -1;

			// table -> {company column, sid column}
      WeakHashMap<String, String[]> lookup = new WeakHashMap<String, String[]>();

			 lookup.put("account", new String[] {"act_co", "act_sid"});
		   lookup.put("attachments", new String[] {"at_company", "at_sid"});
		   lookup.put("category", new String[] {"catcompany", "cat_sid"});
		   lookup.put("company", new String[] {"_id", "co_sid"});
		   lookup.put("cat", new String[] {"ca_company", "ca_sid"});
		   lookup.put("cac", new String[] {"cac_company", "cac_sid"});
		   lookup.put("cf", new String[] {null, "cf_sid"});
		   lookup.put("cr", new String[] {null, "cr_sid"});
		   lookup.put("emailtemplate", new String[] {"et_company", "et_sid"});
		   lookup.put("employee", new String[] {null, "emp_sid"});
		   lookup.put("entity", new String[] {"entitycompany", "entity_sid"});
		   lookup.put("item", new String[] {"itemcompany", "item_sid"});
		   lookup.put("itemprice", new String[] {null, "ip_sid"});
		   lookup.put("memorize", new String[] {"mem_co", "mem_sid"});
		   lookup.put("memorizelog", new String[] {"meml_co", "meml_sid"});
		   lookup.put("notes", new String[] {"notecompany", "note_sid"});
		   lookup.put("trannumbers", new String[] {"company", "tranno_sid"});
		   lookup.put("paymethod", new String[] {"paycompany", "pay_sid"});
		   lookup.put("prefs", new String[] {"p_co", "p_sid"});
		   lookup.put("pricelevel", new String[] {"pl_company", "pl_sid"});
		   lookup.put("project", new String[] {"pr_company", "pr_sid"});
		   lookup.put("report", new String[] {"rpt_company", "rpt_sid"});
		   lookup.put("status", new String[] {"statcompany", "stat_sid"});
		   lookup.put("tasks", new String[] {null, "t_sid"});
		   lookup.put("taxcode", new String[] {"taxcompany", "tax_sid"});
		   lookup.put("terms", new String[] {"t_co", "t_sid"});
		   lookup.put("transactions", new String[] {"trancompany", "tran_sid"});
		   lookup.put("transactionlines", new String[] {"linecompany", "line_sid"});

			 lookup.put("vendorprice", new String[] {"vp_company", "vp_sid"});

			BufferedReader br;
			getDatabase().setLockingEnabled(false);
			getDatabase().beginTransaction();

			clearTables(companyID);

			/* Loop over the file */
			br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
			String line = "";
			ContentValues list = new ContentValues();
			String tn = null;
			e.a.a.a_2 al = null;
			String[] keys = null;
			boolean firstRow = true;

			if (task != null) {
			  task.publishStatus(startPercent + "");
			}
      long totalLines = DbUtils.countLines(inputFile);
      int totalPercent = endPercent - startPercent;

		  WeakHashMap<String, String> customFields = new WeakHashMap<String, String>();
			while ((line = br.readLine()) != null) {
				if (line.startsWith("H::")) {
					if ("cf".equals(tn) && firstRow) {
						firstRow = false; // run only 1st time

						/*
						 * We need to guarantee we have the custom fields set up
						 * in case they are used in this exported file. It's
						 * possible they're set up, but not currently in use so
						 * are not in this exported file. So we can't always
						 * rely on this test : if (line.indexOf("custco") !=
						 * -1)
						 */
						Cursor cfs = getDatabase().query("cf", new String[] { "_id", "cf_subtype" }, null, null, null,
								null, null);
						for (int i = 0; i < cfs.getCount(); i++) {
							cfs.moveToPosition(i);
							long id = DbUtils.getLongColumn(cfs, "_id");
							int subType = DbUtils.getIntColumn(cfs, "cf_subtype");

							try {
							  String columnName = addColumnForCustomField(subType, id);
							  customFields.put(columnName, columnName);
							} catch (Exception e) {
								// ignore since we don't know the source
								// device's
								// custom field config
							}
						}
						cfs.close();
					}

					// The header for another row
					HashMap<Object, Object> hm = (e.a.a.d_2) e.a.a.i.a(line.replace("H::", ""));
					tn = (String) hm.get("t");
					al = (e.a.a.a_2) hm.get("c");

					keys = lookup.get(tn);

					idxCompId = -1;
					idxSid = -1;
					idxDel = -1;
					idxId = -1;

					/* Find where the key fields are */
					for (int i = 0; i < al.size(); i++) {
						String cf = (String) al.get(i);
						if (cf.equals(keys[0])) {
							idxCompId = i;
						}
						if (cf.equals(keys[1])) {
							idxSid = i;
						}
						if (cf.equals("del")) {
							idxDel = i;
						}
						if (cf.equals("_id")) {
							idxId = i;
						}
					}

				} else if (line.startsWith("D::")) {
					// The data for a row
					e.a.a.a_2 row = (e.a.a.a_2) e.a.a.i.a(line.replace("D::", ""));
					int howMany = row.size();

					String cid = null;
					String data = null;
					if (idxCompId != -1) {
						cid = (String) row.get(idxCompId);
					}
					if (idxId != -1) {
						data = (String) row.get(idxId);
					}
					int del = -1;
					if ("1".equals(row.get(idxDel))) {
						del = 1;
					}
					else {
						del = 0;
					}

					String musicalChairs2 = (String) al.get(idxSid);
					String musicalChairs3 = (idxCompId != -1 ? (String) al.get(idxCompId) : null);

					/* Process the row */
					list.clear();
					for (int i = 0; i < howMany; i++) {
						String d = (String) row.get(i);
						String col = (String) al.get(i);
						if ("_id".equals(col)) {
							list.put(musicalChairs2, d);
						}
						if ("tranamount".equals(col)) {
              list.put(col, DbUtils.formatPreciseOrZero(d));
            }
						list.put(col, d);
					}

					ArrayList<String> whereArgs = new ArrayList<String>();
					String where;
					if (data != null) {
						where = musicalChairs2 + "=?";
						whereArgs.add(data);
					} else {
						where = musicalChairs2 + "=null";
					}
					if (cid != null) {
						where += " and " + musicalChairs3 + "=?";
						whereArgs.add(cid);
					}

					int count = getDatabase().update(tn, list, where, whereArgs.toArray(new String[whereArgs.size()]));
					if (count == 0 && del == 0) {
						getDatabase().insert(tn, null, list);
					}
				}

				// every line counts towards the progress
				recCount++;
				if (task != null) {
				  int pct = (int) (startPercent + totalPercent * ( recCount / totalLines));
				  task.publishStatus(pct + "");
				}
			}

			br.close();

			if (task != null) {
        task.publishStatus(endPercent + "");
      }

			getDatabase().setTransactionSuccessful();
			getDatabase().setLockingEnabled(true);

			success = true;
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    } finally {
      getDatabase().endTransaction();
    }

		return success;
	}
	
	private long exportCompany(long lastupdated, HashMap<String, String> updates, long recCount,
      JSONArray root, FileWriter wtr, ArrayList<Long> myCompanies) {

    /* Collect the custom field columns of the given companies so they are sent up */
    ArrayList<String> customFieldList = new ArrayList<String>();
    for (int i = 0; i <myCompanies.size(); i++) {
      for (CustomField field : getCustomFields(myCompanies.get(i))) {
        customFieldList.add(field.getColumnName());
      }
    }

    Cursor fults = getDatabase().rawQuery("select * from company limit 1", null);
    String[] columns = fults.getColumnNames();
    fults.close();
    ArrayList<String> prunedColumns = new ArrayList<String>();
    for (int k = 0; k < columns.length; k++) {
      if (!columns[k].startsWith("custco")) {
        prunedColumns.add("c." + columns[k]);
      }
      else if (customFieldList.contains(columns[k])) {
        prunedColumns.add("c." + columns[k]);
      }
    }

    prunedColumns.add("t1.name as t1_name");
    prunedColumns.add("t1.tax_sid as t1_sid");
    prunedColumns.add("t1.datecreated as t1_cdate");
    prunedColumns.add("t2.name as t2_name");
    prunedColumns.add("t2.datecreated as t2_cdate");
    prunedColumns.add("t2.tax_sid as t2_sid");

    Cursor c = getDatabase().query("company c" +
        "   left outer join taxcode t1 on t1._id=c.co_tax_1" +
        " left outer join taxcode t2 on t2._id=c.co_tax_2",
        prunedColumns.toArray(new String[prunedColumns.size()]),
        "c." + "lastupdated" + ">" + lastupdated, null, null, null, "c." + "_id" + " asc");
    if (wtr == null) {
      recCount = SynchManager.cursorCountPlus(c, recCount);
    }

    JSONObject jo = cursorToJson("company", c,
        new String[] {
          "co_tax_1",
          "co_tax_2" },
        new String[] {
            "t1_name,t1_cdate|t1_sid",
            "t2_name,t2_cdate|t2_sid" },
        updates);
    if (jo != null) {
      root.put(jo);
    }
    
    customFieldList.clear();
    prunedColumns.clear();
    c.close();
    
    return recCount;
  }

  private long exportAttachments(long lastupdated, HashMap<String, String> updates, long recCount,
      JSONArray root, FileWriter wtr) {

    Cursor c = getDatabase().query(
        "attachments a" +
         "  left outer join transactions t on t._id=a.at_refid" +
         " left outer join entity e on e._id=a.at_refid" +
         " left outer join item i on i._id=a.at_refid" +
         " inner join company c on c._id=a.at_company",
        new String[] {
          "a.*",
          "c.co_name as co_name",
          "c.datecreated as co_datecreated",
          "c.co_sid as co_sid",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.tranid" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.entityid" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.itemid" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as att_refid",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.datecreated" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.datecreated" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.datecreated" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as ref_datecreated",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.tran_sid" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.entity_sid" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.item_sid" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as link_sid" },
        "a." + "lastupdated" + ">" + lastupdated, null, null, null, "a." + "_id" + " asc");
    if (wtr == null) {
      /* for counting only */
      recCount = SynchManager.cursorCountPlus(c, recCount);
    }

    JSONObject jo = buildAssociatedJson("attachments", c,
        new String[] {
          "at_refid",
          "at_company" },
        new String[] {
            "att_refid,ref_datecreated|link_sid",
            "co_name,co_datecreated|co_sid" },
        new String[] { null, null },
        updates);
    if (jo != null) {
      root.put(jo);
    }

    return recCount;
  }
	
  private JSONObject cursorToJson(String table, Cursor c, String[] expandThese, String[] expandTheseTo, HashMap<String, String> updates) {
    return buildAssociatedJson(table, c, expandThese, expandTheseTo, null, updates);
  }

}
