package fm.websync;

import fm.IntegerHolder;
import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * Provides failure event arguments for the transfer of messages.
 */
public abstract class  BaseFailureArgs extends BaseOutputArgs
{
	/**
	 * Initializes a new instance of the <see cref="BaseFailureArgs" /> class.
	 */
	protected BaseFailureArgs()
	{
	}
	
	/**
	 * Gets the error code from the exception.
	 */
	static int getErrorCode(Exception exception) throws Exception
	{
		// -1 is returned when the exception is null, its message is null or empty, or the message
		// has no "::" separator.
		int intResult = -1;

		try
		{
			if (exception == null || StringExtensions.isNullOrEmpty(exception.getMessage()))
				return intResult;

			// Messages of the form "code::text" carry a numeric code before the first separator.
			// For example, "401::Unauthorized" yields 401.
			if (StringExtensions.indexOf(exception.getMessage(), "::") > -1)
			{
				String s = Splitter.split(exception.getMessage(), "::")[0];
				IntegerHolder intHolder = new IntegerHolder(intResult);
				ParseAssistant.tryParseInteger(s, intHolder);

				intResult = intHolder.getValue();
			}
		}
		catch (Exception ex)
		{
		}

		return intResult;
	}

	/**
	 * Gets the error code.
	 */
	public int getErrorCode() throws Exception
	{
		return getErrorCode(getException());
	}
		
	/**
	 * Gets the error message from the exception.
	 */
	static String getErrorMessage(Exception exception) throws Exception
	{
		// Stays null when the exception is null or its message is null or empty.
		String message = null;

		try
		{
			if (exception == null || StringExtensions.isNullOrEmpty(exception.getMessage()))
				return message;

			// For "code::text" only the part after the first separator is returned. Without a
			// separator the whole message is returned.
			if (StringExtensions.indexOf(exception.getMessage(), "::") > -1)
				return exception.getMessage().substring(StringExtensions.indexOf(exception.getMessage(), "::") + 2);

			message = exception.getMessage();
		}
		catch (Exception ex)
		{
		}

		return message;
	}
	
	/**
	 * Gets the error message.
	 */
	public String getErrorMessage() throws Exception
	{
		return getErrorMessage(getException());
	}

	private Exception _exception;

	/**
	 * Gets or sets the error that occurred.
	 */
	public Exception getException()
	{
		return _exception;
	}

	private boolean _retry;

	/**
	 * Gets or sets a value indicating whether to retry messages. Defaults to false.
	 */
	public boolean getRetry()
	{
		return _retry;
	}

	/**
	 * Gets or sets the error that occurred.
	 */
	public void setException(Exception value)
	{
		_exception = value;
	}
	
	/**
	 * Gets or sets a value indicating whether to retry messages. Defaults to false.
	 */
	public void setRetry(boolean value)
	{
		_retry = value;
	}
}
