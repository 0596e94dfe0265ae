/*
 * Reads positional string arguments from a list and returns a default when the list is null or the
 * index is past its end.
 */
package text.csv;

import java.util.List;

public final class CsvValues
{
    /**
     * Calls two parser factories once at class load and keeps neither result.
     */
    static
    {
        CsvParser.createKeepEscapes();
        CsvParser.createTrimming();
    }

    public static String getString(List<? extends Object> args, int index)
    {
        return getStringOrDefault(args, index, null);
    }

    public static String getStringOrDefault(List<? extends Object> args, int index,
            String defaultValue)
    {
        if (args == null)
            return defaultValue;
        // Example: index 2 on a two-element list returns the default. A present element that is
        // not a String, null included, throws instead of falling back to the default.
        if (index < args.size())
        {
            Object obj = args.get(index);
            if (obj instanceof String)
            {
                return (String) obj;
            }
            else
            {
                throw new IllegalArgumentException("You can only access scalar strings");
            }
        }
        return defaultValue;
    }
}
