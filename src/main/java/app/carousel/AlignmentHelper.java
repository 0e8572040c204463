package app.carousel;

/**
 * The edges of a carousel's parent along one orientation (0 vertical, 1 horizontal), in pixels.
 */
public abstract class AlignmentHelper {

    public final int orientation;

    public AlignmentHelper(int orientation) {
        this.orientation = orientation;
    }

    public abstract int getParentBottom();

    public abstract int getParentLeft();

    public abstract int getParentRight();

    public abstract int getParentStart();

    public abstract int getParentTop();
}
