/*
 * Seeds and maintains default data for each company in the SQLite store: categories, taxes, price
 * levels, statuses, payment methods and terms, transaction number sequences, report definitions,
 * email templates and company-scoped rows in the prefs table. createCompany is the main entry
 * point. It inserts the company row and then calls the seeding methods inside one transaction, in
 * an order where later steps read what earlier ones wrote: the locale is stored before it is read
 * back to choose the language and taxes, and trannumbers rows exist before their prefixes are set.
 * Every insert and update first passes its ContentValues through stampRecord or stampDates, so
 * rows carry lastupdated and, on insert, datecreated in epoch milliseconds. Some helpers look up
 * an existing row before inserting (statuses with a type, reports by title, prefs by key), while
 * others insert on every call.
 */
package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static and the class holds no state, so each method works only through the
 * SQLiteDatabase, Context and values it is given.
 */
public class CompanyDefaults {

    /**
     * Writes one prefs row matched on the given key columns. The where clause is built from the
     * values already in p for each name in fields. For example, fields {"p_key","p_ref"} with
     * p_key=co_termdays_order and p_ref=5 gives " p_key='co_termdays_order' and  p_ref='5'". With
     * update true it tries an UPDATE first and inserts only when no row matched. With update false
     * it returns early as soon as a matching row is counted.
     */
    public static void upsertPrefs(SQLiteDatabase db, ContentValues p, String[] fields, boolean update) {
        String where = " ";
        if (fields != null) {
            for (int i = 0; fields != null && i < fields.length; i++) {
                String key = fields[i];
                // getAsString turns a numeric value into its text, so every key is written into
                // the clause between single quotes.
                String v = p.getAsString(key);
                where = where + (i > 0 ? " and " : "") + " " + key + "='" + v + "'";
            }
        }
        // Without update, an existing matching row is left untouched
        if (!update) {
            // The count query reuses the where clause the update below would use, so a row counted
            // here is one the update would match.
            Cursor cc = db.rawQuery("select count(*) as total from prefs"
                    + (fields != null && fields.length > 0 ? " where" + where : ""), null);
            if (cc.moveToFirst()) {
                if (AppUtils.getIntColumn(cc, "total") > 0) {
                    cc.close();
                    return;
                }
            }
            cc.close();
        }
        // fromUpdate true sets only lastupdated, so an updated row keeps its original datecreated.
        stampDates("prefs", p, true);
        // update returns the number of rows changed. Zero means no match, and the row is inserted
        // instead; stampRecord then also adds datecreated, provided p carries no _id.
        if (db.update("prefs", p, where, null) == 0) {
            stampRecord("prefs", p);
            db.insert("prefs", null, p);
        }
    }

    /**
     * Inserts one category row named from a string resource, flagged type 1, subtype 1 and
     * issystem 1. There is no check for an existing row, so each call adds another.
     */
    public static void addUncategorizedCategory(Context con, SQLiteDatabase db, long coId) {
        ContentValues p = new ContentValues();
        p.put("catcompany", coId);
        p.put("name", con.getString(R.string.data_uncategorized));
        p.put("type", 1);
        p.put("subtype", 1);
        p.put("issystem", 1);
        stampRecord("category", p);
        db.insert("category", null, p);

    }

    /**
     * Inserts seven paymethod rows in this order. Only cash and check pass a type (1 and 2), and
     * addPayMethod marks only those two as issystem. The card and PayPal rows carry neither
     * column.
     */
    public static void addPaymentMethods(Context con, SQLiteDatabase db, long coId) {
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_cash), 1);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_check), 2);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_visa), null);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_mastercard), null);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_amex), null);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_discover), null);
        addPayMethod(con, db, coId, con.getString(R.string.data_paymethod_paypal), null);
    }

    /**
     * Inserts nine terms rows from three parallel arrays read by the same index, so the arrays
     * must keep the same length and order. Row i gets label i, day count i and the empty
     * description. For example, index 4 gives t_name "30 " plus the days label, and t_days "30".
     */
    public static void addPaymentTerms(Context con, SQLiteDatabase db, String coId) {

        String sameday = con.getString(R.string.data_terms_sameday);
        String daysLabel = con.getString(R.string.data_terms_days);
        String[] labels = new String[]{
                sameday, "7 " + daysLabel, "14 " + daysLabel, "21 " + daysLabel, "30 " + daysLabel, "45 " + daysLabel, "60 " + daysLabel, "180 " + daysLabel, "365 " + daysLabel
        };

        String[] days = new String[]{
                "0", "7", "14", "21", "30", "45", "60", "180", "365"
        };

        String[] discounts = new String[]{
                "", "", "", "", "", "", "", "", ""
        };

        for (int i = 0; i < labels.length; i++) {
            ContentValues p = new ContentValues();
            p.put("t_name", labels[i]);
            p.put("t_days", days[i]);
            p.put("t_desc", discounts[i]);
            stampRecord("terms", p);
            // t_co is set only when coId is non-empty, so calling with an empty or null id leaves
            // the rows without a company.
            if (AppUtils.isNotEmpty(coId)) {
                p.put("t_co", coId);
            }
            db.insert("terms", null, p);
        }
    }

    /**
     * Inserts one trannumbers row per entry, holding only recordtype, company and timestamps;
     * interval, digit settings and prefix are filled in afterwards by updateTranNumberPrefixes.
     * "cashsale" appears twice in the list, so two rows are inserted for it.
     */
    public static void addTranNumberSequences(Context con, SQLiteDatabase db, String coId) {
        String[] tranTypes = new String[]{
                "vendorbill", "itemreceipt", "cashsale", "customerdeposit", "customerpayment", "estimate", "invoice", "salesorder", "cashsale", "purchaseorder", "customercredits", "vendorpayment"
        };

        for (int i = 0; i < tranTypes.length; i++) {
            addTranNumber(db, coId, tranTypes[i]);
        }
    }

    /**
     * Fills co_locale only when the company row exists and its co_locale is empty; a stored value
     * is not overwritten. The new value is the locale of the current resources, written as
     * language and country joined by a comma, for example "en,US".
     */
    public static void setCompanyLocale(Context con, SQLiteDatabase db, String coId) {
        Cursor cc = db.rawQuery("select co_locale,_id from company where _id=" + coId, null);
        if (cc.moveToFirst()) {

            String coLocale = AppUtils.getStringColumn(cc, "co_locale");
            if (AppUtils.isEmpty(coLocale)) {
                // Configuration.locale is the primary locale of the current resources, so the
                // stored value depends on the device settings at the time of the call.
                Locale l = con.getResources().getConfiguration().locale;
                coLocale = l.getLanguage() + "," + l.getCountry();

                ContentValues p = new ContentValues();
                p.put("_id", coId);
                p.put("co_locale", coLocale);
                stampDates("company", p, true);
                // The update only stamps lastupdated, because stampDates is called with fromUpdate
                // true.
                db.update("company", p, "_id=" + coId, null);
            }
        }
    }

    /**
     * Writes the totals-block prefs for five suffixes, but only once the company row is confirmed
     * to exist; nothing is written for an unknown id. Each suffix gets nine lines (subtotal,
     * discount, shipping, taxes, tax1, tax2, total, payment, balance), each with four keys: label,
     * value token, show flag and show-when-not-zero flag. That makes 36 prefs per suffix and 180
     * in all. setCompanyPref updates keys that already exist, so running this again resets them to
     * these defaults.
     */
    public static void addTotalsTemplates(Context con, SQLiteDatabase db, String coId) {
        Cursor cc = db.query("company", new String[]{"_id"}, "_id=" + coId, null, null, null, null);
        if (cc.moveToFirst()) {

            //Totals templates
            String[] suffixes = new String[]{"q", "o", "i", "c", "p"};
            for (int idx = 0; idx < suffixes.length; idx++) {
                String temp = suffixes[idx];

                setCompanyPref(db, coId, "tpl_ttllbl_subtotal_" + temp, con.getString(R.string.data_totals_label_subtotal));
                // Values are brace-delimited tokens stored as plain text. The taxes and tax1 lines
                // both use {TNX.TAX}.
                setCompanyPref(db, coId, "tpl_ttlval_subtotal_" + temp, "{TNX.GROSS}");
                setCompanyPref(db, coId, "tpl_ttlshow_subtotal_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_subtotal_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_discount_" + temp, con.getString(R.string.data_totals_label_discount));
                setCompanyPref(db, coId, "tpl_ttlval_discount_" + temp, "{TNX.DISCOUNT}");
                setCompanyPref(db, coId, "tpl_ttlshow_discount_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_discount_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_shipping_" + temp, con.getString(R.string.data_totals_label_shipping));
                setCompanyPref(db, coId, "tpl_ttlval_shipping_" + temp, "{TNX.SHIPPING}");
                setCompanyPref(db, coId, "tpl_ttlshow_shipping_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_shipping_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_taxes_" + temp, con.getString(R.string.data_totals_label_taxes));
                setCompanyPref(db, coId, "tpl_ttlval_taxes_" + temp, "{TNX.TAX}");
                setCompanyPref(db, coId, "tpl_ttlshow_taxes_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_taxes_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_tax1_" + temp, con.getString(R.string.data_totals_label_tax1));
                setCompanyPref(db, coId, "tpl_ttlval_tax1_" + temp, "{TNX.TAX}");
                setCompanyPref(db, coId, "tpl_ttlshow_tax1_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_tax1_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_tax2_" + temp, con.getString(R.string.data_totals_label_tax2));
                setCompanyPref(db, coId, "tpl_ttlval_tax2_" + temp, "{TNX.TAX2}");
                setCompanyPref(db, coId, "tpl_ttlshow_tax2_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_tax2_" + temp, "0");

                // The total line is the only one whose label and value are stored wrapped in <b>
                // tags.
                setCompanyPref(db, coId, "tpl_ttllbl_total_" + temp, "<b>" + con.getString(R.string.data_totals_label_total) + "</b>");
                setCompanyPref(db, coId, "tpl_ttlval_total_" + temp, "<b>{TNX.TOTAL}</b>");
                setCompanyPref(db, coId, "tpl_ttlshow_total_" + temp, "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_total_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_payment_" + temp, con.getString(R.string.data_totals_label_lesspayment));
                setCompanyPref(db, coId, "tpl_ttlval_payment_" + temp, "{TNX.PAID}");
                // The payment and balance lines are hidden ("0") for suffixes q and o, and shown
                // ("1") for i, c and p.
                setCompanyPref(db, coId, "tpl_ttlshow_payment_" + temp, temp.equals("q") || temp.equals("o") ? "0" : "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_payment_" + temp, "0");

                setCompanyPref(db, coId, "tpl_ttllbl_balance_" + temp, con.getString(R.string.data_totals_label_balancedue));
                setCompanyPref(db, coId, "tpl_ttlval_balance_" + temp, "{TNX.BALANCE}");
                setCompanyPref(db, coId, "tpl_ttlshow_balance_" + temp, temp.equals("q") || temp.equals("o") ? "0" : "1");
                setCompanyPref(db, coId, "tpl_ttlshownot0_balance_" + temp, "0");

            }
        }
        // cc is closed on both paths, including when no company row was found.
        cc.close();

    }

    /**
     * Returns the _id of the first company row with issystem=1 as a string, or the empty string
     * when there is none. Callers must test for empty rather than null.
     */
    public static String getSystemCompanyId(SQLiteDatabase db) {
        Cursor cc = db.query("company", new String[]{"_id"}, "issystem=1", null, null, null, null);

        String systemCoId = "";
        if (cc.moveToFirst()) {
            systemCoId = AppUtils.getStringColumn(cc, "_id");
        }
        cc.close();
        return systemCoId;

    }

    /**
     * Looks up the company's price level flagged pl_isbase=1 and returns its _id. It returns 0
     * when none exists, for example when addPriceLevels has not yet run for this company.
     */
    private static long getBasePriceLevelId(SQLiteDatabase db, long coId) {
        Cursor cc = db.query("pricelevel", new String[]{"_id"}, "pl_company=" + coId + " and pl_isbase=1", null, null, null, null);

        long locId = 0;
        if (cc.moveToFirst()) {
            locId = AppUtils.getLongColumn(cc, "_id");
        }
        cc.close();
        return locId;

    }

    /**
     * Registers the default report definitions for a company, each with a resource title, a report
     * type number and a criteria string from AppUtils. insertReport reuses an existing report with
     * the same company and title, so calling this again adds nothing for titles already present
     * and gets back the existing ids.
     */
    public static void addReports(Context con, SQLiteDatabase db, String coId) {
        String rptTitle = "";
        rptTitle = con.getString(R.string.data_rpt_paymentsregister);
        String criteria = AppUtils.buildPaymentsQuery(null);
        addReport(db, coId, "rpt_payments_register", rptTitle, 6, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_salesregister);
        criteria = AppUtils.getDefaultFilter();
        addReport(db, coId, "rpt_sales_register", rptTitle, 1, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_itemsold);
        criteria = AppUtils.buildProfitQuery(null);
        addReport(db, coId, "rpt_items_sold", rptTitle, 4, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_itemsold_details);
        criteria = AppUtils.buildSalesItemQuery(null);
        // This call goes through insertReport directly so it can pass showInDashboard false; every
        // addReport call uses true.
        insertReport(db, coId, "rpt_itemsold_details", rptTitle, 8, criteria, true, false, false, null);


        rptTitle = con.getString(R.string.data_rpt_customerprofitability);
        criteria = AppUtils.buildSalesSearchCriteria();
        addReport(db, coId, "rpt_customer_profitability", rptTitle, 3, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_monthlytaxreport);
        // The tax criteria is built against this database and company. coId is parsed with
        // Long.valueOf, so it must be numeric when non-empty; an empty id passes null.
        criteria = AppUtils.buildTaxReportQueryForDb(db, AppUtils.isNotEmpty(coId) ? Long.valueOf(coId) : null);
        addReport(db, coId, "rpt_tax_monthly", rptTitle, 2, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_iteminventory);
        criteria = AppUtils.buildInventoryQuery(null);
        // The returned id, whether new or reused, becomes the parent of the out-of-stock report
        // below.
        long rptId = addReport(db, coId, "rpt_item_inventory", rptTitle, 7, criteria, true, false, null);

        rptTitle = con.getString(R.string.data_rpt_iteminventory_outofstock);
        criteria = AppUtils.buildItemQuery(null);
        // The out-of-stock report has no name, is not system-defined, has the subreport flag set
        // and is linked to the inventory report through rptId.
        addReport(db, coId, null, rptTitle, 7, criteria, false, true, rptId);

        rptTitle = con.getString(R.string.data_rpt_purchaseregister);
        criteria = AppUtils.getDefaultBaseFolder();
        addReport(db, coId, "rpt_purchase_register", rptTitle, 9, criteria, true, false, null);


    }

    /**
     * Returns the _id of the first company with co_isdefault=1 as a string, or "" when no company
     * is marked default.
     */
    public static String getDefaultCompanyId(SQLiteDatabase db) {
        Cursor cc = db.rawQuery("select _id from company where co_isdefault=1", null);

        String coId = "";
        if (cc.moveToFirst()) {
            coId = AppUtils.getStringColumn(cc, "_id");
        }
        cc.close();
        return coId;

    }

    /**
     * Seeds status rows for each transaction category. addStatusIfMissing skips any entry that
     * matches an existing system row with the same company and type, so those entries are added
     * once. The two addStatus calls have no type and insert without a lookup, so each run adds
     * another negotiation row and another purchasing row. Estimate statuses also carry a
     * probability value from 0 for closed-lost to 100 for closed-won.
     */
    public static void addStatuses(Context con, SQLiteDatabase db, long coId) {

        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_estimate_closedlost), "estimate", 9, 0);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_estimate_closedwon), "estimate", 8, 100);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_estimate_proposal), "estimate", 7, 50);
        addStatus(con, db, coId, con.getString(R.string.data_statustype_estimate_negotiation), "estimate", 75);
        addStatus(con, db, coId, con.getString(R.string.data_statustype_estimate_purchasing), "estimate", 90);


        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_void), "invoice", 1, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_invoice_pendingpayment), "invoice", 4, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_invoice_partiallypaid), "invoice", 5, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_invoice_fullypaid), "invoice", 6, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_closed), "invoice", 2, null);


        // The lookup in addStatusIfMissing does not include the category. This type-1 row is
        // therefore found from the invoice block above and nothing is inserted. The same applies
        // to each later type-2 closed status.
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_void), "cashsale", 1, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_cash_pendingpayment), "cashsale", 11, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_cash_partiallypaid), "cashsale", 12, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_cash_fullypaid), "cashsale", 10, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_closed), "cashsale", 2, null);


        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_cancelled), "salesorder", 3, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_order_pendingbilling), "salesorder", 14, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_order_billed), "salesorder", 15, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_closed), "salesorder", 2, null);

        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_po_pendingpayment), "purchaseorder", 37, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_po_partiallypaid), "purchaseorder", 38, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_po_fullypaid), "purchaseorder", 39, null);

        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_bill_pendingpayment), "vendorbill", 28, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_bill_partiallypaid), "vendorbill", 29, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_bill_fullypaid), "vendorbill", 30, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_closed), "vendorbill", 2, null);

        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_payment_undeposited), "customerpayment", 16, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_payment_deposited), "customerpayment", 17, null);

        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_payment_deposited), "task", 18, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_inprogress), "task", 19, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.data_statustype_completed), "task", 20, null);

        //Project statuses
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_none), "project", 31, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_pending), "project", 32, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_awarded), "project", 33, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_notawarded), "project", 34, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_inprogress), "project", 35, null);
        addStatusIfMissing(con, db, coId, con.getString(R.string.proj_status_closed), "project", 36, null);
    }

    /**
     * The first statement resets interval, mindigits and digitfiller on the trannumbers rows of
     * coId. The prefixes that follow are set only for this company and only for the record types
     * listed. Other types, such as customerdeposit, get no prefix here.
     */
    public static void updateTranNumberPrefixes(Context con, SQLiteDatabase db, String coId, String langISO2) {
        // The company id is bound as a parameter here, while the prefix statements below put coId
        // directly into the SQL text.
        String sql = "UPDATE trannumbers SET interval=1, mindigits=3, digitfiller='0' WHERE company=?";
        db.execSQL(sql, new Object[] {coId});

        String[] rectypes = new String[]{
                "cashsale",
                "estimate",
                "customerpayment",
                "invoice",
                "salesorder",
                "purchaseorder",
                "itemreceipt",
                "vendorbill",
                "vendorpayment"
        };
        for (int i = 0; i < rectypes.length; i++) {
            String recType = rectypes[i];
            // The prefix is the label AppUtils.getTransactionLabel returns for the record type,
            // placed between single quotes in the statement text.
            sql = "UPDATE trannumbers SET prefix='" + AppUtils.getTransactionLabel(con, recType) + "' WHERE recordtype='" + recType + "' and company=" + coId + "";
            db.execSQL(sql);
        }
    }

    /**
     * Runs, in array order, each statement AppUtils.getTemplateSql returns for the emailtemplate
     * table and this company. A null array runs nothing.
     */
    public static void runEmailTemplateSql(Context con, SQLiteDatabase db, String coId) {
        String[] sql = AppUtils.getTemplateSql(con, db, "emailtemplate", coId);
        for (int i = 0; sql != null && i < sql.length; i++) {
            db.execSQL(sql[i]);
        }
    }

    /**
     * For each cf row, inserts a cac row linking it to coId and copying its position and inactive
     * flag. Subtype 7 is always applied; any other subtype is applied only when isSettingEnabled
     * is true. The default value is copied, trimmed, only when setDefVals is true.
     */
    public static void addCustomFieldApplications(SQLiteDatabase db, String coId, boolean setDefVals, boolean isSettingEnabled) {

        Cursor cco = db.rawQuery("select _id,isinactive,cf_position,cf_subtype,cf_defvalue  from cf", null);
        for (int i = 0; i < cco.getCount(); i++) {
            cco.moveToPosition(i);
            String custId = AppUtils.getStringColumn(cco, "_id");
            String ina = AppUtils.getStringColumn(cco, "isinactive");
            String defVal = AppUtils.getStringColumn(cco, "cf_defvalue");
            String pos = AppUtils.getStringColumn(cco, "cf_position");
            int subtype = AppUtils.getIntColumn(cco, "cf_subtype");

            // Only custom fields not yet applied to any company
            Cursor cpCheck = db.query("cac", new String[]{"_id"}, "cac_custfield=" + custId, null, null, null, null);
            // moveToFirst is false only when the query found no rows.
            if (!cpCheck.moveToFirst()) {
                ContentValues cp = new ContentValues();
                cp.put("cac_company", coId);
                cp.put("cac_custfield", custId);
                cp.put("cac_position", pos);
                cp.put("isinactive", ina);

                int isapplied;
                if (subtype == 7) {
                    isapplied = 1;
                } else {
                    AppUtils.booleanToInt(isSettingEnabled);
                    isapplied = isSettingEnabled ? 1 : 0;
                }
                cp.put("cac_isapplied", isapplied);

                // Without setDefVals, cac_defvalue is left out of the insert and takes the column
                // default.
                if (setDefVals) {
                    cp.put("cac_defvalue", AppUtils.trimOrEmpty(defVal));
                }
                stampRecord("cac", cp);
                db.insert("cac", null, cp);
            }
        }
    }

    /**
     * Upserts one company-scoped pref, keyed by key, group, company and reftype "company", with
     * p_ref and p_co both set to coId. It first updates a matching row and inserts only when none
     * matched. The result is true when the update changed a row or the insert returned a row id.
     * insert gives -1 on failure, which yields false.
     */
    public static boolean setCompanyPref(SQLiteDatabase db, String coId, String key, String value) {
        ContentValues cp = new ContentValues();
        cp.put("p_group", PrefGroup.companyGroup);
        cp.put("p_key", key);
        cp.put("p_value", value);
        cp.put("p_ref", coId);
        cp.put("p_reftype", "company");
        cp.put("p_co", coId);
        // For the where clause to parse, key must not contain a single quote and coId must be a
        // numeric id.
        String where = "p_key='" + key + "' and p_group='" + PrefGroup.companyGroup + "' and p_co=" + coId + " and p_reftype='company'";

        stampDates("prefs", cp, true);
        long ret = db.update("prefs", cp, where, null);
        if (ret == 0) {
            stampRecord("prefs", cp);
            ret = db.insert("prefs", null, cp);
        }

        return ret > 0 ? true : false;
    }

    /**
     * These three prefs are matched on p_group, p_key, p_reftype and p_ref, so each company keeps
     * its own rows. Each value is 7.
     */
    public static void addDefaultTermDays(Context con, SQLiteDatabase db, String coId) {
        // upsertPrefs reads these four columns from cp to build the match. p_key changes between
        // calls while the others stay the same, so one ContentValues serves all three rows.
        String[] fields = new String[]{"p_group", "p_key", "p_reftype", "p_ref"};

        ContentValues cp = new ContentValues();
        cp.put("p_group", PrefGroup.companyGroup);
        cp.put("p_key", "co_termdays_invoice");
        cp.put("p_value", 7);
        cp.put("p_ref", coId);
        cp.put("p_reftype", "company");
        cp.put("p_co", coId);

        // update is true, so an existing term-days pref for this company is overwritten with 7
        // rather than kept.
        upsertPrefs(db, cp, fields, true);

        cp.put("p_key", "co_termdays_order");
        // cp still holds the timestamps from the previous call; upsertPrefs stamps it again before
        // writing.
        upsertPrefs(db, cp, fields, true);

        cp.put("p_key", "co_termdays_estimate");
        upsertPrefs(db, cp, fields, true);
    }

    /**
     * Inserts a bare sequence row. No check is made for an existing row with the same company and
     * record type.
     */
    private static void addTranNumber(SQLiteDatabase db, String coId, String recType) {
        ContentValues p = new ContentValues();
        p.put("recordtype", recType);
        p.put("company", coId);
        stampRecord("trannumbers", p);
        db.insert("trannumbers", null, p);
    }

    // Removes the recent-records keys from the default preferences
    public static void clearRecentRecords(Context con) {
        // These keys live in the app's default SharedPreferences file, not in the prefs table used
        // by the other methods.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);

        Map<String, ?> spKeys = sp.getAll();
        Iterator it = spKeys.keySet().iterator();
        while (it.hasNext()) {
            String spkey = (String) it.next();
            // startsWith matches the size key and every key beginning with recentrec_idx_,
            // whatever follows the prefix.
            if (spkey.startsWith("recentrec_maxsize") ||
                    spkey.startsWith("recentrec_idx_")) {
                // Each matching key is removed with its own edit and a synchronous commit, so
                // there is one write per key.
                sp.edit().remove(spkey).commit();
            }
        }
    }

    /**
     * Inserts the company row from p and seeds all defaults for it inside one transaction, then
     * returns the new row id. If any step throws, endTransaction in the finally block rolls back
     * everything written here and the exception propagates, so the method returns only after every
     * step has succeeded. With completedSetup false, a co_firststeps pref of "true" is also
     * stored.
     */
    public static long createCompany(Context con, SQLiteDatabase db, ContentValues p, boolean completedSetup) {
        long coId = 0;
        try {

            db.beginTransaction();

            stampRecord("company", p);
            // insert returns -1 on failure rather than throwing, and the later steps would then
            // run with -1 as the id.
            coId = db.insert("company", null, p);

            if (!completedSetup) {
                // setCompanyPrefForId takes the long coId; later calls pass coId + "" to the
                // variants that take a String id.
                setCompanyPrefForId(db, coId, "co_firststeps", "true");
            }

            // setCompanyLocale must run before getCompanyLocale, which reads back the value it
            // stored. That value then drives the template language and the default taxes.
            setCompanyLocale(con, db, coId + "");

            String coLocale = getCompanyLocale(db, coId + "");
            // co_tpl_lang is stored only when a language code can be derived from the locale.
            String langISO2 = AppUtils.getLanguageCode(coLocale);
            if (AppUtils.isNotEmpty(langISO2)) {
                setCompanyPref(db, coId + "", "co_tpl_lang", langISO2);
            }

            Locale companyLocale = AppUtils.parseLocale(coLocale);
            // PrintTemplates.applyLocale is paired with PrintTemplates.setUsLocale in the finally
            // block, which runs whether or not the seeding steps succeed.
            PrintTemplates.applyLocale(con, companyLocale);

            addUncategorizedCategory(con, db, coId);
            addTotalsTemplates(con, db, coId + "");
            addDefaultTaxes(con, db, coId, coLocale);
            // addPriceLevels creates the base price level that getBasePriceLevelId looks up, for
            // example when addAnonymousCustomer is called after this method.
            addPriceLevels(con, db, coId);
            addStatuses(con, db, coId);
            addPaymentMethods(con, db, coId);
            // Sequence rows must exist before updateTranNumberPrefixes runs, because its UPDATE
            // statements change only rows already present.
            addTranNumberSequences(con, db, coId + "");
            updateTranNumberPrefixes(con, db, coId + "", langISO2);
            addPaymentTerms(con, db, coId + "");
            addDefaultTermDays(con, db, coId + "");
            addReports(con, db, coId + "");

            // For a new company, forUpdate false is passed through to
            // AppUtils.getTemplateSqlStatements.
            addEmailTemplates(con, db, coId + "", false);

            // Without this call, endTransaction would roll back every insert above.
            db.setTransactionSuccessful();
        } finally {

            PrintTemplates.setUsLocale(con);
            db.endTransaction();
        }

        return coId;
    }

    /**
     * Picks one or two default tax codes from string resources based on the country part of
     * coLocale, inserts them and stores them on the company row. Generic resources are loaded
     * first, and a matching country block replaces the names and rates it sets. Each block
     * compares a distinct two-letter code case-insensitively, so at most one block applies; an
     * unknown or empty country keeps the generic values.
     */
    public static void addDefaultTaxes(Context con, SQLiteDatabase db, long coId, String coLocale) {

        //Check to see which country tax to set as default
        String tax1Name = "", tax1Rate = "", tax2Name = "", tax2Rate = "";

        String first = "ar";
        String countryCode = AppUtils.parseLocale(coLocale).getCountry();

        tax1Name = con.getString(R.string.data_default_tax1code);
        tax2Name = con.getString(R.string.data_default_tax2code);
        tax1Rate = con.getString(R.string.data_default_tax1rate);
        tax2Rate = con.getString(R.string.data_default_tax2rate);

        // dualTax decides whether a second tax code is inserted. It ends up true only for ar, ca,
        // my and in.
        boolean dualTax = first.equalsIgnoreCase(countryCode);

        if (first.equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_argentina);
            tax2Name = con.getString(R.string.data_default_tax2code_argentina);
            tax1Rate = con.getString(R.string.data_default_tax1rate_argentina);
            tax2Rate = con.getString(R.string.data_default_tax2rate_argentina);

            dualTax = true;
        }

        if ("au".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_australia);
            tax2Name = con.getString(R.string.data_default_tax2code_australia);
            tax1Rate = con.getString(R.string.data_default_tax1rate_australia);
            tax2Rate = con.getString(R.string.data_default_tax2rate_australia);

        }

        if ("at".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_austria);
            tax2Name = con.getString(R.string.data_default_tax2code_austria);
            tax1Rate = con.getString(R.string.data_default_tax1rate_austria);
            tax2Rate = con.getString(R.string.data_default_tax2rate_austria);

        }

        // compound is set only for ca. It makes co_tax_type 3 instead of 2, and it is the only
        // case that writes co_tax_2.
        boolean compound = false;
        if ("ca".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_canada);
            tax2Name = con.getString(R.string.data_default_tax2code_canada);
            tax1Rate = con.getString(R.string.data_default_tax1rate_canada);
            tax2Rate = con.getString(R.string.data_default_tax2rate_canada);
            dualTax = true;
            compound = true;
        }

        if ("fr".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_france);
            tax2Name = con.getString(R.string.data_default_tax2code_france);
            tax1Rate = con.getString(R.string.data_default_tax1rate_france);
            tax2Rate = con.getString(R.string.data_default_tax2rate_france);
        }

        if ("de".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_germany);
            tax2Name = con.getString(R.string.data_default_tax2code_germany);
            tax1Rate = con.getString(R.string.data_default_tax1rate_germany);
            tax2Rate = con.getString(R.string.data_default_tax2rate_germany);

        }

        if ("ie".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_ireland);
            tax2Name = con.getString(R.string.data_default_tax2code_ireland);
            tax1Rate = con.getString(R.string.data_default_tax1rate_ireland);
            tax2Rate = con.getString(R.string.data_default_tax2rate_ireland);

        }

        if ("it".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_italy);
            tax2Name = con.getString(R.string.data_default_tax2code_italy);
            tax1Rate = con.getString(R.string.data_default_tax1rate_italy);
            tax2Rate = con.getString(R.string.data_default_tax2rate_italy);

        }

        if ("mx".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_mexico);
            tax2Name = con.getString(R.string.data_default_tax2code_mexico);
            tax1Rate = con.getString(R.string.data_default_tax1rate_mexico);
            tax2Rate = con.getString(R.string.data_default_tax2rate_mexico);

        }

        if ("nz".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_newzealand);
            tax2Name = con.getString(R.string.data_default_tax2code_newzealand);
            tax1Rate = con.getString(R.string.data_default_tax1rate_newzealand);
            tax2Rate = con.getString(R.string.data_default_tax2rate_newzealand);

        }

        if ("sg".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_singapore);
            tax2Name = con.getString(R.string.data_default_tax2code_singapore);
            tax1Rate = con.getString(R.string.data_default_tax1rate_singapore);
            tax2Rate = con.getString(R.string.data_default_tax2rate_singapore);

        }

        if ("za".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_southafrica);
            tax2Name = con.getString(R.string.data_default_tax2code_southafrica);
            tax1Rate = con.getString(R.string.data_default_tax1rate_southafrica);
            tax2Rate = con.getString(R.string.data_default_tax2rate_southafrica);

        }

        if ("es".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_spain);
            tax2Name = con.getString(R.string.data_default_tax2code_spain);
            tax1Rate = con.getString(R.string.data_default_tax1rate_spain);
            tax2Rate = con.getString(R.string.data_default_tax2rate_spain);

        }

        if ("gb".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_uk);
            tax2Name = con.getString(R.string.data_default_tax2code_uk);
            tax1Rate = con.getString(R.string.data_default_tax1rate_uk);
            tax2Rate = con.getString(R.string.data_default_tax2rate_uk);

        }

        if ("ph".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_philippines);
            tax2Name = con.getString(R.string.data_default_tax2code_philippines);
            tax1Rate = con.getString(R.string.data_default_tax1rate_philippines);
            tax2Rate = con.getString(R.string.data_default_tax2rate_philippines);

        }

        if ("be".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_belgium);
            tax2Name = con.getString(R.string.data_default_tax2code_belgium);
            tax1Rate = con.getString(R.string.data_default_tax1rate_belgium);
            tax2Rate = con.getString(R.string.data_default_tax2rate_belgium);

        }

        if ("fi".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_finland);
            tax2Name = con.getString(R.string.data_default_tax2code_finland);
            tax1Rate = con.getString(R.string.data_default_tax1rate_finland);
            tax2Rate = con.getString(R.string.data_default_tax2rate_finland);

        }

        if ("gr".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_greece);
            tax2Name = con.getString(R.string.data_default_tax2code_greece);
            tax1Rate = con.getString(R.string.data_default_tax1rate_greece);
            tax2Rate = con.getString(R.string.data_default_tax2rate_greece);

        }

        if ("pt".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_portugal);
            tax2Name = con.getString(R.string.data_default_tax2code_portugal);
            tax1Rate = con.getString(R.string.data_default_tax1rate_portugal);
            tax2Rate = con.getString(R.string.data_default_tax2rate_portugal);

        }

        if ("my".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_malaysia);
            tax2Name = con.getString(R.string.data_default_tax2code_malaysia);
            tax1Rate = con.getString(R.string.data_default_tax1rate_malaysia);
            tax2Rate = con.getString(R.string.data_default_tax2rate_malaysia);
            dualTax = true;

        }


        if ("in".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_india);
            tax2Name = con.getString(R.string.data_default_tax2code_india);
            tax1Rate = con.getString(R.string.data_default_tax1rate_india);
            tax2Rate = con.getString(R.string.data_default_tax2rate_india);
            dualTax = true;

        }

        if ("id".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_indonesia);
            tax2Name = con.getString(R.string.data_default_tax2code_indonesia);
            tax1Rate = con.getString(R.string.data_default_tax1rate_indonesia);
            tax2Rate = con.getString(R.string.data_default_tax2rate_indonesia);

        }


        if ("th".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_thailand);
            tax2Name = con.getString(R.string.data_default_tax2code_thailand);
            tax1Rate = con.getString(R.string.data_default_tax1rate_thailand);
            tax2Rate = con.getString(R.string.data_default_tax2rate_thailand);

        }


        if ("jp".equalsIgnoreCase(countryCode)) {

            tax1Name = con.getString(R.string.data_default_tax1code_japan);
            con.getString(R.string.data_default_tax1rate_japan);
            tax1Rate = con.getString(R.string.data_default_tax1rate_japan);
            tax2Rate = con.getString(R.string.data_default_tax2rate_japan);

        }


        // The first tax code is always inserted, flagged istax1, and its id is stored as co_tax_1.
        long tax1Id = addTaxCode(db, coId, tax1Name, tax1Rate, true);

        long tax2Id = 0;
        // For ar, my and in, the second code is inserted, but compound is false, so its id is not
        // written to the company row.
        if (dualTax) {
            tax2Id = addTaxCode(db, coId, tax2Name, tax2Rate, false);
        }

        ContentValues p = new ContentValues();
        p.put("co_tax_type", compound ? 3 : 2);
        p.put("co_tax_1", tax1Id);
        if (compound) {
            p.put("co_tax_2", tax2Id);
        }
        stampDates("company", p, true);
        // Updates the company row by _id. stampDates with fromUpdate true only refreshes
        // lastupdated.
        db.update("company", p, "_id=" + coId, null);

    }

    /**
     * Inserts one taxcode row and returns its id, or -1 if the insert fails. istax1 and istax2 are
     * always opposite: tax1 true gives 1 and 0, false gives 0 and 1. The rate string is stored as
     * given.
     */
    private static long addTaxCode(SQLiteDatabase db, long coId, String name, String rate, boolean tax1) {
        ContentValues p = new ContentValues();
        p.put("taxcompany", coId);
        p.put("name", name);
        p.put("displayname", name);
        p.put("rate", rate);
        AppUtils.booleanToInt(tax1);
        p.put("istax1", tax1 ? 1 : 0);
        AppUtils.booleanToInt(tax1);
        p.put("istax2", tax1 ? 0 : 1);

        stampRecord("taxcode", p);

        long taxId = db.insert("taxcode", null, p);
        return taxId;
    }

    private static void addPayMethod(Context con, SQLiteDatabase db, long coId, String name, Integer payType) {
        ContentValues p = new ContentValues();
        p.put("paycompany", coId);
        p.put("name", name);
        // A null payType leaves both type and issystem out of the row.
        if (payType != null) {
            p.put("type", payType);
            p.put("issystem", 1);
        }
        stampRecord("paymethod", p);
        db.insert("paymethod", null, p);
    }

    /**
     * Inserts a status with no type and no issystem flag. No lookup is made first, so repeated
     * calls create duplicates.
     */
    private static void addStatus(Context con, SQLiteDatabase db, long coId, String statusName, String category, Integer probability) {
        insertStatus(con, db, coId, statusName, category, null, probability, null);
    }

    /**
     * Inserts a system status only when this company has no issystem=1 row with the same type.
     * Category and name are not part of the lookup, so two categories that share a type number
     * share one row.
     */
    public static void addStatusIfMissing(Context con, SQLiteDatabase db, long coId, String statusName, String category, Integer type, Integer probability) {
        // All three selection values are bound as strings; coId and type are turned into text by
        // concatenation.
        Cursor cc = db.query("status", new String[]{"_id"}, "statcompany=? and type=? and issystem=?", new String[]{"" + coId, "" + type, "1"}, null, null, null);
        if (!cc.moveToFirst()) {
            insertStatus(con, db, coId, statusName, category, type, probability, 1);
        }
        cc.close();
    }

    /**
     * Columns whose argument is null are left out, so the database default applies to them.
     */
    private static void insertStatus(Context con, SQLiteDatabase db, long coId, String statusName, String category, Integer type, Integer probability, Integer isSystem) {
        ContentValues p = new ContentValues();
        p.put("statcompany", coId);
        p.put("name", statusName);
        p.put("category", category);
        if (type != null) {
            p.put("type", type);
        }
        if (probability != null) {
            p.put("probability", probability);
        }
        if (isSystem != null) {
            p.put("issystem", isSystem);
        }
        stampRecord("status", p);
        db.insert("status", null, p);
    }

    /**
     * Inserts one sample customer for the company, priced at the base price level. If no base
     * level exists yet, custprice is stored as 0.
     */
    public static void addAnonymousCustomer(SQLiteDatabase db, long coId) {
        long locId = getBasePriceLevelId(db, coId);
        insertEntity(db, true, true, true, 1, "Anonymous Customer", "anonymous@mycompany.example",
                "5550100", "100 Sample Street", "Chicago", "IL", "United States", "60609", locId, coId);
    }

    private static void insertEntity(SQLiteDatabase db, boolean customer, boolean company, boolean taxable, int taxcode, String name,
                                     String email, String phone, String addr1, String city, String state, String country,
                                     String zip, long defPrice, long coId) {
        Date today = new Date();
        String creationDate = AppUtils.formatDate(today);

        ContentValues p = new ContentValues();
        p.put("entitycompany", coId);
        p.put("iscustomer", customer ? 1 : 0);
        p.put("entityid", name);
        p.put("entitytype", 0);
        p.put("email", email);
        p.put("phone", phone);
        p.put("iscompany", company ? 1 : 0);
        p.put("istaxable", taxable ? 1 : 0);
        p.put("taxcode", taxcode);
        p.put("custprice", defPrice);
        p.put("addr1", addr1);
        p.put("city", city);
        p.put("state", state);
        p.put("country", country);
        p.put("zip", zip);
        p.put("datecreated", creationDate);
        p.put("lastupdated", today.getTime());
        // p has no _id, so stampRecord replaces the formatted datecreated and the lastupdated put
        // above with the current time in milliseconds.
        stampRecord("entity", p);
        db.insert("entity", null, p);

    }

    /**
     * Inserts the two system price levels, both at pl_pct 0: a base level flagged pl_isbase and a
     * custom level flagged pl_iscustom. No existing rows are checked.
     */
    public static void addPriceLevels(Context con, SQLiteDatabase db, long coId) {
        ContentValues p = new ContentValues();
        p.put("pl_company", coId);
        p.put("pl_name", con.getString(R.string.data_default_pl_baseprice));
        p.put("pl_pct", 0);
        p.put("pl_desc", con.getString(R.string.data_default_pl_baseprice_desc));
        p.put("pl_isbase", 1);
        p.put("issystem", 1);
        stampRecord("pricelevel", p);
        db.insert("pricelevel", null, p);

        // clear is needed because the same ContentValues is reused. Without it, the second row
        // would also be flagged pl_isbase=1.
        p.clear();
        p.put("pl_company", coId);
        p.put("pl_name", con.getString(R.string.data_default_pl_customprice));
        p.put("pl_pct", 0);
        p.put("pl_desc", con.getString(R.string.data_default_pl_customprice_desc));
        p.put("pl_iscustom", 1);
        p.put("issystem", 1);
        stampRecord("pricelevel", p);
        db.insert("pricelevel", null, p);

    }

    /**
     * Inserts four sample items into category cat. The three type-1 items start with 10 on hand;
     * the type-2 service item gets no stock columns.
     */
    public static void addSampleItems(SQLiteDatabase db, long coId, long cat) {
        insertItem(db, 1, "DVD-R", "4.7 GB DVD-R", 20, "pc", true, 10, cat, coId);
        insertItem(db, 1, "CD-R", "80 minute 700 MB CD-R", 25, "pc", false, 10, cat, coId);
        insertItem(db, 1, "Cable - IDE", "18 inch IDE hard drive connector cable", 8.50, "pc", true, 10, cat, coId);
        insertItem(db, 2, "Hardware Repair (store)", "In-store hardware repair and/or service.", 50, "unit", true, 10, cat, coId);
    }

    /**
     * Called before every insert: sets lastupdated, and also datecreated when cp has no _id.
     */
    public static void stampRecord(String table, ContentValues cp) {
        stampDates(table, cp, false);
    }

    /**
     * Both timestamps are Date.getTime() values in epoch milliseconds. datecreated is written only
     * when cp has no _id (null or empty) and fromUpdate is false. lastupdated is written on every
     * call, replacing any value already in cp.
     */
    public static void stampDates(String table, ContentValues cp, boolean fromUpdate) {
        String recId = cp.getAsString("_id");
        Date today = new Date();
        if (AppUtils.isEmpty(recId) && !fromUpdate) {
            cp.put("datecreated", today.getTime());
        }
        cp.put("lastupdated", today.getTime());
    }

    private static void insertItem(SQLiteDatabase db, int itemType, String name, String desc, double price,
                                   String unit, boolean isTaxbale, int defQty, long catId, long coId) {
        ContentValues p = new ContentValues();
        p.put("itemid", name);
        p.put("itemcompany", coId);
        p.put("category", catId);
        p.put("description", desc);
        p.put("itemtype", itemType);
        p.put("retailprice", price);
        p.put("pricingunit", unit);
        p.put("istaxable", isTaxbale ? 1 : 0);
        // Only itemType 1 rows get onhand and availableqty set to defQty and committedqty set to
        // 0; other types leave these columns out.
        if (itemType == 1) {
            p.put("onhand", defQty);
            p.put("availableqty", defQty);
            p.put("committedqty", 0);
        }
        stampRecord("item", p);
        db.insert("item", null, p);
    }

    /**
     * Same upsert as setCompanyPref, but takes the company id as a long, which ContentValues
     * stores as a number rather than as text in p_ref and p_co.
     */
    public static boolean setCompanyPrefForId(SQLiteDatabase db, long coId, String key, String value) {
        ContentValues cp = new ContentValues();
        cp.put("p_group", PrefGroup.companyGroup);
        cp.put("p_key", key);
        cp.put("p_value", value);
        cp.put("p_ref", coId);
        cp.put("p_reftype", "company");
        cp.put("p_co", coId);
        String where = "p_key='" + key + "' and p_group='" + PrefGroup.companyGroup + "' and p_co=" + coId + " and p_reftype='company'";

        stampDates("prefs", cp, true);
        long ret = db.update("prefs", cp, where, null);
        if (ret == 0) {
            stampRecord("prefs", cp);
            ret = db.insert("prefs", null, cp);
        }

        return ret > 0 ? true : false;
    }

    /**
     * Returns co_locale for the company, or null when no row has that _id.
     */
    private static String getCompanyLocale(SQLiteDatabase db, String coId) {
        Cursor cc = db.query("company", new String[]{"co_locale"}, "_id=" + coId, null, null, null, null);
        String locale = null;
        if (cc.moveToFirst()) {
            locale = AppUtils.getStringColumn(cc, "co_locale");
        }
        cc.close();
        return locale;
    }

    /**
     * Returns the _id of every company row in query order. An empty table gives an empty list.
     */
    public static ArrayList<Long> getCompanyIds(SQLiteDatabase db) {
        ArrayList<Long> coIds = new ArrayList<Long>();
        Cursor cc = db.query("company", new String[]{"_id"}, null, null, null, null, null);
        for (int i = 0; i < cc.getCount(); i++) {
            cc.moveToPosition(i);
            long coId = AppUtils.getLongColumn(cc, "_id");
            coIds.add(coId);
        }
        cc.close();
        return coIds;
    }

    /**
     * Runs each statement from AppUtils.getTemplateSqlStatements in order, passing forUpdate
     * through; createCompany uses false. A null array runs nothing.
     */
    public static void addEmailTemplates(Context con, SQLiteDatabase db, String coId, boolean forUpdate) {
        String[] sql = AppUtils.getTemplateSqlStatements(con, db, "emailtemplate", coId, forUpdate);
        for (int i = 0; sql != null && i < sql.length; i++) {
            db.execSQL(sql[i]);
        }
    }

    /**
     * Shortcut to insertReport with showInDashboard true.
     */
    public static long addReport(SQLiteDatabase db, String coId, String name, String title, int rptType, String criteria, Boolean systemDefined, Boolean subReport, Long parentId) {
        return insertReport(db, coId, name, title, rptType, criteria, systemDefined, subReport, true, parentId);
    }

    /**
     * Returns the _id of an existing report with the same company and title, or inserts a new one
     * and returns its id. An empty or null coId is matched as the empty string, while the insert
     * stores coId as given. showInDashboard is unboxed, so it must not be null. systemDefined and
     * subReport may be null: a null systemDefined means not system, and a null subReport leaves
     * rpt_summarycount out.
     */
    public static long insertReport(SQLiteDatabase db, String coId, String name, String title, int rptType, String criteria, Boolean systemDefined, Boolean subReport, Boolean showInDashboard, Long parentId) {
        int rptIsSystem = (systemDefined != null && systemDefined.booleanValue()) ? 1 : 0;

        String rptCoId = "";

        rptCoId = AppUtils.isNotEmpty(coId) ? coId : "";

        // An existing report with the same company and title is reused
        Cursor cc = db.query("report", new String[]{"_id"}, "rpt_company=? and rpt_title=? ", new String[]{rptCoId, title}, null, null, null);
        long rptId = 0;
        if (cc.moveToFirst()) {
            rptId = AppUtils.getLongColumn(cc, "_id");
        }
        cc.close();

        if (rptId > 0) {
            return rptId;
        }

        ContentValues p = new ContentValues();
        p.put("rpt_company", coId);
        p.put("rpt_name", name);
        p.put("rpt_title", title);
        p.put("rpt_type", rptType);
        p.put("rpt_dboard", showInDashboard ? 1 : 0);
        // The subReport flag is stored in rpt_summarycount as 1 or 0.
        if (subReport != null) {
            int isDevToolReport = subReport.booleanValue() ? 1 : 0;
            AppUtils.booleanToInt(isDevToolReport != 0);
            p.put("rpt_summarycount", isDevToolReport);
        }

        if (parentId != null) {
            p.put("rpt_parent", parentId);
        }

        p.put("issystem", rptIsSystem);
        p.put("isp", true);
        p.put("rpt_criteria", criteria);
        stampRecord("report", p);
        // insert returns -1 on failure, and that value is returned to the caller.
        rptId = db.insert("report", null, p);

        return rptId;
    }

    /**
     * For every cf row, inserts a cac row for coId without checking whether one exists, so each
     * call adds a full set. Subtype 7 rows are always applied and also get a cat row with
     * ca_recordtype "company"; other subtypes follow isSettingEnabled.
     */
    public static void addCustomFieldsForCompany(SQLiteDatabase db, String coId, boolean setDefVals, boolean isSettingEnabled) {
        Cursor cco = db.rawQuery("select _id,isinactive,cf_position,cf_subtype,cf_defvalue  from cf", null);
        for (int i = 0; i < cco.getCount(); i++) {
            cco.moveToPosition(i);
            String custId = AppUtils.getStringColumn(cco, "_id");
            String ina = AppUtils.getStringColumn(cco, "isinactive");
            String defVal = AppUtils.getStringColumn(cco, "cf_defvalue");
            String pos = AppUtils.getStringColumn(cco, "cf_position");
            int subtype = AppUtils.getIntColumn(cco, "cf_subtype");
            boolean isCategory = subtype == 7;

            ContentValues cp = new ContentValues();
            cp.put("cac_company", coId);
            cp.put("cac_custfield", custId);
            cp.put("cac_position", pos);
            cp.put("isinactive", ina);

            // isApplied starts at 1, so subtype 7 fields stay applied even when isSettingEnabled
            // is false.
            int isApplied = 1;
            if (!isCategory) {
                AppUtils.booleanToInt(isSettingEnabled);
                isApplied = isSettingEnabled ? 1 : 0;
            }
            cp.put("cac_isapplied", isApplied);
            if (setDefVals) {

                cp.put("cac_defvalue", AppUtils.trimOrEmpty(defVal));
            }

            stampRecord("cac", cp);
            db.insert("cac", null, cp);

            if (isCategory) {
                // The ContentValues is cleared before building the cat row, so none of the cac
                // columns carry over into it.
                cp.clear();
                cp.put("ca_company", coId);
                cp.put("ca_custfield", custId);
                cp.put("ca_recordtype", "company");
                stampRecord("cat", cp);
                db.insert("cat", null, cp);
            }
        }
    }

    /**
     * This rewrites criteria on the system reports of one type across all companies. Type 3 gets
     * the sales search criteria and type 4 the profit query. Any other type is left unchanged.
     */
    public static void updateReportCriteria(SQLiteDatabase db, int rptType) {
        // Types 1 and 9 also get criteria here: the default filter and the default base folder.
        String criteria = null;
        switch (rptType) {
            case 1:
                criteria = AppUtils.getDefaultFilter();
                break;
            case 9:
                criteria = AppUtils.getDefaultBaseFolder();
                break;
            case 3:
                criteria = AppUtils.buildSalesSearchCriteria();
                break;
            case 4:
                criteria = AppUtils.buildProfitQuery(null);
                break;
            default:
        }
        // criteria stays null for any type not listed, and then no update runs.
        if (criteria != null) {
            ContentValues p = new ContentValues();
            p.put("rpt_criteria", criteria);
            // The where clause has no company filter, so the system reports of that type are
            // rewritten for every company.
            String where = "rpt_type=" + rptType + " and issystem=1";
            stampDates("report", p, true);
            db.update("report", p, where, null);

        }
    }

}
