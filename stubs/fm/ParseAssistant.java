// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class ParseAssistant
{
	public static int parseInteger(String s)
	{
		return Integer.parseInt(s);
	}

	public static boolean tryParseInteger(String s, IntegerHolder result)
	{
		try
		{
			result.setValue(Integer.parseInt(s));
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
