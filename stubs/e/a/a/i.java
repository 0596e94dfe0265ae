/*
 * Stand-in for the JSON entry point the sync import (BizDatabase.importFile) uses to read its "H::"/"D::" lines;
 * hands on to json-smart (net.minidev.json.JSONValue), copying its objects and arrays into d_2 and a_2.
 */
package e.a.a;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

public class i {

    /** The style JSON is written in (json-smart's JSONValue.COMPRESSION). */
    public static g_2 a = new g_2(JSONValue.COMPRESSION);

    /**
     * Parses JSON text: an object gives a d_2, an array an a_2, anything else the plain value
     * (null when the text is not JSON).
     */
    public static Object a(String text) {
        JSONValue.COMPRESSION = a.style;
        return copy(JSONValue.parse(text));
    }

    /**
     * Copies json-smart's maps and lists, nested ones included, into d_2 and a_2.
     */
    private static Object copy(Object value) {
        if (value instanceof Map) {
            d_2 map = new d_2();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            a_2 list = new a_2();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
