/*
 * Wraps the list of cells for one row, storing and returning the caller's list as given.
 */
package com.obtanor.android.mobilebiz.template;

import java.util.ArrayList;

public class DataLine {

    private ArrayList<DataCell> cols;
    
    public void setCols(ArrayList<DataCell> cols) {
        this.cols = cols;
    }
    
    public ArrayList<DataCell> getCols() {
        return cols;
    }
    
}
