/*
 * Holds width, spacing and mode, all starting at zero.
 */
package app.scan2;

public final class StyleSpec {
    public float width;
    public float spacing;

    public int mode;

    public StyleSpec() {
        spacing = 0.0f;
        mode = 0;
    }
}
