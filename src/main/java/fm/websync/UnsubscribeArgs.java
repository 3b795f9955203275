/*
 * Holds the input for an unsubscribe: the channels, and a tag that lives in the base input args'
 * fm.tag JSON extension rather than in a field, as in SubscribeArgs. The one-argument constructor
 * passes a null tag. The three callbacks are stored for whichever code performs the unsubscribe.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Unsubscribes from channels subscribed under an optional tag (ext fm.tag).
 */
public class UnsubscribeArgs extends BaseInputArgs
{
	/**
	 * Declared to throw because setTag serializes into the extension, which can throw.
	 */
	public UnsubscribeArgs( String[] channels ) throws Exception
	{
		this( channels, null );
	}

	public UnsubscribeArgs( String[] channels, String tag ) throws Exception
	{
		setChannels( channels );
		setTag( tag );
	}

	public String[] getChannels()
	{
		return __channels;
	}

	public void setChannels( String[] channels )
	{
		__channels = channels;
	}

	public String getTag() throws Exception
	{
		// Decodes the stored JSON string, so the tag comes back as plain text.
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	public void setTag( String tag ) throws Exception
	{
		super.setExtensionValueJson( "fm.tag", fm.Serializer.serializeString( tag ), false );
	}

	private SingleAction<UnsubscribeSuccessArgs> _onSuccess;

	public SingleAction<UnsubscribeSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UnsubscribeSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private SingleAction<UnsubscribeFailureArgs> _onFailure;

	public SingleAction<UnsubscribeFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UnsubscribeFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<UnsubscribeCompleteArgs> _onComplete;

	public SingleAction<UnsubscribeCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<UnsubscribeCompleteArgs> value)
	{
		_onComplete = value;
	}

	String[] __channels;
}
