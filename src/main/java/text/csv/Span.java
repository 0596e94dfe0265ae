/*
 * Immutable pair of int offsets, printed as "start-end", for example "3-7". CsvHelper.findPairs
 * uses end as an exclusive bound.
 */
package text.csv;

public final class Span
{
    public final int start;
    public final int end;

    public Span(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString()
    {
        return start + "-" + end;
    }
}
