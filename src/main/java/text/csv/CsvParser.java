package text.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class taking care of escapes and string splits.
 */
public final class CsvParser
{
    private final char    escapeChar;
    private final char    quoteChar;
    private final boolean ignoreCase;
    private final boolean trimTokens;
    private final boolean keepEscapes;

    /**
     * Parse state carried across appendChar calls. Entry points that append reset both flags in
     * finally, so an open quote never leaks into the next call. Calls on one instance must not
     * overlap.
     */
    private transient boolean escaped = false;
    private transient boolean quoted  = false;

    public CsvParser(char escapeChar, char quoteChar, boolean ignoreCase,
            boolean trimTokens, boolean keepEscapes)
    {
        this.escapeChar = escapeChar;
        this.quoteChar = quoteChar;
        this.ignoreCase = ignoreCase;
        this.trimTokens = trimTokens;
        this.keepEscapes = keepEscapes;
    }

    /*
     * '\' escapes the next char and '"' quotes text. Escape and quote
     * characters are dropped from the output and tokens are not trimmed.
     */
    public static CsvParser createDefault()
    {
        return new CsvParser('\\', '"', false, false, false);
    }

    /*
     * No escape or quote characters; text is kept as is.
     */
    public static CsvParser createUnquoted()
    {
        return new CsvParser('\uffff', '\uffff', false, false, true);
    }

    // State means that the last character indicated a quote or escape and the
    // next char will contain some sort of escaped or special meaning
    private boolean inQuoteState()
    {
        return escaped || quoted;
    }

    /*
     * Input * Output
     * Yes\, me and you\? Yes\, me and you\?
     */
    public static CsvParser createKeepEscapes()
    {
        return new CsvParser('\\', '"', false, false, true);
    }

    /*
     * Like the default parser, but tokens are trimmed after splitting.
     */
    public static CsvParser createTrimming()
    {
        return new CsvParser('\\', '"', false, true, false);
    }

    public List<String> splitOn(final String string, char separator)
    {
        return splitOnLimit(string, separator, Integer.MAX_VALUE);
    }

    /**
     * Applies the escape and quote rules without splitting. With the default parser a\"b becomes
     * a"b, and "x" becomes x.
     */
    public String encode(String string)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            for (int i = 0 ; i < string.length() ; i++)
            {
                appendChar(sb, string.charAt(i));
            }
        }
        finally
        {
            escaped = false;
            quoted = false;
        }
        return sb.toString();
    }

    /**
     * After limit - 1 tokens, the rest of the input goes into the last token, separators included.
     * "a;b;c" with limit 2 gives [a, b;c]. A limit of 1 gives one token, and a limit of 0 or less
     * caps nothing.
     */
    public List<String> splitOnLimit(final String string, char separator, int limit)
    {
        return splitCore(string, false, separator, null, limit);
    }

    public List<String> splitWhitespace(final String string, int limit)
    {
        return splitCore(string, true, Character.MAX_VALUE, null, limit);
    }

    public List<String> split(final String string)
    {
        return splitWhitespace(string, Integer.MAX_VALUE);
    }

    // Handles splitting with whitespace or a plain char or a string
    private List<String> splitCore(final String string,
            boolean whitespace, final char separator, final String separators, int limit)
    {
        // Null input yields null, not an empty list.
        if (string == null)
        {
            return null;
        }

        List<String> words;
        try
        { // in case of error, ensure reset
          // regardless - just be sure
            words = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ; i < string.length() ; i++)
            {
                // Loop through each character of the string
                char c = string.charAt(i);
                boolean separatorFound = false;
                if (whitespace)
                {
                    boolean spaceFound = false;
                    // A whole whitespace run counts as one separator. Inside quotes or after an
                    // escape, only its first char is kept.
                    while (i < string.length() && Character.isWhitespace(string.charAt(i)))
                    {
                        i++;
                        spaceFound = true;
                    }
                    if (spaceFound)
                    {
                        separatorFound = true;
                        i--; // ensure next char is consumed
                    }
                }
                if (!separatorFound)
                {
                    separatorFound = separators == null ? (separator == c) == true
                            : separators.indexOf(c) != -1;
                }

                // Make sure this [separator] is NOT escaped or quoted:
                //     Of interest here is if this character is escaped:
                //     e.g. "\;"                      
                // Or if it is within a quote: e.g. ";"
                boolean tokenComplete = separatorFound && !inQuoteState();
                if (words.size() == limit - 1 || !tokenComplete)
                {
                    appendChar(sb, c);
                }
                else
                {
                    addToken(words, sb);
                    sb = new StringBuilder();
                }
            }

            // Char mode always adds the last token, so "a;" gives [a, ""] and "" gives [""].
            // Whitespace mode drops a trailing empty token, but leading whitespace still gives a
            // first "".
            if (whitespace == false || sb.length() != 0)
            {
                addToken(words, sb);
            }
        }
        finally
        {
            escaped = false;
            quoted = false;
        }
        return words;
    }

    private void addToken(List<String> words, StringBuilder sb)
    {
        final String token = sb.toString();
        // Trimming comes after quote removal, so spaces kept by quotes are trimmed too.
        words.add(trimTokens ? token.trim() : token);
    }

    /**
     * Find the last index of the substring that is NOT escaped.
     */
    public int lastIndexOf(String string, String substr)
    {
        return searchIndex(string, substr, true);
    }

    /**
     * Returns -1 if nothing matches. An empty substr matches at every index, so its last match is
     * string.length() - 1.
     */
    private int searchIndex(String string, String substr, boolean last)
    {
        int index = -1;
        StringBuilder scratch = new StringBuilder();
        try
        {
            for (int i = 0 ; i < string.length() ; i++)
            {
                if (string.regionMatches(ignoreCase, i, substr, 0, substr.length()))
                {
                    if (!escaped)
                    {
                        index = i;
                        if (!last)
                            break;
                    }
                }
                appendChar(scratch, string.charAt(i));
            }
        }
        finally
        {
            escaped = false;
            quoted = false;
        }
        return index;
    }

    /**
     * The separator opens an enclosed part and the encloser closes it. With [ and ], "f[x]y" gives
     * [f, x, y].
     */
    public List<String> splitBetween(final String string, String separator, String encloser)
    {
        return splitBetweenEscaped(string, separator, encloser, true);
    }

    /**
     * Splits the string elements between the separator.
     * If useLast is true then the last occurrence of the quote is found and split correctly
     * This is so that there is no issue with quote markers inside the quote marker
     * e.g. \'h is ok to be in\' If the last \' was to be dropped then this wouldn't split correctly
     */
    public List<String> splitBetweenEscaped(final String string,
            String separator, String encloser, boolean useLast)
    {
        if (string == null)
        {
            return null;
        }

        List<String> words;
        try
        { // in case of error, ensure reset
          // regardless - just be sure
            words = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            boolean encloserState = false; // Indicates last match was an encloser (e.g. field or [ ) 
            // With useLast, only the last encloser in the string closes a part, and earlier ones
            // stay in the token. "f[a]b]" gives [f, a]b].
            int lastEnclosingQuote = useLast ? lastIndexOf(string, encloser) : -1;

            for (int i = 0 ; i < string.length() ;)
            {
                // Loop through each character of the string
                char c = string.charAt(i);

                // If we need to use the last quote marker, but this isn't it, then fallback to 
                // a simple escape to ensure we don't prematurely detect the closing quote within the bounds 
                boolean simpleEscapeRequired = encloserState && useLast && i != lastEnclosingQuote;
                
                // Quote state is active and we do not need to simply escape (there is an encloser more towards the right)
                String bounds = encloserState ? encloser : separator;
                boolean tokenComplete = string.regionMatches(
                        ignoreCase, i, bounds, 0, bounds.length()) && !inQuoteState() && !simpleEscapeRequired;
                if (!tokenComplete)
                {
                    appendChar(sb, c);
                    i++;
                }
                else
                {
                    addToken(words, sb);
                    sb = new StringBuilder();
                    encloserState = !encloserState;
                    // Bounds must be non-empty, since a zero-length bound matches everywhere and i
                    // would not advance.
                    i += bounds.length();
                }
            }

            if (sb.length() != 0)
            {
                addToken(words, sb);
            }
        }
        finally
        {
            escaped = false;
            quoted = false;
        }
        return words;
    }

    /**
     * A doubled escape gives one literal escape char, and keepEscapes also keeps a lone one. An
     * escaped quote is literal. An unescaped quote toggles quoted and is dropped unless
     * keepEscapes is set. Any other char clears the escape.
     */
    private void appendChar(StringBuilder sb, char c)
    {
        if (c == escapeChar)
        {
            if (escaped || keepEscapes)
                sb.append(c);
            escaped = !escaped;
        }
        else if (c == quoteChar)
        {
            if (escaped)
            {
                sb.append(c);
                escaped = false;
            }
            else
            {
                quoted = !quoted;
                if (keepEscapes)
                    sb.append(c);
            }
        }
        else
        {
            sb.append(c);
            escaped = false;
        }
    }
}
