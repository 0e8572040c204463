/*
 * Holds the state of one stream channel: its ids and names, three CommandDispatchers, decoder
 * objects, the view references and the frame size. The constructor sets the final channel id,
 * creates the dispatchers and defaults the MIME type to "video/avc". Every other field keeps its
 * Java default until assigned. The static hostAndPort turns a URI into a host:port string.
 */
package app.webcam;

import android.net.Uri;
import android.view.SurfaceView;

import app.dispatch.CommandDispatcher;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import frame.StreamAudio;
import frame.StreamDecoder;

public final class StreamSession {
    public static final int STATE_STOPPED = 0;
    public final int channelId;
    public String sessionId;
    public String streamName;
    public final CommandDispatcher sendBuffer;
    public final CommandDispatcher receiveBuffer;
    public String mimeType;
    public String codecName;
    public boolean running;
    public WebCamActivity activity;
    public SurfaceView surface;
    public final CommandDispatcher eventQueue;
    public Uri uri;
    public StreamDecoder decoder;
    public StreamAudio decoderConfig;
    public int height;
    public CommandDispatcher listener;
    public byte[] frameBuffer;
    public int width;

    public StreamSession(int channelId) {
        this.channelId = channelId;
        this.sessionId = "";
        this.streamName = "";
        // The three dispatchers are created with 60, 10 and 24; eventQueue is built last and also
        // gets this session.
        this.sendBuffer = new CommandDispatcher(60);
        this.receiveBuffer = new CommandDispatcher(10);
        this.mimeType = "video/avc";
        this.codecName = "";
        this.eventQueue = new CommandDispatcher(24, this);
    }

    // Falls back to the RTSP default port 554 when the URI has none
    public static String hostAndPort(android.net.Uri uri) {
        // A URI with host "h" and no port gives "h:554", while an explicit port such as 8554 is
        // kept as "h:8554".
        int port = uri.getPort();
        if (port == -1) {
            port = 554;
        }
        return uri.getHost() + ":" + port;
    }
}
