package sdp;

/**
 * Video track of a stream description: the codec (0 H.264, 1 H.265) and its parameter sets.
 */
public final class VideoTrackInfo {

    public int codec;
    public byte[] sps;
    public byte[] pps;
}
