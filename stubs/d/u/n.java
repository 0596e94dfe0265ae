/*
 * Stand-in for the spreadsheet write error the app catches; carries JExcelAPI's jxl.write.WriteException.
 */
package d.u;

public class n extends Exception {

    public n(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
