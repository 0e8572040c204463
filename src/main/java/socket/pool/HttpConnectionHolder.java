package socket.pool;

import com.dorsaza.commonlib.network.http.WebSocketClient;

/**
 * A pool connection over a web socket: its client, and the pool entry that hears its events.
 */
public final class HttpConnectionHolder {
    public PoolEntry listener;
    public WebSocketClient client;
}
