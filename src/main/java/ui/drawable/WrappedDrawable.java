package ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws the shape held by its state, within its own bounds; copies made from its
 * constant state get their own shape.
 */
public final class WrappedDrawable extends Drawable {
    public WrappedDrawableState state;

    public WrappedDrawable(WrappedDrawableState state) {
        this.state = state;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.state.drawable != null) {
            this.state.drawable.draw(canvas);
        }
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (this.state.drawable != null) {
            this.state.drawable.setBounds(bounds);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        if (this.state.drawable != null) {
            this.state.drawable.setAlpha(alpha);
        }
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        if (this.state.drawable != null) {
            this.state.drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final ConstantState getConstantState() {
        return this.state;
    }
}
