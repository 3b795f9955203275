// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** An HttpTransfer over the JDK's HttpClient. */
public class HttpWebRequestTransfer extends HttpTransfer
{
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private final Set<CompletableFuture<?>> _inFlight = ConcurrentHashMap.newKeySet();

	public static String getPlatformCode()
	{
		return "java";
	}

	private CompletableFuture<HttpResponseArgs> start(HttpRequestArgs requestArgs)
	{
		if (requestArgs.getOnRequestCreated() != null)
			requestArgs.getOnRequestCreated().invoke(new HttpRequestCreatedArgs(requestArgs.getSender(), requestArgs));
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(requestArgs.getUrl()));
		if (requestArgs.getTimeout() > 0)
			builder.timeout(Duration.ofMillis(requestArgs.getTimeout()));
		for (Map.Entry<String, String> header : requestArgs.getHeaders().entrySet())
			builder.header(header.getKey(), header.getValue());
		HttpRequest.BodyPublisher body = requestArgs.getBinaryContent() != null
			? HttpRequest.BodyPublishers.ofByteArray(requestArgs.getBinaryContent())
			: HttpRequest.BodyPublishers.ofString(requestArgs.getTextContent() == null ? "" : requestArgs.getTextContent());
		builder.method(requestArgs.getMethod().name().toUpperCase(), body);

		CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
		_inFlight.add(future);
		return future.handle((response, error) -> {
			_inFlight.remove(future);
			return toResponseArgs(requestArgs, response, error);
		});
	}

	private static HttpResponseArgs toResponseArgs(HttpRequestArgs requestArgs, HttpResponse<byte[]> response, Throwable error)
	{
		HttpResponseArgs args = new HttpResponseArgs(requestArgs);
		if (error != null)
		{
			Throwable cause = error.getCause() != null ? error.getCause() : error;
			args.setException(cause instanceof Exception ? (Exception)cause : new Exception(cause));
			return args;
		}
		for (Map.Entry<String, java.util.List<String>> header : response.headers().map().entrySet())
			args.getHeaders().put(header.getKey(), String.join(",", header.getValue()));
		String contentType = response.headers().firstValue("Content-Type").orElse("");
		if (contentType.startsWith("application/octet-stream"))
			args.setBinaryContent(response.body());
		else
			args.setTextContent(new String(response.body(), java.nio.charset.StandardCharsets.UTF_8));
		if (response.statusCode() < 200 || response.statusCode() > 299)
			args.setException(new Exception("HTTP status " + response.statusCode() + " from " + requestArgs.getUrl()));
		else if (requestArgs.getOnResponseReceived() != null)
			requestArgs.getOnResponseReceived().invoke(new HttpResponseReceivedArgs(requestArgs.getSender(), args));
		return args;
	}

	@Override
	public HttpResponseArgs send(HttpRequestArgs requestArgs)
	{
		try
		{
			return start(requestArgs).join();
		}
		catch (RuntimeException e)
		{
			HttpResponseArgs args = new HttpResponseArgs(requestArgs);
			args.setException(e);
			return args;
		}
	}

	@Override
	public void sendAsync(HttpRequestArgs requestArgs, SingleAction<HttpResponseArgs> callback)
	{
		start(requestArgs).thenAccept(callback::invoke);
	}

	@Override
	public void shutdown()
	{
		for (CompletableFuture<?> future : _inFlight)
			future.cancel(true);
		_inFlight.clear();
	}
}
