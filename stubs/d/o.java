/*
 * Stand-in for the workbook factory the app's spreadsheet export uses; hands on to JExcelAPI (jxl.Workbook).
 */
package d;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;

public class o {

    /**
     * Creates a new, empty workbook that is written to the given file.
     */
    public static d.u.m a(File file) throws IOException {
        return new d.u.m(Workbook.createWorkbook(file));
    }
}
