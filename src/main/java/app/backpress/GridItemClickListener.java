package app.backpress;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dorsaza.commonlib.IGenericClickListener;

/**
 * Pads a screen's views by the system bars on edge-to-edge windows, the way each caller's mode
 * asks: a toolbar keeps clear of the top and sides (25), a bottom bar of the navigation bar (29),
 * a whole screen of all bars (the other modes). As a click listener it is the grid's default and
 * ignores clicks until a real listener is set.
 */
public final class GridItemClickListener implements OnApplyWindowInsetsListener, IGenericClickListener {
    public final int mode;

    public GridItemClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        switch (this.mode) {
            case 25:
                v.setPadding(bars.left, bars.top, bars.right, 0);
                break;
            case 29:
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
                break;
            default:
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                break;
        }
        return insets;
    }

    @Override
    public final void onClick(Object data) {
    }
}
