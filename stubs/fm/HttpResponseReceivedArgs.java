// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class HttpResponseReceivedArgs
{
	private final Object _sender;
	private final HttpResponseArgs _responseArgs;

	public HttpResponseReceivedArgs(Object sender, HttpResponseArgs responseArgs)
	{
		_sender = sender;
		_responseArgs = responseArgs;
	}

	public Object getSender() { return _sender; }
	public HttpResponseArgs getResponseArgs() { return _responseArgs; }
}
