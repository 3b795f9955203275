/*
 * Argument object for a bind call: the records to bind, an AutoRebind setting, an IsRebind flag,
 * and success, failure and complete callbacks that stay null until set. The constructor routes the
 * records through setRecords, which keeps the caller's own array rather than a copy, so later
 * edits to that array show up in getRecords.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.SingleAction;

/**
 * Binds records to the client; with AutoRebind (the default outside callbacks) they are bound again after a reconnect.
 */
public class BindArgs extends BaseInputArgs
{
	public BindArgs( Record[] records )
	{
		setRecords( records );
	}

	public Record[] getRecords()
	{
		return __records;
	}

	public void setRecords( Record[] records )
	{
		__records = records;
	}

	/**
	 * Starts as a fresh NullableBoolean, never a null reference.
	 */
	private NullableBoolean _autoRebind = new NullableBoolean();

	public NullableBoolean getAutoRebind()
	{
		return _autoRebind;
	}

	public void setAutoRebind(NullableBoolean value)
	{
		_autoRebind = value;
	}

	/**
	 * Plain boolean, false unless set.
	 */
	private boolean _isRebind;

	public boolean getIsRebind()
	{
		return _isRebind;
	}

	public void setIsRebind(boolean value)
	{
		_isRebind = value;
	}

	private SingleAction<BindSuccessArgs> _onSuccess;

	public SingleAction<BindSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<BindSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private SingleAction<BindFailureArgs> _onFailure;

	public SingleAction<BindFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<BindFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<BindCompleteArgs> _onComplete;

	public SingleAction<BindCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<BindCompleteArgs> value)
	{
		_onComplete = value;
	}

	Record[] __records;
}
