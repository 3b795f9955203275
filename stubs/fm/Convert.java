// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.Base64;

public class Convert
{
	public static String toBase64String(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] fromBase64String(String s)
	{
		return Base64.getDecoder().decode(s);
	}
}
