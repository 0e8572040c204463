package rtsp;

import app.webcam.StreamSession;

/**
 * Tells a stream session that its video decoder has put a frame on the screen.
 */
public final class StreamSessionVideo {

    public final StreamSession session;

    public StreamSessionVideo(StreamSession session) {
        this.session = session;
    }

    public final void onFrameRendered() {
        this.session.running = true;
    }
}
