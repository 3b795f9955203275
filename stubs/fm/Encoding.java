// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encoding
{
	private final Charset _charset;

	private Encoding(Charset charset)
	{
		_charset = charset;
	}

	public static Encoding getUTF8()
	{
		return new Encoding(StandardCharsets.UTF_8);
	}

	public byte[] getBytes(String s)
	{
		return s.getBytes(_charset);
	}
}
