/*
 * Supplies per-edge side sheet geometry, where edge 0 takes one branch and any other value takes
 * the mirrored one. Offsets, bounds and margins are derived from the behavior's q, r, s and t
 * fields. The hide tests and slide progress are then computed from those offsets.
 */
package app.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.util2.FileUtils;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class EdgeHelper extends FileUtils {
    public final int edge;
    public final SideSheetBehavior behavior;

    public EdgeHelper(SideSheetBehavior behavior, int edge) {
        super(9);
        this.edge = edge;
        this.behavior = behavior;
    }

    /**
     * Both margin getters read the same side, left for edge 0 and right otherwise.
     */
    @Override
    public int getSheetMargin(ViewGroup.MarginLayoutParams params) {
        switch (edge) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }

    @Override
    public int getSiblingMargin(ViewGroup.MarginLayoutParams params) {
        switch (edge) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }

    @Override
    public void setSiblingMargin(ViewGroup.MarginLayoutParams params, int margin) {
        switch (edge) {
            case 0:
                params.leftMargin = margin;
                break;
            default:
                params.rightMargin = margin;
                break;
        }
    }

    @Override
    public void updateSiblingMargin(ViewGroup.MarginLayoutParams params, int left, int right) {
        switch (edge) {
            case 0:
                // Margins change only while left is at most r. Edge 0 sets the left margin to the
                // sheet's right. The other edge sets the right margin to r - left, e.g. r 1080 and
                // left 780 give 300.
                if (left <= behavior.r) {
                    params.leftMargin = right;
                }
                break;
            default:
                if (left <= behavior.r) {
                    params.rightMargin = behavior.r - left;
                }
                break;
        }
    }

    @Override
    public int getExpandedOffset() {
        switch (edge) {
            case 0:
                // Clamped at 0. For the other edge, r 1080, q 300 and t 16 give 764.
                return Math.max(0, behavior.s + behavior.t);
            default:
                return Math.max(0, this.behavior.r - this.behavior.q - this.behavior.t);
        }
    }

    @Override
    public int getHiddenOffset() {
        // Edge 0 hides at -(q + t), e.g. -316 for q 300 and t 16, while the other edge hides at r.
        switch (edge) {
            case 0:
                return -behavior.q - behavior.t;
            default:
                return this.behavior.r;
        }
    }

    @Override
    public int getMaxViewPosition() {
        // Edge 0 positions run from -q to t, and the other edge runs from the expanded offset to
        // r.
        switch (edge) {
            case 0:
                return behavior.t;
            default:
                return behavior.r;
        }
    }

    @Override
    public int getMinViewPosition() {
        switch (edge) {
            case 0:
                return -behavior.q;
            default:
                return this.getExpandedOffset();
        }
    }

    @Override
    public int getOuterEdge(View view) {
        switch (edge) {
            case 0:
                return view.getRight() + behavior.t;
            default:
                return view.getLeft() - behavior.t;
        }
    }

    @Override
    public int getParentEdge(CoordinatorLayout layout) {
        switch (edge) {
            case 0:
                return layout.getLeft();
            default:
                return layout.getRight();
        }
    }

    @Override
    public int getDragEdge() {
        // Returns the opposite code, 1 for edge 0 and 0 otherwise.
        switch (edge) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public boolean shouldHide(View child, float velocity) {
        switch (edge) {
            case 0:
                // Projects the edge by velocity times p, e.g. left 0, velocity -1000 and p 0.1
                // give magnitude 100, which exceeds 0.5.
                return Math.abs((float) child.getLeft() + (float) velocity * behavior.p) > 0.5f;
            default:
                return Math.abs((float) child.getRight() + (float) velocity * behavior.p) > 0.5F;
        }
    }

    @Override
    public boolean isExpandingSwipe(float velocity) {
        // Zero velocity counts as expanding for neither edge.
        switch (edge) {
            case 0:
                return velocity > 0.0f;
            default:
                return velocity < 0.0f;
        }
    }

    @Override
    public boolean isCloserToHidden(View child) {
        switch (edge) {
            case 0:
                // Midpoints use integer division. For the other edge, expanded 764 and r 1080 give
                // 922, so left 950 is closer to hidden.
                return child.getRight() < (getExpandedOffset() - getHiddenOffset()) / 2;
            default:
                return child.getLeft() > (getExpandedOffset() + behavior.r) / 2;
        }
    }

    @Override
    public float calculateSlideOffset(int position) {
        switch (edge) {
            case 0:
                // Maps hidden to 0 and expanded to 1, e.g. other edge r 1080, expanded 764 and
                // position 922 give 158 / 316 = 0.5. If both offsets coincide, float division
                // yields Infinity or NaN.
                return (float) (position - getHiddenOffset()) / (float) (getExpandedOffset() - getHiddenOffset());
            default:
                return ((float) behavior.r - (float) position) / ((float) behavior.r - (float) getExpandedOffset());
        }
    }

    @Override
    public boolean isHidingFling(float xVelocity, float yVelocity) {
        switch (edge) {
            case 0:
                // Both edges use the same test, horizontal speed above 500 that also exceeds
                // vertical speed.
                return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500.0f;
            default:
                return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500.0F;
        }
    }
}
