/*
 * Holds the records to unbind together with the success, failure and completion callbacks; each
 * accessor only stores or returns its field.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Unbinds records from the client.
 */
public class UnbindArgs extends BaseInputArgs
{
	public UnbindArgs( Record[] records )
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

	private SingleAction<UnbindSuccessArgs> _onSuccess;

	public SingleAction<UnbindSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UnbindSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private SingleAction<UnbindFailureArgs> _onFailure;

	public SingleAction<UnbindFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UnbindFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<UnbindCompleteArgs> _onComplete;

	public SingleAction<UnbindCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<UnbindCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * The constructor's array is kept as given, so changes the caller makes to it later are seen
	 * here; package code can reach it directly.
	 */
	Record[] __records;
}
