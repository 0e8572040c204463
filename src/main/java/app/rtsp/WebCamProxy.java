/*
 * Holds the state of one stream relay: host, port, credentials, the RtspSession that rewrites its
 * messages and two socket relay threads. close() detaches the session's listener so
 * rewriteResponse can no longer send retries or failure reports, drops the activity, marks the
 * proxy closed and closes both relays' sockets.
 */
package app.rtsp;

import app.archive.Logger2;
import support.SocketRelayThread;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

public final class WebCamProxy {
    public static final int DEFAULT_STATE = 0;

    public RtspSession session;
    public boolean connected;
    public boolean closed;
    public java.net.URI decoder;
    public WebCamActivity activity;
    public int retryCount;
    public String path;
    public String proxyId;
    public int state;
    public int port;

    public String host;
    public String username;
    public String streamName;
    public String rtspUrl;
    public SocketRelayThread videoTrack;
    public SocketRelayThread audioTrack;

    public final void close() {
        // Each step null-checks its field; the relay fields are not cleared, so a second call
        // closes their sockets again.
        if (this.session != null) {
            this.session.listener = null;
            this.session = null;
        }
        if (this.activity != null) {
            Logger2.verbose("WebCamActivity", "onProxyClosed");
            this.activity = null;
        }
        this.closed = true;
        if (this.videoTrack != null) {
            this.videoTrack.closeSockets();
        }
        if (this.audioTrack != null) {
            this.audioTrack.closeSockets();
        }
    }

    public WebCamProxy() {

        super();
    }
}
