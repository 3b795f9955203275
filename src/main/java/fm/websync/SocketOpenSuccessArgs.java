package fm.websync;

/**
 * Arguments raised when a socket has opened.
 */
public class SocketOpenSuccessArgs
{
}
