package frame;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.archive.Logger2;
import app.dispatch.CommandDispatcher;

/**
 * Thread that decodes the audio frames of a frame queue and plays them.
 */
public final class StreamAudio extends Thread {

    public final String mimeType;
    public final int sampleRate;
    public final int channelCount;
    public final byte[] config;
    public final CommandDispatcher buffer;

    public StreamAudio(String mimeType, int sampleRate, int channelCount, byte[] config, CommandDispatcher buffer) {
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.config = config;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        MediaCodec decoder = null;
        AudioTrack track = null;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(this.mimeType, this.sampleRate, this.channelCount);
            if (this.config != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(this.config));
            }
            decoder = MediaCodec.createDecoderByType(this.mimeType);
            decoder.configure(format, null, null, 0);
            decoder.start();
            int channels = this.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int size = AudioTrack.getMinBufferSize(this.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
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
                    decoder.queueInputBuffer(in, 0, frame.length, frame.timestamp, 0);
                }
                int out = decoder.dequeueOutputBuffer(info, 0L);
                while (out >= 0) {
                    ByteBuffer output = decoder.getOutputBuffer(out);
                    byte[] pcm = new byte[info.size];
                    output.position(info.offset);
                    output.get(pcm, 0, info.size);
                    track.write(pcm, 0, pcm.length);
                    decoder.releaseOutputBuffer(out, false);
                    out = decoder.dequeueOutputBuffer(info, 0L);
                }
            }
        } catch (Exception e) {
            Logger2.warn("c", "StreamAudio: " + e.getMessage());
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            if (track != null) {
                track.release();
            }
        }
    }
}
