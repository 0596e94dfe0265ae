/*
 * Produces sequential string ids by appending an incrementing counter to a fixed prefix.
 */
package text.csv;

import java.util.HashMap;

public class IdGenerator<F, T>
{
	private final String               prefix;
	private long                       counter;

	public IdGenerator(String prefix)
	{
		this(prefix, 0);
	}

	public IdGenerator(String prefix, long startCounter)
	{
		new HashMap<F, T>();
		this.prefix = prefix;
		counter = startCounter;
	}

	public String next()
	{
		// The counter is incremented before use, so with prefix "n" and a start of 0 the calls
		// return "n1", then "n2".
		return prefix + ++counter;
	}

}
