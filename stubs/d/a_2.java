/*
 * Stand-in for a spreadsheet cell as read back by the app's column sizing; hands on to JExcelAPI (jxl.Cell).
 */
package d;

import jxl.Cell;

public class a_2 {

    private final Cell cell;

    public a_2(Cell cell) {
        this.cell = cell;
    }

    /**
     * Returns the cell's contents as text.
     */
    public String f() {
        return cell.getContents();
    }
}
