/*
 * Okio timeout that, once its deadline passes, closes the socket it guards so that blocked reads
 * and writes fail instead of waiting on. Okio reports the expiry with the exception built by
 * newTimeoutException.
 */
package socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import okio.AsyncTimeout;

/**
 * Closes the socket when its timeout fires.
 */
public final class SocketTimeout extends AsyncTimeout
{
    public final Socket socket;

    public SocketTimeout(Socket socket)
    {
        this.socket = socket;
    }

    @Override
    protected final IOException newTimeoutException(IOException cause)
    {
        // The message is always "timeout"; a non-null cause is chained so its stack trace is kept.
        SocketTimeoutException e = new SocketTimeoutException("timeout");
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    @Override
    protected final void timedOut()
    {
        Socket socket = this.socket;
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
            CallHandle.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
        }
        catch (AssertionError e)
        {
            // Only an AssertionError that CallHandle.isSocketCloseError accepts is logged like an
            // ordinary close failure; any other is rethrown.
            if (CallHandle.isSocketCloseError(e))
            {
                CallHandle.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
            }
            else
            {
                throw e;
            }
        }
    }
}
