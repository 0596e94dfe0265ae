/*
 * Writes a report as a one-sheet Excel workbook through the jxl library. It writes a block of
 * title rows, a header row, one row per record from the main cursor, and then extra rows from a
 * secondary cursor. The comma-separated report column list sets which columns appear and in what
 * order. Each name in that list is matched against registered column specs, case-insensitively.
 * The write methods share row positions through fields, so the usual order is writeTitleRows,
 * writeHeaders, writeDataRows, writeTableRows, autoSizeColumns and then close, which is the step
 * that saves the file.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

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
     * Specs for the header row and the main-cursor rows. A report column with no matching spec
     * here is skipped, and the columns after it shift left to fill the gap.
     */
    private List<ColumnSpec> sheetColumns = new ArrayList<ColumnSpec>();
    /**
     * Specs for rows written from the secondary cursor. They are matched against the same report
     * column list as sheetColumns.
     */
    private List<ColumnSpec> tableColumns = new ArrayList<ColumnSpec>();

    private Cursor rowCursor;
    // Yes/no cells read their words through it; the report screen sets it.
    Context context;
    private DecimalFormat currencyFormat;
    /**
     * Only compared with null in formatCell. Currency cells are formatted with currencyFormat
     * whether or not this is set.
     */
    public DecimalFormat decimalFormat;
    private Cursor secondaryCursor;
    private ArrayList<String> columnNames = new ArrayList<String>();
    private CompanySettings settings;

    /**
     * Despite the name, this is the index of the first column (jxl indices start at zero, so this
     * is the second column) for titles, headers and cells. The same value is also the last-column
     * bound of the merged title cells' start.
     */
    int firstRow = 1;
    int headerRow = 1;
    /**
     * Header row index when no email line is shown. Titles use rows 1 to 3 or 1 to 4, so the
     * headers land on row 5, or on row 6 when an email line is present.
     */
    int titleRowCount = 5;
    /**
     * Row just past the last main-cursor row. writeDataRows sets it and writeTableRows starts
     * there, so it stays 0 until writeDataRows has run.
     */
    int lastRow = 0;
    private String sheetTitle;
    WritableWorkbook w;
    /**
     * Number of entries in the report column list. It is used as the last column of the merged
     * title cells.
     */
    int columnCount = 0;

    WritableSheet s;

    WritableFont.FontName fontName = WritableFont.ARIAL;
    int fontSize = 10;
    WritableCellFormat headerStyle = null;
    WritableCellFormat footerStyle = null;

    /**
     * Creates the output workbook with a single sheet named after the title at index 0. Nothing
     * reaches the file until close is called. The column list is split on commas without trimming,
     * so an entry such as " qty" will not match a spec keyed "qty".
     */
    public ExcelReportBuilder(File outputFile, String sheetTitle, Cursor rowCursor, Cursor secondaryCursor, String reportColumns, CompanySettings settings) throws IOException {
        super();

        this.rowCursor = rowCursor;
        this.secondaryCursor = secondaryCursor;
        this.settings = settings;
        this.sheetTitle = sheetTitle;
        this.currencyFormat = AppUtils.getCurrencyFormatNoSymbol(settings);

        w = Workbook.createWorkbook(outputFile);
        s = w.createSheet(sheetTitle, 0);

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
        String str = "";
        // A missing type or a blank column name yields an empty cell without reading the cursor.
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
                // If context was never set, the exception is caught below and the cell comes out
                // as an empty string.
                str = b ? context.getString(R.string.yes) : context.getString(R.string.no);
                break;
            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                str = decimalFormat!=null ? currencyFormat.format(AppUtils.getDoubleColumn(c, colName)) : currencyFormat.format(AppUtils.getDoubleColumn(c, colName));
                break;
            case HtmlTableBuilder.COL_TYPE_DATE:
                // A null date from the cursor throws here, is caught below, and leaves the cell
                // empty.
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
            // Any read or format failure is logged, and the empty default is returned, so one bad
            // value blanks only its own cell.
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Built once and cached. writeTitleRows later turns on shrink-to-fit on this shared instance.
     */
    private WritableCellFormat buildHeaderStyle() throws WriteException {
        if (headerStyle == null) {
            WritableFont cellFont = new WritableFont(fontName, fontSize, WritableFont.BOLD);
            headerStyle = new WritableCellFormat(cellFont);
            headerStyle.setAlignment(Alignment.LEFT);
        }
        return headerStyle;
    }

    /**
     * Plain-weight counterpart of the header style. It is cached in the footerStyle field.
     */
    private WritableCellFormat buildBodyStyle() throws WriteException {
        if (footerStyle == null) {
            WritableFont cellFont = new WritableFont(fontName, fontSize);
            footerStyle = new WritableCellFormat(cellFont);
            footerStyle.setAlignment(Alignment.LEFT);
        }
        return footerStyle;
    }

    public ExcelReportBuilder addSheetColumn(String key, String title, Integer type) {
        ColumnSpec cs = new ColumnSpec(key, title, type);
        sheetColumns.add(cs);
        return this;
    }

    /**
     * Rows start one below the header row, as 6 or 7. For example, with an email set and 3
     * records, rows 7 to 9 are written and lastRow becomes 10. The cursor is closed at the end, so
     * this method works only once per builder.
     */
    public void writeDataRows() throws WriteException {

        String cCode = settings.getEmail();
        int thisColIndex = firstRow;
        int myRowIndex = titleRowCount + 1;
        // Must match the same email test in writeTitleRows and writeHeaders, or the data rows
        // would overlap or leave a gap under the headers.
        if (!cCode.trim().equals("")) {
            myRowIndex++;
        }

        lastRow = myRowIndex + rowCursor.getCount() ;

        if (rowCursor != null && rowCursor.moveToFirst()) {
            for(int iRowIndex =0; iRowIndex < rowCursor.getCount(); iRowIndex++) {
                rowCursor.moveToPosition(iRowIndex);
                thisColIndex = firstRow;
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

                        // Centre is the fallback for any type not listed below.
                        Alignment rf = Alignment.CENTRE;
                        switch (cols.type) {
                            case HtmlTableBuilder.COL_TYPE_STRING:
                                rf = Alignment.LEFT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_BOOLEAN:
                                rf = Alignment.LEFT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                                rf = Alignment.RIGHT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_DATE:
                                rf = Alignment.CENTRE;
                                break;
                            case HtmlTableBuilder.COL_TYPE_INTEGER:
                                rf = Alignment.RIGHT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_NUMBER:
                                rf = Alignment.RIGHT;
                                break;
                        }
                        // Each cell gets its own bordered, wrapping format from writeCell rather
                        // than the cached styles.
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
     * Writes the title, the company name, an optional email line and today's date. Each one goes
     * in a cell merged from firstRow to columnCount. For example, with 4 report columns and an
     * email set, rows 1 to 4 are used, each merged across columns 1 to 4.
     */
    public void writeTitleRows() throws WriteException {
        int myRowIndex = headerRow;

        String compName = settings.getName();
        String cCode = settings.getEmail();
        String todayDate = AppUtils.formatDate(settings, new Date());

        WritableCellFormat headerStyle = buildHeaderStyle();
        WritableCellFormat bodyStyle = buildBodyStyle();
        headerStyle.setShrinkToFit(true);
        bodyStyle.setShrinkToFit(true);

        s.mergeCells(firstRow, myRowIndex, columnCount, myRowIndex);
        s.addCell(new Label(firstRow, myRowIndex, sheetTitle, headerStyle));

        myRowIndex++;
        s.mergeCells(firstRow, myRowIndex, columnCount, myRowIndex);
        s.addCell(new Label(firstRow, myRowIndex, compName, headerStyle));

        myRowIndex++;
        // A blank email skips this row, which moves the date up to row 3. The other write methods
        // shift their rows to match.
        if (!cCode.trim().equals("")) {
            s.mergeCells(firstRow, myRowIndex, columnCount, myRowIndex);
            s.addCell(new Label(firstRow, myRowIndex, cCode, bodyStyle));
            myRowIndex++;
        }

        s.mergeCells(firstRow, myRowIndex, columnCount, myRowIndex);
        s.addCell(new Label(firstRow, myRowIndex, todayDate, bodyStyle));
    }

    /**
     * Sets each column's width from its longest trimmed, non-blank cell text. jxl measures width
     * in 1/256 of a character, so 12 characters give 12*256+100 = 3172. Text is capped at 255
     * characters, which gives 65380.
     */
    public void autoSizeColumns() {
        int iRow;
        int iCol;
        int colWidth = -1;
        String tmpStr;
        Cell[] myCellList;
        CellView cv;

        for (iCol=0; iCol<s.getColumns(); iCol++) {
            colWidth = -1;

            myCellList = s.getColumn(iCol);
            if (myCellList.length == 0) {
                continue;
            }
            for (iRow=0; iRow<myCellList.length; iRow++) {
                // The untrimmed length passes the test, but the trimmed length is what gets
                // stored. For example, "  ab " passes as 5 against -1 and stores 2.
                if (myCellList[iRow].getContents().length() > colWidth) {
                    tmpStr = myCellList[iRow].getContents();
                    if (tmpStr != null && !tmpStr.trim().equals("")) {
                        tmpStr = tmpStr.trim();
                        colWidth = tmpStr.length();
                    }
                }
            }

            // A column whose cells are all blank keeps its default width.
            if (colWidth == -1) {
                continue;
            }

            if (colWidth > 255) {
                colWidth = 255;
            }

            cv = s.getColumnView(iCol);
            cv.setSize((colWidth * 256) + 100);
            s.setColumnView(iCol,cv);
        }

    }

    /**
     * Flushes the whole sheet to the output file and releases the workbook. After this, no more
     * cells can be added.
     */
    public void close() throws WriteException, IOException {
        w.write();
        w.close();
    }

    public ExcelReportBuilder addSheetColumnIf(String key, String title, Integer type, boolean predicate) {
        if (predicate) {
            addSheetColumn(key, title, type);
        }
        return this;
    }

    /**
     * Turns double quotes into single quotes, and commas and the platform line separator into
     * spaces. Only secondary-cursor cells pass through here.
     */
    private String sanitize(String str) {
        if (str != null) {
            str = str.replaceAll("\"", "'");
            str = str.replaceAll(",", " ");
            str = str.replaceAll(System.getProperty("line.separator"), " ");
        }
        return str;
    }

    /**
     * Writes one grey, centred title cell per matched report column on row 5, or on row 6 when an
     * email line is shown. This is the row directly above the data rows.
     */
    public ExcelReportBuilder writeHeaders() throws WriteException {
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
                writeCell(s, thisColIndex, myRowIndex, title, Alignment.CENTRE, true);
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
        // A spec with no data key, so writeTableRows writes its empty title. The result is a blank
        // bordered cell that only holds the column's place.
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

    /**
     * Writes secondary-cursor rows starting at lastRow, directly below the main data. It relies on
     * writeDataRows having run first. The secondary cursor is closed at the end.
     */
    public ExcelReportBuilder writeTableRows() throws WriteException {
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
                        // Unlike the main rows, types not listed here fall back to right
                        // alignment.
                        Alignment rf = Alignment.RIGHT;
                        switch(cols.type) {
                            case HtmlTableBuilder.COL_TYPE_STRING:
                                rf = Alignment.LEFT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_BOOLEAN:
                                rf = Alignment.LEFT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_CURRENCY:
                                rf = Alignment.RIGHT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_DATE:
                                rf = Alignment.CENTRE;
                                break;
                            case HtmlTableBuilder.COL_TYPE_INTEGER:
                                rf = Alignment.RIGHT;
                                break;
                            case HtmlTableBuilder.COL_TYPE_NUMBER:
                                rf = Alignment.RIGHT;
                                break;
                        }

                        String str;
                        // A spec without a data key or type writes its fixed title in place of a
                        // cursor value.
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

        if (secondaryCursor != null) {
            secondaryCursor.close();
        }
        return this;
    }

    /**
     * Makes a new format for every cell: thin borders on all sides, the given alignment and
     * wrapped text. Despite its name, setBold only adds a 25% grey fill and leaves the font as it
     * is.
     */
    public void writeCell(WritableSheet s2, int col, int row, String str, Alignment rf, boolean setBold) throws WriteException {
        WritableCellFormat wf = new WritableCellFormat();
        wf.setBorder(Border.ALL, BorderLineStyle.THIN);
        wf.setAlignment(rf);
        wf.setWrap(true);

        if (setBold) {
            wf.setBackground(Colour.GREY_25_PERCENT);
        }

        s2.addCell(new Label(col, row, str, wf));
    }

    /**
     * One report column: the key that matches the report column list, the cursor column it reads,
     * its header title and its type code.
     */
    class ColumnSpec {
        String key;
        String dataKey; //if it is diff from the key
        String title;
        Integer type;

        /**
         * The cursor column defaults to the key itself.
         */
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
