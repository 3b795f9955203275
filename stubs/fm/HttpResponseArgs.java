// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.HashMap;

public class HttpResponseArgs
{
	private final HttpRequestArgs _requestArgs;
	private Exception _exception;
	private HashMap<String, String> _headers = new HashMap<String, String>();
	private String _textContent;
	private byte[] _binaryContent;

	public HttpResponseArgs(HttpRequestArgs requestArgs)
	{
		_requestArgs = requestArgs;
	}

	public HttpRequestArgs getRequestArgs() { return _requestArgs; }
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
	public HashMap<String, String> getHeaders() { return _headers; }
	public String getTextContent() { return _textContent; }
	public void setTextContent(String value) { _textContent = value; }
	public byte[] getBinaryContent() { return _binaryContent; }
	public void setBinaryContent(byte[] value) { _binaryContent = value; }
}
