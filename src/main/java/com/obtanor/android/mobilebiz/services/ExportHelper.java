/*
 * Exports one kind of business record from the local database to a tab-separated UTF-8 text file
 * and reports how many records it wrote. export recreates the target file, opens one writer and
 * hands it to the single writer method that matches the object type. Each writer method first
 * writes a header line of fixed column names plus custom-field codes, then appends one line per
 * record, with a line separator in front of each line. Custom columns come from OptionItem lists:
 * the upper-cased code becomes the header and the label names the cursor column read for each row.
 * Only entries with a non-blank label are used, so the header and the rows stay aligned.
 * Transactions are written as a "*" summary line per transaction followed by one line per
 * transaction line.
 */
package com.obtanor.android.mobilebiz.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Keeps the database, preferences and company id given at construction; each export call rewrites
 * its own target file with a fresh writer.
 */
public class ExportHelper {

    /**
     * Source of every cursor and custom-field list the writer methods read.
     */
    private BizDatabase dataSource;
    /**
     * Read only by writeTransactions, which takes the logged-in company id from it.
     */
    private SharedPreferences preferences;
    /**
     * Company whose customers, items and their custom fields are exported; writeTransactions uses
     * the logged-in company from preferences instead.
     */
    long companyId;
    /**
     * Comes from the platform property and is written before each data line, never after the
     * header or the last line, so the file has no trailing separator.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Stores the collaborators for later export calls; no query runs until export.
     */
    public ExportHelper(BizDatabase dataSource, SharedPreferences preferences, Context context, long companyId) {
        super();
        this.dataSource = dataSource;
        this.preferences = preferences;
        this.companyId = companyId;
    }

    /**
     * Returns rows written for customers and items, or transactions (not transaction lines) for
     * the five transaction types. It returns 0 when the file can't be created, the type matches
     * nothing or an IOException occurs, because recCount is only assigned after a writer method
     * returns. Type matching is exact and case-sensitive; an unmatched type still leaves an empty
     * file behind.
     */
    public long export(String objectType, String filterType, String filePath, String fileType) {

        BufferedWriter writer = null;
        long recCount = 0;
        try {
            File file = new File(filePath);
            boolean createdFileSuccess = false;
            // createNewFile returns false for a file that already exists, so an existing file is
            // deleted first; without the delete nothing would be written to it.
            if (!file.exists()) {
                createdFileSuccess = file.createNewFile();
            }
            else {
                file.delete();
                createdFileSuccess = file.createNewFile();
            }
            // When creation fails no writer is opened, nothing is written and 0 is returned.
            if (createdFileSuccess) {
                // The charset is named explicitly so the output doesn't depend on the platform
                // default.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                // At most one branch can match. A null objectType throws NullPointerException
                // here, which propagates out because only IOException is caught.
                if (objectType.equals("customer")) {
                    recCount = writeEntities(writer, filterType);
                }
                if (objectType.equals("item")) {
                    recCount = writeItems(writer, filterType);
                }
                if (objectType.equals("estimate")) {
                    recCount = writeTransactions(writer, "estimate", filterType);
                }
                if (objectType.equals("salesorder")) {
                    recCount = writeTransactions(writer, "salesorder", filterType);
                }
                if (objectType.equals("cashsale")) {
                    recCount = writeTransactions(writer, "cashsale", filterType);
                }
                if (objectType.equals("invoice")) {
                    recCount = writeTransactions(writer, "invoice", filterType);
                }
                if (objectType.equals("purchaseorder")) {
                    recCount = writeTransactions(writer, "purchaseorder", filterType);
                }
                // Closes on the success path; the finally block closes again, which has no effect
                // on an already closed Writer and also covers the exception path.
                writer.flush();
                writer.close();
            }
        } catch (IOException e) {
            // The error is only printed, so the caller just sees a count of 0.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return recCount;
    }

    /**
     * Writes the customer/vendor export and returns queryCustomers' row count, which equals the
     * number of data lines written and is 0 for an empty result.
     */
    private long writeEntities(BufferedWriter writer, String filterType) throws IOException {
        // The header line gets no leading separator, while each data line adds one before itself.
        // Every value, including the last, is followed by a tab, so each line ends with a tab.
        writer.append(" ID").append("\t");
        writer.append("NAME").append("\t");
        writer.append("ISCUSTOMER").append("\t");
        writer.append("ISVENDOR").append("\t");
        writer.append("ISCOMPANY").append("\t");
        writer.append("ISPUBLIC").append("\t");
        writer.append("ISTAXABLE").append("\t");
        writer.append("TAXCODE").append("\t");
        writer.append("TAXRATE").append("\t");
        writer.append("TERMS").append("\t");
        writer.append("EMAIL").append("\t");
        writer.append("PHONE").append("\t");
        writer.append("ADDRESS_1").append("\t");
        writer.append("ADDRESS_2").append("\t");
        writer.append("CITY").append("\t");
        writer.append("STATE").append("\t");
        writer.append("COUNTRY").append("\t");
        writer.append("POSTCODE").append("\t");

        // The header shows the upper-cased code, but rows look up the label as a column name.
        // Entries with a blank label are skipped here and in the row loop alike; changing one
        // filter without the other shifts every custom column.
        ArrayList<OptionItem> customFields = dataSource.listCustomersAndVendors(this.companyId);
        for (int i=0; i<customFields.size(); i++) {
            OptionItem fieldDetail = customFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append(AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }

        Cursor cursor = dataSource.queryCustomers(this.companyId, filterType);

        // moveToFirst only tests for an empty result; the loop then positions the cursor by index
        // for each row.
        boolean hasRows = cursor.moveToFirst();
        if (hasRows) {
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String recId = AppUtils.getStringColumn(cursor, "_id");
                String entityName = AppUtils.getStringColumn(cursor, "entityid");
                boolean isCompany = AppUtils.getBooleanColumn(cursor, "iscompany");
                boolean isTaxable = AppUtils.getBooleanColumn(cursor, "istaxable");
                String altName = AppUtils.getStringColumn(cursor, "name");
                String taxRate = AppUtils.getStringColumn(cursor, "taxrate");
                String terms = AppUtils.getStringColumn(cursor, "termdays");
                String email = AppUtils.getStringColumn(cursor, "email");
                String phone = AppUtils.getStringColumn(cursor, "phone");
                String addr1 = AppUtils.getStringColumn(cursor, "addr1");
                String addr2 = AppUtils.getStringColumn(cursor, "addr2");
                String city = AppUtils.getStringColumn(cursor, "city");
                String state = AppUtils.getStringColumn(cursor, "state");
                String country = AppUtils.getStringColumn(cursor, "country");
                String zipcode = AppUtils.getStringColumn(cursor, "zip");
                boolean isCustomer = AppUtils.getBooleanColumn(cursor, "iscustomer");
                boolean isVendor = AppUtils.getBooleanColumn(cursor, "isvendor");
                boolean isPublic = AppUtils.getBooleanColumn(cursor, "ISPUBLIC");

                writer.append(LINE_SEPARATOR);
                writer.append(recId).append("\t");
                writer.append(AppUtils.trimOrEmpty(entityName)).append("\t");
                // Customer and vendor flags are written as "T" or empty, while company, public and
                // taxable flags are written as "T" or "F".
                writer.append(isCustomer ? "T" : "").append("\t");
                writer.append(isVendor ? "T" : "").append("\t");
                writer.append(isCompany ? "T" : "F").append("\t");
                writer.append(isPublic ? "T" : "F").append("\t");
                writer.append(isTaxable ? "T" : "F").append("\t");
                writer.append(AppUtils.trimOrEmpty(altName)).append("\t");
                writer.append(AppUtils.trimOrEmpty(taxRate)).append("\t");
                writer.append(AppUtils.trimOrEmpty(terms)).append("\t");
                writer.append(AppUtils.trimOrEmpty(email)).append("\t");
                writer.append(AppUtils.trimOrEmpty(phone)).append("\t");
                // The regex "\n" replaces each newline with a space so an address stays on its
                // row; "Unit 4\nBlock B" becomes "Unit 4 Block B".
                writer.append(AppUtils.trimOrEmpty(addr1).replaceAll("\\n", " ")).append("\t");
                writer.append(AppUtils.trimOrEmpty(addr2).replaceAll("\\n", " ")).append("\t");
                writer.append(AppUtils.trimOrEmpty(city)).append("\t");
                writer.append(AppUtils.trimOrEmpty(state)).append("\t");
                writer.append(AppUtils.trimOrEmpty(country)).append("\t");
                writer.append(AppUtils.trimOrEmpty(zipcode)).append("\t");


                // Values are read in the same order and with the same blank-label filter as the
                // custom headers, so each lands under its code.
                for (int k=0; k<customFields.size(); k++) {
                    OptionItem fieldDetail = customFields.get(k);
                    String fieldName = fieldDetail.getLabel();
                    if (AppUtils.isNotBlank(fieldName)) {
                        writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                    }
                }
            }
        }
        // Equal to the number of data lines written, since every cursor row produces exactly one
        // line.
        return cursor.getCount();
    }

    /**
     * Writes the item export in the same header-then-rows form as writeEntities and returns
     * searchItems' row count.
     */
    private long writeItems(BufferedWriter writer, String filterType) throws IOException {
        writer.append(" ID").append("\t");
        writer.append("NAME").append("\t");
        writer.append("DESCRIPTION").append("\t");
        writer.append("TYPE").append("\t");
        writer.append("PRICE").append("\t");
        writer.append("PRICINGUNIT").append("\t");
        writer.append("COST").append("\t");
        writer.append("ISINACTIVE").append("\t");
        writer.append("ISTAXABLE").append("\t");
        writer.append("TAXCODE").append("\t");
        writer.append("BARCODE").append("\t");
        writer.append("ON-HAND QTY").append("\t");
        writer.append("AVAILABLE QTY").append("\t");
        writer.append("CATEGORY").append("\t");
        writer.append("PICTURE").append("\t");

        // Item custom fields for companyId; the same code-for-header, label-for-column rule
        // applies.
        ArrayList<OptionItem> customFields = dataSource.listItems(this.companyId);
        for (int i=0; i<customFields.size(); i++) {
            OptionItem fieldDetail = customFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append(AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }

        Cursor cursor = dataSource.searchItems(this.companyId, filterType);
        boolean hasRows = cursor.moveToFirst();
        if (hasRows) {
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String recId = AppUtils.getStringColumn(cursor, "_id");
                String itemName = AppUtils.getStringColumn(cursor, "itemid");
                String description = AppUtils.getStringColumn(cursor, "description");
                // The stored integer type is written as a name through getItemTypeName.
                int itemType = AppUtils.getIntColumn(cursor, "itemtype");
                boolean isInActive = AppUtils.getBooleanColumn(cursor, "isinactive");
                boolean isTaxable = AppUtils.getBooleanColumn(cursor, "istaxable");
                String taxName = AppUtils.getStringColumn(cursor, "TAXCODE_NAME");
                String category = AppUtils.getStringColumn(cursor, "CATEGORY_NAME");
                String retailPrice = AppUtils.getStringColumn(cursor, "retailprice");
                String buyPrice = AppUtils.getStringColumn(cursor, "purchaseprice");
                String barcode = AppUtils.getStringColumn(cursor, "barcode");
                String model = AppUtils.getStringColumn(cursor, "pricingunit");
                String onhand = AppUtils.getStringColumn(cursor, "onhand");
                String availableQuantity = AppUtils.getStringColumn(cursor, "availableqty");
                String pictureUrl = AppUtils.getStringColumn(cursor, "itempicurl");

                writer.append(LINE_SEPARATOR);
                writer.append(recId).append("\t");
                writer.append(AppUtils.trimOrEmpty(itemName)).append("\t");
                // Unlike the other fields, the description uses literal String.replace, turning
                // each newline into the two characters backslash and n. So "Red", newline, "Large"
                // is written as Red\nLarge on one line, not with a space.
                writer.append(AppUtils.trimOrEmpty(description).replace("\n", "\\n")).append("\t");
                writer.append(AppUtils.getItemTypeName(itemType)).append("\t");
                writer.append(AppUtils.trimOrEmpty(retailPrice)).append("\t");
                writer.append(AppUtils.trimOrEmpty(model)).append("\t");
                writer.append(AppUtils.trimOrEmpty(buyPrice)).append("\t");
                writer.append(isInActive ? "T" : "F").append("\t");
                writer.append(isTaxable ? "T" : "F").append("\t");
                writer.append(AppUtils.trimOrEmpty(taxName)).append("\t");
                writer.append(AppUtils.trimOrEmpty(barcode)).append("\t");
                writer.append(AppUtils.trimOrEmpty(onhand)).append("\t");
                writer.append(AppUtils.trimOrEmpty(availableQuantity)).append("\t");
                writer.append(AppUtils.trimOrEmpty(category)).append("\t");
                writer.append(AppUtils.trimOrEmpty(pictureUrl)).append("\t");

                // Same label lookup and blank-label filter as the custom headers above, keeping
                // columns aligned.
                for (int k=0; k<customFields.size(); k++) {
                    OptionItem fieldDetail = customFields.get(k);
                    String fieldName = fieldDetail.getLabel();
                    if (AppUtils.isNotBlank(fieldName)) {
                        writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                    }
                }

            }
        }
        return cursor.getCount();
    }

    /**
     * Writes transactions of the given type filtered by status, and returns the number of distinct
     * transactions (summary lines), not the number of lines.
     */
    private long writeTransactions(BufferedWriter writer, String type, String status) throws IOException {
        // Nineteen fixed columns; both the summary and the line rows write exactly nineteen values
        // before their custom blocks.
        writer.append(" ID").append("\t");
        writer.append("*").append("\t");
        writer.append("DATE").append("\t");
        writer.append("TYPE").append("\t");
        writer.append("NUMBER").append("\t");
        writer.append("NAME").append("\t");
        writer.append("STATUS").append("\t");
        writer.append("BILLTO").append("\t");
        writer.append("SHIPTO").append("\t");
        writer.append("MEMO").append("\t");
        writer.append("ITEM").append("\t");
        writer.append("AMOUNT").append("\t");
        writer.append("QTY").append("\t");
        writer.append("RATE").append("\t");
        writer.append("TAXRATE").append("\t");
        writer.append("TAX").append("\t");
        writer.append("SHIPPING").append("\t");
        writer.append("DISCOUNT").append("\t");
        writer.append("COST").append("\t");

        // The preference must hold a decimal company id. A missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException, which export does not catch.
        String loginCompanyId =  preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        CompanySettings customerSettings = dataSource.getCompany(Long.parseLong(loginCompanyId));
        // The custom-field lists below are looked up by this user id, while the rows are queried
        // by the logged-in company id.
        long userId = customerSettings.getUserId();

        // Header blocks follow this order: pending fields, nine fixed project columns, project
        // custom ("PROJ: "), customer custom ("CUST: "), closed fields, and item custom ("ITEM:
        // "). Both row kinds follow the same order.
        ArrayList<OptionItem> pendingFields = dataSource.listPendingTransactions(userId);
        for (int i=0; i<pendingFields.size(); i++) {
            OptionItem fieldDetail = pendingFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append(AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }

        // The nine fixed project columns are matched by exactly nine blanks in each line row, so
        // adding a column here means changing that count too.
        writer.append("PROJ: NAME").append("\t");
        writer.append("PROJ: BILLTO").append("\t");
        writer.append("PROJ: SHIPTO").append("\t");
        writer.append("PROJ: STATUS").append("\t");
        writer.append("PROJ: STARTDATE").append("\t");
        writer.append("PROJ: ENDDATE").append("\t");
        writer.append("PROJ: CONTACT").append("\t");
        writer.append("PROJ: EMAIL").append("\t");
        writer.append("PROJ: PHONE").append("\t");

        ArrayList<OptionItem> projectFields = dataSource.listProjects(userId);
        for (int i=0; i<projectFields.size(); i++) {
            OptionItem fieldDetail = projectFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append("PROJ: " + AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }
        ArrayList<OptionItem> customFields = dataSource.listCustomersAndVendors(userId);
        for (int i=0; i<customFields.size(); i++) {
            OptionItem fieldDetail = customFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append("CUST: " + AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }
        ArrayList<OptionItem> closedFields = dataSource.listClosedTransactions(userId);
        for (int i=0; i<closedFields.size(); i++) {
            OptionItem fieldDetail = closedFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append(AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }
        ArrayList<OptionItem> itemFields = dataSource.listItems(userId);
        for (int i=0; i<itemFields.size(); i++) {
            OptionItem fieldDetail = itemFields.get(i);
            String fieldName = fieldDetail.getLabel();
            String fieldDesc = fieldDetail.getCode().toUpperCase();
            if (AppUtils.isNotBlank(fieldName)) {
                writer.append("ITEM: " + AppUtils.trimOrEmpty(fieldDesc)).append("\t");
            }
        }
        // Each cursor row is one transaction line. The grouping below assumes the lines of a
        // transaction are consecutive; otherwise a transaction gets several summary rows and is
        // counted more than once.
        Cursor cursor = dataSource.queryTransactionLines(type, status, Long.parseLong(loginCompanyId));

        // The starting value 0 is a sentinel. Leading rows whose TRAN_ID is 0 compare equal to it,
        // so they get no summary row and are not counted.
        long prevTranId = 0;
        long recCount = 0;
        boolean hasRows = cursor.moveToFirst();
        if (hasRows) {
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                long currentTranId = AppUtils.getLongColumn(cursor, "TRAN_ID");
                String tranDate = AppUtils.getStringColumn(cursor, "trandate");
                String tranType = AppUtils.getStringColumn(cursor, "trantype");
                String tranNo = AppUtils.getStringColumn(cursor, "tranno");
                String tranEntity = AppUtils.getStringColumn(cursor, "entityid");
                String tranStatus = AppUtils.getStringColumn(cursor, "STATUS_NAME");
                String tranBillTo = AppUtils.getStringColumn(cursor, "billaddress");
                String tranShipTo = AppUtils.getStringColumn(cursor, "shipaddress");
                String tranItemId = AppUtils.getStringColumn(cursor, "itemid");
                String memo = AppUtils.getStringColumn(cursor, "memo");
                // Line and transaction amounts are formatted from doubles via formatAmount,
                // whereas the transaction ship, tax, discount and cost values read later are
                // written as stored strings.
                String lineAmt = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "amount"));
                String tranAmt = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "tranamount"));
                String tranMemo = AppUtils.getStringColumn(cursor, "tranmemo");

                // Text values are cleaned in two passes, newlines to "; " and then commas to a
                // space, with blank values left as they are. For example, bill-to "12 Main
                // St,\nSpringfield" becomes "12 Main St,; Springfield" and then "12 Main St ;
                // Springfield".
                if (AppUtils.isNotBlank(tranItemId)) {
                    tranItemId = tranItemId.replaceAll(",", " ");
                }
                if (AppUtils.isNotBlank(tranBillTo)) {
                    tranBillTo = tranBillTo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(tranBillTo)) {
                    tranBillTo = tranBillTo.replaceAll(",", " ");
                }
                if (AppUtils.isNotBlank(tranShipTo)) {
                    tranShipTo = tranShipTo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(tranShipTo)) {
                    tranShipTo = tranShipTo.replaceAll(",", " ");
                }
                if (AppUtils.isNotBlank(memo)) {
                    memo = memo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(memo)) {
                    memo = memo.replaceAll(",", " ");
                }
                if (AppUtils.isNotBlank(tranMemo)) {
                    tranMemo = tranMemo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(tranMemo)) {
                    tranMemo = tranMemo.replaceAll(",", " ");
                }

                String tranShipAmt = AppUtils.getStringColumn(cursor, "transhipamt");
                String tranTaxAmt = AppUtils.getStringColumn(cursor, "trantaxamt");
                String tranDiscAmt = AppUtils.getStringColumn(cursor, "trandiscount");
                String tranCost = AppUtils.getStringColumn(cursor, "trancost");

                String quantity = AppUtils.getStringColumn(cursor, "quantity");
                String rate = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "rate"));
                String lineTaxAmt = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "taxamt"));
                String lineTaxRate = AppUtils.getStringColumn(cursor, "LINE_TAXRATE");
                String lineDiscount = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "discount"));
                String lineCost = AppUtils.formatAmount(AppUtils.getDoubleColumn(cursor, "itemcost"));

                String projectName = AppUtils.getStringColumn(cursor, "pr_name");
                String projectStartDate = AppUtils.getStringColumn(cursor, "pr_startdate");
                String projectEndDate = AppUtils.getStringColumn(cursor, "pr_enddate");
                String projectStatus = AppUtils.getStringColumn(cursor, "PROJECT_STATUS");
                String projectShipTo = AppUtils.getStringColumn(cursor, "pr_shipto");
                String projectBillTo = AppUtils.getStringColumn(cursor, "pr_billto");
                String projectContact = AppUtils.getStringColumn(cursor, "pr_contact");
                String projectEmail = AppUtils.getStringColumn(cursor, "pr_email");
                String projectPhone = AppUtils.getStringColumn(cursor, "pr_phone");

                // Project addresses get the same two-pass newline-then-comma cleanup as the
                // transaction addresses.
                if (AppUtils.isNotBlank(projectBillTo)) {
                    projectBillTo = projectBillTo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(projectBillTo)) {
                    projectBillTo = projectBillTo.replaceAll(",", " ");
                }
                if (AppUtils.isNotBlank(projectShipTo)) {
                    projectShipTo = projectShipTo.replaceAll("\\n", "; ");
                }
                if (AppUtils.isNotBlank(projectShipTo)) {
                    projectShipTo = projectShipTo.replaceAll(",", " ");
                }

                // first line of a new transaction: write a summary row marked with "*"
                if (currentTranId != prevTranId) {
                    // recCount only grows here, so it counts transactions. Rows with TRAN_IDs 7,
                    // 7, 9 write summary 7, line, line, summary 9, line, and the method returns 2.
                    recCount = recCount + 1;
                    prevTranId = currentTranId;
                    writer.append(LINE_SEPARATOR);
                    writer.append(currentTranId + "").append("\t");
                    writer.append("*").append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranDate)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranType)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranNo)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranEntity)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranStatus)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranBillTo)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranShipTo)).append("\t");
                    // The summary row carries the transaction memo and total, and leaves item,
                    // quantity, rate and tax rate blank.
                    writer.append(AppUtils.trimOrEmpty(tranMemo)).append("\t");
                    writer.append("").append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranAmt)).append("\t");
                    writer.append("").append("\t"); //qty
                    writer.append("").append("\t"); //rate
                    writer.append("").append("\t"); //tax rate
                    writer.append(AppUtils.trimOrEmpty(tranTaxAmt)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranShipAmt)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranDiscAmt)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(tranCost)).append("\t");

                    // The summary fills the pending, project and customer custom blocks but writes
                    // nothing for the closed and item custom columns; its line simply ends
                    // earlier.
                    for (int k=0; k<pendingFields.size(); k++) {
                        OptionItem fieldDetail = pendingFields.get(k);
                        String fieldName = fieldDetail.getLabel();
                        if (AppUtils.isNotBlank(fieldName)) {
                            writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                        }
                    }

                    writer.append(AppUtils.trimOrEmpty(projectName)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectBillTo)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectShipTo)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectStatus)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectStartDate)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectEndDate)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectContact)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectEmail)).append("\t");
                    writer.append(AppUtils.trimOrEmpty(projectPhone)).append("\t");

                    for (int k=0; k<projectFields.size(); k++) {
                        OptionItem fieldDetail = projectFields.get(k);
                        String fieldName = fieldDetail.getLabel();
                        if (AppUtils.isNotBlank(fieldName)) {
                            writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                        }
                    }
                    for (int k=0; k<customFields.size(); k++) {
                        OptionItem fieldDetail = customFields.get(k);
                        String fieldName = fieldDetail.getLabel();
                        if (AppUtils.isNotBlank(fieldName)) {
                            writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                        }
                    }

                }

                // Every cursor row also writes a line row, including the first row of each
                // transaction, with an empty marker column.
                writer.append(LINE_SEPARATOR);
                writer.append(currentTranId + "").append("\t");
                writer.append("").append("\t");
                writer.append(AppUtils.trimOrEmpty(tranDate)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranType)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranNo)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranEntity)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranStatus)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranBillTo)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranShipTo)).append("\t");
                // Line rows carry the line memo, while the summary row carries the transaction
                // memo.
                writer.append(AppUtils.trimOrEmpty(memo)).append("\t");
                writer.append(AppUtils.trimOrEmpty(tranItemId)).append("\t");
                writer.append(AppUtils.trimOrEmpty(lineAmt)).append("\t");
                writer.append(AppUtils.trimOrEmpty(quantity)).append("\t");
                writer.append(AppUtils.trimOrEmpty(rate)).append("\t");
                writer.append(AppUtils.trimOrEmpty(lineTaxRate)).append("\t");
                writer.append(AppUtils.trimOrEmpty(lineTaxAmt)).append("\t");
                // The shipping column stays blank on line rows because shipping exists only at
                // transaction level.
                writer.append(AppUtils.trimOrEmpty("")).append("\t");
                writer.append(AppUtils.trimOrEmpty(lineDiscount)).append("\t");
                writer.append(AppUtils.trimOrEmpty(lineCost)).append("\t");
                // Blank padding, using the same non-blank label filter, matches each block the
                // summary row filled, so the closed and item values below land under their
                // headers.
                for (int k=0; k<pendingFields.size(); k++) {
                    if (AppUtils.isNotBlank(pendingFields.get(k).getLabel())) {
                        writer.append("").append("\t");
                    }
                }
                // Nine matches the fixed "PROJ:" header columns.
                for (int k=0; k<9; k++) {
                    writer.append("").append("\t");
                }
                for (int k=0; k<projectFields.size(); k++) {
                    if (AppUtils.isNotBlank(projectFields.get(k).getLabel())) {
                        writer.append("").append("\t");
                    }
                }
                for (int k=0; k<customFields.size(); k++) {
                    if (AppUtils.isNotBlank(customFields.get(k).getLabel())) {
                        writer.append("").append("\t");
                    }
                }
                // Only line rows fill the closed-transaction and item custom columns, read by
                // label from the current row.
                for (int k=0; k<closedFields.size(); k++) {
                    OptionItem fieldDetail = closedFields.get(k);
                    String fieldName = fieldDetail.getLabel();
                    if (AppUtils.isNotBlank(fieldName)) {
                        writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                    }
                }

                for (int k=0; k<itemFields.size(); k++) {
                    OptionItem fieldDetail = itemFields.get(k);
                    String fieldName = fieldDetail.getLabel();
                    if (AppUtils.isNotBlank(fieldName)) {
                        writer.append(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, fieldName)).replaceAll("\\n", " ")).append("\t");
                    }
                }

            }

        }
        // The number of transactions seen, which is 0 when the query returned no rows.
        return recCount;
    }
}
