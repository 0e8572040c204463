/*
 * Shared state for WrappedDrawable, holding a MaterialShapeDrawable and a mutated flag.
 * newDrawable copies this state, so each new drawable gets its own MaterialShapeDrawable built
 * from the source drawable's constant state.
 */
package ui.drawable;

import com.google.android.material.shape.MaterialShapeDrawable;

import android.graphics.drawable.Drawable;

public final class WrappedDrawableState extends Drawable.ConstantState {
    public MaterialShapeDrawable drawable;
    public boolean mutated;

    public WrappedDrawableState() {
    }

    /**
     * Requires source.drawable to be non-null, since its constant state is read to build the copy.
     */
    public WrappedDrawableState(WrappedDrawableState source) {
        this.drawable = (MaterialShapeDrawable) source.drawable.getConstantState().newDrawable();
        this.mutated = source.mutated;
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override
    public final Drawable newDrawable() {
        return new WrappedDrawable(new WrappedDrawableState(this));
    }
}
