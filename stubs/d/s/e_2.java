/*
 * Stand-in for the background colour of bold (title) cells in the app's spreadsheets; hands on to JExcelAPI
 * (jxl.format.Colour).
 */
package d.s;

import jxl.format.Colour;

public class e_2 {

    /** Light grey background for title cells. */
    public static final e_2 i = new e_2(Colour.GREY_25_PERCENT);

    public final Colour colour;

    private e_2(Colour colour) {
        this.colour = colour;
    }
}
