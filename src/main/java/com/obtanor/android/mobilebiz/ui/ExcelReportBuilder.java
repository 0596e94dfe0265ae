package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import d.u.o.t0;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class to build the Excel Report
 */
public class ExcelReportBuilder {

    /**
     * Sheet columns feed the header and data rows. Table columns feed the trailing rows read from
     * the secondary cursor. Both are looked up by key, so a spec only shows up if its key is also
     * in the report columns.
     */
    private List<ColumnSpec> sheetColumns = new ArrayList<ColumnSpec>();
    private List<ColumnSpec> tableColumns = new ArrayList<ColumnSpec>();

    private Cursor rowCursor;
    // Yes/no cells read their words through it; the report screen sets it.
    Context context;
    private DecimalFormat currencyFormat;
    public DecimalFormat decimalFormat;
    private Cursor secondaryCursor;
    private ArrayList<String> columnNames = new ArrayList<String>();
    private CompanySettings settings;

    /**
     * Row layout: the title is at row 1 and the company at 2. The currency code goes at 3 when it
     * is not blank, then the date follows. Headers sit at titleRowCount (5), or at 6 with a
     * currency code, and data starts one row below. Columns start at index firstRow.
     */
    int firstRow = 1;
    int headerRow = 1;
    int titleRowCount = 5;
    /**
     * writeDataRows sets this to the row after the last data row. Data starting at 7 with 10 rows
     * gives 17. writeTableRows starts here, so it must run after writeDataRows or it begins at row
     * 0.
     */
    int lastRow = 0;
    private String sheetTitle;
    d.u.m w;
    int columnCount = 0;

    d.u.l s;

    d.u.j.b_2 fontName = d.u.j.p;
    int fontSize = 10;
    d.u.i headerStyle = null;
    d.u.i footerStyle = null;

    /**
     * reportColumns must be non-null. It is split on commas without trimming, so " name" does not
     * match a spec keyed "name". An empty string still yields one entry, making columnCount 1.
     * columnCount counts every listed name, including names no spec matches.
     */
    public ExcelReportBuilder(File outputFile, String sheetTitle, Cursor rowCursor, Cursor secondaryCursor, String reportColumns, CompanySettings settings) throws IOException {
        super();

        this.rowCursor = rowCursor;
        this.secondaryCursor = secondaryCursor;
        this.settings = settings;
        this.sheetTitle = sheetTitle;
        this.currencyFormat = AppUtils.getCurrencyFormatNoSymbol(settings);

        w = d.o.a(outputFile);
        s = w.a(sheetTitle, 0);

        String[] columnsArray = reportColumns.split((","));
        columnCount = columnsArray.length;
        for (int i=0;  columnsArray != null && i<columnsArray.length; i++) {
            columnNames.add(columnsArray[i]);
        }
    }

    /**
     * Format cell values for display
     * @param c Cursor
     * @param colName column name
     * @param type Column type constant
     * @return formatted string
     */
    private String formatCell(Cursor c, String colName, Integer type) {
        // Starts as "" so that a blank column name, a null type or a caught exception all give an
        // empty cell.
        String str = "";
        if (type==null || !AppUtils.isNotBlank(colName)) {
            return str;
        }
        try {
            switch (type) {
            case HtmlTableBuilder.COL_TYPE_STRING:
                str = AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, colName));
                break;
            case HtmlTableBuilder.COL_TYPE_BOOLEAN:
                boolean b = AppUtils.getBooleanColumn(c, colName);
                str = b ? context.getString(R.string.yes) : context.getString(R.string.no);
                break;
            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                str = decimalFormat!=null ? currencyFormat.format(AppUtils.getDoubleColumn(c, colName)) : currencyFormat.format(AppUtils.getDoubleColumn(c, colName));
                break;
            case HtmlTableBuilder.COL_TYPE_DATE:
                // If the date column yields no calendar, the exception is caught and the cell
                // stays empty.
                str = AppUtils.formatDate(settings, AppUtils.getDateCalendarColumn(c, colName).getTime());
                break;
            case HtmlTableBuilder.COL_TYPE_INTEGER:
                int j = AppUtils.getIntColumn(c, colName);
                str = "" + j;
                break;
            default:
                str = AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, colName));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Built once and cached. writeTitleRows changes the cached instance, so the change carries
     * over to every later caller.
     */
    private d.u.i buildHeaderStyle() throws t0 {
        if (headerStyle == null) {
            d.u.j cellFont = new d.u.j(fontName, fontSize, d.u.j.r);
            headerStyle = new d.u.i(cellFont);
            headerStyle.b(d.s.a_2.d);
        }
        return headerStyle;
    }

    private d.u.i buildBodyStyle() throws t0 {
        if (footerStyle == null) {
            d.u.j cellFont = new d.u.j(fontName, fontSize);
            footerStyle = new d.u.i(cellFont);
            footerStyle.b(d.s.a_2.d);
        }
        return footerStyle;
    }

    public ExcelReportBuilder addSheetColumn(String key, String title, Integer type) {
        ColumnSpec cs = new ColumnSpec(key, title, type);
        sheetColumns.add(cs);
        return this;
    }

    /**
     * Writes one row per cursor row, in report column order, then closes the cursor. It can
     * therefore run only once per cursor.
     */
    public void writeDataRows() throws t0 {

        String cCode = settings.getEmail();
        int thisColIndex = firstRow;
        // Must match writeHeaders: one row below the header row. Both move down a row when a
        // currency code is printed.
        int myRowIndex = titleRowCount + 1;
        if (!cCode.trim().equals("")) {
            myRowIndex++;
        }

        lastRow = myRowIndex + rowCursor.getCount() ;

        if (rowCursor != null && rowCursor.moveToFirst()) {
            for(int iRowIndex =0; iRowIndex < rowCursor.getCount(); iRowIndex++) {
                rowCursor.moveToPosition(iRowIndex);
                thisColIndex = firstRow;
                // A listed name with no matching spec is skipped without advancing the column
                // index, so written columns stay contiguous. Matching ignores case, and the first
                // spec with the key wins.
                for (String o : columnNames) {
                    ColumnSpec cols = null;
                    for (ColumnSpec colSpec : sheetColumns) {
                        if (o.equalsIgnoreCase(colSpec.key)) {
                            cols = colSpec;
                            break;
                        }
                    }
                    if (cols != null) {
                        String str = formatCell(rowCursor, cols.dataKey, cols.type);

                        // Strings and booleans share one value; currency, integer and number share
                        // another. Dates and unknown types keep the default.
                        d.s.a_2 rf = d.s.a_2.e;
                        switch (cols.type) {
                            case HtmlTableBuilder.COL_TYPE_STRING:
                                rf = d.s.a_2.d;
                                break;
                            case HtmlTableBuilder.COL_TYPE_BOOLEAN:
                                rf = d.s.a_2.d;
                                break;
                            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                                rf = d.s.a_2.f;
                                break;
                            case HtmlTableBuilder.COL_TYPE_DATE:
                                rf = d.s.a_2.e;
                                break;
                            case HtmlTableBuilder.COL_TYPE_INTEGER:
                                rf = d.s.a_2.f;
                                break;
                            case HtmlTableBuilder.COL_TYPE_NUMBER:
                                rf = d.s.a_2.f;
                                break;
                        }
                        writeCell(s, thisColIndex, myRowIndex, str, rf, false);
                        thisColIndex++;
                    }
                }
                myRowIndex++;
            }
        }

        if (rowCursor != null) {
            rowCursor.close();
        }
    }

    /**
     * The currency row is written only when the code is not blank. writeHeaders and writeDataRows
     * make the same one-row shift, so all three must use the same test.
     */
    public void writeTitleRows() throws t0 {
        int myRowIndex = headerRow;

        String compName = settings.getName();
        String cCode = settings.getEmail();
        String todayDate = AppUtils.formatDate(settings, new Date());

        d.u.i headerStyle = buildHeaderStyle();
        d.u.i bodyStyle = buildBodyStyle();
        headerStyle.e(true);
        bodyStyle.e(true);

        s.a(firstRow, myRowIndex, columnCount, myRowIndex);
        s.a(new d.u.d_2(firstRow, myRowIndex, sheetTitle, headerStyle));

        myRowIndex++;
        s.a(firstRow, myRowIndex, columnCount, myRowIndex);
        s.a(new d.u.d_2(firstRow, myRowIndex, compName, headerStyle));

        myRowIndex++;
        if (!cCode.trim().equals("")) {
            s.a(firstRow, myRowIndex, columnCount, myRowIndex);
            s.a(new d.u.d_2(firstRow, myRowIndex, cCode, bodyStyle));
            myRowIndex++;
        }

        s.a(firstRow, myRowIndex, columnCount, myRowIndex);
        s.a(new d.u.d_2(firstRow, myRowIndex, todayDate, bodyStyle));
    }

    public void autoSizeColumns() {
        int iRow;
        int iCol;
        int colWidth = -1;
        String tmpStr;
        d.a_2[] myCellList;
        d.e_2 cv;

        // A column with no cells, or only blank text, keeps its current width.
        for (iCol=0; iCol<s.a(); iCol++) {
            colWidth = -1;

            myCellList = s.a(iCol);
            if (myCellList.length == 0) {
                continue;
            }
            for (iRow=0; iRow<myCellList.length; iRow++) {
                if (myCellList[iRow].f().length() > colWidth) {
                    tmpStr = myCellList[iRow].f();
                    if (tmpStr != null && !tmpStr.trim().equals("")) {
                        tmpStr = tmpStr.trim();
                        colWidth = tmpStr.length();
                    }
                }
            }

            if (colWidth == -1) {
                continue;
            }

            // The width is capped at 255 characters, then scaled. 12 characters give 12 * 256 +
            // 100 = 3172.
            if (colWidth > 255) {
                colWidth = 255;
            }

            cv = s.b(iCol);
            cv.b((colWidth * 256) + 100);
            s.a(iCol,cv);
        }

    }

    public void close() throws d.u.o.o, IOException {
        w.c();
        w.b();
    }

    public ExcelReportBuilder addSheetColumnIf(String key, String title, Integer type, boolean predicate) {
        if (predicate) {
            addSheetColumn(key, title, type);
        }
        return this;
    }

    /**
     * Double quotes become single quotes; commas and line separators become spaces. For example,
     * a,"b" becomes a 'b'. Null passes through. The separator is used as a regex pattern. Only
     * table rows are passed through here.
     */
    private String sanitize(String str) {
        if (str != null) {
            str = str.replaceAll("\"", "'");
            str = str.replaceAll(",", " ");
            str = str.replaceAll(System.getProperty("line.separator"), " ");
        }
        return str;
    }

    public ExcelReportBuilder writeHeaders() throws t0 {
        ColumnSpec cs = null;

        String cCode = settings.getEmail();
        int thisColIndex = firstRow;
        int myRowIndex = titleRowCount;
        if (!cCode.trim().equals("")) {
            myRowIndex ++;
        }

        for (String o : columnNames) {
            cs = null;
            for (ColumnSpec cSpec: sheetColumns) {
                if (o.equalsIgnoreCase(cSpec.key)) {
                    cs = cSpec;
                    break;
                }
            }
            if (cs != null) {
                String title = cs.title;
                writeCell(s, thisColIndex, myRowIndex, title, d.s.a_2.e, true);
                thisColIndex++;
            }
        }
        return this;
    }

    public ExcelReportBuilder setSecondaryCursor(Cursor c) {
        secondaryCursor = c;
        return this;
    }

    public ExcelReportBuilder addTextColumn(String key) {
        ColumnSpec cs = new ColumnSpec(key, null, "", HtmlTableBuilder.COL_TYPE_STRING);
        tableColumns.add(cs);
        return this;
    }

    public ExcelReportBuilder addTextColumnIf(String key, boolean predicate) {
        if (predicate) {
            addTextColumn(key);
        }
        return this;
    }

    public ExcelReportBuilder addTableColumn(String key, String dataKey, Integer type) {
        ColumnSpec cs = new ColumnSpec(key, dataKey, "", type);
        tableColumns.add(cs);
        return this;
    }

    public ExcelReportBuilder addTableColumnIf(String key, String dataKey, Integer type, boolean predicate) {
        if (predicate) {
            addTableColumn(key, dataKey, type);
        }
        return this;
    }

    public ExcelReportBuilder writeTableRows() throws t0 {
        int thisColIndex = firstRow;
        int myRowIndex = lastRow;
        if (secondaryCursor != null && secondaryCursor.moveToFirst()) {
            for(int iRowIndex =0; iRowIndex < secondaryCursor.getCount(); iRowIndex++) {
                secondaryCursor.moveToPosition(iRowIndex);
                thisColIndex = firstRow;
                for (String o : columnNames) {
                    ColumnSpec cols = null;
                    for (ColumnSpec colSpec : tableColumns) {
                        if (o.equalsIgnoreCase(colSpec.key)) {
                            cols = colSpec;
                            break;
                        }
                    }
                    if (cols != null) {
                        // Unlike writeDataRows, the default here is the number value, so an
                        // unknown type is written like a number.
                        d.s.a_2 rf = d.s.a_2.f;
                        switch(cols.type) {
                            case HtmlTableBuilder.COL_TYPE_STRING:
                                rf = d.s.a_2.d;
                                break;
                            case HtmlTableBuilder.COL_TYPE_BOOLEAN:
                                rf = d.s.a_2.d;
                                break;
                            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                                rf = d.s.a_2.f;
                                break;
                            case HtmlTableBuilder.COL_TYPE_DATE:
                                rf = d.s.a_2.e;
                                break;
                            case HtmlTableBuilder.COL_TYPE_INTEGER:
                                rf = d.s.a_2.f;
                                break;
                            case HtmlTableBuilder.COL_TYPE_NUMBER:
                                rf = d.s.a_2.f;
                                break;
                        }

                        String str;
                        // Text columns carry no data key, so their title is written as is.
                        // addTextColumn sets the title to "", which gives an empty cell.
                        if (!AppUtils.isNotBlank(cols.dataKey) || cols.type == null) {
                            //just write the label and continue to the next column
                            str = sanitize(cols.title);
                        } else {
                            str = formatCell(secondaryCursor, cols.dataKey, cols.type);
                            str = sanitize(str);
                        }
                        writeCell(s, thisColIndex, myRowIndex, str, rf, false);
                        thisColIndex++;
                    }
                }
                myRowIndex++;
            }
        }

        // The secondary cursor is closed after one pass, so it cannot be reused.
        if (secondaryCursor != null) {
            secondaryCursor.close();
        }
        return this;
    }

    public void writeCell(d.u.l s2, int col, int row, String str, d.s.a_2 rf, boolean setBold) throws t0 {
        // Each cell gets a fresh instance, so making a header bold never touches other cells.
        d.u.i wf = new d.u.i();
        wf.a(d.s.b_2.b, d.s.c_2.e);
        wf.b(rf);
        wf.d(true);

        if (setBold) {
            wf.a(d.s.e_2.i);
        }

        s2.a(new d.u.d_2(col, row, str, wf));
    }

    class ColumnSpec {
        String key;
        String dataKey; //if it is diff from the key
        String title;
        Integer type;

        public ColumnSpec(String key, String title, Integer type) {
            super();
            this.key = key;
            this.dataKey = key;
            this.title = title;
            this.type = type;
        }

        public ColumnSpec(String key, String dataKey, String title, Integer type) {
            super();
            this.key = key;
            this.dataKey = dataKey;
            this.title = title;
            this.type = type;
        }

    }

}
