package fm.websync;

/**
 * Arguments raised when an unbind completes; forced as for UnbindSuccessArgs.
 */
public class UnbindCompleteArgs extends BaseOutputArgs
{
	/**
	 * Set only within the package; there is no public setter.
	 */
	boolean __forced;

	public boolean getForced()
	{
		return __forced;
	}
}
