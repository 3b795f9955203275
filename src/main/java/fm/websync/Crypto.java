/*
 * Hashes strings with SHA-1 over their UTF-8 bytes and converts between byte arrays and Base64
 * text. Each method signals failure by returning null or false instead of throwing, and the try
 * variants wrap the plain encode and decode methods.
 */
package fm.websync;

import fm.Convert;
import fm.Encoding;
import fm.Holder;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * Provides methods for hashing and encoding data using various algorithms.
 */
public class Crypto
{
	/**
	 * Hashes a value using the SHA1 algorithm.
	 */
	public static byte[] sha1Hash(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			md.reset();
			md.update(Encoding.getUTF8().getBytes(s));
			return md.digest();
		}
		catch (Exception ex)
		{
		}

		return null;
	}
	
	public static String base64Encode(byte[] b)
	{
		if (b == null)
			return null;
		
		return Convert.toBase64String(b);
	}

	/**
	 * Accepts only whole groups of four Base64 characters with optional = or == padding at the
	 * end, so strings with whitespace, line breaks or a length that is not a multiple of four are
	 * rejected before decoding.
	 */
	private static Pattern base64Regex = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");
	 
	public static byte[] base64Decode(String s)
	{
		if (s == null)
			return null;

		if (!base64Regex.matcher(s).matches())
			return null;
		
		return Convert.fromBase64String(s);
	}

	public static Boolean tryBase64Encode(byte[] b, Holder<String> encoded)
	{
		try
		{
			String output = base64Encode(b);

			if (output == null)
				return false;

			encoded.setValue(output);
			return true;
		}
		catch (Exception ex)
		{
			encoded.setValue(null);

			return false;
		}
	}

	public static Boolean tryBase64Decode(String s, Holder<byte[]> decoded)
	{
		try
		{
			byte[] output = base64Decode(s);

			if (output == null)
				return false;

			decoded.setValue(output);
			return true;
		}
		catch (Exception ex)
		{
			decoded.setValue(null);

			return false;
		}
	}
}
