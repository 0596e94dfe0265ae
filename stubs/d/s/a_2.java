/*
 * Stand-in for the cell alignments the app's spreadsheets use; hands on to JExcelAPI (jxl.format.Alignment).
 */
package d.s;

import jxl.format.Alignment;

public class a_2 {

    /** Left: text and yes/no cells. */
    public static final a_2 d = new a_2(Alignment.LEFT);
    /** Centre: dates and column titles. */
    public static final a_2 e = new a_2(Alignment.CENTRE);
    /** Right: numbers and amounts. */
    public static final a_2 f = new a_2(Alignment.RIGHT);

    public final Alignment alignment;

    private a_2(Alignment alignment) {
        this.alignment = alignment;
    }
}
