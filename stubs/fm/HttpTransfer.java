// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class HttpTransfer
{
	public abstract HttpResponseArgs send(HttpRequestArgs requestArgs);

	public abstract void sendAsync(HttpRequestArgs requestArgs, SingleAction<HttpResponseArgs> callback);

	/** Ends the requests in flight; the transfer stays usable. */
	public abstract void shutdown();

	public static String addQueryToUrl(String url, String name, String value)
	{
		String pair = URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
		return url + (url.contains("?") ? "&" : "?") + pair;
	}

	/** Each "*" in the URL becomes a random label. */
	public static String replaceWildcards(String url)
	{
		while (url.contains("*"))
			url = url.replaceFirst("\\*", UUID.randomUUID().toString().replace("-", "").substring(0, 8));
		return url;
	}
}
