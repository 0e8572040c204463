package sdp;

/**
 * Audio track of a stream description: the codec (0 AAC), its sample rate, channel count and
 * codec configuration bytes.
 */
public final class AudioTrackInfo {

    public int codec;
    public int sampleRate;
    public int channelCount;
    public byte[] config;
}
