package fm.websync;

/**
 * Arguments raised when a notify completes, whether or not it succeeded.
 */
public class NotifyCompleteArgs extends BaseOutputArgs
{
}
