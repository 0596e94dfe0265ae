/*
 * Splits one delimited text row into DataCell objects, one per field, each with no alignment, plus
 * a header flag.
 */
package com.obtanor.android.mobilebiz.template;

import java.util.ArrayList;

public class Line {

    public ArrayList<DataCell> cells;
    
    public boolean header;
    
    public Line(String source, String separator) {
        cells = new ArrayList<DataCell>();
        
        // A null separator splits on commas. Otherwise a backslash is prefixed so a one-character
        // regex symbol is matched literally: "a|b" with "|" gives two cells.
        if (separator == null) {
            separator = ",";
        } else {
            separator = "\\"+separator;
        }
        // String.split drops trailing empty fields, so "a,b,," yields only two cells.
        String[] cols = source.split(separator);
        for (int i=0; i<cols.length; i++) {
            String string = cols[i];
            cells.add(new DataCell(string, null));
        }
    }

    public Line(String source, boolean header, String separator) {
        this(source, separator);
        this.header = header;
    }
    
    public ArrayList<DataCell> getCells() {
        return cells;
    }
    
    public boolean getHeader() {
        return header;
    }

}
