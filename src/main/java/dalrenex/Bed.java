package dalrenex;

import android.graphics.Rect;

/**
 * One area of the display cutout: its bounds, its position in the cutout's list, and whether it
 * sits at the left or the right edge (neither for a centre area).
 */
public final class Bed {

    public final Rect rect;
    public final int index;
    public final boolean isLeft;
    public final boolean isRight;

    public Bed(Rect rect, int index, boolean isLeft, boolean isRight) {
        this.rect = rect;
        this.index = index;
        this.isLeft = isLeft;
        this.isRight = isRight;
    }

    @Override
    public String toString() {
        return "Bed{" + this.index + ", " + this.rect + (this.isLeft ? ", left" : "") + (this.isRight ? ", right" : "") + "}";
    }
}
