package com.obtanor.android.mobilebiz.template;

import java.util.ArrayList;

public class Line {

    public ArrayList<Cell> cells;
    
    public boolean header;
    
    public Line(String source, String separator) {
        cells = new ArrayList<Cell>();
        
        // A given separator gets a leading backslash, so a one-character regex metacharacter such
        // as "|" splits literally. Null falls back to a comma.
        if (separator == null) {
            separator = ",";
        } else {
            separator = "\\"+separator;
        }
        // split drops trailing empty fields, so "a,b,," yields two cells.
        String[] cols = source.split(separator);
        for (int i=0; i<cols.length; i++) {
            String string = cols[i];
            cells.add(new Cell(string));
        }
    }

    public Line(String source, boolean header, String separator) {
        this(source, separator);
        this.header = header;
    }
    
    public ArrayList<Cell> getCells() {
        return cells;
    }
    
    public boolean getHeader() {
        return header;
    }

}
