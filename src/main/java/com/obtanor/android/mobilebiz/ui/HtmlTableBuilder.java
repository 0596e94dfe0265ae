/*
 * Builds a report as an HTML table string from database cursors. The comma-separated report column
 * list fixes the column order, and each section looks up its own list of column specs by
 * case-insensitive key. writeHeader emits sortable header links and counts the columns.
 * writeTotals can put a totals row at the top of the body, and writeBody emits one row per record,
 * with optional record links. writeFooter emits the totals as a footer, and toHtml wraps all of it
 * in a full page. writeHeader should come first, because the body uses its sort column and column
 * count. writeTotals should come before writeBody, because it opens the body section that
 * writeBody then fills and closes.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class to build the HTML report view.
 */
public class HtmlTableBuilder {
    /**
     * Column type codes. ExcelReportBuilder uses the same codes to pick the formatting and
     * alignment of each cell.
     */
    public static final int COL_TYPE_INTEGER = 5;
    public static final int COL_TYPE_STRING = 1;
    public static final int COL_TYPE_NUMBER = 6;
    public static final int COL_TYPE_DATE = 2;
    public static final int COL_TYPE_BOOLEAN = 3;
    public static final int COL_TYPE_CURRENCY = 7;

    /**
     * Display modes. A link column wraps its value in a record link in writeBody.
     */
    public static final int COL_DISPLAY_NORMAL = 1;
    public static final int COL_DISPLAY_LINK = 2;

    /**
     * Used for both the header row and the body rows.
     */
    private List<HtmlColumn> headerColumns = new ArrayList<HtmlColumn>();
    /**
     * Used only by writeTotals, for the totals row placed at the top of the body.
     */
    private List<HtmlColumn> bodyColumns = new ArrayList<HtmlColumn>();
    /**
     * Used only by writeFooter.
     */
    private List<HtmlColumn> footerColumns = new ArrayList<HtmlColumn>();
    ArrayList<String> columnKeys = new ArrayList<String>();
    private Cursor dataCursor;
    private Cursor totalsCursor;
    /**
     * Collects the table's inner markup. toHtml adds the page around it.
     */
    StringBuffer html = new StringBuffer();
    private Context context;
    private DecimalFormat numberFormat;
    private CompanySettings settings;
    /**
     * Counts the header cells written. It is used as the colspan of the "No records found" row,
     * and stays 0 if writeHeader was not called.
     */
    private int columnCount;
    /**
     * Cursor column the data is sorted by. Body cells whose data key matches it exactly
     * (case-sensitive) are highlighted.
     */
    private String sortColumn;
    private String scheme;
    /**
     * Set by writeTotals so that writeBody does not open a second body section.
     */
    private boolean tbodyStarted;

    /**
     * Builds the column key list by splitting on commas without trimming. It also reads the app's
     * link scheme, which prefixes every link this builder emits.
     */
    public HtmlTableBuilder(Context context, CompanySettings settings,  Cursor data, DecimalFormat numFormat, String reportColumns) {
        super();
        this.dataCursor = data;
        this.context = context;
        numberFormat = numFormat;
        this.settings = settings;

        //split the comma separated reportColumns into columnKeys
        String[] columnsArray = reportColumns.split((","));
        for (int i=0;  columnsArray != null && i<columnsArray.length; i++) {
            String s = columnsArray[i];
            columnKeys.add(s);
        }
        scheme = context.getString(R.string.app_scheme);
    }

    public HtmlTableBuilder addHeaderColumn(String key, String title, int type) {
        HtmlColumn cs = new HtmlColumn(key, title, type);
        headerColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addBodyColumnIf(String key, boolean predicate) {
        if (predicate) {
            addBodyColumn(key);
        }
        return this;
    }

    /**
     *
     * @param sortedBy 2 element string separated by space, first element is the sort column, second is the desc/asc
     * @return HtmlTableBuilder instance
     */
    public HtmlTableBuilder writeHeader(String sortedBy) {
        String sortOrder = "asc";
        String[] sortedByArr = AppUtils.trimOrEmpty(sortedBy).split(" ");
        if (sortedByArr != null) {
            sortColumn = AppUtils.trimOrEmpty(sortedByArr[0]);
            sortOrder = sortedByArr.length>1 ? AppUtils.trimOrEmpty(sortedByArr[1]) : "asc";
        }
        html.append("<thead>");
        html.append("<tr>");
        for (String key : columnKeys) {
            HtmlColumn cs = null;
            for (HtmlColumn colSpec : headerColumns) {
                if (key.equalsIgnoreCase(colSpec.headerKey)) {
                    cs = colSpec;
                    break;
                }
            }
            if (cs != null) {
                String colTitle = cs.title;
                html.append("<th ");
                // Only center and right gravity add a style. Any other value is left to the
                // default alignment.
                switch(cs.gravity) {
                    case Gravity.CENTER:
                        html.append(" style='text-align:center'");
                        break;
                    case Gravity.RIGHT:
                        html.append(" style='text-align:right'");
                        break;
                }
                columnCount ++;
                html.append(">");
                html.append("<a href='" + scheme + "://reportLinks?SORTCOLUMN|" + cs.dataKey + "|" + sortOrder + "'>");
                html.append(colTitle);
                html.append("</a>");
                html.append("</th>");
            }
        }
        html.append("</tr>");
        html.append("</thead>");
        return this;
    }

    /**
     * Writes one table row per data-cursor record. The cells are looked up in headerColumns, so
     * the body has the same columns as the header. An empty or null cursor gives a single "No
     * records found" row instead. The data cursor is closed afterwards.
     */
    public HtmlTableBuilder writeBody(String fromTab) {

        if (dataCursor != null && dataCursor.moveToFirst()) {
            // writeTotals may already have opened the body section and put the totals row in it.
            // The closing tag below ends that same section.
            if (!tbodyStarted) {
                html.append("<tbody>");
            }
            for(int iRowIndex =0; iRowIndex < dataCursor.getCount(); iRowIndex++) {
                dataCursor.moveToPosition(iRowIndex);

                html.append("<tr ");
                html.append(">");
                for (String key : columnKeys) {
                    HtmlColumn cs = null;
                    for (HtmlColumn colSpec : headerColumns) {
                        if (key.equalsIgnoreCase(colSpec.headerKey)) {
                            cs = colSpec;
                            break;
                        }
                    }
                    if (cs != null) {
                        html.append("<td ");
                        if (cs.dataKey.equals(sortColumn)) {
                            html.append(" class='highlight' ");
                        }
                        html.append(" style='");
                        switch(cs.gravity) {
                            case Gravity.CENTER:
                                html.append("text-align:center;");
                                break;
                            case Gravity.RIGHT:
                                html.append("text-align:right;");
                                break;
                        }
                        // Date cells do not wrap, so a date stays on one line.
                        if (cs.type == HtmlTableBuilder.COL_TYPE_DATE) {
                            html.append("white-space:nowrap;");
                        }
                        html.append("' > ");

                        String str = formatCell(dataCursor, cs.dataKey, cs.type);
                        if (cs.displayType == COL_DISPLAY_LINK) {
                            String id = AppUtils.getStringColumn(dataCursor, cs.recordId);
                            String rt = AppUtils.getStringColumn(dataCursor, cs.recordType);
                            html.append("<a href=\"" + scheme + "://reportLinks?TO_RECORD|").append(encodeText(rt)).append("|").append(encodeText(id)).append("|").append(encodeText(fromTab)).append("\" >");
                            html.append(str);
                            html.append("</a>");
                        } else {
                            html.append(str);
                        }
                        html.append("</td>");
                    }
                }
                html.append("</tr>");
            }

            html.append("</tbody>");
        } else {
            html.append("<tbody><tr><td colspan='" + columnCount + "'>No records found</td></tr></tbody>");
        }

        if (dataCursor != null) {
            dataCursor.close();
        }
        return this;
    }

    /**
     * Uses the key as both the header key and the cursor column. The record type and id name the
     * cursor columns read for the link.
     */
    public HtmlTableBuilder addHeaderColumnFull(String key, String title, Integer type, int gravity, int displayType, String recordType, String recordId) {
        HtmlColumn cs = new HtmlColumn(key, key, title, type, gravity, displayType, recordType, recordId);
        headerColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addBodyColumn(String key) {
        // With a null data key, formatCell returns an empty string, so this adds an empty total
        // cell that only holds the column's place.
        HtmlColumn cs = new HtmlColumn(key, null, "", HtmlTableBuilder.COL_TYPE_STRING, Gravity.LEFT, 1, null, null);
        bodyColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addHeaderColumnTyped(String key, String title, int type, int gravity) {
        HtmlColumn cs = new HtmlColumn(key, key, title, type, gravity, 1, null, null);
        headerColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addHeaderColumnTypedIf(String key, String title, int type, int gravity, boolean predicate) {
        if (predicate) {
            addHeaderColumnTyped(key, title, type, gravity);
        }
        return this;
    }

    public HtmlTableBuilder addBodyColumnTypedIf(String key, String dataKey, Integer type, Integer gravity, boolean predicate) {
        if (predicate) {
            addBodyColumnTyped(key, dataKey, type, gravity);
        }
        return this;
    }

    public HtmlTableBuilder addFooterColumn(String key) {
        // With a null data key but a string type, writeFooter sends this through formatCell, which
        // returns an empty string for a blank column name.
        HtmlColumn cs = new HtmlColumn(key, null, "", HtmlTableBuilder.COL_TYPE_STRING, Gravity.LEFT, 1, null, null);
        footerColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addBodyColumnTyped(String key, String dataKey, Integer type, Integer gravity) {
        HtmlColumn cs = new HtmlColumn(key, dataKey, null, type, gravity, 1, null, null);
        bodyColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder addFooterColumnIf(String key, boolean predicate) {
        if (predicate) {
            addFooterColumn(key);
        }
        return this;
    }

    /**
     * One report column: the matching key, the cursor column, the title, the type, the alignment
     * and the link settings.
     */
    class HtmlColumn {
        String headerKey;
        String dataKey;	//if it is diff from the headerKey, uses alias if key contains a dot
        String title;
        Integer type;
        Integer gravity = Gravity.LEFT;
        String recordId;
        String recordType;
        Integer displayType = COL_DISPLAY_NORMAL;

        public HtmlColumn(String key, String title, Integer type) {
            // Left-aligned, plain display and no record link, with the cursor column equal to the
            // key.
            this(key, key, title, type, Gravity.LEFT, 1, null, null);
        }

        public HtmlColumn(String headerKey, String dataKey, String title, Integer type, Integer gravity, int displayType, String recordType, String recordId) {
            super();
            this.headerKey = headerKey;
            this.dataKey = dataKey;
            this.title = title;
            this.type = type;
            this.gravity = gravity;
            this.recordId = recordId;
            this.recordType = recordType;
            this.displayType = displayType;
        }

        @Override
        public String toString() {

            return "headerKey(" + headerKey + ")"
                    + " dataKey(" + dataKey + ")"
                    + " title(" + title + ")"
                    + " type(" + type + ")"
                    + " gravity(" + gravity + ")"
                    + " recordId(" + recordId + ")"
                    + " recordType(" + recordType + ")"
                    + " displayType(" + displayType + ") "
                    ;
        }

    }

    /**
     * Writes the body with no tab name, so every record link ends in "null".
     */
    public HtmlTableBuilder writeDefaultBody() {
        String fromTab = null;
        writeBody(fromTab);
        return this;
    }

    public HtmlTableBuilder addFooterColumnTypedIf(String key, String dataKey, Integer type, Integer gravity, boolean predicate) {
        if (predicate) {
            addFooterColumnTyped(key, dataKey, type, gravity);
        }
        return this;
    }

    public HtmlTableBuilder addFooterColumnTyped(String key, String dataKey, Integer type, Integer gravity) {
        HtmlColumn cs = new HtmlColumn(key, dataKey, null, type, gravity, 1, null, null);
        footerColumns.add(cs);
        return this;
    }

    public HtmlTableBuilder setTotalsCursor(Cursor tableFooterCursor) {
        this.totalsCursor = tableFooterCursor;
        return this;
    }

    /**
     * Emits each totals-cursor record as its own footer section of total cells, matched against
     * footerColumns. This happens only when the data cursor has rows, and the totals cursor is
     * closed afterwards.
     */
    public HtmlTableBuilder writeFooter() {
        if (dataCursor != null && dataCursor.getCount() > 0) {
            if (totalsCursor != null && totalsCursor.moveToFirst()) {
                for(int iRowIndex =0; iRowIndex < totalsCursor.getCount(); iRowIndex++) {
                    totalsCursor.moveToPosition(iRowIndex);
                    html.append("<tfoot>");
                    for (String key : columnKeys) {
                        HtmlColumn cs = null;
                        for (HtmlColumn colSpec : footerColumns) {
                            if (key.equalsIgnoreCase(colSpec.headerKey)) {
                                cs = colSpec;
                                break;
                            }
                        }
                        if (cs != null) {
                            html.append("<td class='total' ");
                            switch(cs.gravity) {
                                case Gravity.CENTER:
                                    html.append(" style='text-align:center' ");
                                    break;
                                case Gravity.RIGHT:
                                    html.append(" style='text-align:right' ");
                                    break;
                            }

                            html.append("> ");

                            // A label is written only when the data key and the type are both
                            // null. Specs from addFooterColumn have a type, so they take the
                            // formatCell path and come out empty.
                            if (cs.dataKey==null && cs.type==null) {
                                html.append(cs.title);
                            } else {
                                String title = formatCell(totalsCursor, cs.dataKey, cs.type);
                                html.append(title);
                            }
                            html.append("</td>");
                        }

                    }
                    html.append("</tfoot>");
                }
            }

            if (totalsCursor != null) {
                totalsCursor.close();
            }
        }
        return this;
    }

    /**
     * Puts the totals at the top of the body as well, but only for more than 10 data rows. For
     * example, 11 rows add the row and 10 do not. It leaves the body section open and the totals
     * cursor unclosed, so that writeBody and writeFooter can still use them.
     */
    public HtmlTableBuilder writeTotals() {
        if (dataCursor != null && dataCursor.getCount() > 10) {
            if (totalsCursor != null && totalsCursor.moveToFirst()) {
                for(int iRowIndex =0; iRowIndex < totalsCursor.getCount(); iRowIndex++) {
                    totalsCursor.moveToPosition(iRowIndex);
                    html.append("<tbody><tr>");
                    tbodyStarted = true;
                    for (String key : columnKeys) {
                        HtmlColumn cs = null;
                        for (HtmlColumn colSpec : bodyColumns) {
                            if (key.equalsIgnoreCase(colSpec.headerKey)) {
                                cs = colSpec;
                                break;
                            }
                        }
                        if (cs != null) {
                            html.append("<td class='total' ");
                            switch(cs.gravity) {
                                case Gravity.CENTER:
                                    html.append(" style='text-align:center' ");
                                    break;
                                case Gravity.RIGHT:
                                    html.append(" style='text-align:right' ");
                                    break;
                            }

                            html.append("> ");

                            if (cs.dataKey==null && cs.type==null) {
                                html.append(cs.title);
                            } else {
                                String title = formatCell(totalsCursor, cs.dataKey, cs.type);
                                html.append(title);
                            }
                            html.append("</td>");
                        }

                    }
                    html.append("</tr>");
                }
            }
        }
        return this;
    }

    /**
     * Format cell values for display
     * @param c Cursor
     * @param colName column name
     * @param type Column type constant
     * @return formatted string
     */
    private String formatCell(Cursor c, String colName, Integer type) {
        String str = null;
        if (type==null || !AppUtils.isNotBlank(colName)) {
            return "";
        }
        try {
            //strip the table alias prefix from the column name
            if (colName.startsWith("t.")) {
                colName = colName.replaceFirst("t.","");
            } else if (colName.startsWith("c.")) {
                colName = colName.replaceFirst("c.","");
            } else if (colName.startsWith("i.")) {
                colName = colName.replaceFirst("i.","");
            } else if (colName.startsWith("pr.")) {
                colName = colName.replaceFirst("pr.","");
            } else if (colName.startsWith("tl.")) {
                colName = colName.replaceFirst("tl.","");
            }

            switch (type) {
                case COL_TYPE_STRING:
                    str = AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, colName));
                    break;
                case COL_TYPE_BOOLEAN:
                    boolean b = AppUtils.getBooleanColumn(c, colName);
                    str = b ? context.getString(R.string.yes) : context.getString(R.string.no);
                    break;
                case COL_TYPE_CURRENCY:
                    // Uses the number format given to the constructor for currency values.
                    str = numberFormat.format(AppUtils.getDoubleColumn(c, colName));
                    break;
                case COL_TYPE_DATE:
                    Calendar dateCal = AppUtils.getDateCalendarColumn(c, colName);
                    // A null date leaves the cell empty rather than failing.
                    if (dateCal != null) {
                        str = AppUtils.formatDate(settings, dateCal.getTime());
                    }
                    break;
                case COL_TYPE_INTEGER:
                    int j = AppUtils.getIntColumn(c, colName);
                    str = "" + j;
                    break;
                default:
                    str = AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, colName));
            }
        } catch (Exception e) {
        }

        return str != null ? TextUtils.htmlEncode(str) : "";
    }

    /**
     * Returns null for null input. The caller then appends it as the text "null".
     */
    private static String encodeText(String value) {
        return value != null ? TextUtils.htmlEncode(value) : null;
    }

    /**
     * Wraps the table in a page that loads css/style.css and gives the table the class sortable.
     * The page defines a showRecord script function that forwards to the Android object exposed to
     * the page.
     */
    public String toHtml() {

        StringBuilder b = new StringBuilder(2500);
        b.append(" <html> ");
        b.append(" <head> ");
        b.append(" <link rel='stylesheet' type='text/css' href='css/style.css' /> ");
        b.append(" <script type='text/javascript'> ");
        b.append(" function showRecord(recordType, recordId, tabName) { ");
        b.append(" \tAndroid.showRecord(recordType, recordId, tabName); ");
        b.append(" } ");
        b.append(" </script> ");
        b.append(" </head> ");
        b.append("  ");
        b.append(" <body> ");
        b.append(" <table border='1' width='100%' cellpadding='0' cellspacing='0' class='sortable'> ");
        b.append(html.toString());
        b.append("</table>");
        b.append("</body>");
        b.append("</html>");
        return b.toString();
    }
}
