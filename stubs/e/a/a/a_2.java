/*
 * Stand-in for a parsed JSON array of the sync import; filled by i.a(String) from json-smart's JSONArray.
 */
package e.a.a;

import java.util.ArrayList;

public class a_2 extends ArrayList<Object> {
}
