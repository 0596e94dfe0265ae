/*
 * Stand-in for the template engine that fills the app's HTML print and report templates from maps; hands on to
 * JMTE (com.floreysoft.jmte.Engine).
 */
package b.c.a;

import java.util.Map;

import com.floreysoft.jmte.Engine;

public class c_2 {

    private final Engine engine = new Engine();

    /**
     * Fills the template with the values of the model and returns the result.
     */
    public String a(String template, Map<String, Object> model) {
        return engine.transform(template, model);
    }
}
