/*
 * Stand-in for a column's view settings (width) in the app's spreadsheets; hands on to JExcelAPI (jxl.CellView).
 */
package d;

import jxl.CellView;

public class e_2 {

    final CellView view;

    public e_2(CellView view) {
        this.view = view;
    }

    /**
     * Sets the column width in 1/256ths of a character.
     */
    public void b(int size) {
        view.setSize(size);
    }

    /**
     * Returns the wrapped jxl view.
     */
    public CellView getView() {
        return view;
    }
}
