/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, under one fixed file
 * name at schema version 101. A new database goes through onCreate, which builds every table and
 * seeds a default company, an anonymous customer, sample items and a dbversion row. An older
 * database goes through onUpgrade, which picks a starting step from the old version and runs each
 * later step in order. Each step stamps 101 into dbversion, then adds tables and columns, rewrites
 * existing rows and seeds statuses, reports, numbering and preferences. Wrapped ALTERs tolerate
 * columns that already exist, while unwrapped statements let an exception abort the whole upgrade.
 */
package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Package-private open helper. Callers get connections through openDatabaseFile or
 * openDatabaseByName, and both return this helper's writable database.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set by the constructor and read by most steps. They use it for getString, for default shared
     * preferences, and for getApplicationContext cast to MyApplication, so that cast needs the
     * application object to be a MyApplication.
     */
    Context context = null;

    /**
     * The dbname argument is not passed on. The file is always "mobilebizpro" at version 101, so
     * SQLiteOpenHelper calls onCreate when that file has no schema yet and onUpgrade when its
     * stored version is below 101. The null factory keeps the default cursor factory.
     */
    DatabaseHelper(Context context, String dbname) {
        super(context, "mobilebizpro", null, 101);
        this.context = context;
    }

    /**
     * Puts 1 into issystem and co_isdefault, so the seeded company is both the system and the
     * default company when CompanyDefaults.createCompany writes it. The returned id is turned into
     * a String by concatenating it with "". createSchema both parses that text with Long.valueOf
     * and stores it in shared preferences.
     */
    private String createDefaultCompany(SQLiteDatabase db) {
        ContentValues vals = new ContentValues();
        Integer one = 1;
        vals.put("issystem", one);
        vals.put("co_isdefault", one);
        return "" + CompanyDefaults.createCompany(this.context, db, vals, true);
    }

    /**
     * Adds the applydiscb4tax transaction column, creates the table in PrefGroup.CREATE_CR and
     * gives the default company an uncategorized category. Because of default 0, every existing
     * transaction reads 0 in the new column. The ALTER and the CREATE_CR statement have no catch,
     * so if either fails the exception leaves the method and the upgrade stops there.
     */
    private void upgradeDiscountsBeforeTax(SQLiteDatabase mDb) {
        try {
            mDb.execSQL(PrefGroup.CREATE_ATTACHMENTS);
        } catch (Exception e4) {
            // this is already there
        }
        // Every step calls updateDbVersion first, so the dbversion row reads 101 as soon as any
        // step has started, even if a later statement in the step throws.
        updateDbVersion(mDb);

        mDb.execSQL("ALTER TABLE transactions ADD COLUMN applydiscb4tax integer default 0;");
        // Unlike the attachments create above, this statement has no catch, so any failure ends
        // the upgrade.
        mDb.execSQL(PrefGroup.CREATE_CR);
        // getDefaultCompanyId returns the id as text. Long.parseLong throws NumberFormatException
        // when that text is null or not a number, which ends the upgrade.
        String id = CompanyDefaults.getDefaultCompanyId(mDb);
        CompanyDefaults.addUncategorizedCategory(this.context, mDb, Long.parseLong(id));
    }

    /**
     * Adds the notes position column. The empty catch absorbs the error SQLite raises when the
     * column already exists, so running the step again changes nothing.
     */
    private void addNotesPosition(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN position integer;");
        } catch (Exception e) {
        }
    }

    /**
     * Runs the same statement as addNotesPosition. For old versions 1 to 3, upgradeFrom runs both
     * in a row, so here the ALTER meets the existing column and the catch swallows the error. For
     * old version 4 this is the only one of the two that runs, and it adds the column.
     */
    private void addNotesPositionFallback(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN position integer;");
        } catch (Exception e2) {
        }
    }

    /**
     * Creates the tasks table and seeds three system task statuses with types 18, 19 and 20 and
     * issystem 1. No statcompany is written because that column does not exist yet.
     * addCompanyIdColumns adds it later and sets it on every status row, these three included.
     */
    private void addDefaultTaskStatuses(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        mDb.execSQL(PrefGroup.CREATE_TASKS);

        mDb.execSQL("insert into status(name, category, type, issystem) values('Not Started', 'task', 18, 1) ");
        mDb.execSQL("insert into status(name, category, type, issystem) values('In Progress', 'task', 19, 1) ");
        mDb.execSQL("insert into status(name, category, type, issystem) values('Completed', 'task', 20, 1) ");

        ((MyApplication) this.context.getApplicationContext()).getDataManager().upgradeDates(mDb);
        PrintTemplates.migrateTemplates(this.context, false);
    }

    /**
     * Adds parent, subtype and issystem to category, inserts a system category named by the
     * localized data_uncategorized string with type 1 and subtype 1, and then assigns every item
     * to it. The three ALTERs have no catch, so a second run throws on the duplicate column.
     */
    private void addCategoryColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        mDb.execSQL("ALTER TABLE category ADD COLUMN parent integer;");
        mDb.execSQL("ALTER TABLE category ADD COLUMN subtype integer;");
        mDb.execSQL("ALTER TABLE category ADD COLUMN issystem integer default 0;");
        // The insert comes before the lookup so that the findCategoryId call below, given 1 and
        // null, has this row to return.
        mDb.execSQL("INSERT INTO category(" +
                "name, type, subtype, issystem" +
                ") values(" +
                "'" + context.getString(R.string.data_uncategorized) + "', 1, 1, 1" +
                ") ");
        Long id = ((MyApplication) context.getApplicationContext()).getDataManager().findCategoryId(mDb, 1, null);
        // findCategoryId returns a boxed Long here. When it is null the items keep their old
        // category values. Otherwise the update has no WHERE, so every item row points at the new
        // category whatever it held before.
        if (id != null) {
            mDb.execSQL("update item set category=" + id + ";");
        }
    }

    /**
     * Adds the signature columns and tranprocessed to transactions, makes sure the attachments
     * table exists, and then creates the default company through the data manager. Only the
     * signpath ALTER has a catch; the other four signature and processing ALTERs throw on a second
     * run.
     */
    private void addSignatureColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN signpath text;");
        } catch (Exception e3) {
        }
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN signdate text;");
        // SQLite gives the type name date NUMERIC affinity, so signedby stores numeric text as
        // numbers, while signdate and signtext have TEXT affinity.
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN signedby date;");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN signtext text;");

        // Because of default 0, tranprocessed reads 0 on every existing transaction.
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN tranprocessed integer default 0;");

        try {
            mDb.execSQL(PrefGroup.CREATE_ATTACHMENTS);
        } catch (Exception e4) {
            // this is already there
        }

        // Creates the default company only after the new columns exist. addPricingColumns and
        // later steps look up the default company's id. The id returned here is not used.
        initializeAppData(mDb);
    }

    /**
     * Brings in payment terms, price levels and employees, and the order of steps matters. The
     * prefs table must exist before addDefaultTerms writes into it, and co_id is read before the
     * price levels are seeded with it. The itemprice and custprice columns must exist before they
     * are filled with the base price level's id. Most statements have a catch so a partly finished
     * earlier run can be repeated; CREATE_EMPLOYEE does not.
     */
    private void addPricingColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);


        try {
            // prefs has to exist before addDefaultTerms below writes into it. The catch lets an
            // existing table pass.
            mDb.execSQL(PrefGroup.CREATE_PREFS);
        } catch (Exception e2) {
        }
        // Writes three term-day preferences of 7 for the default company, which addDefaultTerms
        // looks up again on its own.
        addDefaultTerms(mDb);
        // Read once and reused for seeding the price levels and for the base price lookup. If it
        // is null, getBasePriceLevelId's filter becomes pl_company=null, which matches nothing, so
        // it yields 0.
        String co_id = CompanyDefaults.getDefaultCompanyId(mDb);
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_locale text;");
        } catch (Exception e3) {
        }
        try {
            mDb.execSQL(PrefGroup.CREATE_TERMS);
        } catch (Exception e4) {
        }
        // Seeds payment terms, so the terms table is created just before this call. The null third
        // argument is passed as is.
        CompanyDefaults.addPaymentTerms(this.context, mDb, null);
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN terms integer;");
        } catch (Exception e5) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN termdays integer;");
        } catch (Exception e6) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN tranterms integer;");
        } catch (Exception e7) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantermdays integer;");
        } catch (Exception e8) {
        }

        try {
            mDb.execSQL(PrefGroup.CREATE_PRICELEVEL);
        } catch (Exception e9) {
        }

        // Both price levels are inserted through SQLiteDatabase.insert, which reports a failed
        // insert as -1 instead of throwing. This catch therefore only sees exceptions raised some
        // other way.
        try {
            addDefaultPriceLevels(mDb, co_id);
        } catch (Exception e10) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN custprice integer;");
        } catch (Exception e11) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN itemprice integer;");
        } catch (Exception e12) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN itempricepct real;");
        } catch (Exception e13) {
        }
        // Example: if the Base Price row got _id 1, every transaction line gets itemprice 1 with
        // itempricepct 0, and every entity gets custprice 1. When no base level is found the id is
        // 0, and 0 is written instead.
        long basepriceid = getBasePriceLevelId(mDb, co_id);
        updateTransactionLineItemPrice(mDb, basepriceid);
        updateCustomPrice(mDb, basepriceid);
        mDb.execSQL(PrefGroup.CREATE_EMPLOYEE);
        CompanyDefaults.addCustomFieldsForCompany(mDb, null, true, true);
    }

    /**
     * Extends transaction numbering, adds date-format and two-tax columns to company and
     * second-tax columns to transactions and lines, then seeds totals-template preferences. The
     * trannumbers columns are added before setTranNumberPrefixes because it writes interval,
     * mindigits, digitfiller and prefix. The five ALTERs on transactions and transactionlines have
     * no catch.
     */
    private void addTranNumberColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            // Because of default 0, override reads 0 on every existing numbering row.
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN override integer default 0;");
        } catch (Exception e4) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN digitfiller text;");
        } catch (Exception e5) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN mindigits text;");
        } catch (Exception e6) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN prefix text;");
        } catch (Exception e7) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN suffix text;");
        } catch (Exception e8) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN interval integer;");
        } catch (Exception e9) {
        }
        // Only numbering rows that already exist for these five record types get a prefix, because
        // setTranNumberPrefixes inserts nothing.
        setTranNumberPrefixes(mDb, new String[]{"cashsale", "estimate", "customerpayment", "invoice", "salesorder"});
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_df_long text;");
        } catch (Exception e10) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_df_medium text;");
        } catch (Exception e11) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_df_short text;");
        } catch (Exception e12) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_tax_type integer;");
        } catch (Exception e13) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_tax_1 integer;");
        } catch (Exception e14) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_tax_2 integer;");
        } catch (Exception e15) {
        }
        try {
            // Sets co_tax_type to 1 on every company row. Unlike the other catches in this step,
            // this one prints the stack trace.
            mDb.execSQL("UPDATE company SET co_tax_type=" + 1);
        } catch (Exception e16) {
            e16.printStackTrace();
        }
        // Must run after co_locale exists; addPricingColumns adds that column earlier in every
        // chain that reaches here.
        updateCompanyLocale(this.context, mDb);
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantaxtype real ");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantax2amt real ");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantax2rate real ");
        mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN tax2amt real;");
        mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN tax2rate real;");
        // Writes the totals-template preferences for the default company only. addTotalsTemplates
        // later writes the letter p set for every company.
        addDefaultTotalsTemplates(this.context, mDb);
        try {
            // Because of default 0, every existing email template reads 0 for et_ishtml.
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN et_ishtml integer default 0 ");
        } catch (Exception e17) {
        }
    }

    /**
     * Both ALTERs have no catch, so the step throws if payagent already exists. upgradeFrom runs
     * it at most once per upgrade.
     */
    private void addPaymentAgentColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN payagent integer;");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN payagentmsg text;");
    }

    /**
     * Turns a single-company database into one keyed by company. It adds a company column to each
     * data table and fills it with the default company's id. It moves legacy shared preferences
     * into per-company prefs rows and adds purchase-side data. Each UPDATE ... SET column=id has
     * no WHERE, so every existing row is given to the default company, and each such UPDATE must
     * follow its ALTER.
     */
    private void addCompanyIdColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN issystem integer default 0;");
        } catch (Exception e12) {
        }
        // Marks the default company as the system company. createDefaultReports and
        // addPaymentsRegisterReport later fetch a company through getSystemCompanyId.
        mDb.execSQL("UPDATE company SET issystem=1 WHERE co_isdefault=1;");
        mDb.execSQL("ALTER TABLE entity ADD COLUMN entitycompany integer;");
        mDb.execSQL("ALTER TABLE item ADD COLUMN itemcompany integer;");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN trancompany integer;");
        mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN linecompany integer;");
        // The id is text and is concatenated straight into each UPDATE below. With id 3, the first
        // one becomes UPDATE entity SET entitycompany=3.
        String id = CompanyDefaults.getDefaultCompanyId(mDb);
        mDb.execSQL("UPDATE entity SET entitycompany=" + id);
        mDb.execSQL("UPDATE item SET itemcompany=" + id);
        mDb.execSQL("UPDATE transactions SET trancompany=" + id);
        mDb.execSQL("UPDATE transactionlines SET linecompany=" + id);
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN t_co integer;");
        } catch (Exception e13) {
        }
        mDb.execSQL("UPDATE terms SET t_co=" + id);
        mDb.execSQL("ALTER TABLE taxcode ADD COLUMN taxcompany integer;");
        mDb.execSQL("UPDATE taxcode SET taxcompany=" + id);
        mDb.execSQL("ALTER TABLE taxcode ADD COLUMN istax1 integer;");
        mDb.execSQL("ALTER TABLE taxcode ADD COLUMN istax2 integer;");
        mDb.execSQL("ALTER TABLE paymethod ADD COLUMN paycompany integer;");
        mDb.execSQL("UPDATE paymethod SET paycompany=" + id);
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN pl_company integer;");
        } catch (Exception e14) {
        }
        mDb.execSQL("UPDATE pricelevel SET pl_company=" + id);
        // statcompany is filled for every status, including the task statuses that
        // addDefaultTaskStatuses seeded without a company.
        mDb.execSQL("ALTER TABLE status ADD COLUMN statcompany integer;");
        mDb.execSQL("UPDATE status SET statcompany=" + id);
        mDb.execSQL("ALTER TABLE category ADD COLUMN catcompany integer;");
        mDb.execSQL("UPDATE category SET catcompany=" + id);
        mDb.execSQL("ALTER TABLE notes ADD COLUMN notecompany integer;");
        mDb.execSQL("UPDATE notes SET notecompany=" + id);
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN company integer;");
        } catch (Exception e15) {
        }
        mDb.execSQL("UPDATE trannumbers SET company=" + id);
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN rpt_company integer;");
        } catch (Exception e16) {
        }
        mDb.execSQL("UPDATE report SET rpt_company=" + id);
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN et_company integer;");
        } catch (Exception e17) {
        }
        mDb.execSQL("UPDATE emailtemplate SET et_company=" + id + ";");
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN ca_company integer;");
        } catch (Exception e18) {
        }
        mDb.execSQL("UPDATE cat SET ca_company=" + id);
        // prefs already has p_co, which addDefaultTerms writes. This moves every prefs row to the
        // default company.
        mDb.execSQL("UPDATE prefs SET p_co=" + id);
        mDb.execSQL(PrefGroup.CREATE_RECENT);
        CompanyDefaults.clearRecentRecords(this.context);
        // Each migrate call copies a legacy key from default shared preferences, if present, into
        // the company preference named on the right, then removes the key. A second run therefore
        // finds nothing left to copy.
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        migrateBooleanPref(oldPrefs, mDb, id, "use_custom_trannos", "co_tranno_enabled");
        migrateBooleanPref(oldPrefs, mDb, id, "sign_enabled", "co_sign_enabled");
        migrateStringPref(oldPrefs, mDb, id, "sign_text", "co_sign_text");
        migrateStringPref(oldPrefs, mDb, id, "sign_scale_percentage", "co_sign_scale");
        migrateBooleanPref(oldPrefs, mDb, id, "inventory_unavailable", "co_inv_showavail");
        migrateBooleanPref(oldPrefs, mDb, id, "inventory_outofstock", "co_inv_showonhand");
        migrateBooleanPref(oldPrefs, mDb, id, "pdf_nolock", "co_doc_lock");
        migrateBooleanPref(oldPrefs, mDb, id, "print_filename_enable", "co_doc_customname");
        migrateStringPref(oldPrefs, mDb, id, "print_filename_sales", "co_doc_salename");
        migrateStringPref(oldPrefs, mDb, id, "print_filename_payment", "co_doc_paymentname");
        migrateBooleanPref(oldPrefs, mDb, id, "discount_beforetax", "co_discb4tax");
        migrateBooleanPref(oldPrefs, mDb, id, "notes_nodate", "co_notes_nodate");
        migrateBooleanPref(oldPrefs, mDb, id, "notes_afteremail", "co_notes_afteremail");
        migrateStringPref(oldPrefs, mDb, id, "lbl_estimate", "co_name_estimate");
        migrateStringPref(oldPrefs, mDb, id, "lbl_salesorder", "co_name_salesorder");
        migrateStringPref(oldPrefs, mDb, id, "lbl_cashsale", "co_name_cashsale");
        migrateStringPref(oldPrefs, mDb, id, "lbl_invoice", "co_name_invoice");
        migrateStringPref(oldPrefs, mDb, id, "lbl_custpayment", "co_name_payment");
        migrateStringPref(oldPrefs, mDb, id, "lbl_fmt_trandate", "co_fmt_date_tran");
        migrateStringPref(oldPrefs, mDb, id, "lbl_fmt_duedate", "co_fmt_date_due");
        migrateStringPref(oldPrefs, mDb, id, "lbl_fmt_otherdate", "co_fmt_date_other");
        // These three legacy label keys are dropped with no counterpart in prefs. commit writes
        // each removal synchronously.
        oldPrefs.edit().remove("lbl_paypartial").commit();
        oldPrefs.edit().remove("lbl_payfull").commit();
        oldPrefs.edit().remove("lbl_paypending").commit();
        // et_lang is filled just below for every template with the default company's language.
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN et_lang text;");
        } catch (Exception e19) {
        }
        // getCompanyLocale falls back to "en", so every email template and co_tpl_lang get a
        // non-empty language even when co_locale is unset.
        String lang = getCompanyLocale(mDb, id);
        mDb.execSQL("UPDATE emailtemplate SET et_lang='" + lang + "';");
        CompanyDefaults.setCompanyPref(mDb, id, "co_tpl_lang", lang);
        mDb.execSQL("ALTER TABLE item ADD COLUMN purchasedesc text;");
        mDb.execSQL("ALTER TABLE item ADD COLUMN poprice real;");
        mDb.execSQL(PrefGroup.CREATE_VENDORPRICE);

        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN iscustomer integer;");
        } catch (Exception e20) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN isvendor integer;");
        } catch (Exception e21) {
        }
        // With no WHERE, every existing entity becomes entitytype 0 with iscustomer 1, while
        // isvendor stays NULL.
        mDb.execSQL("UPDATE entity SET entitytype=0;");
        mDb.execSQL("UPDATE entity SET iscustomer=1;");
        // Only the itemreceipt numbering row is inserted. The prefix call below updates
        // purchaseorder and vendorbill rows only if they already exist.
        mDb.execSQL("INSERT INTO trannumbers(recordtype,company) VALUES ('itemreceipt'," + id + ") ");

        setTranNumberPrefixes(mDb, new String[]{"purchaseorder", "vendorbill", "itemreceipt"});

        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN linestatus integer;");
        } catch (Exception e22) {
        }

        // Seeds purchase order statuses 21 to 26 and vendor bill statuses 28 to 30 for the default
        // company. Later, updatePurchaseOrderStatuses in addTotalsTemplates marks types 24 to 26
        // deleted and renumbers 21 to 23 as 37 to 39.
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Pending Receipt', 'purchaseorder', 21, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Partially Received', 'purchaseorder', 22, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Partially Received/Pending Billing', 'purchaseorder', 23, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Partially Received/Fully Billed', 'purchaseorder', 24, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Pending Billing', 'purchaseorder', 25, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Fully Billed', 'purchaseorder', 26, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Pending Payment', 'vendorbill', 28, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Partially Paid', 'vendorbill', 29, 1) ");
        mDb.execSQL("insert into status(statcompany,name, category, type, issystem) values(" + id + ", 'Fully Paid', 'vendorbill', 30, 1) ");
    }

    /**
     * Adds the report set from CompanyDefaults.addReports for the company that getSystemCompanyId
     * returns.
     */
    private void createDefaultReports(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        String id = CompanyDefaults.getSystemCompanyId(mDb);
        CompanyDefaults.addReports(this.context, mDb, id);
    }

    /**
     * Adds the payments register report for the system company: type 6, built by
     * AppUtils.buildPaymentsQuery with no filter. It then updates report criteria with 3, and the
     * first time it runs for a preference store it sets co_firststeps to false.
     */
    private void addPaymentsRegisterReport(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        String companyid = CompanyDefaults.getSystemCompanyId(mDb);
        mDb.execSQL(PrefGroup.CREATE_REPORT);
        CompanyDefaults.addReport(mDb, companyid, "rpt_payments_register", this.context.getString(R.string.data_rpt_paymentsregister), 6, AppUtils.buildPaymentsQuery((String) null), true, null, null);
        CompanyDefaults.updateReportCriteria(mDb, 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // After the block runs, the guard key in default shared preferences is true, so later
        // calls skip the co_firststeps write.
        if (!prefs.getBoolean("update_v1.18.02", false)) {
            CompanyDefaults.setCompanyPref(mDb, companyid, "co_firststeps", "false");
            prefs.edit().putBoolean("update_v1.18.02", true).commit();
        }
    }

    /**
     * Adds external id tables and columns, the project table and its transaction link, the
     * memorize tables and an item picture URL column. Then, for every company, it seeds five
     * project statuses of types 32 to 36 and two inventory reports. The create statements have no
     * catch; the ALTERs do.
     */
    private void addExternalIdsAndProjectStatuses(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        mDb.execSQL(PrefGroup.CREATE_EXTERNAL_IDS);
        mDb.execSQL(PrefGroup.CREATE_EXTERNAL_TYPES);

        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN entityexternalid_2 text;");
        } catch (Exception e4) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN entityexternaltype text;");
        } catch (Exception e5) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN item_externalid text;");
        } catch (Exception e6) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN item_externalid_2 text;");
        } catch (Exception e7) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN item_externalid_type text;");
        } catch (Exception e8) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN statextid text;");
        } catch (Exception e9) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN statextid_2 text;");
        } catch (Exception e10) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN statexttype text;");
        } catch (Exception e11) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN tax_extid text;");
        } catch (Exception e12) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN tax_extid_2 text;");
        } catch (Exception e13) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN tax_exttype text;");
        } catch (Exception e14) {
        }
        mDb.execSQL(PrefGroup.CREATE_PROJECT);
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN tranproject integer;");
        } catch (Exception e15) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN rpt_summarycount integer;");
        } catch (Exception e16) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN tranmemorize integer default 0 ;");
        } catch (Exception e17) {
        }
        mDb.execSQL(PrefGroup.CREATE_MEMORIZE);
        mDb.execSQL(PrefGroup.CREATE_MEMORIZELOG);
        // Unlike the other catches in this step, this one prints its stack trace.
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN itempicurl text ;");
        } catch (Exception e18) {
            e18.printStackTrace();
        }
        // Works per company because, after addCompanyIdColumns, statuses and reports carry a
        // company id.
        Iterator it = CompanyDefaults.getCompanyIds(mDb).iterator();
        while (it.hasNext()) {
            Long companyid = (Long) it.next();
            // Each project status gets a localized name, the category string project and a type
            // from 32 to 36. The trailing null is passed through as is.
            CompanyDefaults.addStatusIfMissing(this.context, mDb, companyid.longValue(), this.context.getString(R.string.proj_status_pending), "project", Integer.valueOf(32), null);
            CompanyDefaults.addStatusIfMissing(this.context, mDb, companyid.longValue(), this.context.getString(R.string.proj_status_awarded), "project", Integer.valueOf(33), null);
            CompanyDefaults.addStatusIfMissing(this.context, mDb, companyid.longValue(), this.context.getString(R.string.proj_status_notawarded), "project", Integer.valueOf(34), null);
            CompanyDefaults.addStatusIfMissing(this.context, mDb, companyid.longValue(), this.context.getString(R.string.proj_status_inprogress), "project", Integer.valueOf(35), null);
            CompanyDefaults.addStatusIfMissing(this.context, mDb, companyid.longValue(), this.context.getString(R.string.proj_status_closed), "project", Integer.valueOf(36), null);

            // addReport returns the new inventory report's id. That id is the last argument of the
            // out-of-stock report, which ties the second report to the first. The two boolean
            // flags are true,false for the first call and false,true for the second.
            long outofstockid = CompanyDefaults.addReport(mDb, "" + companyid, "rpt_item_inventory", this.context.getString(R.string.data_rpt_iteminventory), 7, AppUtils.buildInventoryQuery((String) null), true, false, null);
            CompanyDefaults.addReport(mDb, "" + companyid, null, this.context.getString(R.string.data_rpt_iteminventory_outofstock), 7, AppUtils.buildItemQuery((String) null), false, true, outofstockid);
        }
    }

    /**
     * Adds an item sold details report of type 8, built by buildSalesItemQuery with no filter, to
     * every company through insertReport rather than addReport.
     */
    private void addItemSoldReports(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        Iterator it = CompanyDefaults.getCompanyIds(mDb).iterator();
        while (it.hasNext()) {
            Long companyid = (Long) it.next();
            CompanyDefaults.insertReport(mDb, "" + companyid, "rpt_itemsold_details", this.context.getString(R.string.data_rpt_itemsold_details), 8, AppUtils.buildSalesItemQuery((String) null), true, false, false, null);
        }
    }

    /**
     * Copies the linked transaction's entity onto each customer payment whose entity differs from
     * it, following linkid. Example: payment _id 40 with entity 5, linked to a transaction with
     * entity 9, ends up with entity 9. The inner join never selects payments whose entity already
     * matches or whose linkid points at no row.
     */
    private void fixPaymentEntities(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        String query;
        String tables;
        Cursor thecursor;

        try {
            // setTransactionSuccessful is reached only after the loop. If the query or an update
            // throws, the catch prints it and endTransaction in finally ends without committing
            // the changes. This transaction is nested inside the one SQLiteOpenHelper holds for
            // onUpgrade.
            mDb.beginTransaction();

            // The ? is bound to customerpayment; p is the payment row and t is the transaction it
            // links to.
            query = "p.trantype in (?) and p.entity!=t.entity";
            tables = "transactions p  inner join transactions t on t._id = p.linkid";
            thecursor = mDb.query(tables,
                    new String[]{"p._id as pay_id", "p.entity as pay_entity", "t.entity as tnx_entity"},
                    query,
                    new String[]{"customerpayment"},
                    null, null, null);
            // One ContentValues is reused and cleared for each row, so every update sets only
            // entity.
            ContentValues values = new ContentValues();
            for (int i = 0; i < thecursor.getCount(); i++) {
                thecursor.moveToPosition(i);
                String pid = AppUtils.getStringColumn(thecursor, "pay_id");
                String tid = AppUtils.getStringColumn(thecursor, "tnx_entity");

                values.clear();
                values.put("entity", tid);
                // The payment id is placed in the where clause, so each update touches exactly
                // that one transactions row.
                mDb.update("transactions", values, "_id=" + pid, null);
            }
            thecursor.close();
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Both columns default to 0, so every existing company and transaction reads 0 after the
     * ALTER. Both ALTERs have a catch, so the step can be repeated.
     */
    private void addTaxInclusiveColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_taxinc integer default 0;");
        } catch (Exception e) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantaxinc integer default 0;");
        } catch (Exception e2) {
        }
    }

    /**
     * Adds tax-code links on transactions and lines and a label on tax codes. Every ALTER has a
     * catch, so repeating the step changes nothing.
     */
    private void addTaxCodeColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN trantax2code integer;");
        } catch (Exception e3) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN taxcode integer;");
        } catch (Exception e4) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN tax2code integer;");
        } catch (Exception e5) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN tax_label text;");
        } catch (Exception e6) {
        }
    }

    /**
     * Copies each line's transaction type onto the line and makes sure the account table exists.
     * It adds seven bookkeeping columns to every data table, then normalises lastupdated and
     * datecreated on the tables in PrefGroup.SYNC_TABLES. Every statement has its own catch, so a
     * missing table or an existing column is skipped and the step can be repeated.
     */
    private void addAuditColumns(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN linetrantype text;");
        } catch (Exception e) {
        }
        try {
            // The correlated subquery finds each line's parent transaction; a line whose parent
            // does not exist gets NULL.
            mDb.execSQL(" UPDATE transactionlines SET linetrantype = (SELECT trantype FROM transactions WHERE transactions._id = transactionlines.parent);");
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Created before the ALTERs on account below, which would all fail on a missing table.
        try {
            mDb.execSQL(PrefGroup.CREATE_ACCOUNT);
        } catch (Exception e) {
        }


        // From here on, each table gets cby, uby, a per-table _sid column, del, delf, isp and uc
        // in that order. ADD COLUMN applies the default to existing rows, so del and delf read 0
        // and isp reads 1 on every old row, while the other four start NULL. Catch names such as
        // e13 and e24 repeat without conflict, because each catch parameter is scoped to its own
        // block.
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN cby text;");
        } catch (Exception e3) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN uby text;");
        } catch (Exception e4) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN act_sid integer;");
        } catch (Exception e5) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN del integer default 0;");
        } catch (Exception e6) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN delf integer default 0;");
        } catch (Exception e7) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN isp integer default 1;");
        } catch (Exception e8) {
        }
        try {
            mDb.execSQL("ALTER TABLE account ADD COLUMN uc text;");
        } catch (Exception e9) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN uby text;");
        } catch (Exception e10) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN cby text;");
        } catch (Exception e11) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN at_sid integer;");
        } catch (Exception e12) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN del integer default 0;");
        } catch (Exception e13) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN delf integer default 0;");
        } catch (Exception e13) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN isp integer default 1;");
        } catch (Exception e14) {
        }
        try {
            mDb.execSQL("ALTER TABLE attachments ADD COLUMN uc text;");
        } catch (Exception e15) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN cby text;");
        } catch (Exception e16) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN uby text;");
        } catch (Exception e17) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN cat_sid integer;");
        } catch (Exception e18) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN del integer default 0;");
        } catch (Exception e19) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN delf integer default 0;");
        } catch (Exception e20) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN isp integer default 1;");
        } catch (Exception e21) {
        }
        try {
            mDb.execSQL("ALTER TABLE category ADD COLUMN uc text;");
        } catch (Exception e22) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN cby text;");
        } catch (Exception e23) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN uby text;");
        } catch (Exception e24) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN co_sid integer;");
        } catch (Exception e24) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN del integer default 0;");
        } catch (Exception e25) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN delf integer default 0;");
        } catch (Exception e26) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN isp integer default 1;");
        } catch (Exception e27) {
        }
        try {
            mDb.execSQL("ALTER TABLE company ADD COLUMN uc text;");
        } catch (Exception e28) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN cby text;");
        } catch (Exception e29) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN uby text;");
        } catch (Exception e30) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN ca_sid integer;");
        } catch (Exception e31) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN del integer default 0;");
        } catch (Exception e32) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN delf integer default 0;");
        } catch (Exception e33) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN isp integer default 1;");
        } catch (Exception e34) {
        }
        try {
            mDb.execSQL("ALTER TABLE cat ADD COLUMN uc text;");
        } catch (Exception e35) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN cby text;");
        } catch (Exception e36) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN uby text;");
        } catch (Exception e37) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN cac_sid integer;");
        } catch (Exception e38) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN del integer default 0;");
        } catch (Exception e39) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN delf integer default 0;");
        } catch (Exception e40) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN isp integer default 1;");
        } catch (Exception e41) {
        }
        try {
            mDb.execSQL("ALTER TABLE cac ADD COLUMN uc text;");
        } catch (Exception e42) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN cby text;");
        } catch (Exception e43) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN uby text;");
        } catch (Exception e44) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN cf_sid integer;");
        } catch (Exception e45) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN del integer default 0;");
        } catch (Exception e46) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN delf integer default 0;");
        } catch (Exception e47) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN isp integer default 1;");
        } catch (Exception e48) {
        }
        try {
            mDb.execSQL("ALTER TABLE cf ADD COLUMN uc text;");
        } catch (Exception e49) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN cby text;");
        } catch (Exception e50) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN uby text;");
        } catch (Exception e51) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN cr_sid integer;");
        } catch (Exception e52) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN del integer default 0;");
        } catch (Exception e53) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN delf integer default 0;");
        } catch (Exception e54) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN isp integer default 1;");
        } catch (Exception e55) {
        }
        try {
            mDb.execSQL("ALTER TABLE cr ADD COLUMN uc text;");
        } catch (Exception e56) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN cby text;");
        } catch (Exception e57) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN uby text;");
        } catch (Exception e58) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN et_sid integer;");
        } catch (Exception e59) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN del integer default 0;");
        } catch (Exception e60) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN delf integer default 0;");
        } catch (Exception e60) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN isp integer default 1;");
        } catch (Exception e61) {
        }
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN uc text;");
        } catch (Exception e62) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN cby text;");
        } catch (Exception e63) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN uby text;");
        } catch (Exception e64) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN emp_sid integer;");
        } catch (Exception e65) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN del integer default 0;");
        } catch (Exception e66) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN delf integer default 0;");
        } catch (Exception e67) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN isp integer default 1;");
        } catch (Exception e68) {
        }
        try {
            mDb.execSQL("ALTER TABLE employee ADD COLUMN uc text;");
        } catch (Exception e69) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN cby text;");
        } catch (Exception e70) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN uby text;");
        } catch (Exception e71) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN entity_sid integer;");
        } catch (Exception e72) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN del integer default 0;");
        } catch (Exception e73) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN delf integer default 0;");
        } catch (Exception e73) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN isp integer default 1;");
        } catch (Exception e74) {
        }
        try {
            mDb.execSQL("ALTER TABLE entity ADD COLUMN uc text;");
        } catch (Exception e75) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN cby text;");
        } catch (Exception e76) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN uby text;");
        } catch (Exception e77) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN item_sid integer;");
        } catch (Exception e78) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN del integer default 0;");
        } catch (Exception e79) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN delf integer default 0;");
        } catch (Exception e79) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN isp integer default 1;");
        } catch (Exception e80) {
        }
        try {
            mDb.execSQL("ALTER TABLE item ADD COLUMN uc text;");
        } catch (Exception e81) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN cby text;");
        } catch (Exception e82) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN uby text;");
        } catch (Exception e83) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN mem_sid integer;");
        } catch (Exception e84) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN del integer default 0;");
        } catch (Exception e85) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN delf integer default 0;");
        } catch (Exception e85) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN isp integer default 1;");
        } catch (Exception e86) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorize ADD COLUMN uc text;");
        } catch (Exception e87) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN cby text;");
        } catch (Exception e88) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN uby text;");
        } catch (Exception e89) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN meml_sid integer;");
        } catch (Exception e90) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN del integer default 0;");
        } catch (Exception e91) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN delf integer default 0;");
        } catch (Exception e91) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN isp integer default 1;");
        } catch (Exception e92) {
        }
        try {
            mDb.execSQL("ALTER TABLE memorizelog ADD COLUMN uc text;");
        } catch (Exception e93) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN cby text;");
        } catch (Exception e94) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN uby text;");
        } catch (Exception e95) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN note_sid integer;");
        } catch (Exception e96) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN del integer default 0;");
        } catch (Exception e97) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN delf integer default 0;");
        } catch (Exception e97) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN isp integer default 1;");
        } catch (Exception e98) {
        }
        try {
            mDb.execSQL("ALTER TABLE notes ADD COLUMN uc text;");
        } catch (Exception e99) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN cby text;");
        } catch (Exception e100) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN uby text;");
        } catch (Exception e101) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN tranno_sid integer;");
        } catch (Exception e102) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN del integer default 0;");
        } catch (Exception e103) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN delf integer default 0;");
        } catch (Exception e103) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN isp integer default 1;");
        } catch (Exception e104) {
        }
        try {
            mDb.execSQL("ALTER TABLE trannumbers ADD COLUMN uc text;");
        } catch (Exception e105) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN cby text;");
        } catch (Exception e106) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN uby text;");
        } catch (Exception e107) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN pay_sid integer;");
        } catch (Exception e108) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN del integer default 0;");
        } catch (Exception e109) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN delf integer default 0;");
        } catch (Exception e109) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN isp integer default 1;");
        } catch (Exception e110) {
        }
        try {
            mDb.execSQL("ALTER TABLE paymethod ADD COLUMN uc text;");
        } catch (Exception e111) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN cby text;");
        } catch (Exception e112) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN uby text;");
        } catch (Exception e113) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN p_sid integer;");
        } catch (Exception e114) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN del integer default 0;");
        } catch (Exception e115) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN delf integer default 0;");
        } catch (Exception e115) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN isp integer default 1;");
        } catch (Exception e116) {
        }
        try {
            mDb.execSQL("ALTER TABLE prefs ADD COLUMN uc text;");
        } catch (Exception e117) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN cby text;");
        } catch (Exception e118) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN uby text;");
        } catch (Exception e119) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN pl_sid integer;");
        } catch (Exception e120) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN del integer default 0;");
        } catch (Exception e121) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN delf integer default 0;");
        } catch (Exception e121) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN isp integer default 1;");
        } catch (Exception e122) {
        }
        try {
            mDb.execSQL("ALTER TABLE pricelevel ADD COLUMN uc text;");
        } catch (Exception e123) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN cby text;");
        } catch (Exception e124) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN uby text;");
        } catch (Exception e125) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN pr_sid integer;");
        } catch (Exception e126) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN del integer default 0;");
        } catch (Exception e127) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN delf integer default 0;");
        } catch (Exception e127) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN isp integer default 1;");
        } catch (Exception e128) {
        }
        try {
            mDb.execSQL("ALTER TABLE project ADD COLUMN uc text;");
        } catch (Exception e129) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN cby text;");
        } catch (Exception e130) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN uby text;");
        } catch (Exception e131) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN rpt_sid integer;");
        } catch (Exception e132) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN del integer default 0;");
        } catch (Exception e133) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN delf integer default 0;");
        } catch (Exception e133) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN isp integer default 1;");
        } catch (Exception e134) {
        }
        try {
            mDb.execSQL("ALTER TABLE report ADD COLUMN uc text;");
        } catch (Exception e135) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN cby text;");
        } catch (Exception e136) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN uby text;");
        } catch (Exception e137) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN stat_sid integer;");
        } catch (Exception e138) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN del integer default 0;");
        } catch (Exception e139) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN delf integer default 0;");
        } catch (Exception e139) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN isp integer default 1;");
        } catch (Exception e140) {
        }
        try {
            mDb.execSQL("ALTER TABLE status ADD COLUMN uc text;");
        } catch (Exception e141) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN cby text;");
        } catch (Exception e142) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN uby text;");
        } catch (Exception e143) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN t_sid integer;");
        } catch (Exception e144) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN del integer default 0;");
        } catch (Exception e145) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN delf integer default 0;");
        } catch (Exception e145) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN isp integer default 1;");
        } catch (Exception e146) {
        }
        try {
            mDb.execSQL("ALTER TABLE tasks ADD COLUMN uc text;");
        } catch (Exception e147) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN cby text;");
        } catch (Exception e148) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN uby text;");
        } catch (Exception e149) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN tax_sid integer;");
        } catch (Exception e150) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN del integer default 0;");
        } catch (Exception e151) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN delf integer default 0;");
        } catch (Exception e151) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN isp integer default 1;");
        } catch (Exception e152) {
        }
        try {
            mDb.execSQL("ALTER TABLE taxcode ADD COLUMN uc text;");
        } catch (Exception e153) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN cby text;");
        } catch (Exception e154) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN uby text;");
        } catch (Exception e155) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN t_sid integer;");
        } catch (Exception e156) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN del integer default 0;");
        } catch (Exception e157) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN delf integer default 0;");
        } catch (Exception e157) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN isp integer default 1;");
        } catch (Exception e158) {
        }
        try {
            mDb.execSQL("ALTER TABLE terms ADD COLUMN uc text;");
        } catch (Exception e159) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN cby text;");
        } catch (Exception e160) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN uby text;");
        } catch (Exception e161) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN tran_sid integer;");
        } catch (Exception e162) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN del integer default 0;");
        } catch (Exception e163) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN delf integer default 0;");
        } catch (Exception e163) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN isp integer default 1;");
        } catch (Exception e164) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactions ADD COLUMN uc text;");
        } catch (Exception e165) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN cby text;");
        } catch (Exception e166) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN uby text;");
        } catch (Exception e167) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN line_sid integer;");
        } catch (Exception e168) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN del integer default 0;");
        } catch (Exception e169) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN delf integer default 0;");
        } catch (Exception e169) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN isp integer default 1;");
        } catch (Exception e170) {
        }
        try {
            mDb.execSQL("ALTER TABLE transactionlines ADD COLUMN uc text;");
        } catch (Exception e171) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN cby text;");
        } catch (Exception e172) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN uby text;");
        } catch (Exception e173) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN vp_sid integer;");
        } catch (Exception e174) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN del integer default 0;");
        } catch (Exception e175) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN delf integer default 0;");
        } catch (Exception e175) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN isp integer default 1;");
        } catch (Exception e176) {
        }
        try {
            mDb.execSQL("ALTER TABLE vendorprice ADD COLUMN uc text;");
        } catch (Exception e177) {
        }

        // Taken once, so every row rewritten in every table gets the same millisecond timestamp.
        long ts = System.currentTimeMillis();
        String[] tables = PrefGroup.SYNC_TABLES;
        // PrefGroup.SYNC_TABLES decides which tables are normalised. Each table gets three
        // statements, each with its own catch, so an error on one table does not stop the rest.
        for (String table : tables) {
            // fix data where updated columns was TEXT
            String actualfix = " update " + table + " set lastupdated=(strftime('%s', lastupdated)*1000), datecreated=(strftime('%s', datecreated)*1000) " +
                    " where (strftime('%s', lastupdated)*1000)>0 ";
            // strftime('%s', x) turns date text that SQLite can parse into seconds since the
            // epoch, and *1000 makes that milliseconds. The WHERE keeps rows where that product is
            // positive; rows where strftime gives NULL fail it and stay as they are. datecreated
            // is converted in the same statement, gated only by the lastupdated test.
            try {
                mDb.execSQL(actualfix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fix any remaining bad data with the current time
            actualfix = " update " + table + " set lastupdated=" + ts + ", datecreated=" + ts +
                    " where abs(lastupdated) != lastupdated ";
            // Picks up what the first pass left. abs of a negative number differs from it, and abs
            // of non-numeric text is 0.0, which does not equal the text, so both kinds of row get
            // ts. NULL values are not matched, because the comparison yields NULL.
            try {
                mDb.execSQL(actualfix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sets isp to 1 on every row of the table, including rows the new default had already
            // filled.
            try {
                mDb.execSQL("UPDATE " + table + " SET isp=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs last and has a catch, so a repeat run leaves the existing column alone. Because of
        // default 0, existing templates read 0.
        try {
            mDb.execSQL("ALTER TABLE emailtemplate ADD COLUMN issystem integer default 0;");
        } catch (Exception e91) {
        }
    }

    /**
     * For every company it makes sure a vendorpayment numbering row exists, retires and renumbers
     * purchase order statuses, and adds a purchase order email template. It also writes the letter
     * p totals-template preferences and adds a purchase register report of type 9. All of this
     * sits in one try with an empty catch, so an exception for one company also skips every
     * company after it.
     */
    private void addTotalsTemplates(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        try {
            Iterator it = CompanyDefaults.getCompanyIds(mDb).iterator();
            while (it.hasNext()) {
                Long co_id = (Long) it.next();
                // This guard keeps a rerun from adding a second vendorpayment row for the same
                // company.
                if (!hasVendorPaymentNumber(mDb, co_id)) {
                    mDb.execSQL("INSERT INTO trannumbers(" +
                            "recordtype,company" +
                            ") VALUES (" +
                            "'vendorpayment'," + co_id +
                            ") ");
                    // setTranNumberPrefixes has no company filter, so this resets interval,
                    // mindigits and digitfiller on every trannumbers row of every company, then
                    // sets the vendorpayment prefix.
                    setTranNumberPrefixes(mDb, new String[]{"vendorpayment"});
                }

                updatePurchaseOrderStatuses(mDb, co_id);
                addPurchaseOrderEmailTemplate(mDb, co_id);

                // Only the letter p suffix is handled here, but for every company. Each total row
                // gets four keys: label, value placeholder, show flag and show-when-not-zero flag.
                // They are written through the private setCompanyPref, which updates an existing
                // row or inserts one, so a rerun overwrites the values.
                String letter = "p";
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_subtotal_" + letter, this.context.getString(R.string.data_totals_label_subtotal));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_subtotal_" + letter, "{TNX.GROSS}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_subtotal_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_subtotal_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_discount_" + letter, this.context.getString(R.string.data_totals_label_discount));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_discount_" + letter, "{TNX.DISCOUNT}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_discount_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_discount_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_shipping_" + letter, this.context.getString(R.string.data_totals_label_shipping));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_shipping_" + letter, "{TNX.SHIPPING}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_shipping_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_shipping_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_taxes_" + letter, this.context.getString(R.string.data_totals_label_taxes));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_taxes_" + letter, "{TNX.TAX}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_taxes_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_taxes_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_tax1_" + letter, this.context.getString(R.string.data_totals_label_tax1));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_tax1_" + letter, "{TNX.TAX}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_tax1_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_tax1_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_tax2_" + letter, this.context.getString(R.string.data_totals_label_tax2));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_tax2_" + letter, "{TNX.TAX2}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_tax2_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_tax2_" + letter, "0");
                // The total row's label and value carry <b> tags; the other rows are plain text.
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_total_" + letter, "<b>" + this.context.getString(R.string.data_totals_label_total) + "</b>");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_total_" + letter, "<b>{TNX.TOTAL}</b>");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_total_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_total_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_payment_" + letter, this.context.getString(R.string.data_totals_label_lesspayment));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_payment_" + letter, "{TNX.PAID}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_payment_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_payment_" + letter, "0");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttllbl_balance_" + letter, this.context.getString(R.string.data_totals_label_balancedue));
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlval_balance_" + letter, "{TNX.BALANCE}");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshow_balance_" + letter, "1");
                setCompanyPref(mDb, co_id.longValue(), "tpl_ttlshownot0_balance_" + letter, "0");


                // Report key rpt_purchase_register with type 9. The two flags are true and false,
                // and there is no parent report.
                CompanyDefaults.addReport(mDb, "" + co_id, "rpt_purchase_register", this.context.getString(R.string.data_rpt_purchaseregister), 9, AppUtils.getDefaultBaseFolder(), true, false, null);
            }
        } catch (Exception e91) {
        }
    }

    /**
     * Runs only when upgrading from version 1. cfv is dropped first, so any rows in it are
     * discarded and CREATE_CFV starts from nothing; none of the other creates is preceded by a
     * drop. The two ALTERs have no catch, so an existing ispublic or shipaddress column makes the
     * step throw. Because of default 0, ispublic reads 0 on existing notes.
     */
    private void createAdditionalTables(SQLiteDatabase mDb) {
        updateDbVersion(mDb);

        mDb.execSQL("DROP TABLE IF EXISTS cfv;");

        mDb.execSQL(PrefGroup.CREATE_CFV);
        mDb.execSQL(PrefGroup.CREATE_CF);
        mDb.execSQL(PrefGroup.CREATE_CAT);
        mDb.execSQL(PrefGroup.CREATE_TRANNUMBERS);
        mDb.execSQL(PrefGroup.CREATE_EMAILTEMPLATE);
        mDb.execSQL(PrefGroup.CREATE_CAC);
        mDb.execSQL("ALTER TABLE notes ADD COLUMN ispublic integer default 0;");
        mDb.execSQL("ALTER TABLE transactions ADD COLUMN shipaddress text;");
    }

    /**
     * Hands creation of the default company to the application's data manager, using the upgrade's
     * own handle. On the onCreate path, createDefaultCompany calls CompanyDefaults.createCompany
     * directly instead.
     */
    private String initializeAppData(SQLiteDatabase mDb) {
        return ((MyApplication) this.context.getApplicationContext()).getDataManager().createDefaultCompany(mDb);
    }

    /**
     * Keeps versionno in the dbversion table at 101, separate from the version SQLiteOpenHelper
     * stores itself. If the update throws, for example because the table does not exist, the table
     * is created and one row is inserted; if that also fails, the error is dropped. A table that
     * exists but is empty gets no row here, because an update of zero rows raises nothing.
     */
    private void updateDbVersion(SQLiteDatabase mDb) {
        try {
            mDb.execSQL("update dbversion set versionno=" + 101 + ";");
        } catch (Exception e) {
            try {
                mDb.execSQL(PrefGroup.CREATE_DBVERSION);
                mDb.execSQL("insert into dbversion(versionno) values(" + 101 + ")");
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Both open methods ignore their argument and return this helper's writable connection to
     * mobilebizpro. The first such call creates or upgrades the database as needed.
     */
    public SQLiteDatabase openDatabaseFile(File file) {
        return getWritableDatabase();
    }

    /**
     * Same as openDatabaseFile: the name is not used.
     */
    public SQLiteDatabase openDatabaseByName(String name) {
        return getWritableDatabase();
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the database has no schema.
     * After it returns, the helper records version 101, so onUpgrade does not run for a new
     * database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is between 1 and 100. newVersion is
     * always 101 and is not read; oldVersion alone chooses the first step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeFrom(db, oldVersion);
    }

    /**
     * First sets interval 1, mindigits 3 and digitfiller '0' on every trannumbers row, whatever
     * its type or company. Then, for each listed type, it sets the prefix to the label from
     * AppUtils.getTransactionLabel. Example: called with {"vendorpayment"}, every row gets the
     * three settings but only vendorpayment rows get a new prefix. A listed type with no row
     * changes nothing.
     */
    private void setTranNumberPrefixes(SQLiteDatabase mDb, String[] types) {
        mDb.execSQL("UPDATE trannumbers " +
                "SET interval=1, mindigits=3, digitfiller='0' ");
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            mDb.execSQL("UPDATE trannumbers " +
                    "SET prefix='" + AppUtils.getTransactionLabel(this.context, type) + "' " +
                    "WHERE recordtype='" + type + "'");
        }
    }

    /**
     * Builds the full current schema in one pass, then seeds the default company, the logged-in
     * company preference, an anonymous customer, sample items under the company's category, and
     * the dbversion row. The seeding must follow the creates, because those calls write into the
     * tables created above.
     */
    private void createSchema(SQLiteDatabase db) {
        db.execSQL(PrefGroup.CREATE_COMPANY);
        db.execSQL(PrefGroup.CREATE_ENTITY);
        db.execSQL(PrefGroup.CREATE_ITEM);
        db.execSQL(PrefGroup.CREATE_TRANSACTIONS);
        db.execSQL(PrefGroup.CREATE_TRANSACTIONLINES);
        db.execSQL(PrefGroup.CREATE_TAXCODE);
        db.execSQL(PrefGroup.CREATE_REPORT);

        db.execSQL(PrefGroup.CREATE_PAYMETHOD);
        db.execSQL(PrefGroup.CREATE_MEMORIZE);
        db.execSQL(PrefGroup.CREATE_MEMORIZELOG);
        db.execSQL(PrefGroup.CREATE_STATUS);
        db.execSQL(PrefGroup.CREATE_NOTES);


        // dbversion is created together with the other tables; its single row is inserted at the
        // end of this method.
        db.execSQL(PrefGroup.CREATE_DBVERSION);
        db.execSQL(PrefGroup.CREATE_CATEGORY);
        db.execSQL(PrefGroup.CREATE_CAC);
        db.execSQL(PrefGroup.CREATE_EMAILTEMPLATE);
        db.execSQL(PrefGroup.CREATE_TRANNUMBERS);
        db.execSQL(PrefGroup.CREATE_RECENT);
        db.execSQL(PrefGroup.CREATE_CR);
        db.execSQL(PrefGroup.CREATE_TASKS);
        db.execSQL(PrefGroup.CREATE_ATTACHMENTS);
        db.execSQL(PrefGroup.CREATE_EMPLOYEE);
        db.execSQL(PrefGroup.CREATE_PRICELEVEL);
        db.execSQL(PrefGroup.CREATE_TERMS);
        db.execSQL(PrefGroup.CREATE_PREFS);
        db.execSQL(PrefGroup.CREATE_VENDORPRICE);
        db.execSQL(PrefGroup.CREATE_EXTERNAL_IDS);
        db.execSQL(PrefGroup.CREATE_EXTERNAL_TYPES);
        db.execSQL(PrefGroup.CREATE_PROJECT);
        db.execSQL(PrefGroup.CREATE_ACCOUNT);
        db.execSQL(PrefGroup.CREATE_CF);
        db.execSQL(PrefGroup.CREATE_CFV);
        db.execSQL(PrefGroup.CREATE_CAT);


        // createDefaultCompany returns the new id as text. That text is stored as the preference
        // value and is also turned into the numeric id below with Long.valueOf, which throws
        // NumberFormatException on text that is not a number.
        String id = createDefaultCompany(db);
        // The new company is the logged-in company the settings screens open (deleteCompany moves
        // it to the system company when the default company goes).
        PreferenceManager.getDefaultSharedPreferences(this.context).edit()
                .putString(com.obtanor.android.mobilebiz.synch.SyncPref.LOGGED_IN_COMPANY.getValue(), id).commit();
        CompanyDefaults.addAnonymousCustomer(db, Long.valueOf(id).longValue());
        // findCategoryId returns a Long, and assigning it to a long unboxes it, which throws
        // NullPointerException if the lookup returns null.
        long pid = ((MyApplication) this.context.getApplicationContext()).getDataManager().findCategoryId(db, 1, id);
        CompanyDefaults.addSampleItems(db, Long.valueOf(id).longValue(), pid);
        // Inserted last. updateDbVersion is not called on this path, so this is the only dbversion
        // row a new database gets.
        db.execSQL("insert into dbversion(versionno) values(" + 101 + ")");
    }

    /**
     * Reads co_locale for the given company id and reduces it to a language code with
     * AppUtils.getLanguageCode. When there is no company row, or the code comes back blank, it
     * returns "en". The id is placed into the where clause as text.
     */
    private String getCompanyLocale(SQLiteDatabase db, String companyid) {
        String result = null;
        Cursor thecursor = db.query("company", new String[]{"co_locale"}, "_id=" + companyid, null, null, null, null);
        if (thecursor.moveToFirst()) {
            result = AppUtils.getLanguageCode(AppUtils.getStringColumn(thecursor, "co_locale"));
        }
        if (!AppUtils.isNotBlank(result)) {
            return "en";
        }
        return result;
    }

    /**
     * Inserts two system price levels for the company, Base Price and Custom Price, each with
     * pl_pct 0 and pl_isbase 1. The same ContentValues is cleared and refilled for the second row,
     * and stampRecord is applied to each row before its insert. getBasePriceLevelId later selects
     * on pl_isbase=1.
     */
    private void addDefaultPriceLevels(SQLiteDatabase mDb, String coid) {
        ContentValues vals = new ContentValues();
        Integer zero = 0;
        Integer one = 1;
        vals.put("pl_company", coid);
        vals.put("pl_name", "Base Price");
        vals.put("pl_pct", zero);
        vals.put("pl_desc", "The price level for the item base price.");
        vals.put("pl_isbase", one);
        vals.put("issystem", one);
        CompanyDefaults.stampRecord("pricelevel", vals);
        mDb.insert("pricelevel", null, vals);

        vals.clear();
        vals.put("pl_company", coid);
        vals.put("pl_name", "Custom Price");
        vals.put("pl_pct", zero);
        vals.put("pl_desc", "If the item rate does not fall into any of the price levels, this one is used.");
        vals.put("pl_isbase", one);
        vals.put("issystem", one);
        CompanyDefaults.stampRecord("pricelevel", vals);
        mDb.insert("pricelevel", null, vals);
    }

    /**
     * Returns true when the company has at least one trannumbers row with recordtype
     * vendorpayment. The filter selects only such rows, so any first row gives true and an empty
     * result gives false.
     */
    private boolean hasVendorPaymentNumber(SQLiteDatabase db, Long co_id) {
        Cursor thecursor = db.query("trannumbers", new String[]{"recordtype"},
                "company=" + co_id + " and recordtype='vendorpayment'",
                null, null, null, null);
        if (thecursor.moveToFirst()) {
            return "vendorpayment".equals(AppUtils.getStringColumn(thecursor, "recordtype"));
        }
        return false;
    }

    /**
     * Points every entity, across all companies, at the given price level. addPricingColumns
     * passes the base level id.
     */
    private void updateCustomPrice(SQLiteDatabase mDb, long priceid) {
        mDb.execSQL("update entity set custprice=" + priceid);
    }

    /**
     * Writes term-day preferences of 7 for invoices, orders and estimates of the default company.
     * One ContentValues is reused, and only p_key changes between the three upsertPrefs calls, so
     * value, reference and company stay the same. The column list p_group, p_key, p_reftype and
     * the true flag go to CompanyDefaults.upsertPrefs as is.
     */
    private void addDefaultTerms(SQLiteDatabase mDb) {
        ContentValues values;
        String[] attribCols = new String[]{"p_group", "p_key", "p_reftype"};
        String co_id = CompanyDefaults.getDefaultCompanyId(mDb);
        values = new ContentValues();
        values.put("p_group", PrefGroup.COMPANY);
        values.put("p_key", "co_termdays_invoice");
        values.put("p_value", 7);
        values.put("p_ref", co_id);
        values.put("p_reftype", "company");
        values.put("p_co", co_id);
        CompanyDefaults.upsertPrefs(mDb, values, attribCols, true);
        values.put("p_key", "co_termdays_order");
        CompanyDefaults.upsertPrefs(mDb, values, attribCols, true);
        values.put("p_key", "co_termdays_estimate");
        CompanyDefaults.upsertPrefs(mDb, values, attribCols, true);
    }

    /**
     * Returns the _id of the first pricelevel row for the company with pl_isbase=1, or 0 when
     * there is none. The company id is text placed into the filter.
     */
    private long getBasePriceLevelId(SQLiteDatabase db, String coid) {
        long result = 0;
        Cursor thecursor = db.query("pricelevel", new String[]{"_id"}, "pl_company=" + coid + " and pl_isbase=1", null, null, null, null);
        if (thecursor.moveToFirst()) {
            result = AppUtils.getLongColumn(thecursor, "_id");
        }
        thecursor.close();
        return result;
    }

    /**
     * When the default company has no co_locale, fills it from the device's default Locale in the
     * form language,country. Example: an English and United States locale gives "en,US", and an
     * empty country gives "en,". The final UPDATE has no WHERE, so every company row takes that
     * value. Nothing changes when no default company exists or its locale is already set.
     */
    private void updateCompanyLocale(Context mContext, SQLiteDatabase mDb) {
        Cursor region = mDb.rawQuery("select co_locale,_id from company where co_isdefault=1", null);
        if (region.moveToFirst()) {
            long companyid = AppUtils.getLongColumn(region, "_id");
            // AppUtils.isBlank decides here; only an unset or blank locale leads to the device
            // default.
            if (AppUtils.isBlank(AppUtils.getStringColumn(region, "co_locale"))) {
                Locale deflocale = Locale.getDefault();
                String result = deflocale.getLanguage() + ',' + deflocale.getCountry();
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(companyid));
                values.put("co_locale", result);

                mDb.execSQL("update company set co_locale='" + result + "' ");
            }
        }
    }

    /**
     * Sets every transaction line's price level to priceid and its percentage to 0, using two
     * whole-table updates.
     */
    private void updateTransactionLineItemPrice(SQLiteDatabase mDb, long priceid) {
        mDb.execSQL("update transactionlines set itemprice=" + priceid);
        mDb.execSQL("update transactionlines set itempricepct=" + 0);
    }

    /**
     * For the default company only, writes 36 preferences per template letter: four keys (label,
     * value placeholder, show flag, show-when-not-zero flag) for each of nine total rows. With
     * letters q, o, i, c and p that makes 180 in all. Nothing is written if no company has
     * co_isdefault=1.
     */
    private void addDefaultTotalsTemplates(Context mContext, SQLiteDatabase mDb) {
        Cursor thecursor = mDb.query("company", new String[]{"_id"}, "co_isdefault=1", null, null, null, null);
        if (thecursor.moveToFirst()) {
            long companyid = AppUtils.getLongColumn(thecursor, "_id");
            String[] letters = new String[]{"q", "o", "i", "c", "p"};
            for (int i = 0; i < letters.length; i++) {
                String letter = letters[i];
                setCompanyPref(mDb, companyid, "tpl_ttllbl_subtotal_" + letter, mContext.getString(R.string.data_totals_label_subtotal));
                setCompanyPref(mDb, companyid, "tpl_ttlval_subtotal_" + letter, "{TNX.GROSS}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_subtotal_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_subtotal_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_discount_" + letter, mContext.getString(R.string.data_totals_label_discount));
                setCompanyPref(mDb, companyid, "tpl_ttlval_discount_" + letter, "{TNX.DISCOUNT}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_discount_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_discount_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_shipping_" + letter, mContext.getString(R.string.data_totals_label_shipping));
                setCompanyPref(mDb, companyid, "tpl_ttlval_shipping_" + letter, "{TNX.SHIPPING}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_shipping_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_shipping_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_taxes_" + letter, mContext.getString(R.string.data_totals_label_taxes));
                setCompanyPref(mDb, companyid, "tpl_ttlval_taxes_" + letter, "{TNX.TAX}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_taxes_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_taxes_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_tax1_" + letter, mContext.getString(R.string.data_totals_label_tax1));
                // tax1 uses the same {TNX.TAX} placeholder as the combined taxes row, while tax2
                // uses {TNX.TAX2}.
                setCompanyPref(mDb, companyid, "tpl_ttlval_tax1_" + letter, "{TNX.TAX}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_tax1_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_tax1_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_tax2_" + letter, mContext.getString(R.string.data_totals_label_tax2));
                setCompanyPref(mDb, companyid, "tpl_ttlval_tax2_" + letter, "{TNX.TAX2}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_tax2_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_tax2_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_total_" + letter, "<b>" + mContext.getString(R.string.data_totals_label_total) + "</b>");
                setCompanyPref(mDb, companyid, "tpl_ttlval_total_" + letter, "<b>{TNX.TOTAL}</b>");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_total_" + letter, "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_total_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_payment_" + letter, mContext.getString(R.string.data_totals_label_lesspayment));
                setCompanyPref(mDb, companyid, "tpl_ttlval_payment_" + letter, "{TNX.PAID}");
                // Payment and balance rows are hidden for letters q and o. For example,
                // tpl_ttlshow_payment_q is "0" and tpl_ttlshow_payment_i is "1".
                setCompanyPref(mDb, companyid, "tpl_ttlshow_payment_" + letter, letter.equals("q") || letter.equals("o") ? "0" : "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_payment_" + letter, "0");
                setCompanyPref(mDb, companyid, "tpl_ttllbl_balance_" + letter, mContext.getString(R.string.data_totals_label_balancedue));
                setCompanyPref(mDb, companyid, "tpl_ttlval_balance_" + letter, "{TNX.BALANCE}");
                setCompanyPref(mDb, companyid, "tpl_ttlshow_balance_" + letter, letter.equals("q") || letter.equals("o") ? "0" : "1");
                setCompanyPref(mDb, companyid, "tpl_ttlshownot0_balance_" + letter, "0");
            }
        }
    }

    /**
     * Upserts one company preference: an update matched on key, group, company and reftype
     * company, with an insert only if no row was updated. stampDates runs before the update and
     * stampRecord before the insert. Returns true when at least one row was updated or the insert
     * returned a rowid; a failed insert returns -1 and so gives false. This is separate from
     * CompanyDefaults.setCompanyPref, which other steps call with a text company id.
     */
    private boolean setCompanyPref(SQLiteDatabase mDb, long coid, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("p_group", PrefGroup.COMPANY);
        values.put("p_key", key);
        values.put("p_value", value);
        values.put("p_ref", Long.valueOf(coid));
        values.put("p_reftype", "company");
        values.put("p_co", Long.valueOf(coid));

        String selclause = "p_key='" + key + "' " +
                "and p_group='" + PrefGroup.COMPANY + "' " +
                "and p_co=" + coid + " " +
                "and p_reftype='company'";

        long recid = 0;
        CompanyDefaults.stampDates("prefs", values, true);
        // update returns the number of rows changed. An existing key gives 1 or more and skips the
        // insert.
        recid = mDb.update("prefs", values, selclause, null);
        // recid 0 means no matching row. The values are then stamped with stampRecord and
        // inserted, and insert returns the new rowid or -1.
        if (recid == 0) {
            CompanyDefaults.stampRecord("prefs", values);
            recid = mDb.insert("prefs", null, values);
        }
        if (recid > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each case runs every step from its old version onward and ends with addTotalsTemplates, so
     * one call brings the database to the current layout. Example: oldVersion 17 runs
     * addTaxInclusiveColumns, addTaxCodeColumns, addAuditColumns and addTotalsTemplates.
     * createAdditionalTables runs only for version 1. No case covers 20 to 99, so those versions
     * run no step, yet SQLiteOpenHelper still records 101 once onUpgrade returns.
     */
    private void upgradeFrom(SQLiteDatabase mDb, int oldVersion) {
        switch (oldVersion) {
            case 1:
                createAdditionalTables(mDb);
                upgradeDiscountsBeforeTax(mDb);
                addNotesPosition(mDb);
                addNotesPositionFallback(mDb);
                addDefaultTaskStatuses(mDb);
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 2:
                upgradeDiscountsBeforeTax(mDb);
                addNotesPosition(mDb);
                addNotesPositionFallback(mDb);
                addDefaultTaskStatuses(mDb);
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 3:
                addNotesPosition(mDb);
                addNotesPositionFallback(mDb);
                addDefaultTaskStatuses(mDb);
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 4:
                addNotesPositionFallback(mDb);
                addDefaultTaskStatuses(mDb);
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 5:
                addDefaultTaskStatuses(mDb);
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 6:
                addCategoryColumns(mDb);
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 7:
                addSignatureColumns(mDb);
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 8:
                addPricingColumns(mDb);
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 9:
                addTranNumberColumns(mDb);
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 10:
                addPaymentAgentColumns(mDb);
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 11:
                addCompanyIdColumns(mDb);
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 12:
                createDefaultReports(mDb);
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 13:
                addPaymentsRegisterReport(mDb);
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 14:
                addExternalIdsAndProjectStatuses(mDb);
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 15:
                addItemSoldReports(mDb);
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 16:
                fixPaymentEntities(mDb);
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 17:
                addTaxInclusiveColumns(mDb);
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 18:
                addTaxCodeColumns(mDb);
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 19:
                addAuditColumns(mDb);
                addTotalsTemplates(mDb);
                break;
            case 100:
                addTotalsTemplates(mDb);
                break;
        }
    }

    /**
     * Copies a legacy string preference into the company's prefs, then removes it; nothing happens
     * when the key is absent. For the three date-format keys, the localized use_company_defaults
     * text is stored as an empty string; every other value, and every value of the other keys, is
     * copied unchanged. Example: lbl_fmt_duedate holding that text gives co_fmt_date_due "", while
     * lbl_estimate holding the same text keeps it.
     */
    private void migrateStringPref(SharedPreferences oldprefs, SQLiteDatabase db, String co_id, String oldpref, String newpref) {
        if (oldprefs.contains(oldpref)) {
            // contains() has already confirmed the key, so the empty default is not used. A key
            // stored with a non-string type makes SharedPreferences.getString throw
            // ClassCastException.
            String oldvalue = oldprefs.getString(oldpref, "");
            if (!("lbl_fmt_trandate".equals(oldpref) || "lbl_fmt_duedate".equals(oldpref) || "lbl_fmt_otherdate".equals(oldpref)) || !this.context.getString(R.string.use_company_defaults).equals(oldvalue)) {
                CompanyDefaults.setCompanyPref(db, co_id, newpref, oldvalue);
            } else {
                CompanyDefaults.setCompanyPref(db, co_id, newpref, "");
            }
            oldprefs.edit().remove(oldpref).commit();
        }
    }

    /**
     * For one company, marks purchase order statuses of types 24 to 27 as deleted with del=1, and
     * renumbers types 21, 22 and 23 to 37, 38 and 39 with new localized names. A second run finds
     * no rows of types 21 to 23 left and only repeats the del marks, so it changes nothing
     * further.
     */
    private void updatePurchaseOrderStatuses(SQLiteDatabase mDb, Long co_id) {
        String sel = "UPDATE status " +
                "SET del=1 " +
                "WHERE category='purchaseorder' " +
                "and statcompany=" + co_id;
        // del is the column addAuditColumns adds. addTotalsTemplates runs after addAuditColumns in
        // every upgrade chain that includes both.
        mDb.execSQL(sel + " and type='24'");
        mDb.execSQL(sel + " and type='25'");
        mDb.execSQL(sel + " and type='26'");
        mDb.execSQL(sel + " and type='27'");
        mDb.execSQL("UPDATE status " +
                "SET type=37,name='" + this.context.getString(R.string.data_statustype_po_pendingpayment) + "' " +
                "WHERE category='purchaseorder' " +
                "and statcompany=" + co_id + " " +
                "and type='21'");
        mDb.execSQL("UPDATE status " +
                "SET type=38,name='" + this.context.getString(R.string.data_statustype_po_partiallypaid) + "' " +
                "WHERE category='purchaseorder' " +
                "and statcompany=" + co_id + " " +
                "and type='22'");
        mDb.execSQL("UPDATE status " +
                "SET type=39,name='" + this.context.getString(R.string.data_statustype_po_fullypaid) + "' " +
                "WHERE category='purchaseorder' " +
                "and statcompany=" + co_id + " " +
                "and type='23'");
    }

    /**
     * Stores a legacy boolean as "1" or "0" in the company's prefs and removes the legacy key;
     * nothing happens when the key is absent. Example: sign_enabled true becomes co_sign_enabled
     * "1".
     */
    private void migrateBooleanPref(SharedPreferences oldprefs, SQLiteDatabase db, String co_id, String oldpref, String newpref) {
        if (oldprefs.contains(oldpref)) {
            int oldvalue = oldprefs.getBoolean(oldpref, false) ? 1 : 0;
            AppUtils.booleanToInt(oldvalue != 0);
            CompanyDefaults.setCompanyPref(db, co_id, newpref, "" + oldvalue);
            oldprefs.edit().remove(oldpref).commit();
        }
    }

    /**
     * Adds a purchase order email template for the company unless one with the localized template
     * name and et_applyto purchaseorder already exists. The new row gets the language from
     * AppUtils.getTemplateLanguage, the subject {TNX.TYPE}#{TNX.NO} and the localized body. It
     * also gets et_type 1, et_isdefault 0, and one shared timestamp for datecreated and
     * lastupdated.
     */
    private void addPurchaseOrderEmailTemplate(SQLiteDatabase mDb, Long co_id) {
        String locale = AppUtils.getTemplateLanguage(mDb, "" + co_id);
        Date date = new Date();
        Cursor thecursor = mDb.query("emailtemplate", new String[]{"et_name"},
                "et_company=" + co_id + " and et_name='" + this.context.getString(R.string.data_tpl_email_purchaseorder) + "' and et_applyto='purchaseorder'",
                null, null, null, null);
        // Inserts when the query finds no row or the first row's name differs from the localized
        // name. The filter already matches on that name, so an existing template skips the insert.
        if (!thecursor.moveToFirst() || !AppUtils.getStringColumn(thecursor, "et_name").equals(this.context.getString(R.string.data_tpl_email_purchaseorder))) {
            // datecreated and lastupdated take date.getTime(), which is in milliseconds, the same
            // unit addAuditColumns normalises those columns to.
            mDb.execSQL("insert into emailtemplate(" +
                    "et_name, " +
                    "et_applyto, " +
                    "et_type, " +
                    "et_isdefault, " +
                    "et_title, " +
                    "et_body, " +
                    "datecreated, " +
                    "lastupdated, " +
                    "et_company, " +
                    "et_lang" +
                    ") values(" +
                    "'" + this.context.getString(R.string.data_tpl_email_purchaseorder) + "', " +
                    "'purchaseorder', " +
                    "1," +
                    "0, " +
                    "'{TNX.TYPE}#{TNX.NO}'," +
                    "'" + this.context.getString(R.string.data_emailtpl_purchaseorder) + "'," +
                    "" + date.getTime() + "," +
                    "" + date.getTime() + "," +
                    " " + co_id + ", " +
                    "'" + locale + "' " +
                    ") ");
        }
    }
}
