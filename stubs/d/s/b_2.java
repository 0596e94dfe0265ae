/*
 * Stand-in for the cell border sides the app's spreadsheets use; hands on to JExcelAPI (jxl.format.Border).
 */
package d.s;

import jxl.format.Border;

public class b_2 {

    /** All four sides. */
    public static final b_2 b = new b_2(Border.ALL);

    public final Border border;

    private b_2(Border border) {
        this.border = border;
    }
}
