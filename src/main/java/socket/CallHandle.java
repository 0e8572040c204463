package socket;

import java.util.logging.Logger;

/**
 * The logger of the socket timeouts and the test for the AssertionError that some Android
 * versions throw when a socket closed under them is asked for its name.
 */
public final class CallHandle
{
    public static final Logger logger = Logger.getLogger("socket");

    private CallHandle()
    {
    }

    public static boolean isSocketCloseError(AssertionError e)
    {
        final String message = e.getMessage();
        return e.getCause() != null && message != null && message.contains("getsockname failed");
    }
}
