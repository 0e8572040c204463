package frame;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import app.archive.Logger2;
import app.dispatch.CommandDispatcher;
import rtsp.StreamSessionVideo;

/**
 * Thread that decodes the video frames of a frame queue onto a surface. A frame with timestamp 0
 * carries the codec configuration (SPS and PPS).
 */
public final class StreamDecoder extends Thread {

    public final Surface surface;
    public final String mimeType;
    public final int width;
    public final int height;
    public final CommandDispatcher buffer;
    public final StreamSessionVideo listener;

    public StreamDecoder(Surface surface, String mimeType, int width, int height, CommandDispatcher buffer, StreamSessionVideo listener) {
        this.surface = surface;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(this.mimeType);
            decoder.configure(MediaFormat.createVideoFormat(this.mimeType, this.width, this.height), this.surface, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!isInterrupted()) {
                Frame frame = this.buffer.takeFrame();
                if (frame == null) {
                    continue;
                }
                int in = decoder.dequeueInputBuffer(10000L);
                if (in >= 0) {
                    ByteBuffer input = decoder.getInputBuffer(in);
                    input.clear();
                    input.put(frame.data, 0, frame.length);
                    int flags = frame.timestamp == 0L ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
                    decoder.queueInputBuffer(in, 0, frame.length, frame.timestamp, flags);
                }
                int out = decoder.dequeueOutputBuffer(info, 0L);
                while (out >= 0) {
                    decoder.releaseOutputBuffer(out, true);
                    this.listener.onFrameRendered();
                    out = decoder.dequeueOutputBuffer(info, 0L);
                }
            }
        } catch (Exception e) {
            Logger2.warn("c", "StreamDecoder: " + e.getMessage());
        } finally {
            if (decoder != null) {
                decoder.release();
            }
        }
    }
}
