// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class HttpTransferFactory
{
	public static HttpTransfer getHttpTransfer()
	{
		return new HttpWebRequestTransfer();
	}
}
