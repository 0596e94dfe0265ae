/*
 * Holds three fixed sets of column names, each kept as a map whose key and value are the same
 * string, so a caller can test a name with containsKey or walk either keySet or values.
 * HEADER_COLUMNS and LINE_COLUMNS share no name, so DOUBLE_COLUMNS can mix amount columns of both
 * tables and still answer for a column of either one. The maps are filled once by the static
 * initializer and are plain HashMaps shared by every caller, so their iteration order is not the
 * order of the put calls.
 */
package com.obtanor.android.mobilebiz.database;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns copied when a transaction is copied or converted into another one: the header
 * columns of transactions, the line columns of transactionlines (the new line gets its own
 * parent), and which of them hold amounts, read as numbers rather than text.
 */
public final class TransactionColumns {

    /** Data columns of a transactions row (without _id and the sync columns). */
    public static final Map<String, String> HEADER_COLUMNS = new HashMap<String, String>();

    /** Data columns of a transactionlines row (without _id, parent and the sync columns). */
    public static final Map<String, String> LINE_COLUMNS = new HashMap<String, String>();

    /** The amount columns of both tables. */
    public static final Map<String, String> DOUBLE_COLUMNS = new HashMap<String, String>();

    static {
        // Forty-four header names; each put repeats the name as key and value, so an edit here has
        // to change both strings to keep lookups by key and reads of values in step.
        HEADER_COLUMNS.put("applydisc", "applydisc");
        HEADER_COLUMNS.put("applydisc_ispct", "applydisc_ispct");
        HEADER_COLUMNS.put("applydiscb4tax", "applydiscb4tax");
        HEADER_COLUMNS.put("applydiscpct", "applydiscpct");
        HEADER_COLUMNS.put("billaddress", "billaddress");
        HEADER_COLUMNS.put("entity", "entity");
        HEADER_COLUMNS.put("linkid", "linkid");
        HEADER_COLUMNS.put("linktype", "linktype");
        HEADER_COLUMNS.put("payagent", "payagent");
        HEADER_COLUMNS.put("payagentmsg", "payagentmsg");
        HEADER_COLUMNS.put("paymethod", "paymethod");
        HEADER_COLUMNS.put("shipaddress", "shipaddress");
        HEADER_COLUMNS.put("signdate", "signdate");
        HEADER_COLUMNS.put("signedby", "signedby");
        HEADER_COLUMNS.put("signpath", "signpath");
        HEADER_COLUMNS.put("signtext", "signtext");
        // Header amounts such as this one are also put into DOUBLE_COLUMNS, so a caller that
        // checks a column's type needs only that one map, whichever table the column comes from.
        HEADER_COLUMNS.put("tranamount", "tranamount");
        HEADER_COLUMNS.put("trancompany", "trancompany");
        HEADER_COLUMNS.put("trancost", "trancost");
        HEADER_COLUMNS.put("trandate", "trandate");
        HEADER_COLUMNS.put("trandiscount", "trandiscount");
        HEADER_COLUMNS.put("tranduedate", "tranduedate");
        HEADER_COLUMNS.put("trangrossamt", "trangrossamt");
        HEADER_COLUMNS.put("tranid", "tranid");
        HEADER_COLUMNS.put("tranmemo", "tranmemo");
        HEADER_COLUMNS.put("tranmemorize", "tranmemorize");
        HEADER_COLUMNS.put("tranno", "tranno");
        HEADER_COLUMNS.put("tranprocessed", "tranprocessed");
        HEADER_COLUMNS.put("tranproject", "tranproject");
        HEADER_COLUMNS.put("transhipamt", "transhipamt");
        HEADER_COLUMNS.put("transtatus", "transtatus");
        HEADER_COLUMNS.put("trantax2amt", "trantax2amt");
        HEADER_COLUMNS.put("trantax2code", "trantax2code");
        HEADER_COLUMNS.put("trantax2rate", "trantax2rate");
        HEADER_COLUMNS.put("trantaxable", "trantaxable");
        HEADER_COLUMNS.put("trantaxamt", "trantaxamt");
        HEADER_COLUMNS.put("trantaxcode", "trantaxcode");
        HEADER_COLUMNS.put("trantaxinc", "trantaxinc");
        HEADER_COLUMNS.put("trantaxrate", "trantaxrate");
        HEADER_COLUMNS.put("trantaxtype", "trantaxtype");
        HEADER_COLUMNS.put("trantermdays", "trantermdays");
        HEADER_COLUMNS.put("tranterms", "tranterms");
        HEADER_COLUMNS.put("trantype", "trantype");
        HEADER_COLUMNS.put("tranexclude", "tranexclude");
        // Twenty-five line names; none of them begins with tran, so no line name collides with a
        // header name and one membership test on DOUBLE_COLUMNS is enough for both tables.
        LINE_COLUMNS.put("amount", "amount");
        LINE_COLUMNS.put("discount", "discount");
        LINE_COLUMNS.put("discountpct", "discountpct");
        LINE_COLUMNS.put("discountrate", "discountrate");
        LINE_COLUMNS.put("grossamt", "grossamt");
        LINE_COLUMNS.put("item", "item");
        LINE_COLUMNS.put("itemcost", "itemcost");
        LINE_COLUMNS.put("itemprice", "itemprice");
        LINE_COLUMNS.put("itempricepct", "itempricepct");
        LINE_COLUMNS.put("linecompany", "linecompany");
        LINE_COLUMNS.put("linelinkid", "linelinkid");
        LINE_COLUMNS.put("linelinktype", "linelinktype");
        LINE_COLUMNS.put("lineno", "lineno");
        LINE_COLUMNS.put("linepaymethod", "linepaymethod");
        LINE_COLUMNS.put("linestatus", "linestatus");
        LINE_COLUMNS.put("linetrantype", "linetrantype");
        LINE_COLUMNS.put("memo", "memo");
        LINE_COLUMNS.put("quantity", "quantity");
        LINE_COLUMNS.put("rate", "rate");
        LINE_COLUMNS.put("tax2amt", "tax2amt");
        LINE_COLUMNS.put("tax2code", "tax2code");
        LINE_COLUMNS.put("tax2rate", "tax2rate");
        LINE_COLUMNS.put("taxamt", "taxamt");
        LINE_COLUMNS.put("taxcode", "taxcode");
        LINE_COLUMNS.put("taxrate", "taxrate");
        // Twenty-five names drawn from both tables; being a key of this map is what marks a column
        // as numeric, and a column that is not put here, such as memo or item, falls on the text
        // side.
        DOUBLE_COLUMNS.put("amount", "amount");
        DOUBLE_COLUMNS.put("applydisc", "applydisc");
        DOUBLE_COLUMNS.put("applydiscpct", "applydiscpct");
        DOUBLE_COLUMNS.put("discount", "discount");
        DOUBLE_COLUMNS.put("discountrate", "discountrate");
        DOUBLE_COLUMNS.put("grossamt", "grossamt");
        DOUBLE_COLUMNS.put("itemcost", "itemcost");
        DOUBLE_COLUMNS.put("itempricepct", "itempricepct");
        DOUBLE_COLUMNS.put("quantity", "quantity");
        DOUBLE_COLUMNS.put("rate", "rate");
        DOUBLE_COLUMNS.put("tax2amt", "tax2amt");
        DOUBLE_COLUMNS.put("tax2rate", "tax2rate");
        DOUBLE_COLUMNS.put("taxamt", "taxamt");
        DOUBLE_COLUMNS.put("taxrate", "taxrate");
        DOUBLE_COLUMNS.put("tranamount", "tranamount");
        DOUBLE_COLUMNS.put("trancost", "trancost");
        DOUBLE_COLUMNS.put("trandiscount", "trandiscount");
        DOUBLE_COLUMNS.put("trangrossamt", "trangrossamt");
        DOUBLE_COLUMNS.put("transhipamt", "transhipamt");
        DOUBLE_COLUMNS.put("trantax2amt", "trantax2amt");
        DOUBLE_COLUMNS.put("trantax2rate", "trantax2rate");
        DOUBLE_COLUMNS.put("trantaxamt", "trantaxamt");
        DOUBLE_COLUMNS.put("trantaxcode", "trantaxcode");
        DOUBLE_COLUMNS.put("trantaxrate", "trantaxrate");
        DOUBLE_COLUMNS.put("trantaxtype", "trantaxtype");
    }

    /**
     * Private, so the class cannot be instantiated and serves only as the holder of the static
     * maps.
     */
    private TransactionColumns() {
    }
}
