package fm.websync;

/**
 * Arguments raised when a service call completes, whether or not it succeeded.
 */
public class ServiceCompleteArgs extends BaseOutputArgs
{
}
