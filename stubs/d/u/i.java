/*
 * Stand-in for a cell format of the app's spreadsheet export; hands on to JExcelAPI (jxl.write.WritableCellFormat).
 */
package d.u;

import jxl.write.WritableCellFormat;
import jxl.write.WriteException;

import d.u.o.t0;

public class i {

    final WritableCellFormat format;

    /**
     * A format with the default font.
     */
    public i() {
        format = new WritableCellFormat();
    }

    /**
     * A format with the given font.
     */
    public i(j font) {
        format = new WritableCellFormat(font.font);
    }

    /**
     * Sets the border line style of the given sides.
     */
    public void a(d.s.b_2 border, d.s.c_2 style) throws t0 {
        try {
            format.setBorder(border.border, style.style);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Sets the horizontal alignment.
     */
    public void b(d.s.a_2 alignment) throws t0 {
        try {
            format.setAlignment(alignment.alignment);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Sets the background colour.
     */
    public void a(d.s.e_2 colour) throws t0 {
        try {
            format.setBackground(colour.colour);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Turns text wrapping on or off.
     */
    public void d(boolean wrap) throws t0 {
        try {
            format.setWrap(wrap);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }

    /**
     * Turns shrink-to-fit on or off (used on the merged title cells).
     */
    public void e(boolean shrink) throws t0 {
        try {
            format.setShrinkToFit(shrink);
        } catch (WriteException e) {
            throw t0.of(e);
        }
    }
}
