// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public enum HttpMethod
{
	Post
}
