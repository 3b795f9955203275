package fm.websync;

import fm.NullableGuid;
import fm.SingleAction;

/**
 * Provides a mechanism for controlling the parameters of a connect request.
 */
public class ConnectArgs extends BaseInputArgs
{
	/**
	 * Initializes a new instance of the <see cref="ConnectArgs" /> class.
	 */
	public ConnectArgs()
	{
		// The first retry waits 500. Each later retry doubles the previous timeout, so the waits
		// are 500, 1000, 2000, 4000 and so on.
		_defaultRetryBackoffTimeout = 500;
		// The default retry mode is Intelligent. Callers can override it through setRetryMode.
		setRetryMode(ConnectRetryMode.Intelligent);

		final ConnectArgs connectArgs = this;
		
		// The default backoff reads _defaultRetryBackoffTimeout each time it is invoked. That
		// field is assigned above, before the callback is installed.
		setRetryBackoff(new RetryBackoffCallback() {
			@Override
			public int invoke(BackoffArgs e) {
				try
				{
					return connectArgs.defaultRetryBackoff(e);
				}
				catch (Exception ex) {}
				return 0;
			}
		});
	}
	
	
	private int _defaultRetryBackoffTimeout;
	
	/**
	 * Index 0 is the first retry. Later retries base their wait on the previous timeout, not on
	 * the index.
	 */
	private int defaultRetryBackoff(BackoffArgs e)
	{
		if (e.getIndex() == 0)
			return _defaultRetryBackoffTimeout;

		return e.getLastTimeout() * 2;
	}

	/**
	 * Gets or sets a value indicating whether this instance will invoke OnSuccess when reconnection occurs.
	 */
	private boolean _isReconnect;
	boolean getIsReconnect()
	{
		return _isReconnect;
	}

	/**
	 * Gets the last known client ID.
	 */
	private NullableGuid _lastClientId = new NullableGuid();
	NullableGuid getLastClientId()
	{
		return _lastClientId;
	}

	/**
	 * Gets the last known session ID.
	 */
	private NullableGuid _lastSessionId = new NullableGuid();
	NullableGuid getLastSessionId()
	{
		return _lastSessionId;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process has completed.
	 */
	private SingleAction<ConnectCompleteArgs> _onComplete;
	public SingleAction<ConnectCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process has failed.
	 */
	private SingleAction<ConnectFailureArgs> _onFailure;
	public SingleAction<ConnectFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
									
	private SingleAction<StreamFailureArgs> _onStreamFailure;

	/**
	 * Gets the callback invoked when a failure occurs with the stream.
	 */
	public SingleAction<StreamFailureArgs> getOnStreamFailure()
	{
		return _onStreamFailure;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process is successful.
	 */
	private SingleAction<ConnectSuccessArgs> _onSuccess;
	public SingleAction<ConnectSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process is in its retry state.
	 */
	private RetryBackoffCallback _retryBackoff;
	public RetryBackoffCallback getRetryBackoff()
	{
		return _retryBackoff;
	}

	/**
	 * Gets or sets the mode to use when retrying the Connect process.
	 */
	private ConnectRetryMode _retryMode;
	public ConnectRetryMode getRetryMode()
	{
		return _retryMode;
	}

	/**
	 * Gets or sets a value indicating whether this instance will invoke OnSuccess when reconnection occurs.
	 */
	void setIsReconnect(boolean value)
	{
		_isReconnect = value;
	}

	/**
	 * Gets or sets the last known client ID.
	 */
	void setLastClientId(NullableGuid value)
	{
		_lastClientId = value;
	}

	/**
	 * Gets or sets the last known session ID.
	 */
	void setLastSessionId(NullableGuid value)
	{
		_lastSessionId = value;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process has completed.
	 */
	public void setOnComplete(SingleAction<ConnectCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process has failed.
	 */
	public void setOnFailure(SingleAction<ConnectFailureArgs> value)
	{
		_onFailure = value;
	}

	/**
	 * Gets or sets the callback invoked when a failure occurs with the stream.
	 */
	public void setOnStreamFailure(SingleAction<StreamFailureArgs> value)
	{
		_onStreamFailure = value;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process is successful.
	 */
	public void setOnSuccess(SingleAction<ConnectSuccessArgs> value)
	{
		_onSuccess = value;
	}

	/**
	 * Gets or sets a callback that is invoked when the Connect process is in its retry state.
	 */
	public void setRetryBackoff(RetryBackoffCallback value)
	{
		_retryBackoff = value;
	}

	/**
	 * Gets or sets the mode to use when retrying the Connect process.
	 */
	public void setRetryMode(ConnectRetryMode value)
	{
		_retryMode = value;
	}
}
