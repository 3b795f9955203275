package fm.websync;

/**
 * Base arguments of a successful operation.
 */
public abstract class BaseSuccessArgs extends BaseOutputArgs
{
}
