/*
 * Carries the single completion callback of a disconnect; the callback takes a
 * DisconnectCompleteArgs that holds any error.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Disconnects the client.
 */
public class DisconnectArgs extends BaseInputArgs
{
	public DisconnectArgs()
	{
	}

	private SingleAction<DisconnectCompleteArgs> _onComplete;

	public SingleAction<DisconnectCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<DisconnectCompleteArgs> value)
	{
		_onComplete = value;
	}
}
