/*
 * Stand-in for the error a spreadsheet format or sheet call throws; carries JExcelAPI's jxl.write.WriteException.
 */
package d.u.o;

public class t0 extends d.u.n {

    public t0(Throwable cause) {
        super(cause);
    }

    /**
     * Wraps a jxl write error: too many rows becomes u1, any other error t0.
     */
    public static t0 of(Exception e) {
        if (e instanceof jxl.write.biff.RowsExceededException) {
            return new u1(e);
        }
        return new t0(e);
    }
}
