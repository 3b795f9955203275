/*
 * Holds the input for a subscribe: the channels, a receive callback, and a tag. The tag is kept
 * not in a field but as the JSON extension fm.tag of the base input args, so getTag and setTag
 * serialize through it. The two-argument constructor delegates with a null tag. The success,
 * failure and completion callbacks, the auto-resubscribe flag and the IsResubscribe marker are
 * plain fields, read by whichever code performs the subscribe.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.SingleAction;

/**
 * Subscribes to channels under an optional tag (ext fm.tag); with AutoResubscribe (the default outside callbacks) they are subscribed again after a reconnect.
 */
public class SubscribeArgs extends BaseInputArgs
{
	public SubscribeArgs( String[] channels, SingleAction<SubscribeReceiveArgs> onReceive ) throws Exception
	{
		this( channels, onReceive, null );
	}

	public SubscribeArgs( String[] channels, SingleAction<SubscribeReceiveArgs> onReceive, String tag ) throws Exception
	{
		setChannels( channels );
		setOnReceive( onReceive );
		setTag( tag );
	}

	public String[] getChannels()
	{
		// Returns the stored array itself, so a caller's later changes to it show through.
		return __channels;
	}

	public void setChannels( String[] channels )
	{
		__channels = channels;
	}

	public String getTag() throws Exception
	{
		// Decodes the JSON string stored under fm.tag, so the caller gets plain text back.
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	public void setTag( String tag ) throws Exception
	{
		// The tag is serialized to a JSON string before it is stored under fm.tag.
		super.setExtensionValueJson( "fm.tag", fm.Serializer.serializeString( tag ), false );
	}

	private SingleAction<SubscribeReceiveArgs> _onReceive;

	public SingleAction<SubscribeReceiveArgs> getOnReceive()
	{
		return _onReceive;
	}

	public void setOnReceive(SingleAction<SubscribeReceiveArgs> value)
	{
		_onReceive = value;
	}

	/**
	 * Starts as a fresh NullableBoolean rather than null, so this getter returns null only after a
	 * caller sets null.
	 */
	private NullableBoolean _autoResubscribe = new NullableBoolean();

	public NullableBoolean getAutoResubscribe()
	{
		return _autoResubscribe;
	}

	public void setAutoResubscribe(NullableBoolean value)
	{
		_autoResubscribe = value;
	}

	/**
	 * The success, failure and complete args each have their own IsResubscribe field for reporting
	 * this back.
	 */
	private boolean _isResubscribe;

	public boolean getIsResubscribe()
	{
		return _isResubscribe;
	}

	public void setIsResubscribe(boolean value)
	{
		_isResubscribe = value;
	}

	private SingleAction<SubscribeSuccessArgs> _onSuccess;

	public SingleAction<SubscribeSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<SubscribeSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private SingleAction<SubscribeFailureArgs> _onFailure;

	public SingleAction<SubscribeFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<SubscribeFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<SubscribeCompleteArgs> _onComplete;

	public SingleAction<SubscribeCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<SubscribeCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Package-private, so code in fm.websync can read or replace the channels without going
	 * through the accessors.
	 */
	String[] __channels;
}
