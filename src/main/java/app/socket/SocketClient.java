/*
 * Runs a TCP client session on its own thread: run() connects to host:port, reads
 * newline-terminated lines in a loop and passes each one to the listener, then tears the session
 * down. Three atomic flags (running, stopping, connecting) and the stoppedByUser field are shared
 * between run() and stopClient()/shutdownSocket2(), which may be called from other threads.
 * stopClient shuts down the socket streams so that the blocked read returns. shutdownSocket2 stops
 * the client, closes the socket and reports onDisconnected, passing a null result when the user
 * asked to stop. The constructor leaves wakeLock null, so a wake lock is held per received line
 * only if the caller assigns the field before start().
 */
package app.socket;

import app.collections.ViewUtils;

import app.archive.Logger2;

import app.modules2.StatusResult;

import android.os.PowerManager;

import app.ui.util2.DateUtils2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dataset.details.CallbackHolder;

public final class SocketClient extends Thread {

    public final String host;
    public final int port;
    public Socket socket;
    /**
     * Evaluates to 7500 ms and is passed to connect() as the connect timeout.
     */
    public final int connectTimeout = (int) (0.25 * 30000);
    /**
     * Read timeout in ms for setSoTimeout; a negative value falls back to 30000, and 0 skips the
     * call so reads block without limit.
     */
    public int readTimeout = 18000;
    /**
     * Acquired after each readLine returns and released before the next read; stopClient and the
     * end of run() set it to null, so one assigned lock serves only one session.
     */
    public PowerManager.WakeLock wakeLock = null;
    public BufferedWriter writer = null;
    /**
     * A non-null value inside the read loop ends the session, and run() clears it to null on exit.
     */
    public Exception lastException = null;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.listener = null;
        this.wakeLock = null;
    }

    public static final int INITIAL_STATE = 0;
    public CallbackHolder listener = null;
    /**
     * Holds -1 outside a session, 0 right after connecting, and then the epoch seconds of the
     * latest readLine return.
     */
    public long lastReceivedTime = -1L;
    /**
     * True while run() is active; stopClient sets it false, which ends the read loop at its next
     * check, and returns early when it is already false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * While set, a null line from readLine is treated as the result of a requested stop rather
     * than as the server closing the connection.
     */
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Written by stopClient and consumed by shutdownSocket2, which drops the status result when it
     * is true.
     */
    public boolean stoppedByUser = false;

    /**
     * Returns true only if this call acquired the lock; a lock that is already held is not
     * acquired again, and the call just logs and returns false.
     */
    public final boolean acquireLock() {
        boolean bolLocked = false;

        if (this.wakeLock != null) {
            // The null recheck runs inside the monitor because stopClient and run() set the field
            // to null while holding this same lock object.
            synchronized (this.wakeLock) {
                if (this.wakeLock != null && !this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                    bolLocked = true;
                } else
                    Logger2.warn("a", "acquireLock: WARN: failed to acquire lock!");
            }
        }
        else {
            Logger2.warn("a", "acquireLock: WARN: mobjWakeLock is null!!");
        }
        return bolLocked;
    }

    /**
     * Releases the lock only if it is held; any exception from release is printed and swallowed so
     * that teardown continues.
     */
    public final void releaseLock() {
        try {
            if (this.wakeLock != null) {
                synchronized (this.wakeLock) {
                    if (this.wakeLock != null && this.wakeLock.isHeld())
                        this.wakeLock.release();
                    else
                        Logger2.warn("a", "releaseLock: WARN: failed to release lock!");
                }
            } else
                Logger2.warn("a", "releaseLock: WARN: mobjWakeLock is null!!");
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Socket.isConnected stays true after close, so isClosed is also checked; half-shut streams
     * still count as connected and are only logged.
     */
    public final boolean isConnected() {
        boolean bolConnected = false;
        if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed()) {
            bolConnected = true;
        }
        if (bolConnected && (this.socket.isInputShutdown() || this.socket.isOutputShutdown())) {
            Logger2.warn("a", "isConnected: WARN: socket connected but in/out streams are shutdown");
        }
        return bolConnected;
    }

    public final void shutdownSocket2(StatusResult result) {
        // These snapshots are used only for the log line below.
        Boolean isConnecting = this.connecting.get() && !isConnected();
        Boolean isConnected = isConnected();
        Boolean isStopping = this.stopping.get();
        Logger2.verbose("a", String.format("shutdownSocket(): isConnecting=%s, isConnected=%s, isStopping=%s, stoppingByUser=%s, error=%s, last_except=%s",
                isConnecting, isConnected, isStopping, this.stoppedByUser, result, this.lastException));

        try {
            // Captured before stopClient(false), because that call overwrites stoppedByUser with
            // false while the client is still running.
            boolean stoppingByUser = this.stoppedByUser;
            this.stopClient(false);

            if (this.socket != null)
                this.socket.close();
            else
                Logger2.warn("a", "shutdownSocket(): WARN: socket is null!");

            Logger2.verbose("a", "shutdownSocket(): socket closed. (isConnected=" + isConnected() + ", stoppingByUser=" + stoppingByUser + ")");
            if (stoppingByUser) {
                // user asked to stop, so do not pass status
                result = null;
                // reset socket.stopped by user
                this.stoppedByUser = false;
            }
            this.stopping.set(false);

        } catch (IOException ie) {
            Logger2.warn("a", "shutdownSocket(): ERR! " + ie.getMessage());
            ie.printStackTrace();
        }

        // Reached even when close threw an IOException; result is null when the stop came from the
        // user.
        if (this.listener != null) {
            this.listener.onDisconnected(result);
        }
    }

    /**
     * @param bolStopByUser whether the stop was requested by the user
     */
    public final void stopClient(boolean bolStopByUser) {
        // Builds the caller's stack, one frame per line, for logging only.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final StringBuilder sbuilder = new StringBuilder();
        if (stackTrace != null && stackTrace.length > 0) {
            int lineno = 0;
            for (StackTraceElement ste : stackTrace) {
                // skip the first two frames
                if (lineno > 1)
                    sbuilder.append(ste.toString() + "\n");
                lineno++;
            }
        }
        ViewUtils.logConcat("stopClient: ", sbuilder.toString(), "a");

        Boolean isStopping = this.stopping.get();
        Boolean isConnected = isConnected();
        Boolean isRun = this.running.get();
        Logger2.verbose("a", "stopClient: stoppedByUser=" + bolStopByUser + ", isStopping=" + isStopping + ", isConnected=" + isConnected + ", isRun=" + isRun);

        // A second call is a no-op, so shutdownSocket2 calling stopClient(false) after a user stop
        // keeps stoppedByUser true.
        if (!this.running.get()) {
            Logger2.warn("a", "stopClient: WARN: bolRun is FALSE. Socket already stopped?");
            return;
        }

        this.stoppedByUser = bolStopByUser;
        this.stopping.set(true);

        try {
            if (this.socket != null) {
                if (this.socket.isConnected()) {
                    Logger2.verbose("a", "stopClient: closing input stream..");
                    // Shutting down input makes a readLine blocked on the run thread return end of
                    // stream, letting the loop see the stop.
                    if (!this.socket.isInputShutdown())
                        this.socket.shutdownInput();

                    Logger2.verbose("a", "stopClient: closing output stream..");
                    if (!this.socket.isOutputShutdown())
                        this.socket.shutdownOutput();

                    Logger2.verbose("a", "stopClient: input and output stream are now shutdown");

                } else {
                    // With no connected streams to shut down, a user stop is reported to the
                    // listener here with a null status.
                    Logger2.warn("a", "stopClient: WARN: socket reported not connected state");
                    // notify the listener when the user stopped the session
                    if (bolStopByUser && this.running.get()) {
                        if (this.listener != null) {
                            Logger2.warn("a", "stopClient: listener: " + this.listener);
                            this.listener.onDisconnected(null);
                        }
                    }
                }
            } else Logger2.verbose("a", "stopClient: WARN: socket is null");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.releaseLock();

        // Dropping the reference makes later acquireLock/releaseLock calls log and do nothing.
        if (this.wakeLock != null)  {
            synchronized (this.wakeLock) {
                this.wakeLock = null;
            }
        }
        else {
            Logger2.debug("a", "teardownLock: DEBUG mobjWakeLock already null!");
        }
        this.running.set(false);
    }

    @Override
    public void run() {
        final String host = this.host;
        final int port = this.port;

        final AtomicBoolean bolConnecting = this.connecting;
        final AtomicBoolean stopping = this.stopping;
        final AtomicBoolean mbolRun = this.running;
        // Set before connecting so that stopClient can act during the connect phase.
        mbolRun.set(true);
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            this.socket = new java.net.Socket();
            if ((readTimeout >= 0 ? readTimeout : 30000) > 0)
                this.socket.setSoTimeout(readTimeout >= 0 ? readTimeout : 30000);

            bolConnecting.set(true);

            // call registered listeners with a connecting event
            if (this.listener != null)
                this.listener.onConnecting();

            Logger2.verbose("a",
                    String.format(java.util.Locale.getDefault(), "run(): connecting to %s:%d (connection timeout: %d, read timeout: %d)",
                            host, port, (this.connectTimeout >= 0? this.connectTimeout : 7500), (this.readTimeout >= 0? this.readTimeout : 30000)));

            // A timeout here throws SocketTimeoutException and a refusal throws ConnectException;
            // both are handled by the outer catches.
            socket.connect(address, (this.connectTimeout >= 0? this.connectTimeout : 7500));
            this.lastReceivedTime = 0;
            bolConnecting.set(false);
            StatusResult result = null;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

                // call registered listeners with a connected event
                if (this.listener != null)
                    this.listener.onConnected();

                // read lines until the client is stopped
                while (mbolRun.get()) {
                    Logger2.verbose("a", "run(): wait for data from socket input stream..");
                    // Blocks until a line arrives; returns null at end of stream and throws
                    // SocketTimeoutException after readTimeout ms with no data.
                    String strServerMessage = reader.readLine();

                    // acquire lock
                    this.acquireLock();

                    // reset time
                    this.lastReceivedTime = DateUtils2.nowEpochSeconds();

                    // check if received valid string
                    if (strServerMessage != null) {
                        if (this.listener != null) {
                            this.listener.onMessage(strServerMessage);
                        }
                        else
                            Logger2.warn("a", "run(): WARN: no listener attached to the event");
                    }

                    Logger2.verbose("a",  String.format("run(): mbolRun=%s, lock-acquired=%s, isStopping=%s, strServerMessage null?%s, lastEx=%s",
                            mbolRun.get(), !(wakeLock != null && !wakeLock.isHeld()), stopping.get(), strServerMessage == null, lastException));

                    // End of stream without a stop: the server closed the connection, which ends
                    // the session like a read error.
                    if (!stopping.get() && strServerMessage == null && lastException == null) {
                        Logger2.warn("a", "run(): WARN: got null message from server but no exception was raised. Please check!!");
                        this.lastException = new EOFException();
                    }

                    // shutdownSocket2 calls stopClient, which sets running to false, so this
                    // iteration is the last.
                    if (this.lastException != null) {
                        // Example: EOFException has a null message, so the status text becomes the
                        // fallback string.
                        result = new StatusResult(0,
                                (this.lastException.getMessage() != null && !this.lastException.getMessage().isEmpty() ?
                                        this.lastException.getMessage() : "Got invalid message or Err from socket"));
                        // user asked to stop, so do not pass status
                        this.shutdownSocket2(this.stoppedByUser ? null : result);
                    }

                    if (mbolRun.get())
                        this.releaseLock();
                }

            } catch (SocketException e) { // interrupted or stopped
                // store socket last exception
                lastException = e;
                e.printStackTrace();
                result = new StatusResult(0,
                        (e.getMessage() != null && !e.getMessage().isEmpty() ?
                                e.getMessage() : "SocketException"));
                Locale.getDefault();
                Logger2.error("a", "Exception #1a: mbolRun=" + mbolRun.get() + ", err=" + e.getMessage());

            } catch (SocketTimeoutException e2) { // timeout
                this.lastException = e2;
                Logger2.error("a",  String.format(java.util.Locale.getDefault(),  "Exception #1b: %s:%d --- mbolRun=%s, err=%s",
                        host, port, mbolRun.get(), e2.getMessage()));
                e2.printStackTrace();
                result = new StatusResult(0,
                        (e2.getMessage() != null && !e2.getMessage().isEmpty() ?
                                e2.getMessage() : "SocketTimeoutException"));
                Logger2.error("a",  "Exception #1b: mbolRun=" + mbolRun.get() + ", err=" + e2.getMessage());

            } catch (Exception e3) {
                this.lastException = e3;
                e3.printStackTrace();
                result = new StatusResult(0, e3.getMessage());
                Locale.getDefault();
                Logger2.error("a",  "Exception #1d: mbolRun=" + mbolRun.get() + ", err=" + e3.getMessage());

            } finally {
                // If no data ever arrived, lastReceivedTime is 0 and lastSecs equals the current
                // epoch seconds.
                long lastSecs = DateUtils2.nowEpochSeconds() - this.lastReceivedTime;
                Logger2.debug("a", String.format(Locale.getDefault(),
                        "run(): finally - exception handled. isConnected=%s, isStopping=%s, lastReceivedDataTS=%s, lastSecs=%d",
                        isConnected(), stopping.get(),
                        DateUtils2.formatEpoch("yyyyMMdd HH:mm:ss", this.lastReceivedTime), lastSecs));
                Locale.getDefault();
                Logger2.debug("a", "run(): finally - lastExcept="
                        + (this.lastException != null ? this.lastException.getMessage() : "null")
                        + ", socketError=" + result);
                // Guarantees a status whenever an exception was recorded but no result was built.
                if (result == null && this.lastException != null) {
                    result = new StatusResult(0, this.lastException.getMessage());
                }
                // If shutdownSocket2 already closed the socket inside the loop, isConnected is
                // false here, so the listener is not notified a second time.
                if (isConnected()) {
                    this.shutdownSocket2(result);
                }
            }

        } catch (SocketTimeoutException e4) {
            this.lastException = e4;
            Logger2.error("a", "Exception #2-A: " + e4.getMessage());
            shutdownSocket2(new StatusResult(0, e4.getMessage()));
        } catch (ConnectException ce) {
            this.lastException = ce;
            Logger2.error("a", "Exception #2-B: " + ce.getMessage());
            shutdownSocket2(new StatusResult(0, ce.getMessage()));
        } catch (Exception e) {
            this.lastException = e;
            e.printStackTrace();
            Logger2.error("a", "Exception #2-Z: " + e.getMessage());
            shutdownSocket2(new StatusResult(0, e.getMessage()));
        }

        // reset some properties
        this.lastReceivedTime = -1L;
        // Restores the pre-session values so a new session starts clean.
        bolConnecting.set(false);
        this.releaseLock();
        if (this.wakeLock != null) {
            synchronized (this.wakeLock) {
                this.wakeLock = null;
            }
        }
        else {
            Logger2.debug("a", "teardownLock: DEBUG mobjWakeLock already null!");
        }
        // Cleared last so the exception was still available to the finally logging and status
        // above.
        this.lastException = null;
        Logger2.verbose("a", "run(): end");
    }
}
