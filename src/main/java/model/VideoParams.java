/*
 * Mutable video description: width, height, frame rate, channel count and codec name.
 */
package model;

public final class VideoParams extends ModelBase {
    public int channels;
    public float frameRate;
    public int height;
    public int width;
    public String codec = "";
}
