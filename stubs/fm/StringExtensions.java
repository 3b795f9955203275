// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.ArrayList;

public class StringExtensions
{
	public static final String empty = "";

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	public static int getLength(String s)
	{
		return s.length();
	}

	public static int indexOf(String s, String value)
	{
		return s.indexOf(value);
	}

	/** Replaces each "{n}" with the n-th argument. */
	public static String format(String format, Object... args)
	{
		for (int i = 0; i < args.length; i++)
			format = format.replace("{" + i + "}", String.valueOf(args[i]));
		return format;
	}

	public static String concat(String... parts)
	{
		return String.join("", parts);
	}

	public static String join(String separator, String[] parts)
	{
		return String.join(separator, parts);
	}

	/** Splits on any of the given characters, keeping empty parts. */
	public static String[] split(String s, char[] separators)
	{
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (new String(separators).indexOf(s.charAt(i)) >= 0)
			{
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/** Takes length characters from start (a start and a length, not an end). */
	public static String substring(String s, int start, int length)
	{
		return s.substring(start, start + length);
	}
}
