package fm.websync;

import java.util.regex.Pattern;

/**
 * Splits text on a literal separator.
 */
class Splitter
{
	public static String[] split(String s, String separator)
	{
		// Quoting makes the separator literal. Limit -1 keeps trailing empties: "a,," gives [a,
		// "", ""].
		return s.split(Pattern.quote(separator), -1);
	}
}
