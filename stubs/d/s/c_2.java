/*
 * Stand-in for the border line style the app's spreadsheets use; hands on to JExcelAPI (jxl.format.BorderLineStyle).
 */
package d.s;

import jxl.format.BorderLineStyle;

public class c_2 {

    /** Thin line. */
    public static final c_2 e = new c_2(BorderLineStyle.THIN);

    public final BorderLineStyle style;

    private c_2(BorderLineStyle style) {
        this.style = style;
    }
}
