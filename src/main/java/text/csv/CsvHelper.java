package text.csv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class taking care of escapes, array conversion and delimited spans.
 */
public class CsvHelper
{
    public static final CsvParser DEFAULT      = CsvParser.createDefault();
    public static final CsvParser UNQUOTED     = CsvParser.createUnquoted();
    /**
     * The quote char is Character.MAX_VALUE, so quotes are plain text and only backslash escapes.
     */
    public static final CsvParser ESCAPE_ONLY  = new CsvParser('\\', Character.MAX_VALUE, false, false, false);
    public static final CsvParser KEEP_ESCAPES = CsvParser.createKeepEscapes();

    /**
     * Primitive arrays are boxed into a new mutable list. An Object array is wrapped by
     * Arrays.asList, a fixed-size view backed by that array. Any other type gives null, and null
     * throws.
     */
    public static List<Object> arrayToList(final Object obj)
    {
        List<Object> array = null;
        if (obj instanceof int[])
        {
            array = new ArrayList<Object>();
            for (int v : (int[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof short[])
        {
            array = new ArrayList<Object>();
            for (short v : (short[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof char[])
        {
            array = new ArrayList<Object>();
            for (char v : (char[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof byte[])
        {
            array = new ArrayList<Object>();
            for (byte v : (byte[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof long[])
        {
            array = new ArrayList<Object>();
            for (long v : (long[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof double[])
        {
            array = new ArrayList<Object>();
            for (double v : (double[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof float[])
        {
            array = new ArrayList<Object>();
            for (float v : (float[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj instanceof boolean[])
        {
            array = new ArrayList<Object>();
            for (boolean v : (boolean[]) obj)
            {
                array.add(v);
            }
        }
        else if (obj.getClass().isArray())
        {
            Object[] values = (Object[]) obj;
            array = Arrays.asList(values);
        }
        return array;
    }

    /**
     * Whitespace is as defined by Character.isWhitespace. A null value throws.
     */
    public static String stripLeading(String value)
    {
        int pos = 0;
        while (pos < value.length() && Character.isWhitespace(value.charAt(pos)))
            pos++;
        return value.substring(pos);
    }

    /**
     * Collects the text between non-overlapping left/right pairs. findPairs("a(b)c(d)", "(", ")",
     * false) gives spans 2-3 and 6-7. An unclosed left stops the scan.
     */
    public static List<Span> findPairs(String value, String left, String right, boolean escapes)
    {
        List<Span> parts = new ArrayList<Span>();
        int pos = 0;
        while (true)
        {
            int start = value.indexOf(left, pos);
            if (start == -1)
                break;

            // See if the left is escaped, if so, we've ruled out a quoted token
            if (escapes)
            {
                if (isEscaped(value, start))
                {
                    // An escaped left is skipped without looking for its right.
                    pos = start + left.length();
                    continue;
                }
            }

            pos = start + left.length();
            int end = value.indexOf(right, pos);
            if (end == -1)
                break; // We have an open ended quoted token, ignore

            // See if the right hand token is quoted, if so keep looking ahead
            // because until now, this is only a partial match 
            while (escapes && isEscaped(value, end))
            {
                // Once end is -1, isEscaped sees no preceding char and returns false, which ends
                // this loop.
                end = value.indexOf(right, end + right.length());
            }
            if (end == -1)
                break; // Only escaped right hand tokens follow, ignore
            pos = end + right.length();
            parts.add(new Span(start + left.length(), end));
        }
        return parts;
    }

    // Is the char escaped by a \ or some other means?
    static boolean isEscaped(String value, int end)
    {
        return isEscapedBy(value, end, '\\');
    }

    // Is the char escaped by a \ or some other means?
    static boolean isEscapedBy(String value, int end, char escapeChar)
    {
        // Only the two preceding chars are checked: \" is escaped, \\" is not, and index 0 never
        // is.
        int left = end - 1;
        if (left >= 0 && value.charAt(left) == escapeChar)
        {
            left--;
            return !(left >= 0 && value.charAt(left) == escapeChar);
        }
        return false;
    }

}
