/*
 * Adapts a SocketClient to the MotionUtils methods that the pool and manager call: readiness,
 * asynchronous sends, read timeout, wake lock, start, stop and forced socket close. Each method
 * first checks socketClient for null and does nothing without one, or returns false or -1. Sends
 * and user stops run on new threads, so callers return before the work finishes. poolEntry is set
 * through applySettings, and ConnectionManager.destroyPool clears it by passing null.
 */
package socket.pool;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.modules2.DispatchTask;
import app.motion.MotionUtils;
import app.socket.SocketClient;
import identity.ui.TaskRunner;

import android.os.PowerManager;

import java.net.Socket;
import java.net.SocketException;

/**
 * PoolEntry.initConnection creates instances with type 8. It sets socketClient first and then
 * points poolEntry back at the owning entry.
 */
public final class ClientConnection extends MotionUtils {
    // Attributes
    public PoolEntry poolEntry;
    /**
     * Stays null until PoolEntry.initConnection builds it from the descriptor's host and port.
     */
    public SocketClient socketClient;

    // Constants
    public static final int NO_TYPE = 0x0;

    /** {@inheritDoc} */
    @Override
    public final long getDuration() {
        // Null check

        return this.socketClient != null ?
            this.socketClient.lastReceivedTime :
                -1;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isReady() {
        // ConnectionManager.isPoolConnected reads this on the pool's active entry.
        return this.socketClient != null &&
                this.socketClient.isConnected();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isAllowedName(String data) {
        // Check if null

        if(this.socketClient != null) {
            // Fields

            SocketClient client;

            // Initialization

            client = this.socketClient;

            // Stream check, then send on a separate thread

            if(client.writer != null) {
                // The send runs on a fresh thread through DispatchTask with code 1, so true means
                // only that the send was dispatched.
                new Thread(new DispatchTask(1, client, data)).start();
                return true;
            }
            else {
                // With no writer, nothing is sent and the call falls through to return false.
                Logger2.warn("a", "sendMessageAsync: WARN: output stream is null. Is socket open/connected?");
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isBlockedName (String data) {
        // Check if null

        if(this.socketClient != null) {
            // Fields

            SocketClient client;

            // Initialization

            client = this.socketClient;

            // Stream check, then send on a separate thread

            if(client.writer != null) {
                // ConnectionManager.sendMessage calls this with the encrypted text and returns its
                // result unchanged.
                new Thread(new DispatchTask(1, client, data)).start();
                return true;
            }
            else {
                Logger2.warn("a", "sendMessageAsync: WARN: output stream is null. Is socket open/connected?");
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final void applySettings(ConnectionListener n) {
        // A null argument detaches the entry. A non-null argument must be a PoolEntry, or the cast
        // throws.
        this.poolEntry = (PoolEntry) n;
    }

    /** {@inheritDoc} */
    @Override
    public final void setMode(int milliseconds) {
        // Null check

        if(this.socketClient != null) {
            // Fields

            SocketClient client;
            Socket socket;

            // Initialization

            client             = this.socketClient;
            // The value is stored on the client before the socket check, so it is kept even while
            // no socket exists.
            client.readTimeout = milliseconds;
            socket             = client.socket;

            // Negative values fall back to 30 seconds; zero leaves the socket untouched

            if(socket != null && (milliseconds >= 0 ? milliseconds : 30000) > 0) {
                try {
                    // Worked values: -1 becomes 30000 ms and 20000 stays 20000. Zero skips this
                    // call, so ConnectionPool's setMode(0) only records 0 in readTimeout.
                    socket.setSoTimeout(
                        milliseconds < 0 ? 30000 : milliseconds
                    );
                }
                catch (SocketException e) {
                    // A failure here is only printed, and the method returns normally.
                    e.printStackTrace();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void releaseWakeLock(PowerManager.WakeLock w) {
        if(this.socketClient != null) {
            // The wake lock is only stored on the client; this method neither acquires nor
            // releases it.
            this.socketClient.wakeLock = w;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isLocked() {
        if(this.socketClient != null) {
            // ConnectionPool.connectAll calls this once per entry to start the client, and it
            // ignores the result.
            this.socketClient.start();

            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final void setActive (boolean flag) {
        if(this.socketClient != null) {
            // ConnectionManager.destroyPool calls this with false while tearing down the pool.
            this.socketClient.stopClient(flag);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void reset() {
        if(this.socketClient != null) {
            Logger2.verbose("a", "stopClientAsync: stoppedByUser=true, isStopping=" + this.socketClient.stopping.get() + ", isConnected=" + this.socketClient.isConnected() + ", isRun=" + this.socketClient.running.get());

            // The stop runs on a new thread through TaskRunner with code 5, so reset returns
            // before the client has stopped.
            new Thread(new TaskRunner(5, this.socketClient)).start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void refresh() {
        // Null check

        if(this.socketClient != null) {
            // Fields

            SocketClient client;
            Socket socket;

            // Initialization

            client = this.socketClient;

            // PoolEntry.onConnected calls this on entries that are neither connected nor
            // disconnected once another entry connects.
            Logger2.verbose("a", "forceSocketClose: isStopping=" + client.stopping.get() + ", isConnected=" + client.isConnected() + ", isRun=" + client.running.get());

            if (!client.running.get()) {
                Logger2.warn("a", "forceSocketClose: WARN: bolRun is FALSE. Socket already stopped?");
                // A client that is not running has nothing to close, and its flags stay unchanged.
                return;
            }

            // Both flags are set before the socket is touched, so they already hold when the close
            // takes effect.
            client.stoppedByUser = true;
            client.stopping.set(true);

            try {
                socket = client.socket;

                if (socket != null) {
                    // Input and output are shut down separately, each only if not already shut,
                    // and the socket is then closed.
                    if (!socket.isInputShutdown()) {
                        client.socket.shutdownInput();
                    }

                    if (!client.socket.isOutputShutdown()) {
                        client.socket.shutdownOutput();
                    }

                    client.socket.close();
                }
            } catch (Exception e) {
                // Any exception from shutdown or close is only logged, and the stop flags set
                // above stay true.
                ViewUtils.logMessage("forceSocketClose: ", e.getMessage(), "a");
            }
        }
    }

    /**
     * Constructor
     *
     * @param type Passed on to the base class
     */
    public ClientConnection(int type) {
        // The type is passed unchanged to the base class.
        super(type);
    }
}
