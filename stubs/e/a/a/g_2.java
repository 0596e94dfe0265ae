/*
 * Stand-in for the JSON output style constant the sync import sets; hands on to json-smart (net.minidev.json.JSONStyle).
 */
package e.a.a;

import net.minidev.json.JSONStyle;

public class g_2 {

    /** Most compact output. */
    public static final g_2 h = new g_2(JSONStyle.MAX_COMPRESS);

    final JSONStyle style;

    g_2(JSONStyle style) {
        this.style = style;
    }
}
