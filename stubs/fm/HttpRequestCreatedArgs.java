// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class HttpRequestCreatedArgs
{
	private final Object _sender;
	private final HttpRequestArgs _requestArgs;

	public HttpRequestCreatedArgs(Object sender, HttpRequestArgs requestArgs)
	{
		_sender = sender;
		_requestArgs = requestArgs;
	}

	public Object getSender() { return _sender; }
	public HttpRequestArgs getRequestArgs() { return _requestArgs; }
}
