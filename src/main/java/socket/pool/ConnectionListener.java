/*
 * Callbacks for incoming text, connecting, disconnection with error, and connection.
 */
package socket.pool;

import app.error.ErrorInfo;

public interface ConnectionListener {
    void onMessage(final String data);

    void onConnecting();

    void onDisconnected(final ErrorInfo err);

    void onConnected();

}
