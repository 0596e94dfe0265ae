/*
 * Stand-in for a font of the app's spreadsheet export; hands on to JExcelAPI (jxl.write.WritableFont).
 */
package d.u;

import jxl.write.WritableFont;

public class j {

    /** Arial. */
    public static final b_2 p = new b_2(WritableFont.ARIAL);
    /** Bold weight. */
    public static final a_2 r = new a_2(true);

    final WritableFont font;

    /**
     * A font of the given face and point size.
     */
    public j(b_2 name, int size) {
        font = new WritableFont(name.name, size);
    }

    /**
     * A font of the given face, point size and weight.
     */
    public j(b_2 name, int size, a_2 weight) {
        font = new WritableFont(name.name, size, weight.bold ? WritableFont.BOLD : WritableFont.NO_BOLD);
    }

    /**
     * A font face.
     */
    public static class b_2 {
        final WritableFont.FontName name;

        b_2(WritableFont.FontName name) {
            this.name = name;
        }
    }

    /**
     * A font weight (jxl's own type for it is not public).
     */
    public static final class a_2 {
        final boolean bold;

        a_2(boolean bold) {
            this.bold = bold;
        }
    }
}
