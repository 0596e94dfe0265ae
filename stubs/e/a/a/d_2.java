/*
 * Stand-in for a parsed JSON object of the sync import; filled by i.a(String) from json-smart's JSONObject.
 */
package e.a.a;

import java.util.HashMap;

public class d_2 extends HashMap<Object, Object> {
}
