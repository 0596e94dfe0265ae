/*
 * Checks how CsvWriter writes one row: every field is quoted, fields are joined by the given
 * separator, and characters that could split a field or a row are replaced.
 */
package com.obtanor.android.mobilebiz.database;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * The CSV writer that the CSV export of lists and reports writes every row through.
 */
public class CsvWriterTest {

    private static String write(String separator, String... fields) throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        new CsvWriter(writer, separator).writeRow(fields);
        // BufferedWriter holds the row until it is flushed; without this the StringWriter would
        // still be empty.
        writer.flush();
        return out.toString();
    }

    @Test
    public void quotesEachFieldAndSeparatesThem() throws Exception {
        assertEquals("\"Acme\",\"\",\"12.50\"" + System.lineSeparator(), write(",", "Acme", "", "12.50"));
    }

    @Test
    public void quotesCommasAndLineBreaksInAFieldCannotBreakTheRow() throws Exception {
        String nl = System.lineSeparator();
        // The double quotes in Say "hi" become single quotes, the comma in Smith, John becomes a
        // space beside the existing one, giving two spaces, and the line break becomes a space;
        // the comma is replaced even though ; is the separator.
        assertEquals("\"Say 'hi'\";\"Smith  John\";\"line1 line2\"" + nl,
                write(";", "Say \"hi\"", "Smith, John", "line1" + nl + "line2"));
    }
}
