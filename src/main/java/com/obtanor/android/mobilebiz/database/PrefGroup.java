/*
 * Holds only compile-time constants, with no state or behaviour; every CREATE string is a constant
 * expression, so callers get its text copied in when they compile and must be rebuilt after a
 * change here. Each synced table's statement lists its own columns, then SYNC_COLUMNS_BEFORE_SID,
 * its "_sid" column with a trailing comma, then SYNC_COLUMNS_AFTER_SID, which supplies the closing
 * ");"; for example, CREATE_CAT ends "ca_recordtype text,cby text,uby text,uc text,ca_sid
 * integer,del integer default 0,...,lastupdated integer);". The dbversion, recent, externalids,
 * externaltypes and cfv tables skip both fragments and close their own parentheses, which is why
 * they appear in tables but not in SYNC_TABLES.
 */
package com.obtanor.android.mobilebiz.database;

/**
 * Preference groups (the p_group values of the prefs table), the status type lists that close or
 * lock a transaction, the table lists and the SQL that creates each table of the app's database.
 * A new install runs every CREATE statement here at the current version, so each table carries
 * the columns that the upgrade steps of DatabaseHelper add to older databases.
 */
public final class PrefGroup {

    /** p_group of the company settings (co_* keys). */
    public static final int COMPANY = 1;

    /** Same group as COMPANY, under the name CompanyDefaults uses. */
    public static final int companyGroup = COMPANY;

    /** p_group of the customer statement layout (stmt_* keys). */
    public static final int STATEMENT = 2;

    /**
     * Status types (status.type) of transactions whose lines can no longer be edited: void (1),
     * closed (2) and cancelled (3).
     */
    public static final int[] EXCLUDED_STATUSES = {1, 2, 3};

    /** Status types of transactions that can no longer be saved: void, closed, cancelled. */
    public static final int[] TRANSACTION_STATUS = {1, 2, 3};

    /**
     * Status types of transactions that can not be copied, deleted, memorized or moved to another
     * status: void, closed, cancelled.
     */
    public static final int[] LOCKED_STATUSES = {1, 2, 3};

    /**
     * Status types of transactions that take no more payments: void, closed, cancelled and the
     * fully paid invoice (6), cash sale (10), vendor bill (30) and purchase order (39).
     */
    public static final int[] CLOSED_STATUSES = {1, 2, 3, 6, 10, 30, 39};

    /** Tables whose rows are synced with the server (they carry the sync columns). */
    public static final String[] SYNC_TABLES = {
            "account", "attachments", "cac", "cat", "category", "cf", "company", "cr",
            "emailtemplate", "employee", "entity", "item", "memorize", "memorizelog", "notes",
            "paymethod", "prefs", "pricelevel", "project", "report", "status", "tasks", "taxcode",
            "terms", "trannumbers", "transactionlines", "transactions", "vendorprice"
    };

    /** Every table of the app's database. */
    public static final String[] tables = {
            "account", "attachments", "cac", "cat", "category", "cf", "company", "cr",
            "emailtemplate", "employee", "entity", "item", "memorize", "memorizelog", "notes",
            "paymethod", "prefs", "pricelevel", "project", "report", "status", "tasks", "taxcode",
            "terms", "trannumbers", "transactionlines", "transactions", "vendorprice", "cfv",
            "dbversion", "externalids", "externaltypes", "recent"
    };

    /**
     * Columns that every synced table (SYNC_TABLES) carries in front of its own "_sid" column.
     */
    private static final String SYNC_COLUMNS_BEFORE_SID = "cby text,"
            + "uby text,"
            + "uc text,";

    /**
     * Columns that every synced table carries after its own "_sid" column; they close its CREATE
     * statement.
     */
    private static final String SYNC_COLUMNS_AFTER_SID = "del integer default 0,"
            + "delf integer default 0,"
            + "isp integer default 1,"
            + "datecreated integer,"
            + "lastupdated integer"
            + ");";

    /** Table company. */
    public static final String CREATE_COMPANY = "create table company ("
            + "_id integer primary key autoincrement,"
            + "co_address text,"
            + "co_currency text,"
            + "co_df_long text,"
            + "co_df_medium text,"
            + "co_df_short text,"
            + "co_email text,"
            + "co_isdefault integer,"
            + "co_lglocal text,"
            + "co_lglocalheight text,"
            + "co_lglocalwidth text,"
            + "co_lgurl text,"
            + "co_lgurlheight text,"
            + "co_lgurlwidth text,"
            + "co_locale text,"
            + "co_name text,"
            + "co_phone text,"
            + "co_pp_btnurl text,"
            + "co_pp_bussid integer,"
            + "co_pp_country text,"
            + "co_pp_currency text,"
            + "co_pp_paynow text,"
            + "co_slogan text,"
            + "co_tax_1 integer,"
            + "co_tax_2 integer,"
            + "co_tax_type integer,"
            + "co_taxinc integer default 0,"
            + "co_website text,"
            + "issystem integer default 0,"
            + SYNC_COLUMNS_BEFORE_SID
            + "co_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table entity. */
    public static final String CREATE_ENTITY = "create table entity ("
            + "_id integer primary key autoincrement,"
            + "addr1 text,"
            + "addr2 text,"
            + "billto text,"
            + "city text,"
            + "contactid integer,"
            + "country text,"
            + "custprice integer,"
            + "email text,"
            + "entitycompany integer,"
            + "entityexternalid text,"
            + "entityexternalid_2 text,"
            + "entityexternaltype text,"
            + "entityid text,"
            + "entitytype integer,"
            + "iscompany integer,"
            + "iscustomer integer,"
            + "isinactive integer default 0,"
            + "istaxable integer,"
            + "isvendor integer,"
            + "phone text,"
            + "state text,"
            + "taxcode integer,"
            + "taxrate real,"
            + "termdays integer,"
            + "terms integer,"
            + "zip text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "entity_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table item. */
    public static final String CREATE_ITEM = "create table item ("
            + "_id integer primary key autoincrement,"
            + "availableqty real,"
            + "barcode text,"
            + "category text,"
            + "committedqty real,"
            + "description text,"
            + "flagged integer,"
            + "isinactive integer default 0,"
            + "istaxable integer,"
            + "item_externalid text,"
            + "item_externalid_2 text,"
            + "item_externalid_type text,"
            + "itemcompany integer,"
            + "itemid text,"
            + "itempicurl text,"
            + "itemtaxcode integer,"
            + "itemtype integer,"
            + "onhand real,"
            + "poprice real,"
            + "pricingunit text,"
            + "purchasedesc text,"
            + "purchaseprice real,"
            + "retailprice real,"
            + "forsale integer,"
            + "initialqty real,"
            + "parentitem integer,"
            + "sku text,"
            + "supplier integer,"
            + "wholesaleprice real,"
            + SYNC_COLUMNS_BEFORE_SID
            + "item_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table transactions. */
    public static final String CREATE_TRANSACTIONS = "create table transactions ("
            + "_id integer primary key autoincrement,"
            + "applydisc real,"
            + "applydisc_ispct integer default 0,"
            + "applydiscb4tax integer default 0,"
            + "applydiscpct real,"
            + "billaddress text,"
            + "entity integer,"
            + "linkid integer,"
            + "linktype text,"
            + "payagent integer,"
            + "payagentmsg text,"
            + "paymethod integer,"
            + "shipaddress text,"
            + "signdate text,"
            + "signedby integer,"
            + "signpath text,"
            + "signtext text,"
            + "tranamount real,"
            + "trancompany integer,"
            + "trancost real,"
            + "trandate text,"
            + "trandiscount real,"
            + "tranduedate text,"
            + "trangrossamt real,"
            + "tranid text,"
            + "tranmemo text,"
            + "tranmemorize integer default 0,"
            + "tranno text,"
            + "tranprocessed integer default 0,"
            + "tranproject integer,"
            + "transhipamt real,"
            + "transtatus integer,"
            + "trantax2amt real,"
            + "trantax2code integer,"
            + "trantax2rate real,"
            + "trantaxable integer default 0,"
            + "trantaxamt real,"
            + "trantaxcode real,"
            + "trantaxinc integer default 0,"
            + "trantaxrate real,"
            + "trantaxtype real,"
            + "trantermdays integer,"
            + "tranterms integer,"
            + "trantype text,"
            + "tranexclude integer,"
            + "createdfrom text,"
            + "tranlastupdated integer,"
            + "refid integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "tran_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table transactionlines. */
    public static final String CREATE_TRANSACTIONLINES = "create table transactionlines ("
            + "_id integer primary key autoincrement,"
            + "amount real,"
            + "discount real,"
            + "discountpct integer,"
            + "discountrate real,"
            + "grossamt real,"
            + "item integer,"
            + "itemcost real,"
            + "itemprice integer,"
            + "itempricepct real,"
            + "linecompany integer,"
            + "linelinkid integer,"
            + "linelinktype text,"
            + "lineno integer,"
            + "linepaymethod integer,"
            + "linestatus integer,"
            + "linetrantype text,"
            + "memo text,"
            + "parent integer,"
            + "quantity real,"
            + "rate real,"
            + "tax2amt real,"
            + "tax2code integer,"
            + "tax2rate real,"
            + "taxamt real,"
            + "taxcode integer,"
            + "taxrate real,"
            + SYNC_COLUMNS_BEFORE_SID
            + "line_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table taxcode. */
    public static final String CREATE_TAXCODE = "create table taxcode ("
            + "_id integer primary key autoincrement,"
            + "displayname text,"
            + "istax1 integer,"
            + "istax2 integer,"
            + "name text,"
            + "rate real,"
            + "tax_extid text,"
            + "tax_extid_2 text,"
            + "tax_exttype text,"
            + "tax_label text,"
            + "taxcompany integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "tax_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table report. */
    public static final String CREATE_REPORT = "create table report ("
            + "_id integer primary key autoincrement,"
            + "issystem integer,"
            + "rpt_company integer,"
            + "rpt_criteria text,"
            + "rpt_dboard integer,"
            + "rpt_name text,"
            + "rpt_parent integer,"
            + "rpt_summarycount integer,"
            + "rpt_title text,"
            + "rpt_type integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "rpt_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table paymethod. */
    public static final String CREATE_PAYMETHOD = "create table paymethod ("
            + "_id integer primary key autoincrement,"
            + "description text,"
            + "issystem integer,"
            + "name text,"
            + "paycompany integer,"
            + "type integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "pay_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table memorize. */
    public static final String CREATE_MEMORIZE = "create table memorize ("
            + "_id integer primary key autoincrement,"
            + "mem_action integer,"
            + "mem_co integer,"
            + "mem_freq integer,"
            + "mem_name text,"
            + "mem_nextdate text,"
            + "mem_refid integer,"
            + "mem_reftype text,"
            + "mem_remainingno integer,"
            + "mem_status integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "mem_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table memorizelog. */
    public static final String CREATE_MEMORIZELOG = "create table memorizelog ("
            + "_id integer primary key autoincrement,"
            + "meml_co integer,"
            + "meml_mem integer,"
            + "meml_refid integer,"
            + "meml_reftype text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "meml_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table status. */
    public static final String CREATE_STATUS = "create table status ("
            + "_id integer primary key autoincrement,"
            + "category text,"
            + "issystem integer default 0,"
            + "name text,"
            + "probability real,"
            + "statcompany integer,"
            + "statextid text,"
            + "statextid_2 text,"
            + "statexttype text,"
            + "type integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "stat_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table notes. */
    public static final String CREATE_NOTES = "create table notes ("
            + "_id integer primary key autoincrement,"
            + "date text,"
            + "ispublic integer default 0,"
            + "item integer,"
            + "item_sid integer,"
            + "note text,"
            + "notecompany integer,"
            + "notetype text,"
            + "position integer,"
            + "refid integer,"
            + "reftype text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "note_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table dbversion. */
    public static final String CREATE_DBVERSION = "create table dbversion ("
            + "versionno integer"
            + ");";

    /** Table category. */
    public static final String CREATE_CATEGORY = "create table category ("
            + "_id integer primary key autoincrement,"
            + "catcompany integer,"
            + "isinactive integer,"
            + "issystem integer default 0,"
            + "name text,"
            + "parent integer,"
            + "ref text,"
            + "subtype integer,"
            + "type integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "cat_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table cac. */
    public static final String CREATE_CAC = "create table cac ("
            + "_id integer primary key autoincrement,"
            + "cac_company integer,"
            + "cac_custfield integer,"
            + "cac_isapplied integer,"
            + "cac_position integer,"
            + "isinactive integer default 0,"
            + "cac_defvalue text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "cac_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table emailtemplate. */
    public static final String CREATE_EMAILTEMPLATE = "create table emailtemplate ("
            + "_id integer primary key autoincrement,"
            + "et_applyto text,"
            + "et_bcc text,"
            + "et_body text,"
            + "et_cc text,"
            + "et_company integer,"
            + "et_createfrom text,"
            + "et_file text,"
            + "et_isdefault integer,"
            + "et_ishtml integer default 0,"
            + "et_lang text,"
            + "et_name text,"
            + "et_title text,"
            + "et_type integer,"
            + "issystem integer default 0,"
            + SYNC_COLUMNS_BEFORE_SID
            + "et_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table trannumbers. */
    public static final String CREATE_TRANNUMBERS = "create table trannumbers ("
            + "_id integer primary key autoincrement,"
            + "company integer,"
            + "digitfiller text,"
            + "interval integer,"
            + "mindigits text,"
            + "nextno text,"
            + "override integer default 0,"
            + "prefix text,"
            + "recordtype text,"
            + "suffix text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "tranno_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table recent. */
    public static final String CREATE_RECENT = "create table recent ("
            + "_id integer primary key autoincrement,"
            + "rec_company integer,"
            + "rec_refid integer,"
            + "rec_reftype text,"
            + "rec_date integer"
            + ");";

    /** Table cr. */
    public static final String CREATE_CR = "create table cr ("
            + "_id integer primary key autoincrement,"
            + "cr_desc text,"
            + "cr_extid text,"
            + "cr_name text,"
            + "cr_nameid text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "cr_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table tasks. */
    public static final String CREATE_TASKS = "create table tasks ("
            + "_id integer primary key autoincrement,"
            + "t_co integer,"
            + "t_name text,"
            + "t_refid integer,"
            + "t_reftype text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "t_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table attachments. */
    public static final String CREATE_ATTACHMENTS = "create table attachments ("
            + "_id integer primary key autoincrement,"
            + "at_company integer,"
            + "at_desc text,"
            + "at_ispublic integer default 0,"
            + "at_path text,"
            + "at_position integer,"
            + "at_refid integer,"
            + "at_reftype text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "at_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table employee. */
    public static final String CREATE_EMPLOYEE = "create table employee ("
            + "_id integer primary key autoincrement,"
            + "emp_email text,"
            + "emp_empid text,"
            + "emp_extid text,"
            + "emp_exttype integer,"
            + "emp_fname text,"
            + "emp_lname text,"
            + "isinactive integer default 0,"
            + "emp_extid_2 text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "emp_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table pricelevel. */
    public static final String CREATE_PRICELEVEL = "create table pricelevel ("
            + "_id integer primary key autoincrement,"
            + "issystem integer,"
            + "pl_company integer,"
            + "pl_desc text,"
            + "pl_isbase integer,"
            + "pl_iscustom integer default 0,"
            + "pl_name text,"
            + "pl_pct real,"
            + SYNC_COLUMNS_BEFORE_SID
            + "pl_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table terms. */
    public static final String CREATE_TERMS = "create table terms ("
            + "_id integer primary key autoincrement,"
            + "issystem integer default 0,"
            + "t_co integer,"
            + "t_days integer,"
            + "t_desc text,"
            + "t_name text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "t_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table prefs. */
    public static final String CREATE_PREFS = "create table prefs ("
            + "_id integer primary key autoincrement,"
            + "isempty integer,"
            + "p_co integer,"
            + "p_group text,"
            + "p_key text,"
            + "p_label text,"
            + "p_ref text,"
            + "p_reftype text,"
            + "p_value text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "p_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table vendorprice. */
    public static final String CREATE_VENDORPRICE = "create table vendorprice ("
            + "_id integer primary key autoincrement,"
            + "vp_item integer,"
            + "vp_vendor integer,"
            + "vp_price real,"
            + "vp_company integer,"
            + SYNC_COLUMNS_BEFORE_SID
            + "vp_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table externalids. */
    public static final String CREATE_EXTERNAL_IDS = "create table externalids ("
            + "_id integer primary key autoincrement,"
            + "ext_company integer,"
            + "ext_refid integer,"
            + "ext_reftype text,"
            + "ext_id text,"
            + "ext_id_2 text,"
            + "ext_type text"
            + ");";

    /** Table externaltypes. */
    public static final String CREATE_EXTERNAL_TYPES = "create table externaltypes ("
            + "_id integer primary key autoincrement,"
            + "exttype_company integer,"
            + "exttype_name text,"
            + "exttype_desc text"
            + ");";

    /** Table project. */
    public static final String CREATE_PROJECT = "create table project ("
            + "_id integer primary key autoincrement,"
            + "pr_billto text,"
            + "pr_company integer,"
            + "pr_contact text,"
            + "pr_desc text,"
            + "pr_email text,"
            + "pr_enddate text,"
            + "pr_entity integer,"
            + "pr_extid text,"
            + "pr_exttype integer,"
            + "pr_name text,"
            + "pr_phone text,"
            + "pr_shipto text,"
            + "pr_startdate text,"
            + "pr_status integer,"
            + "pr_extid_2 text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "pr_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table account. */
    public static final String CREATE_ACCOUNT = "create table account ("
            + "_id integer primary key autoincrement,"
            + "act_co integer,"
            + "act_extid text,"
            + "act_exttype integer,"
            + "act_name text,"
            + "act_type text,"
            + "act_extid_2 text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "act_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table cf. */
    public static final String CREATE_CF = "create table cf ("
            + "_id integer primary key autoincrement,"
            + "cf_col text,"
            + "cf_defvalue text,"
            + "cf_desc text,"
            + "cf_extid text,"
            + "cf_name text,"
            + "cf_nameid text,"
            + "cf_parent integer,"
            + "cf_position integer,"
            + "cf_subtype integer,"
            + "cf_type integer,"
            + "cf_del integer default 0,"
            + "isinactive integer default 0,"
            + SYNC_COLUMNS_BEFORE_SID
            + "cf_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /** Table cfv. */
    public static final String CREATE_CFV = "create table cfv ("
            + "_id integer primary key autoincrement,"
            + "cfv_company integer,"
            + "cfv_custfield integer,"
            + "cfv_refid integer,"
            + "cfv_reftype text,"
            + "cfv_value text"
            + ");";

    /** Table cat. */
    public static final String CREATE_CAT = "create table cat ("
            + "_id integer primary key autoincrement,"
            + "ca_company integer,"
            + "ca_custfield integer,"
            + "ca_recordtype text,"
            + SYNC_COLUMNS_BEFORE_SID
            + "ca_sid integer,"
            + SYNC_COLUMNS_AFTER_SID;

    /**
     * The private constructor, together with the final class, means no instance can be created, so
     * the constants are reached only through the class name.
     */
    private PrefGroup() {
    }
}
