/*
 * Stand-in for the writable workbook of the app's spreadsheet export; hands on to JExcelAPI
 * (jxl.write.WritableWorkbook).
 */
package d.u;

import java.io.IOException;

import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class m {

    private final WritableWorkbook workbook;

    public m(WritableWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Adds a sheet with the given name at the given index.
     */
    public l a(String name, int index) {
        return new l(workbook.createSheet(name, index));
    }

    /**
     * Writes the workbook to its file.
     */
    public void c() throws IOException {
        workbook.write();
    }

    /**
     * Closes the workbook and its file.
     */
    public void b() throws IOException, d.u.o.o {
        try {
            workbook.close();
        } catch (WriteException e) {
            throw new d.u.o.o(e);
        }
    }
}
