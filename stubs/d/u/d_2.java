/*
 * Stand-in for a text cell of the app's spreadsheet export; hands on to JExcelAPI (jxl.write.Label).
 */
package d.u;

import jxl.write.Label;

public class d_2 {

    final Label label;

    /**
     * A text cell at (col, row) with the given format.
     */
    public d_2(int col, int row, String text, i format) {
        label = new Label(col, row, text, format.format);
    }
}
