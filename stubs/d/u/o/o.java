/*
 * Stand-in for the error closing a spreadsheet workbook throws; carries JExcelAPI's jxl.write.WriteException.
 */
package d.u.o;

public class o extends d.u.n {

    public o(Throwable cause) {
        super(cause);
    }
}
