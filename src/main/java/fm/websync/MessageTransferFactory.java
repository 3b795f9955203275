/*
 * Supplies the HTTP and WebSocket transfer objects through two static, replaceable creator
 * functions that all callers share. A caller may install its own creators with the setters. When
 * none is installed, each get method first installs a default creator that builds the standard
 * transfer and turns any exception into null. A null from any creator, custom or default, makes
 * the get method build the default transfer directly, so construction exceptions on that path do
 * propagate.
 */
package fm.websync;

import fm.EmptyFunction;
import fm.SingleFunction;

public class MessageTransferFactory
{
	static MessageTransfer defaultCreateHttpMessageTransfer()
	{
		return new HttpWebRequestTransfer();
	}

	static SocketMessageTransfer defaultCreateWebSocketMessageTransfer( String requestUrl )
	{
		return new WebSocketTransfer( requestUrl );
	}

	public static EmptyFunction<MessageTransfer> getCreateHttpMessageTransfer()
	{
		return _createHttpMessageTransfer;
	}

	public static SingleFunction<String, SocketMessageTransfer> getCreateWebSocketMessageTransfer()
	{
		return _createWebSocketMessageTransfer;
	}

	public static MessageTransfer getHttpMessageTransfer()
	{
		// The default creator is installed on first use and then kept, so later calls skip this
		// branch until someone sets the creator back to null.
		if ( getCreateHttpMessageTransfer() == null )
		{
			setCreateHttpMessageTransfer( new EmptyFunction<MessageTransfer>()
			{
				@Override
				public MessageTransfer invoke()
				{
					// The exception is swallowed here, and the null it yields sends the caller to
					// the direct construction below for a second attempt.
					try
					{
						return defaultCreateHttpMessageTransfer();
					}
					catch ( Exception e )
					{
						return null;
					}
				}
			} );
		}
		MessageTransfer transfer = getCreateHttpMessageTransfer().invoke();
		// A custom creator that returns null still yields a usable transfer, because this fallback
		// builds the default one.
		if ( transfer == null )
			transfer = defaultCreateHttpMessageTransfer();
		return transfer;
	}

	public static SocketMessageTransfer getWebSocketMessageTransfer( final String requestUrl )
	{
		// Same lazy install as the HTTP path, but the creator receives the request URL as its
		// single argument.
		if ( getCreateWebSocketMessageTransfer() == null )
		{
			setCreateWebSocketMessageTransfer( new SingleFunction<String, SocketMessageTransfer>()
			{
				@Override
				public SocketMessageTransfer invoke( String requestUrl )
				{
					try
					{
						return defaultCreateWebSocketMessageTransfer( requestUrl );
					}
					catch ( Exception e )
					{
						return null;
					}
				}
			} );
		}
		SocketMessageTransfer transfer = getCreateWebSocketMessageTransfer().invoke( requestUrl );
		// For a null result, the same request URL is passed to the default constructor, so the
		// fallback targets the same endpoint.
		if ( transfer == null )
			transfer = defaultCreateWebSocketMessageTransfer( requestUrl );
		return transfer;
	}

	public static void setCreateHttpMessageTransfer( EmptyFunction<MessageTransfer> value )
	{
		_createHttpMessageTransfer = value;
	}

	public static void setCreateWebSocketMessageTransfer( SingleFunction<String, SocketMessageTransfer> value )
	{
		_createWebSocketMessageTransfer = value;
	}

	/**
	 * Static, so one creator serves every caller. Each field stays null until a setter or the
	 * first get call assigns it.
	 */
	private static EmptyFunction<MessageTransfer> _createHttpMessageTransfer;
	private static SingleFunction<String, SocketMessageTransfer> _createWebSocketMessageTransfer;
}
