/*
 * Stand-in for the "too many rows" spreadsheet error; carries JExcelAPI's jxl.write.biff.RowsExceededException.
 */
package d.u.o;

public class u1 extends t0 {

    public u1(Throwable cause) {
        super(cause);
    }
}
