package socket.pool;

import app.motion.MotionUtils;
import com.dorsaza.commonlib.network.http.WebSocketClient;

/**
 * A pool connection over a web socket: its client, and the pool entry that hears its events.
 */
public final class HttpConnectionHolder extends MotionUtils {
    public PoolEntry listener;
    public WebSocketClient client;
    public String url;

    public HttpConnectionHolder(int kind) {
        super(kind);
    }
}
