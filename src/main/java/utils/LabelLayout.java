package utils;

/**
 * Anchor of a label: the fractions of its width and line height by which it is shifted.
 */
public final class LabelLayout {
    public float xAlign;
    public float yAlign;

    public LabelLayout(float xAlign, float yAlign) {
        this.xAlign = xAlign;
        this.yAlign = yAlign;
    }
}
