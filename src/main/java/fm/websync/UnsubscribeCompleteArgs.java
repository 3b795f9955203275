package fm.websync;

/**
 * Arguments raised when an unsubscribe completes; forced as for UnsubscribeSuccessArgs.
 */
public class UnsubscribeCompleteArgs extends BaseOutputArgs
{
	/**
	 * Set only within the package. It is true under the same rule as UnsubscribeSuccessArgs.
	 */
	boolean __forced;

	public boolean getForced()
	{
		return __forced;
	}
}
