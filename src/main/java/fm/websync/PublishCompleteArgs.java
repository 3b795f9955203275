package fm.websync;

/**
 * Arguments raised when a publish completes, whether or not it succeeded.
 */
public class PublishCompleteArgs extends BaseOutputArgs
{
}
