// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.HashMap;

public class HttpRequestArgs extends Dynamic
{
	private HttpMethod _method = HttpMethod.Post;
	private String _url;
	private HashMap<String, String> _headers = new HashMap<String, String>();
	private String _textContent;
	private byte[] _binaryContent;
	private int _timeout;
	private Object _sender;
	private SingleAction<HttpRequestCreatedArgs> _onRequestCreated;
	private SingleAction<HttpResponseReceivedArgs> _onResponseReceived;

	public HttpMethod getMethod() { return _method; }
	public void setMethod(HttpMethod value) { _method = value; }
	public String getUrl() { return _url; }
	public void setUrl(String value) { _url = value; }
	public HashMap<String, String> getHeaders() { return _headers; }
	public String getTextContent() { return _textContent; }
	public void setTextContent(String value) { _textContent = value; }
	public byte[] getBinaryContent() { return _binaryContent; }
	public void setBinaryContent(byte[] value) { _binaryContent = value; }
	public int getTimeout() { return _timeout; }
	public void setTimeout(int value) { _timeout = value; }
	public Object getSender() { return _sender; }
	public void setSender(Object value) { _sender = value; }
	public SingleAction<HttpRequestCreatedArgs> getOnRequestCreated() { return _onRequestCreated; }
	public void setOnRequestCreated(SingleAction<HttpRequestCreatedArgs> value) { _onRequestCreated = value; }
	public SingleAction<HttpResponseReceivedArgs> getOnResponseReceived() { return _onResponseReceived; }
	public void setOnResponseReceived(SingleAction<HttpResponseReceivedArgs> value) { _onResponseReceived = value; }
}
