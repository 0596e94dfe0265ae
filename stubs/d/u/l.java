/*
 * Stand-in for a writable sheet of the app's spreadsheet export; hands on to JExcelAPI (jxl.write.WritableSheet).
 */
package d.u;

import jxl.Cell;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

import d.u.o.t0;

public class l {

    private final WritableSheet sheet;

    public l(WritableSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Merges the cells from (col1, row1) to (col2, row2).
     */
    public void a(int col1, int row1, int col2, int row2) throws t0 {
        try {
            sheet.mergeCells(col1, row1, col2, row2);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Adds a text cell to the sheet.
     */
    public void a(d_2 label) throws t0 {
        try {
            sheet.addCell(label.label);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Returns the number of columns in the sheet.
     */
    public int a() {
        return sheet.getColumns();
    }

    /**
     * Returns the cells of the given column.
     */
    public d.a_2[] a(int col) {
        Cell[] cells = sheet.getColumn(col);
        d.a_2[] result = new d.a_2[cells.length];
        for (int i = 0; i < cells.length; i++) {
            result[i] = new d.a_2(cells[i]);
        }
        return result;
    }

    /**
     * Returns the view settings of the given column.
     */
    public d.e_2 b(int col) {
        return new d.e_2(sheet.getColumnView(col));
    }

    /**
     * Applies view settings to the given column.
     */
    public void a(int col, d.e_2 view) {
        sheet.setColumnView(col, view.getView());
    }
}
