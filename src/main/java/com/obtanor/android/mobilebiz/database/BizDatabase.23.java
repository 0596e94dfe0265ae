package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.ReportParams;
import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data layer for all accounting objects (companies, transactions, etc).
 * Uses an internal Android SQLite DB for storage
 */
public class BizDatabase implements Serializable{

    private final Context context;
    private SharedPreferences prefs;
    private DatabaseHelper helper;

    private SQLiteDatabase database;
    
    /**
     * Calculate line totals and related measurements
     * @return a 6 member tuple containing, in this order:
     *         total tax (tax 1 if 2 taxes)
     *         total tax 2
     *         total discount
     *         grand total
     *         subtotal
     *         uninvoiced amount
     */
    public Measurements calculateTotals(double qty, double amount, boolean isTax1Enabled, boolean isTax2Enabled,
            double rate1, double rate2, double discount, boolean isPercentDiscount, boolean discountLine,
            String itemTaxCode, String stdRate, boolean isCompoundTax, int taxMode, boolean amountIsTaxIncl){
        
        BigDecimal amountWithoutTax = null;
        BigDecimal subTotal = null;
        BigDecimal discountAmount;

        BigDecimal tax1 = BigDecimal.ZERO;
        BigDecimal tax2 = BigDecimal.ZERO;
        BigDecimal overallAmount;
        BigDecimal total;
        // tranAmount stays zero when itemTaxCode and stdRate are both blank. Otherwise it is qty
        // times the first non-blank one, parsed as a decimal string, and a non-numeric string
        // throws NumberFormatException.
        BigDecimal tranAmount = BigDecimal.ZERO;

        BigDecimal hundred = new BigDecimal(100);

        // new BigDecimal(double) keeps the exact binary value of each argument, so 0.1 carries a
        // long tail of digits into every product below.
        BigDecimal bigQty = new BigDecimal(qty);
        BigDecimal bigAmount = new BigDecimal(amount);
        BigDecimal bigTaxRate = new BigDecimal(rate1);
        BigDecimal bigTaxRate2 = new BigDecimal(rate2);

        BigDecimal bigDiscount = new BigDecimal(discount);

        // Tax modes 3 and 4 use both tax rates, mode 4 compounds them
        boolean addTax2 = taxMode == 3 || taxMode == 4;
        boolean compoundTax = taxMode == 4;
        boolean taxRateIncl = amountIsTaxIncl;

        // Process tax-included price and get its tax-exlusive pice
        if (taxRateIncl){

            // Determine the combined tax rate
            BigDecimal taxRate = bigTaxRate;
            // The two rates are simply added only in mode 3 with tax 2 enabled. In mode 4 tax 2 is
            // removed separately below, because compounding cannot be undone with one summed rate.
            taxRate = isTax2Enabled && addTax2 && !compoundTax ? taxRate.add(bigTaxRate2) : taxRate;

            // Subtract tax and save as tax-excl price
            amountWithoutTax = bigAmount.divide(new BigDecimal(1).add(taxRate.divide(hundred)), 8, 6);
            // Second tax
            if (compoundTax){
                // In mode 4 tax 2 is removed in a second step, whatever isTax2Enabled is. For
                // example, 115.5 / 1.10 = 105, then 105 / 1.05 = 100.
                amountWithoutTax = amountWithoutTax.divide(new BigDecimal(1).add(bigTaxRate2.divide(hundred)),
                        8, 6);
            }
        }

        AppUtils.resolveDefaultValue(isCompoundTax, taxMode);

       // Subtotal without discount or tax
        BigDecimal grossAmount = bigQty.multiply(bigAmount);
        subTotal = taxRateIncl ? bigQty.multiply(amountWithoutTax) : grossAmount;

        if(discountLine){
            // When discount is in separate line, bring tax calculation to separate here
            // When there is no discout line - we don't touch master discount that applies to the whole document
            
            // If discount is %, determine how much.
            // If discount in currency amount, use as is
            discountAmount = bigDiscount;
            // A percent line discount is worked on the tax-exclusive subTotal. For example, a
            // subtotal of 200 with 10% off gives 20.
            if (isPercentDiscount)
                discountAmount = subTotal.multiply(bigDiscount.divide(hundred));

            // This single-tax path runs only when the mode is neither 3 nor 4.
            if (!addTax2 && isTax1Enabled){
                // Measuration of this line: subtract discount then calc tax
                tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));

                // If having a line discount and tax-included price
                if (taxRateIncl && discountAmount.floatValue() > 0){
                    // Need to back calc the discount excl tax to get the back tax cal
                    // (amt excl discount & excl tax) - (amt excl discount & incl tax)
                    float taxFactor = bigTaxRate.divide(hundred).add(BigDecimal.ONE).floatValue();
                    // This starts from the gross, tax-included qty * amount, not from subTotal.
                    // Here the float value is the tax part of the discounted gross. For example,
                    // qty 1 at 110 with a discount of 10 and a rate of 10 gives base 100, 100 /
                    // 1.1 = 90.909 and tax 9.0909. Float arithmetic keeps only about 7 significant
                    // digits.
                    float baseAmt = (float) ((bigQty.multiply(bigAmount).subtract(discountAmount)).floatValue());
                    float baseAmtDiscExclTax = baseAmt / taxFactor;
                    float finalDiscExclTax = baseAmt - baseAmtDiscExclTax;
                    // Update final tax
                    tax1 = new BigDecimal(finalDiscExclTax);
                }
            }
            
            // This is applicatble only to line discounts
            if (addTax2 && !compoundTax){

                // In mode 3 each tax is worked independently on the discounted net amount. When
                // both taxes are disabled, both stay zero.
                if (isTax1Enabled && isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
                
                if (isTax2Enabled && isTax1Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
            }

            // Compound taxes: tax2 is calculated on tax1. Discount distributed over both taxes
            if (addTax2 && compoundTax){

                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
                    // Compound tax 2 is charged on the net amount plus tax 1. For example, net 100
                    // at rates 10 and 5 gives tax1 10 and tax2 5.5.
                    tax2 = subTotal.subtract(discountAmount).add(tax1).multiply(bigTaxRate2.divide(hundred));
                }

                // Without tax 1 there is nothing to compound on, so tax 2 falls back to the
                // discounted net amount.
                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
            }

            // Overall amount includes subtotal, line discount and line tax
            overallAmount = subTotal.subtract(discountAmount);

            // Taxes are added to the total only when the entered price excluded tax.
            if(!taxRateIncl){
                overallAmount = overallAmount.add(tax1.add(tax2));
            }
            total = overallAmount;
        }
        else{
            // The discount applies to entire document, not calc'd as a line item
            // In this case tax calculation includes full subtotal without the discount

            // Tax calc, without line discount
            if (!addTax2 && isTax1Enabled)
                tax1 = subTotal.multiply(bigTaxRate.divide(hundred));

            if (addTax2 && !compoundTax){
                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));
                }

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
            }

            if (addTax2 && compoundTax){
                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
                    // The compound rule is the same as in the line-discount branch, only with no
                    // discount taken off first.
                    tax2 = subTotal.add(tax1).multiply(bigTaxRate2.divide(hundred));
                }

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
            }


            // Apply line tax on sub-total
            overallAmount = subTotal.add(tax1).add(tax2);

            // Discount does not apply to line item here
            discountAmount = bigDiscount;

            // Here a percent discount is taken from the amount after tax, unlike the line branch,
            // which uses the net subtotal. For example, 100 + 10 tax with 10% off gives a discount
            // of 11 and a total of 99.
            if (isPercentDiscount)
                discountAmount = overallAmount.multiply(bigDiscount.divide(hundred));

            total = overallAmount.subtract(discountAmount);
        }

        // Determine uninvoiced amount: defaults to std rate if the amount override is empty
        if (AppUtils.isNotBlank(itemTaxCode))
            tranAmount = bigQty.multiply(new BigDecimal(itemTaxCode));
        else if (AppUtils.isNotBlank(stdRate))
            tranAmount = bigQty.multiply(new BigDecimal(stdRate));

        // Structure to return:
        // total tax (tax 1 if 2 taxes)
        // total tax 2
        // total discount
        // grand total
        // subtotal
        // uninvoiced amount
        tax1 = tax1.setScale(8, 6);
        // Each value is rounded half-even to 8 places before conversion to double.
        tax2 = tax2.setScale(8, 6);
        discountAmount = discountAmount.setScale(8, 6);
        total = total.setScale(8, 6);
        // The fifth slot is qty * amount exactly as entered, so with tax-included prices it still
        // contains tax. The tax-exclusive subTotal is never returned.
        grossAmount = grossAmount.setScale(8, 6);
        tranAmount = tranAmount.setScale(8, 6);
        
        // Create a tuple to return
        Measurements amounts = new Measurements();
        // total tax (tax 1 if 2 taxes)
        amounts.first = tax1.doubleValue();
        // total tax 2
        amounts.second = tax2.doubleValue();
        // total discount
        amounts.third = discountAmount.doubleValue();
        // grand total
        amounts.fourth = total.doubleValue();
        // subtotal
        amounts.fifth = grossAmount.doubleValue();
        // unitnvoiced amount
        amounts.sixth = tranAmount.doubleValue();

        return amounts;
    }

    public long findItemId(long companyId, CompanySettings company){
        Cursor c = findPaymethodIdByName(companyId, company.getUserId());
        // This returns 0 when the cursor has no row.
        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "item");
        }
        c.close();
        return id;
    }

    public void createTotalsTemplate(Context context, CompanySettings company, String docType) {

        try{
            PrintTemplates.setLocaleFromSettings(context, company);

            long coid = company.getUserId();
            String labels = "tpl_ttllbl";
            String values = "tpl_ttlval";
            String notZero = "tpl_ttlshownot0";
            String show = "tpl_ttlshow";

            String value;

            // Each setting key is prefix + "_" + section + "_" + docType, for example
            // "tpl_ttlval_subtotal_" followed by the doc type.
            hasName(coid, labels + "_subtotal_" + docType, context.getString(R.string.data_totals_label_subtotal));
            hasName(coid, values + "_subtotal_" + docType, "{TNX.GROSS}");
            hasName(coid, show + "_subtotal_" + docType, "1");
            hasName(coid, notZero + "_subtotal_" + docType, "0");

            hasName(coid, labels + "_discount_" + docType, context.getString(R.string.data_totals_label_discount));
            hasName(coid, values + "_discount_" + docType, "{TNX.DISCOUNT}");
            hasName(coid, show + "_discount_" + docType, "1");
            hasName(coid, notZero + "_discount_" + docType, "0");

            hasName(coid, labels + "_shipping_" + docType, context.getString(R.string.data_totals_label_shipping));
            hasName(coid, values + "_shipping_" + docType, "{TNX.SHIPPING}");
            hasName(coid, show + "_shipping_" + docType, "1");
            hasName(coid, notZero + "_shipping_" + docType, "0");

            hasName(coid, labels + "_taxes_" + docType, context.getString(R.string.data_totals_label_taxes));
            hasName(coid, values + "_taxes_" + docType, "{TNX.TAX}");
            hasName(coid, show + "_taxes_" + docType, "1");
            hasName(coid, notZero + "_taxes_" + docType, "0");

            hasName(coid, labels + "_tax1_" + docType, context.getString(R.string.data_totals_label_tax1));
            hasName(coid, values + "_tax1_" + docType, "{TNX.TAX}");
            hasName(coid, show + "_tax1_" + docType, "1");
            hasName(coid, notZero + "_tax1_" + docType, "0");

            hasName(coid, labels + "_tax2_" + docType, context.getString(R.string.data_totals_label_tax2));
            hasName(coid, values + "_tax2_" + docType, "{TNX.TAX2}");
            hasName(coid, show + "_tax2_" + docType, "1");
            hasName(coid, notZero + "_tax2_" + docType, "0");

            // The total row gets no "show" key, unlike every other section.
            hasName(coid, labels + "_total_" + docType, "<b>" + context.getString(R.string.data_totals_label_total) + "</b>");
            hasName(coid, values + "_total_" + docType, "<b>{TNX.TOTAL}</b>");
            hasName(coid, notZero + "_total_" + docType, "0");

            // The payment and balance rows start hidden for doc types "q" and "o" and shown for
            // all others.
            value = docType.equals("q") || docType.equals("o") ? "0" : "1";
            hasName(coid, labels + "_payment_" + docType, context.getString(R.string.data_totals_label_lesspayment));
            hasName(coid, values + "_payment_" + docType, "{TNX.PAID}");
            hasName(coid, show + "_payment_" + docType, value);
            hasName(coid, notZero + "_payment_" + docType, "0");

            value = docType.equals("q") || docType.equals("o") ? "0" : "1";
            hasName(coid, labels + "_balance_" + docType, context.getString(R.string.data_totals_label_balancedue));
            hasName(coid, values + "_balance_" + docType, "{TNX.BALANCE}");
            hasName(coid, show + "_balance_" + docType, value);
            hasName(coid, notZero + "_balance_" + docType, "0");

            getCompany(company.getUserId());
        } finally{
            // This runs in finally, so the US locale is restored even if writing a template
            // setting throws.
            PrintTemplates.setUsLocale(context);
        }
    }

    public NamedAmounts getRateHistory(CompanySettings company, long entityId, String itemId, String tranType, int rowLimit, DecimalFormat formatter) {
        NamedAmounts rates = new NamedAmounts();

        // entityId, the company id and rowLimit are concatenated into the SQL, while itemId and
        // tranType are bound. Memorized and deleted transactions are left out. Grouping gives one
        // row per distinct rate per transaction, newest first, with at most rowLimit rows.
        Cursor c = getDatabase().query("transactionlines tl inner join transactions t on tl.parent=t._id",
                new String[]{"rate", "tranid", "trandate"}, "item=? and entity=" + entityId + " and trancompany=" + company.getUserId() + " and tranmemorize!=1 and trantype=? and t.del!=1",
                new String[]{itemId, tranType}, "t._id, tl.rate", null, "trandate desc LIMIT " + rowLimit);

        for(int i=0;i < c.getCount();i++){
            c.moveToPosition(i);
            double rate = AppUtils.getDoubleColumn(c, "rate");
            // Each label reads date, tranid, two spaces, then the formatted rate.
            rates.add(AppUtils.formatDate(company, AppUtils.getDateCalendarColumn(c, "trandate").getTime()) + " " + AppUtils.getStringColumn(c, "tranid")+"  "+formatter.format(rate), rate);           
        }
        c.close();
        return rates;
    }

    public boolean copyCompany(long companyId, boolean copyLogoRegUser, boolean copyPaymentSettings, boolean copyTaxSetup, boolean copySmtpSettings) {
        // Get existing company to copy from
        CompanySettings src = getCompany(companyId);

        // Create a new company record and use it as basis for the copy
        ContentValues initialValues = new ContentValues();
        initialValues.put("co_name", src.getName() + " copy");
        initialValues.put("co_address", src.getEmail());
        initialValues.put("co_currency", src.getLegalName());
        initialValues.put("co_email", src.getCurrencyCode());
        initialValues.put("co_isdefault", 0);
        initialValues.put("co_locale", src.getDateLocale());
        initialValues.put("co_phone", src.getFax());
        initialValues.put("co_slogan", src.getSlogan());
        initialValues.put("co_website", src.getTaxId());
        
        if (copyLogoRegUser){
            // Logo / reg user
            initialValues.put("co_lglocal", src.getState());
            initialValues.put("co_lglocalheight", src.getLogoPath());
            initialValues.put("co_lglocalwidth", src.getWebsite());
            initialValues.put("co_lgurl", src.getHeader());
            initialValues.put("co_lgurlheight", src.getCountry());
            initialValues.put("co_lgurlwidth", src.getZip());

            // Payment settings
            initialValues.put("co_pp_bussid", src.getThousandsSeparator());
            initialValues.put("co_pp_btnurl", src.getPaymentTerms());
            initialValues.put("co_pp_country", src.getDecimalSeparator());
            initialValues.put("co_pp_currency", src.getCurrencySymbol());
            initialValues.put("co_pp_paynow", src.getFooter());

            // Tax settings
            initialValues.put("co_tax_1", src.getLastSyncTime());
            initialValues.put("co_tax_2", src.getNextSyncTime());
            initialValues.put("co_tax_type", src.getTaxMode());
        }

        long newCompanyId = insertCompany(initialValues, false);
        
        // Copy company configs
        if (copyLogoRegUser){
            // Settings are copied only after the insert, because they are keyed by the new company
            // id.
            hasName(newCompanyId, "co_def_statusorder", src.getSetting("co_def_statusorder"));
            hasName(newCompanyId, "co_def_statusquote", src.getSetting("co_def_statusquote"));
            hasName(newCompanyId, "co_fmt_date_due", src.getSetting("co_fmt_date_due"));
            hasName(newCompanyId, "co_fmt_date_other", src.getSetting("co_fmt_date_other"));
            hasName(newCompanyId, "co_fmt_date_tran", src.getSetting("co_fmt_date_tran"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_name_cashsale", src.getSetting("co_name_cashsale"));
            hasName(newCompanyId, "co_name_estimate", src.getSetting("co_name_estimate"));
            hasName(newCompanyId, "co_name_fullypaid", src.getSetting("co_name_fullypaid"));
            hasName(newCompanyId, "co_name_invoice", src.getSetting("co_name_invoice"));
            hasName(newCompanyId, "co_name_partiallypaid", src.getSetting("co_name_partiallypaid"));
            hasName(newCompanyId, "co_name_payment", src.getSetting("co_name_payment"));
            hasName(newCompanyId, "co_name_pendingpayment", src.getSetting("co_name_pendingpayment"));
            hasName(newCompanyId, "co_name_salesorder", src.getSetting("co_name_salesorder"));
            hasName(newCompanyId, "co_name_purchaseorder", src.getSetting("co_name_purchaseorder"));
            hasName(newCompanyId, "co_sign_enabled", src.getSetting("co_sign_enabled"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
        }

        return false;
    }

    public Cursor getAttachments(long companyId, long itemId, String itemType, boolean isPublic) {
        SQLiteDatabase db = getDatabase();

        String[] columns = new String[]{
                "_id",
                "at_company",
                "at_refid",
                "at_reftype",
                "at_desc",
                "at_ispublic",
                "at_path",
                "at_position"
        };

        String selection = "at_refid=" + itemId + " and at_reftype=? and at_ispublic=? and del!=1";

        AppUtils.booleanToInt(isPublic);
        // isPublic is bound as the string "1" or "0".
        String[] args = new String[] {
                itemType,
                "" + (isPublic ? 1 : 0)
        };

        Cursor c = db.query("attachments", columns, selection, args, null, null, "at_position,_id");
        // The cursor is returned open and on its first row, ordered by at_position and then _id.
        // The caller must close it.
        c.moveToFirst();

        return c;
    }

    public long findAccountIdByExternal(long companyId, String externalId, String externalType) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("account",
                new String[]{"_id"},
                "act_co=" + companyId + " and act_extid=? and act_exttype=? and del!=1",
                new String[]{externalId, externalType},
                null, null, null);

        // This returns 0 when there is no match and the first row's id when there are several.
        // Deleted accounts are skipped.
        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "_id");            
        }
        c.close();
        return id;
    }

    public long findEmployeeIdByExternal(String externalId, String externalType) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("employee",
                new String[]{"_id"},
                "emp_extid=? and emp_exttype=? and del!=1",
                new String[]{externalId, externalType},
                null, null, null);

        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "_id");
        }
        c.close();
        return id;
    }

    public String getEmployeeCode(String employeeId) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("employee",
                new String[]{"_id", "emp_empid"},
                "_id=? and del!=1",
                new String[]{employeeId},
                null, null, null);

        // This returns an empty string when the employee is missing or deleted.
        String code = "";
        if (c.moveToFirst()){
            code = AppUtils.getStringColumn(c, "emp_empid");
        }
        c.close();
        return code;
    }

    public long insertAccount(ContentValues initialValues) {
        // The user stamp is added to the values before the insert, so it is stored with the row.
        stampUser("account", initialValues);
        return getDatabase().insert("account", null, initialValues);
    }
    
    public boolean updateAccount(long accountId, ContentValues updateValues) {
        // This writes _id into the caller's ContentValues. The method returns true only when at
        // least one row was updated.
        updateValues.put("_id", accountId);
        stampUser("account", updateValues);
        
        return getDatabase().update("account", updateValues, "_id=" + accountId, null) > 0;
    }

    public File exportToFile(CompanySettings company, String path) {
        // The pattern comes from the co_qb_datefmt setting, defaulting to "MM/dd/yy". A malformed
        // pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(company.getSettingOrDefault("co_qb_datefmt", "MM/dd/yy"));

        // The cursor is handed to the exporter and is not closed here.
        Cursor c = queryInvoiceLines(company.getUserId());

        IifExporter exporter = new IifExporter(company, c, sdf);

        // Do the exportation
        return exporter.write(path);
    }
    
    public Cursor getItemsCursor(ReportParams rparam, long companyId){
        Cursor c = null;
        try{
            String joinedcolumns = AppUtils.joinItemNames2(this, companyId);
            String[] cols = joinedcolumns.split(",");

            String columnstr = "";
            for (int i=0; cols != null && i < cols.length; i++){
                String colName = cols[i];
                if (AppUtils.isNotBlank(colName)){
                    // Each extra column name gets the "i." prefix, and blank names are skipped.
                    columnstr += (AppUtils.isNotBlank(columnstr) ? "," : "") + "i." + colName;
                }
            }

            // Deleted items and other companies' items are always filtered out, whatever filter
            // rparam builds.
            String where = buildItemFilter(rparam, null, "i");
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " i.del!=" + 1 + " ";
            where += (!AppUtils.isNotBlank(where) ? " " : " and ") + " i.itemcompany=" + companyId;

            String sort = rparam.getSortOrder();
            sort = AppUtils.isNotBlank(sort) ? " order by " + sort : "";
            String limit = rparam != null ? rparam.getRowLimit() : "";
            sort = AppUtils.isNotBlank(limit) ? sort + " LIMIT " + limit : sort;

            String q = " select ";			                
            q +=" i.itemid,";
            q +=" 'item' as itemtypename,";
            q +=" c.name as categoryname,";
            q +=" coalesce (i.onhand, 0) as onhand,";
            q +=" coalesce (i.availableqty, 0) as availableqty,";	                     
            q +=" i._id as item_id,";
            q +=" i.retailprice,";
            q +=" i.pricingunit,";
            q +=" i.purchaseprice,";
            // These products are NULL when onhand or the price is NULL, because the coalesce above
            // covers only the output onhand column.
            q +=" (i.onhand * i.retailprice) as stocks_totalprice,";
            q +=" (i.onhand * i.purchaseprice) as stocks_totalcost,";
            q +=" i.barcode,";
            q +=" i.description,";
            q +=" i.istaxable,";
            q +=" i.isinactive,";
            q +=" t.name as taxcodename ";
            q = q + (AppUtils.isNotBlank(columnstr) ? ("," + columnstr) : "");
            q +=" from item i ";
            q +=" left outer join taxcode t on t._id=i.itemtaxcode";
            q +=" left outer join category c on c._id=i.category ";
            q +=  (AppUtils.isNotBlank(where) ? " where " + where : "");            
            q += sort;

            c = getDatabase().rawQuery(q, null);
        } catch (Exception ex){
            // On any failure the exception is printed and null is returned, so callers must check
            // for null.
            ex.printStackTrace();
        }

        return c;
    }
    
    public long insertMemorized(ContentValues initialValues, long srcCompanyId) {

        long id = 0;
        try{
            // The memorize row, its template transaction and the back-link are written in one
            // transaction. If any step throws, endTransaction in finally runs without success
            // being set, so all three roll back.
            getDatabase().beginTransaction();

            normalizeMembershipValues(initialValues);

            stampUser("memorize", initialValues);

            // The insert comes first so its id is known when the row is updated with the copy's
            // reference.
            id = getDatabase().insert("memorize", null, initialValues);
            
            // Generate  a template transactino
            long refid = copyTransaction(initialValues.getAsLong("mem_refid"), srcCompanyId, true);

            // The values are cleared so the update rewrites only mem_refid, _id and the stamped
            // user fields, not the original insert values.
            initialValues.clear();
            
            initialValues.put("mem_refid", refid);
            initialValues.put("_id", id);

            stampUser("memorize", initialValues);

            // Update
            getDatabase().update("memorize", initialValues, "_id=" + id, null);

            getDatabase().setTransactionSuccessful();
        } finally {        
            getDatabase().endTransaction();
        }
        return id;
    }
    
    public Cursor getMemorizedTransactions(CompanySettings company, Date startDate, Date endDate) {
        String currentRole = SynchManager.getRoleEmail(context);

        // The date range applies only when both dates are non-null. Rows are also limited to those
        // created by the current role's email, bound as the single argument.
        String where = "mem_co=" + company.getUserId() + " " +
                    ((startDate != null && endDate != null) ? (" and date(mem_nextdate) between" +
                    "    date('" + AppUtils.formatDate(startDate) + "') and" +
                    "    date('" + AppUtils.formatDate(endDate) + "')") : "")
                    + " and m.del!=1";

        String cbyWhere = " and m.cby=?";
        String orderBy = "mem_nextdate asc, mem_name, m._id desc";

        String[] columns = new String[]{
                "m._id",
                "mem_action",
                "mem_co",
                "mem_freq",
                "mem_name",
                "mem_nextdate",
                "mem_remainingno",
                "mem_refid",
                "mem_reftype",
                "mem_status",
                "tranid",
                "trantype",
                "tranamount",
                "name as statusname",
                " (select datecreated from memorizelog where meml_mem=m._id order by datecreated desc LIMIT 1) as lastcreated"
        };

        // Inner joins drop memorized rows whose transaction or status row is missing.
        Cursor c = getDatabase().query("memorize m " +
                " inner join transactions t on t._id=m.mem_refid" +
                " inner join status s on s._id=t.transtatus",
                columns, where+cbyWhere,
                new String[]{currentRole}, null, null, orderBy);

        // The cursor is returned already on its first row, and the caller must close it.
        c.moveToFirst();

        return c;
    }
    
    public long countMemorized(CompanySettings company, Date startDate, Date endDate, int[] freq) {
        long count = 0;
        Cursor c = getMemorizeSchedules(company.getUserId(), startDate, endDate, freq);
        // This returns 0 for an empty cursor, and the cursor is closed in either case.
        if (c.moveToFirst()){
            count = c.getCount();
        }
       
        c.close();

        return count;
    }
    

    public int countMemorizedMatching(CompanySettings company, Date startDate, Date endDate, int[] freq, boolean inlcudeManual) {
        int count = 0;
        Cursor c = getMemorizeSchedules(company.getUserId(), startDate, endDate, freq);
        for (int i=0;i<c.getCount();i++){
            c.moveToPosition(i);
            // This creates transactions from each due schedule as well as counting. Only schedules
            // for which createFromRecurring returns an id above 0 are counted.
            long id = createFromRecurring(company, c, inlcudeManual);
            if (id > 0){
                count++;
            }
        }

        c.close();
        return count;
    }
       
}
